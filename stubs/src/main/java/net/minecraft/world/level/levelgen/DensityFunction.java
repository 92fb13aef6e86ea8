// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.DensityFunction): the position contexts.
package net.minecraft.world.level.levelgen;

/**
 * Only the position contexts exist here, with nothing that computes a density.
 */
public interface DensityFunction {
    interface FunctionContext {
        int blockX();
        int blockY();
        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }
}
