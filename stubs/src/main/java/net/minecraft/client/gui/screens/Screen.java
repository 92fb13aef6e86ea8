// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.Screen): a screen with a title, laid out by init()
// at the window's size, holding its widgets; render draws a plain background and the widgets. It takes the host's
// input as the game passes it on: a click goes to the first child that takes it (which gets the focus), keys and
// typed characters go to the focused child.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public class Screen implements Renderable, GuiEventListener {
    /** title */
    protected final Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** width, height */
    public int f_96543_, f_96544_;
    /** font */
    protected Font f_96547_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** getTitle() */
    public Component m_96636_() { return f_96539_; }

    /** init(Minecraft, width, height): what setScreen calls */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    /** init() */
    protected void m_7856_() {}

    /** clearWidgets() */
    protected void m_169413_() {
        children.clear();
        renderables.clear();
    }

    /** addRenderableWidget(widget) */
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    /** children() */
    public List<? extends GuiEventListener> m_6702_() { return children; }

    /** getFocused() */
    public GuiEventListener m_7222_() { return focused; }

    /** setFocused(GuiEventListener) */
    public void m_7522_(GuiEventListener child) {
        if (focused != null) focused.m_93692_(false);
        focused = child;
        if (child != null) child.m_93692_(true);
    }

    /** renderBackground(GuiGraphics): the menu background */
    public void m_280039_(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF2E2A26);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }

    /** onClose(): back to no screen */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** shouldCloseOnEsc() */
    public boolean m_7043_() { return true; }
}
