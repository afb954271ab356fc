// Stand-in for the hosts that can't be had here: loads the mod as Forge does, weaves it with Mixin, ticks
// the game and runs the commands typed on standard input as the headless launcher's command line does.
package stubs.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.locks.LockSupport;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

import picocli.CommandLine;

public final class Launcher {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        GameClassLoader game = start(Path.of(args[0]));
        loadMod(game);
        Runnable tick = tick(game);
        Thread render = new Thread(() -> {
            while (true) {
                tick.run();
                LockSupport.parkNanos(250_000_000);
            }
        }, "Render thread");
        render.setDaemon(true);
        render.start();

        Class<?> command = game.loadClass("me.earth.headlessmc.optimizations.api.OptimizeCommand");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("optimize")) {
                new CommandLine(command.getDeclaredConstructor().newInstance())
                        .execute(Arrays.copyOfRange(words, 1, words.length));
            } else if (!words[0].isEmpty()) {
                System.out.println("Unknown command: " + words[0]);
            }
        }
    }

    // The mod is a jar or a folder.
    public static GameClassLoader start(Path mod) throws IOException {
        Path root = Files.isDirectory(mod) ? mod : FileSystems.newFileSystem(mod).getPath("/");
        GameClassLoader game = new GameClassLoader(root, Launcher.class.getClassLoader());
        try (InputStream in = Files.newInputStream(root.resolve("META-INF/MANIFEST.MF"))) {
            LauncherMixinService.start(game, new Manifest(in).getMainAttributes().getValue("MixinConfigs"));
        }

        return game;
    }

    // Constructs the class whose @Mod has the id in mods.toml.
    public static Object loadMod(GameClassLoader game) throws Exception {
        // Only the first modId in mods.toml is used, while Forge's mods.toml can list several
        // mods.
        Matcher id = MOD_ID.matcher(Files.readString(game.mod.resolve("META-INF/mods.toml")));
        if (!id.find()) {
            throw new IllegalStateException("mods.toml names no modId");
        }

        String modId = id.group(1);
        try (Stream<Path> files = Files.walk(game.mod)) {
            Iterator<Path> classes = files.filter(file -> file.toString().endsWith(".class")).iterator();
            while (classes.hasNext()) {
                // Read with ASM, so that no mixin class is loaded.
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(classes.next())).accept(node, ClassReader.SKIP_CODE);
                if (node.visibleAnnotations != null && node.visibleAnnotations.stream().anyMatch(annotation ->
                        annotation.desc.equals("Lnet/minecraftforge/fml/common/Mod;")
                                && annotation.values.get(1).equals(modId))) {
                    String name = node.name.replace('/', '.');
                    Object mod = Class.forName(name, true, game).getDeclaredConstructor().newInstance();
                    System.out.println("Loaded mod " + modId + " (" + name + ")");
                    return mod;
                }
            }
        }

        throw new IllegalStateException("No @Mod class with the id " + modId);
    }

    // One tick of the woven game.
    public static Runnable tick(GameClassLoader game) throws ReflectiveOperationException {
        Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft", true, game);
        Object instance = minecraft.getMethod("getInstance").invoke(null);
        Method runTick = minecraft.getMethod("runTick", boolean.class);
        return () -> {
            try {
                runTick.invoke(instance, true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
    }
}
