// Stand-in for the Distant Horizons API (com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataRepo): where
// mods hand Distant Horizons chunks to build its LODs from.
package com.seibel.distanthorizons.api.interfaces.data;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

public interface IDhApiTerrainDataRepo {
    /**
     * Replaces Distant Horizons' data for a chunk. On Forge the array is { LevelChunk (or ChunkAccess), ServerLevel };
     * other contents throw ClassCastException. (The real one returns a DhApiResult, which no caller reads.)
     */
    void overwriteChunkDataAsync(IDhApiLevelWrapper levelWrapper, Object[] chunkObjectArray) throws ClassCastException;
}
