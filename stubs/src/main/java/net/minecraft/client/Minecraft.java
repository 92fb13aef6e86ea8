// Stand-in for Minecraft 1.20.1 (net.minecraft.client.Minecraft): the client with its window (640x360 GUI pixels),
// font, client level (null in menus) and the open screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** level */
    public Level f_91073_;
    /** font */
    public final Font f_91062_ = new Font();
    private final Window window = new Window(0L, 640, 360);
    private Screen screen;

    /** getInstance() */
    public static Minecraft m_91087_() { return INSTANCE; }

    /** getWindow() */
    public Window m_91268_() { return window; }

    /** Runs the task (the game runs it on its main thread). */
    public void execute(Runnable task) { task.run(); }

    /** setScreen(Screen): opens the screen and lays it out at the window's size. */
    public void m_91152_(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /** Host: the open screen, or null. */
    public Screen getScreen() { return screen; }
}
