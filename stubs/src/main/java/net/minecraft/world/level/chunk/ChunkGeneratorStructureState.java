// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.ChunkGeneratorStructureState): the level seed for placement.
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
    private final long levelSeed;

    public ChunkGeneratorStructureState(long levelSeed) {
        this.levelSeed = levelSeed;
    }

    /** getLevelSeed() */
    public long m_254887_() { return levelSeed; }
}
