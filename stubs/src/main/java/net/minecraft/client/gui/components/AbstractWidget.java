// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.AbstractWidget): a widget with bounds, a
// message and a visible flag; it is drawn and takes clicks only while visible.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    /** visible */
    public boolean f_93624_ = true;
    private int x;
    private int y;
    protected final int width;
    protected final int height;
    private Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** getX() */
    public int m_252754_() { return x; }

    /** getY() */
    public int m_252907_() { return y; }

    /** setY(int) */
    public void m_253211_(int y) { this.y = y; }

    /** getMessage() */
    public Component m_6035_() { return message; }

    /** setMessage(Component) */
    public void m_93666_(Component message) { this.message = message; }

    /** isFocused() */
    public boolean m_93696_() { return focused; }

    @Override
    public void m_93692_(boolean focused) { this.focused = focused; }

    /** isMouseOver(mouseX, mouseY) */
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Unlike Minecraft, this stub checks no active flag and plays no click sound; only the
        // visible flag and the left button (0) gate the click.
        if (button != 0 || !m_5953_(mouseX, mouseY)) return false;
        m_5716_(mouseX, mouseY);
        return true;
    }

    /** onClick(mouseX, mouseY) */
    public void m_5716_(double mouseX, double mouseY) {}

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (f_93624_) m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderWidget(GuiGraphics, mouseX, mouseY, partialTick) */
    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
