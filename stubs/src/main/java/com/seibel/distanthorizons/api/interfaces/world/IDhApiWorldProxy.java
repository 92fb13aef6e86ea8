// Stand-in for the Distant Horizons API (com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy): the loaded
// levels.
package com.seibel.distanthorizons.api.interfaces.world;

public interface IDhApiWorldProxy {
    /** The client's single-player level; throws IllegalStateException on a server. */
    IDhApiLevelWrapper getSinglePlayerLevel() throws IllegalStateException;

    /** The loaded levels whose dimension name contains the given one (ignoring case). */
    Iterable<IDhApiLevelWrapper> getAllLoadedLevelsWithDimensionNameLike(String dimensionName);
}
