// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.StructureStart): a structure's start in a chunk.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    /** INVALID_START: the empty start that removes a structure. */
    public static final StructureStart f_73561_ = new StructureStart(null, null);

    private final Structure structure;
    private final ChunkPos chunkPos;

    public StructureStart(Structure structure, ChunkPos chunkPos) {
        this.structure = structure;
        this.chunkPos = chunkPos;
    }

    /**
     * Valid means a structure is set, unlike Minecraft, which checks for pieces.
     */
    public boolean isValid() { return structure != null; }

    public ChunkPos getChunkPos() { return chunkPos; }
}
