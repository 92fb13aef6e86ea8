// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.WorldGenRegion): the level around a chunk in generation.
package net.minecraft.server.level;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Wraps only the centre chunk, while the game's region spans neighbouring chunks; seed and heights
 * are read from the level.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    public ChunkAccess getCenter() { return center; }

    @Override
    public long m_7328_() { return level.m_7328_(); }

    @Override
    public int m_141937_() { return level.m_141937_(); }

    @Override
    public int getHeight() { return level.getHeight(); }
}
