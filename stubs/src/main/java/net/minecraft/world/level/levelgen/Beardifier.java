// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.Beardifier): terrain adaptation around structure
// pieces. The stand-in's structures have no pieces, so it adds nothing.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;

public class Beardifier {
    /** forStructuresInChunk(structureManager, chunkPos) */
    public static Beardifier m_223937_(StructureManager structureManager, ChunkPos pos) {
        // Both arguments are ignored here, unlike Minecraft, which gathers the chunk's structure
        // pieces.
        return new Beardifier();
    }

    /** compute(context) */
    public double m_207386_(DensityFunction.FunctionContext context) {
        return 0.0;
    }
}
