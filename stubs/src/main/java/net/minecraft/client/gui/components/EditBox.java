// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.EditBox): a one-line text field (default
// maximum length 32; longer values are cut). Focused by a click, it takes typed characters at the end of its text,
// Ctrl+A selects all (the next key replaces it) and Backspace deletes.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean allSelected;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setValue(String) */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        allSelected = false;
    }

    /** getValue() */
    public String m_94155_() { return value; }

    /** setMaxLength(int) */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) value = value.substring(0, length);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!f_93624_ || !m_93696_() || c < ' ' || c == '§' || c == 127) return false;
        if (allSelected) value = "";
        allSelected = false;
        if (value.length() < maxLength) value += c;
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!f_93624_ || !m_93696_()) return false;
        // Only Ctrl+A and Backspace are handled here, whereas Minecraft's EditBox also takes
        // arrows, Home, End, Delete and Ctrl+C/V/X, edits at the cursor and deletes a word with
        // Ctrl+Backspace.
        if (keyCode == 65 && (modifiers & 2) != 0) {                    // Ctrl+A
            allSelected = true;
        } else if (keyCode == 259) {                                    // Backspace
            value = allSelected || value.isEmpty() ? "" : value.substring(0, value.length() - 1);
            allSelected = false;
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        graphics.m_280509_(x, y, x + width, y + height, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        String shown = value;
        while (!shown.isEmpty() && font != null && font.m_92895_(shown) > width - 8) shown = shown.substring(1);
        graphics.m_280488_(font, shown + (m_93696_() ? "_" : ""), x + 4, y + (height - 8) / 2, 0xE0E0E0);
    }
}
