/*
 * Drives the client side from text input: it loads the mods as the client, opens an empty screen
 * titled "Mods", then opens the config screen that the registered ConfigScreenFactory builds with
 * that screen as its parent. Each non-empty input line then posts a start-phase client tick, draws
 * the open screen into a 640x360 image and applies one command to whichever screen is open at that
 * moment, printing one result line. A click reports the widget under the point and any screen it
 * opens. A shot saves the image drawn before its own line, so it shows the state that earlier
 * lines left.
 */
package com.zalrilia.example;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler.ConfigScreenFactory;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * The client: loads the mods for the client side, opens zalrilia's config screen from a "Mods" screen as the Mods
 * list's Config button does, then takes the player's input, one line each: {@code click X Y}, {@code type TEXT}
 * (replaces the focused box's text, as Ctrl+A and typing do), {@code scroll N}, {@code shot FILE.png}.
 */
public final class ClientExample {
    private ClientExample() {}

    /**
     * Runs until the reader reaches the end of input; a click without two integers or a scroll
     * without a number throws out of this method.
     */
    public static void run(Path gameDir, BufferedReader input) throws IOException {
        Mods.load(gameDir, Dist.CLIENT);
        Minecraft mc = Minecraft.m_91087_();
        Screen modList = new Screen(Component.m_237113_("Mods")) {};
        mc.m_91152_(modList);
        ConfigScreenFactory factory = ModLoadingContext.get().getExtension(ConfigScreenFactory.class);
        mc.m_91152_(factory.screenFunction().apply(mc, modList));
        System.out.println("open: " + title(mc.getScreen()));
        for (String line; (line = input.readLine()) != null; ) {
            // The limit of 2 keeps everything after the first space as one argument, so "type a b"
            // gives the command "type" and the text "a b".
            String[] words = line.trim().split(" ", 2);
            if (words[0].isEmpty()) continue;
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            Screen screen = mc.getScreen();
            BufferedImage frame = frame(screen);              // the game draws a frame between inputs
            String arg = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "click" -> {
                    // Splitting on runs of whitespace accepts "click  10   20" as x 10 and y 20.
                    String[] xy = arg.trim().split("\\s+");
                    int x = Integer.parseInt(xy[0]), y = Integer.parseInt(xy[1]);
                    String target = "nothing";
                    // This only finds the first visible widget containing the point, in child
                    // order, for the report; the click itself goes to the screen below.
                    for (Object child : screen.m_6702_()) {
                        if (child instanceof AbstractWidget w && w.m_5953_(x, y)) {
                            target = describe(w);
                            break;
                        }
                    }
                    screen.m_6375_(x, y, 0);
                    // The screens are compared by identity, so only a different screen object
                    // counts as a new screen.
                    Screen now = mc.getScreen();
                    System.out.println("click " + x + " " + y + ": " + target + (now != screen ? " -> open: " + title(now) : ""));
                }
                case "type" -> {
                    // These are GLFW codes: 65 is A, 259 is Backspace and modifier 2 is Ctrl.
                    // Clearing first makes the typed text replace the box's value, and an empty
                    // argument just clears the box.
                    screen.m_7933_(65, 0, 2);                     // Ctrl+A
                    screen.m_7933_(259, 0, 0);                    // Backspace
                    for (char c : arg.toCharArray()) screen.m_5534_(c, 0);
                    System.out.println("type: " + (screen.m_7222_() instanceof EditBox box ? describe(box) : "no text box focused"));
                }
                case "scroll" -> {
                    // Scrolls at the middle of the screen by the parsed amount.
                    screen.m_6050_(screen.f_96543_ / 2.0, screen.f_96544_ / 2.0, Double.parseDouble(arg.trim()));
                    System.out.println("scroll " + arg.trim());
                }
                case "shot" -> {
                    ImageIO.write(frame, "png", Path.of(arg.trim()).toFile());
                    System.out.println("shot " + arg.trim() + ": " + title(screen));
                }
                default -> System.out.println("unknown input: " + line);
            }
        }
    }

    /**
     * Each call starts from a black image, which stays black for a null screen; the mouse is
     * passed as -1,-1, a point outside the image.
     */
    private static BufferedImage frame(Screen screen) {
        BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        if (screen != null) screen.m_88315_(new GuiGraphics(image), -1, -1, 0f);
        return image;
    }

    private static String describe(AbstractWidget w) {
        // Drops each § and the character after it, so "§aSave" shows as "Save".
        String message = "\"" + w.m_6035_().getString().replaceAll("§.", "") + "\"";
        // Any widget that is not an EditBox is reported as a button.
        return w instanceof EditBox box ? "box " + message + " = \"" + box.m_94155_() + "\"" : "button " + message;
    }

    private static String title(Screen screen) {
        return screen == null ? "no screen" : screen.m_96636_().getString();
    }
}
