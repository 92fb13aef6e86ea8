// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.Level): a dimension with its game time.
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(Registries.DIMENSION, new ResourceLocation("overworld"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final int minBuildHeight;
    private final int height;
    /**
     * Game time stays at zero until setGameTime is called, whereas the game's server advances it
     * every tick.
     */
    private volatile long gameTime;

    public Level(ResourceKey<Level> dimension, boolean clientSide, int minBuildHeight, int height) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
    }

    /** dimension() */
    public ResourceKey<Level> m_46472_() { return dimension; }

    /** getGameTime() */
    public long m_46467_() { return gameTime; }

    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    /** isClientSide() */
    public boolean m_5776_() { return clientSide; }

    @Override
    public int m_141937_() { return minBuildHeight; }

    @Override
    public int getHeight() { return height; }
}
