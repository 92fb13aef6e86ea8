// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.GuiGraphics): the GUI drawing calls, drawing with Java2D
// into a BufferedImage (one image pixel per GUI pixel): filled rectangles, text with a drop shadow and the
// § colour codes, and a scissor clip.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private static final String CODES = "0123456789abcdef";
    private static final int[] COLOURS = { 0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00,
            0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF };
    private final Graphics2D g;

    /** Host: draws into the image. */
    public GuiGraphics(BufferedImage image) {
        g = image.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** fill(x1, y1, x2, y2, argb) */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** drawString(Font, String, x, y, rgb) with shadow; returns the x after the text */
    public int m_280488_(Font font, String text, int x, int y, int rgb) {
        draw(font, text, x + 1, y + 1, rgb, true);
        return draw(font, text, x, y, rgb, false);
    }

    /** drawCenteredString(Font, String, centreX, y, rgb) */
    public void m_280137_(Font font, String text, int x, int y, int rgb) {
        m_280488_(font, text, x - font.m_92895_(text) / 2, y, rgb);
    }

    /** drawCenteredString(Font, Component, centreX, y, rgb) */
    public void m_280653_(Font font, Component text, int x, int y, int rgb) {
        m_280137_(font, text.getString(), x, y, rgb);
    }

    /** enableScissor(x1, y1, x2, y2) */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        g.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    /** disableScissor() */
    public void m_280618_() {
        g.setClip(null);
    }

    private int draw(Font font, String text, int x, int y, int rgb, boolean shadow) {
        g.setFont(font.awtFont);
        int baseline = y + g.getFontMetrics().getAscent() - 1;
        int colour = rgb;
        String[] parts = text.split("§", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (i > 0 && !part.isEmpty()) {
                int code = CODES.indexOf(Character.toLowerCase(part.charAt(0)));
                if (code >= 0) colour = COLOURS[code];
                else if (part.charAt(0) == 'r' || part.charAt(0) == 'R') colour = rgb;
                part = part.substring(1);
            }
            int c = (colour & 0xFC000000) == 0 ? colour | 0xFF000000 : colour;
            if (shadow) c = (c & 0xFF000000) | (c & 0xFCFCFC) >> 2;
            g.setColor(new Color(c, true));
            g.drawString(part, x, baseline);
            x += g.getFontMetrics().stringWidth(part);
        }
        return x;
    }
}
