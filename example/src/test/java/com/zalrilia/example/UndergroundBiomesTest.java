/*
 * Boots a world on one fixed seed with buildFromMap set to White Map and checks cave biomes in two
 * ways. The first generates a chunk and counts biome cells and decoration blocks, asserting the
 * heights where they appear. The second calls the biome layer directly over a grid of columns and
 * supplied surface heights, pinning each biome's exact y window and least depth.
 */
package com.zalrilia.example;

import static org.junit.jupiter.api.Assertions.*;

import com.example.zalrilia.generators.UndergroundBiomeLayerGenerator;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.io.TempDir;

/** Deep dark, lush and dripstone caves: biomes from the wrapped biome source, decoration at applyBiomeDecoration. */
class UndergroundBiomesTest {
    static final long SEED = 215L; // a seed whose deep dark region covers spawn
    @TempDir static Path game;
    static ServerExample host;

    @BeforeAll
    static void start() throws Exception {
        host = HillWorld.start(game, SEED, "\"buildFromMap\": \"White Map\"");
    }

    @Test
    void deepDarkAndLushCavesAreAssignedAndDecorated() {
        // Chunk 0,-2 covers x 0..15 and z -32..-17.
        LevelChunk chunk = host.generate(0, -2);
        int deepDark = 0, lush = 0;
        for (int qx = 0; qx < 4; qx++) {
            for (int qz = 0; qz < 4; qz++) {
                // qx, qz and qy step in 4-block cells, so qy -16..31 covers y -64..127.
                for (int qy = -16; qy < 32; qy++) {
                    if (chunk.m_203495_(qx, qy, qz).m_203565_(Biomes.f_220594_)) {
                        deepDark++;
                        // Since qy * 4 is a multiple of 4, this admits cells from y -56 to -16; qy
                        // -15 (y -60) would fail.
                        assertTrue(qy * 4 >= -58 && qy * 4 <= -16, "deep dark at y " + qy * 4);
                    }
                    if (chunk.m_203495_(qx, qy, qz).m_203565_(Biomes.f_151785_)) lush++;
                }
            }
        }
        assertTrue(deepDark > 0 && lush > 0, "deep dark " + deepDark + ", lush " + lush);
        int sculk = 0, moss = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Only y -64..63 is scanned, so blocks above 63 go uncounted.
                for (int y = -64; y < 64; y++) {
                    BlockState s = chunk.m_8055_(new BlockPos(x, y, z));
                    if (s.m_60713_(Blocks.f_220855_) || s.m_60713_(Blocks.f_152500_) || s.m_60713_(Blocks.f_220858_)) {
                        sculk++;
                        // The block window stops below -16, one step tighter than the biome-cell
                        // check above.
                        assertTrue(y >= -58 && y < -16, "sculk at y " + y);
                    }
                    if (s.m_60713_(Blocks.f_152544_)) moss++;
                }
            }
        }
        assertTrue(sculk > 0 && moss > 0, "sculk " + sculk + ", moss " + moss);
    }

    /** Over columns around spawn and surfaces 20..150: the lowest and highest y and the least depth where each biome is found. */
    @ParameterizedTest
    @CsvSource({ "deep_dark, -58, -16, 70", "lush_caves, -64, 39, 14", "dripstone_caves, -64, 49, 14" })
    void biomeWindowsAndDepth(String biome, int lowestY, int highestY, int leastDepth) {
        ResourceKey<Biome> want = Map.of("deep_dark", Biomes.f_220594_, "lush_caves", Biomes.f_151785_,
                "dripstone_caves", Biomes.f_151784_).get(biome);
        // Called directly with no chunk, so each column's surface is supplied rather than read
        // from terrain.
        UndergroundBiomeLayerGenerator layer = new UndergroundBiomeLayerGenerator();
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE, depth = Integer.MAX_VALUE;
        for (int surface : new int[] { 150, 54, 45, 20 }) {
            // This gives sixteen by sixteen sample columns from -64 to 56 in steps of 8.
            for (int x = -64; x < 64; x += 8) {
                for (int z = -64; z < 64; z += 8) {
                    for (int y = -64; y <= surface; y++) {
                        if (!want.equals(layer.getUndergroundBiomeKey(x, y, z, surface, SEED))) continue;
                        low = Math.min(low, y);
                        high = Math.max(high, y);
                        // Depth is measured from the supplied surface: a hit at y -16 under
                        // surface 54 counts as 70.
                        depth = Math.min(depth, surface - y);
                    }
                }
            }
        }
        assertEquals(lowestY, low, "lowest y");
        assertEquals(highestY, high, "highest y");
        assertEquals(leastDepth, depth, "least depth below the surface");
    }
}
