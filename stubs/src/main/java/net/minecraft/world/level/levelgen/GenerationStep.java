// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.GenerationStep).
package net.minecraft.world.level.levelgen;

/**
 * Lacks the game's Decoration enum.
 */
public final class GenerationStep {
    private GenerationStep() {}

    public enum Carving { AIR, LIQUID }
}
