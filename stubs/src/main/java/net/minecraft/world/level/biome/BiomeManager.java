// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.BiomeManager): handed to the carver stage; unused here.
package net.minecraft.world.level.biome;

public class BiomeManager {
}
