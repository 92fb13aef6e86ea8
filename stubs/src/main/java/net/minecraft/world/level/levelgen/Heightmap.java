// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.Heightmap): per column, the first free Y above
// the highest block that was reported to it.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types { WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }

    private final int[] heights = new int[256];

    public Heightmap(LevelHeightAccessor heightAccessor) {
        Arrays.fill(heights, heightAccessor.m_141937_());
    }

    /** update(x, y, z, state): raises the stored height when a non-air block stands at or above it. */
    public synchronized boolean m_64249_(int x, int y, int z, BlockState state) {
        int i = (z & 15) * 16 + (x & 15);
        if (state.isAir() || y + 1 <= heights[i]) return false;
        heights[i] = y + 1;
        return true;
    }

    public synchronized int getFirstAvailable(int x, int z) {
        return heights[(z & 15) * 16 + (x & 15)];
    }
}
