// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.LevelChunkSection): 16x16x16 block states.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];

    public LevelChunkSection() {
        Arrays.fill(states, Blocks.f_50016_.m_49966_());
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states[index(x, y, z)];
    }

    /** setBlockState(x, y, z, state, useLocks): local coordinates; returns the previous state. */
    public synchronized BlockState m_62991_(int x, int y, int z, BlockState state, boolean useLocks) {
        int i = index(x, y, z);
        BlockState old = states[i];
        states[i] = state;
        return old;
    }

    /** setBlockState(x, y, z, state) */
    public BlockState m_62986_(int x, int y, int z, BlockState state) {
        return m_62991_(x, y, z, state, true);
    }
}
