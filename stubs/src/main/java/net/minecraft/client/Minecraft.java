// Stand-in for the game's client class, which can't be had here: one instance holding one surface,
// with only the members that the mod calls.
package net.minecraft.client;

import com.mojang.renderpearl.frontend.FrontendGpuSurface;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    private final FrontendGpuSurface surface = new FrontendGpuSurface();
    private volatile boolean gameLoadFinished;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    // False until the first tick has run.
    public boolean isGameLoadFinished() {
        return gameLoadFinished;
    }

    // Renders one frame.
    public void runTick(boolean renderLevel) {
        surface.acquireNextTexture();
        gameLoadFinished = true;
    }
}
