// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.ChunkAccess): a chunk that stores block states in
// sections between the min and max build height, biomes per 4x4x4 quart, heightmaps and structure starts.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess implements LevelHeightAccessor {
    private final ChunkPos pos;
    private final int minBuildHeight;
    private final int height;
    private final LevelChunkSection[] sections;
    private final Holder<Biome>[] biomes;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Map<Structure, StructureStart> starts = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        this.pos = pos;
        this.minBuildHeight = heightAccessor.m_141937_();
        this.height = heightAccessor.getHeight();
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
        this.biomes = new Holder[16 * (height >> 2)];
    }

    /** getPos() */
    public ChunkPos m_7697_() { return pos; }

    /** getSections() */
    public LevelChunkSection[] m_7103_() { return sections; }

    @Override
    public int m_141937_() { return minBuildHeight; }

    @Override
    public int getHeight() { return height; }

    /** getBlockState(pos): x and z are taken & 15; outside the build height it is air. */
    public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        if (y < minBuildHeight || y >= m_151558_()) return Blocks.f_50016_.m_49966_();
        return sections[(y - minBuildHeight) >> 4].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    /** setBlockState(pos, state, moved): x and z are taken & 15; returns the previous state, null outside. */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        int y = pos.m_123342_();
        if (y < minBuildHeight || y >= m_151558_()) return null;
        return sections[(y - minBuildHeight) >> 4].m_62991_(pos.getX() & 15, y & 15, pos.getZ() & 15, state, false);
    }

    /** getOrCreateHeightmapUnprimed(type) */
    public synchronized Heightmap m_6005_(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this));
    }

    private int biomeIndex(int quartX, int quartY, int quartZ) {
        int minQuartY = minBuildHeight >> 2;
        int qy = Math.max(0, Math.min((height >> 2) - 1, quartY - minQuartY));
        return (qy << 4) | ((quartZ & 3) << 2) | (quartX & 3);
    }

    /** fillBiomesFromNoise(resolver, sampler): asks the resolver for every quart of the chunk, in quart coordinates. */
    public void m_183442_(BiomeResolver resolver, Climate.Sampler sampler) {
        int quartX0 = pos.m_45604_() >> 2;
        int quartZ0 = pos.m_45605_() >> 2;
        int minQuartY = minBuildHeight >> 2;
        for (int qy = minQuartY; qy < minQuartY + (height >> 2); qy++) {
            for (int qx = 0; qx < 4; qx++) {
                for (int qz = 0; qz < 4; qz++) {
                    biomes[biomeIndex(qx, qy, qz)] = resolver.m_203407_(quartX0 + qx, qy, quartZ0 + qz, sampler);
                }
            }
        }
    }

    /** getNoiseBiome(quartX, quartY, quartZ): x and z taken within the chunk, y clamped to the build height. */
    public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        return biomes[biomeIndex(quartX, quartY, quartZ)];
    }

    /** getAllStarts() */
    public Map<Structure, StructureStart> m_6633_() { return starts; }

    /** setStartForStructure(structure, start) */
    public void m_213792_(Structure structure, StructureStart start) {
        starts.put(structure, start);
    }
}
