// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.platform.Window): the game window, here only its native handle
// (0: no real window exists) and its GUI size.
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle;
    private final int width;
    private final int height;

    public Window(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
    }

    /** getWindow(): the GLFW handle */
    public long m_85439_() { return handle; }

    /** getGuiScaledWidth() */
    public int m_85445_() { return width; }

    /** getGuiScaledHeight() */
    public int m_85446_() { return height; }
}
