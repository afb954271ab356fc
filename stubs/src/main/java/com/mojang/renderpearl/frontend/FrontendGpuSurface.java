// Stand-in for the game's renderer surface, which can't be had here: it only counts and prints the
// frames it acquires a texture for.
package com.mojang.renderpearl.frontend;

public class FrontendGpuSurface {
    private int frames;

    public void acquireNextTexture() {
        System.out.println("Rendered frame " + ++frames + " (acquired a texture)");
    }
}
