// Stand-in for the Distant Horizons API (com.seibel.distanthorizons.api.DhApi): the entry point. Distant Horizons fills
// the Delayed fields once it has started; here they hold the stand-in implementations from the start.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataRepo;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy;
import com.seibel.distanthorizons.core.api.external.methods.data.DhApiTerrainDataRepo;
import com.seibel.distanthorizons.core.api.external.methods.world.DhApiWorldProxy;

public class DhApi {
    public static class Delayed {
        public static IDhApiWorldProxy worldProxy = new DhApiWorldProxy();
        public static IDhApiTerrainDataRepo terrainRepo = new DhApiTerrainDataRepo();
    }
}
