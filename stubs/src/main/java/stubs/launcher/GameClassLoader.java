// Part of the stand-in launcher: loads the game's and the mod's classes through Mixin's transformer.
package stubs.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Unlike ClassLoader's default parent-first lookup, names under net.minecraft. and com.mojang.
 * skip the parent and are read from the mod path or the parent's resources, then passed through
 * the Mixin transformer before being defined.
 */
public class GameClassLoader extends ClassLoader {
    final Path mod;
    IMixinTransformer transformer;

    GameClassLoader(Path mod, ClassLoader parent) {
        super(parent);
        this.mod = mod;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            // The game's stand-ins sit beside the launcher, but must load here to be woven.
            if (type == null && !name.startsWith("net.minecraft.") && !name.startsWith("com.mojang.")) {
                try {
                    type = getParent().loadClass(name);
                } catch (ClassNotFoundException aClassOfTheMod) {
                }
            }

            if (type == null) {
                type = findClass(name);
            }

            if (resolve) {
                resolveClass(type);
            }

            return type;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            byte[] bytes = transformer.transformClassBytes(name, name, classBytes(name));
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    byte[] classBytes(String name) throws ClassNotFoundException, IOException {
        try (InputStream in = open(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }

            return in.readAllBytes();
        }
    }

    // The mod's resource, else the launcher's, or null.
    InputStream open(String name) throws IOException {
        Path path = mod.resolve(name);
        return Files.exists(path) ? Files.newInputStream(path) : getParent().getResourceAsStream(name);
    }
}
