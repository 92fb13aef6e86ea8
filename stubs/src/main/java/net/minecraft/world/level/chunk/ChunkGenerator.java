// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.ChunkGenerator): the generator's stages. The base
// fills biomes from the biome source and places starts of a few vanilla structures by a seeded hash of the chunk.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    /** biomeSource */
    protected final BiomeSource f_62137_;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.f_62137_ = biomeSource;
    }

    public BiomeSource getBiomeSource() { return f_62137_; }

    /** codec() */
    protected abstract Codec<? extends ChunkGenerator> m_6909_();

    /** createStructures: starts of village_plains, mineshaft and stronghold, each by its own share of a seeded hash. */
    public void m_255037_(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState, StructureManager structureManager, ChunkAccess chunk, StructureTemplateManager templateManager) {
        ChunkPos pos = chunk.m_7697_();
        // Vanilla places starts by each structure set's placement and biome rules; here the seeded
        // chunk hash, shifted right 16 more bits per structure, is tested with floorMod against 4,
        // 3 and 24, so village_plains, mineshaft and stronghold each get a start when their
        // remainder is zero, and one chunk can hold several.
        long h = structureState.m_254887_() ^ (pos.f_45578_ * 0x9E3779B97F4A7C15L) ^ (pos.f_45579_ * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        int[] oneIn = { 4, 3, 24 };
        List<Structure> structures = List.of(Structure.VILLAGE_PLAINS, Structure.MINESHAFT, Structure.STRONGHOLD);
        for (int i = 0; i < structures.size(); i++) {
            if (Math.floorMod(h >>> (i * 16), (long) oneIn[i]) == 0) {
                chunk.m_213792_(structures.get(i), new StructureStart(structures.get(i), pos));
            }
        }
    }

    /** createBiomes */
    public CompletableFuture<ChunkAccess> m_213908_(Executor executor, RandomState randomState, Blender blender, StructureManager structureManager, ChunkAccess chunk) {
        return CompletableFuture.supplyAsync(() -> {
            chunk.m_183442_(f_62137_, randomState.m_224579_());
            return chunk;
        }, executor);
    }

    /** fillFromNoise */
    public abstract CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk);

    /** buildSurface */
    public abstract void m_214194_(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk);

    /** applyCarvers */
    public abstract void m_213679_(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving carving);

    /** applyBiomeDecoration: the stand-in has no vanilla features to place. */
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
    }

    /** spawnOriginalMobs */
    public abstract void m_6929_(WorldGenRegion region);

    /** addDebugScreenInfo */
    public abstract void m_213600_(List<String> info, RandomState randomState, BlockPos pos);

    /** getBaseColumn */
    public abstract NoiseColumn m_214184_(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState);

    /** getBaseHeight */
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState);

    /** getMinY() */
    public abstract int m_142062_();

    /** getGenDepth() */
    public abstract int m_6331_();

    /** getSeaLevel() */
    public abstract int m_6337_();
}
