// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerLevel): a server dimension with its generator.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager = new StructureManager();
    private final long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, long seed) {
        // Build height here comes from the generator's min Y and depth, where the game's levels
        // take it from their dimension type.
        super(dimension, false, generator.m_142062_(), generator.m_6331_());
        this.server = server;
        this.chunkSource = new ServerChunkCache(generator);
        this.seed = seed;
        server.addLevel(this);
    }

    /** getChunkSource() */
    public ServerChunkCache m_7726_() { return chunkSource; }

    /** structureManager() */
    public StructureManager m_215010_() { return structureManager; }

    /** getServer() */
    public MinecraftServer m_7654_() { return server; }

    @Override
    public long m_7328_() { return seed; }
}
