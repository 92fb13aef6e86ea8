// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerChunkCache): a level's generator and noise state.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Only holds a generator and a RandomState made without seed or settings; the game builds that
 * state from the level's noise settings and seed.
 */
public class ServerChunkCache {
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();

    public ServerChunkCache(ChunkGenerator generator) {
        this.generator = generator;
    }

    /** getGenerator() */
    public ChunkGenerator m_8481_() { return generator; }

    /** randomState() */
    public RandomState m_214994_() { return randomState; }
}
