// Stand-in for Distant Horizons' terrain repository (com.seibel.distanthorizons.core.api.external.methods.data
// .DhApiTerrainDataRepo): keeps each chunk it is given, in order, and prints one line for it: the chunk position and
// the highest non-air block at the chunk's centre column (x 8, z 8).
package com.seibel.distanthorizons.core.api.external.methods.data;

import java.util.ArrayList;
import java.util.List;

import com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataRepo;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class DhApiTerrainDataRepo implements IDhApiTerrainDataRepo {
    private static final List<LevelChunk> RECEIVED = new ArrayList<>();

    @Override
    public void overwriteChunkDataAsync(IDhApiLevelWrapper levelWrapper, Object[] chunkObjectArray) {
        LevelChunk chunk = (LevelChunk) chunkObjectArray[0];
        ChunkPos pos = chunk.m_7697_();
        String top = "nothing";
        int x = pos.m_45604_() + 8;
        int z = pos.m_45605_() + 8;
        for (int y = chunk.m_151558_() - 1; y >= chunk.m_141937_(); y--) {
            BlockState state = chunk.m_8055_(new BlockPos(x, y, z));
            if (!state.isAir()) {
                top = state.getBlock().getId() + " at y " + y;
                break;
            }
        }
        synchronized (RECEIVED) {
            RECEIVED.add(chunk);
        }
        System.out.println("[DH] chunk " + pos.f_45578_ + "," + pos.f_45579_ + " top " + top);
    }

    /** Host and tests: the chunks received so far, in order. */
    public static List<LevelChunk> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    /** Host and tests: forgets the chunks received so far. */
    public static void clearReceived() {
        synchronized (RECEIVED) {
            RECEIVED.clear();
        }
    }
}
