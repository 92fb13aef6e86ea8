// Stand-in for Distant Horizons' world proxy (com.seibel.distanthorizons.core.api.external.methods.world
// .DhApiWorldProxy): answers level wrappers from the running server's levels.
package com.seibel.distanthorizons.core.api.external.methods.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.server.ServerLifecycleHooks;

public class DhApiWorldProxy implements IDhApiWorldProxy {
    @Override
    public IDhApiLevelWrapper getSinglePlayerLevel() {
        throw new IllegalStateException("getSinglePlayerLevel can only be called on a client, this is a server");
    }

    @Override
    public Iterable<IDhApiLevelWrapper> getAllLoadedLevelsWithDimensionNameLike(String dimensionName) {
        List<IDhApiLevelWrapper> found = new ArrayList<>();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return found;
        String like = dimensionName.toLowerCase(Locale.ROOT);
        for (ServerLevel level : server.m_129785_()) {
            LevelWrapper wrapper = new LevelWrapper(level);
            if (wrapper.getDimensionName().toLowerCase(Locale.ROOT).contains(like)) found.add(wrapper);
        }
        return found;
    }

    /** A server level as Distant Horizons sees it. */
    public record LevelWrapper(ServerLevel level) implements IDhApiLevelWrapper {
        @Override
        public String getDimensionName() { return level.m_46472_().m_135782_().toString(); }
    }
}
