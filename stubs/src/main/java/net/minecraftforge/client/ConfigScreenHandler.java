// Stand-in for Forge 47 (net.minecraftforge.client.ConfigScreenHandler): the extension point through which a mod
// gives the Mods list's Config button the screen to open.
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class ConfigScreenHandler {
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {}
}
