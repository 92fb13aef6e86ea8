// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.StructureManager): handed to the generator's stages.
package net.minecraft.world.level;

public class StructureManager {
}
