// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.events.GuiEventListener): an element that takes
// mouse and keyboard input; by default it takes none.
package net.minecraft.client.gui.components.events;

/**
 * setFocused has a do-nothing default here; in Minecraft it is abstract.
 */
public interface GuiEventListener {
    /** mouseClicked(mouseX, mouseY, button) */
    default boolean m_6375_(double mouseX, double mouseY, int button) { return false; }

    /** mouseScrolled(mouseX, mouseY, delta) */
    default boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    /** keyPressed(keyCode, scanCode, modifiers) */
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) { return false; }

    /** charTyped(char, modifiers) */
    default boolean m_5534_(char c, int modifiers) { return false; }

    /** setFocused(boolean) */
    default void m_93692_(boolean focused) {}
}
