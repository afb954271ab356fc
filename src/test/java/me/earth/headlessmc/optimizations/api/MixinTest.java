/*
 * Weaves the mod's mixins into the stub game once for the whole class, then counts the textures
 * that the ticks print to check which frames are rendered. The first test depends on being the
 * first to tick, because only the very first tick comes before the game has finished loading.
 * OrderAnnotation runs it first, and the tests without @Order come after it.
 */
package me.earth.headlessmc.optimizations.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import me.earth.headlessmc.optimizations.forge.ForgeMod;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.launcher.GameClassLoader;
import stubs.launcher.Launcher;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MixinTest {
    private static GameClassLoader game;
    private static Runnable tick;

    @BeforeAll
    static void weave() throws Exception {
        game = Launcher.start(Path.of(HmcOptimizations.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        tick = Launcher.tick(game);
    }

    @BeforeEach
    void reset() {
        HmcOptimizations.reset();
    }

    /**
     * Each tick prints one line for each texture it acquires, so the count of textures is the
     * count of that phrase in the output captured while ticking.
     */
    private static int texturesAcquired(int frames) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        try {
            for (int i = 0; i < frames; i++) {
                tick.run();
            }
        } finally {
            // Standard output is restored even when a tick throws, so later tests print normally.
            System.setOut(stdout);
        }

        // The limit of -1 keeps the empty string that comes after the last match, so two lines
        // that each contain the phrase split into three parts and count as 2.
        return output.toString().split("acquired a texture", -1).length - 1;
    }

    @Test
    @Order(1)
    void onlyTheFrameBeforeTheGameHasLoadedAcquiresATextureWhileActive() {
        // The first frame comes before load has finished and acquires a texture; the next three
        // frames are optimized and acquire none.
        assertEquals(1, texturesAcquired(1));
        assertEquals(0, texturesAcquired(3));
    }

    @Test
    void requestedFramesAcquireExactlyThatManyTextures() {
        HmcOptimizations.requestUnoptimizedFrames(2);
        // Only the 2 requested frames of the 4 acquire a texture.
        assertEquals(2, texturesAcquired(4));
    }

    @Test
    void disabledEveryFrameAcquiresATexture() {
        HmcOptimizations.setEnabled(false);
        assertEquals(3, texturesAcquired(3));
    }

    @Test
    void initializedMinecraftMarksRuntimeToggleSupported() {
        // The earlier ticks have run, so the status does not point to a -D property.
        assertFalse(OptimizeCommand.status().contains("-D"));
    }

    @Test
    void theModIdFindsForgeModAndConstructsIt() throws Exception {
        assertInstanceOf(ForgeMod.class, Launcher.loadMod(game));
    }
}
