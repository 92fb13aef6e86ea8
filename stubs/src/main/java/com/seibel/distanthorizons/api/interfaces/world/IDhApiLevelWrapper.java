// Stand-in for the Distant Horizons API (com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper): a level
// as Distant Horizons sees it.
package com.seibel.distanthorizons.api.interfaces.world;

public interface IDhApiLevelWrapper {
    /** The dimension's id, e.g. "minecraft:overworld". */
    String getDimensionName();
}
