// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.Font): the game's text font, here a Java2D font of about
// the game's size; § formatting codes take no width.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class Font {
    final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
    private final FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(awtFont);

    /** width(String) */
    public int m_92895_(String text) {
        return metrics.stringWidth(text.replaceAll("§.", ""));
    }
}
