// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.NoiseRouter): handed to the cave generator; unused there.
package net.minecraft.world.level.levelgen;

public class NoiseRouter {
}
