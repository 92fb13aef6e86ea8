/*
 * Checks the underground layers carved below a hilly heightmap by generating chunks and counting
 * blocks of one kind over inclusive y ranges. One server is started for the whole class, from a
 * seeded HillWorld folder, and every test and the nested rules read chunks from it. The tests
 * check where cave air and lava lie, that a band under the surface stays uncarved, how bedrock,
 * stone and deepslate are layered, and what turning caves off does. Only the last test changes the
 * global config, and it puts the value back before it ends.
 */
package com.zalrilia.example;

import static org.junit.jupiter.api.Assertions.*;

import com.example.zalrilia.config.ConfigManager;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Caves carved at the generator's AIR carver step (UndergroundLayerGenerator) below a hilly heightmap. */
class CavesTest {
    /**
     * A static temp folder is created once for the class, so the nested Rules tests share this
     * game folder and server.
     */
    @TempDir static Path game;
    static ServerExample host;

    @BeforeAll
    static void start() throws Exception {
        // The third argument is the body of the structureBuilder JSON object, so this selects
        // "White Map" there.
        host = HillWorld.start(game, 12345L, "\"buildFromMap\": \"White Map\"");
    }

    /**
     * Scans all 256 columns of the chunk from fromY to toY, both ends included, using local 0..15
     * coordinates; five full layers, for example, count 16*16*5 = 1280.
     */
    static int count(LevelChunk chunk, Block block, int fromY, int toY) {
        int n = 0;
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++)
                for (int y = fromY; y <= toY; y++) if (chunk.m_8055_(new BlockPos(x, y, z)).m_60713_(block)) n++;
        return n;
    }

    @Test
    void caveAirAboveAndLavaInTheLowestTwelveLayers() {
        LevelChunk chunk = host.generate(0, 0);
        assertTrue(count(chunk, Blocks.f_50627_, -52, 319) > 1000, "cave air carved");
        // Y -59..-53 is seven layers; with -64..-60 counted as bedrock below, -64..-53 makes the
        // twelve layers the name speaks of.
        assertTrue(count(chunk, Blocks.f_49991_, -59, -53) > 0, "lava near the floor");
        assertEquals(0, count(chunk, Blocks.f_49991_, -52, 319), "no lava above y -53");
        // No cave air anywhere in -64..-53, including the bedrock layers.
        assertEquals(0, count(chunk, Blocks.f_50627_, -64, -53), "no cave air in the lava layers");
    }

    @Nested
    class Rules {
        @Test
        void nothingCarvedWithinSixBlocksOfTheSurface() {
            // A 3x3 block of chunks around the origin, so columns on both sides of the zero lines
            // are covered.
            for (int cx = -1; cx <= 1; cx++) {
                for (int cz = -1; cz <= 1; cz++) {
                    LevelChunk chunk = host.generate(cx, cz);
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            // World column is chunk*16 + local, e.g. cx -1, x 0 gives -16;
                            // HillWorld.surface takes world coordinates.
                            int top = HillWorld.surface(cx * 16 + x, cz * 16 + z);
                            // From top-6 to top inclusive: seven blocks per column.
                            for (int y = top - 6; y <= top; y++) {
                                assertFalse(chunk.m_8055_(new BlockPos(x, y, z)).m_60713_(Blocks.f_50627_),
                                        "cave air at y " + y + " under surface " + top);
                            }
                        }
                    }
                }
            }
        }

        @Test
        void bedrockInTheLowestFiveLayersAndDeepslateBelowYMinus8() {
            LevelChunk chunk = host.generate(1, 1);
            assertEquals(16 * 16 * 5, count(chunk, Blocks.f_50752_, -64, -60));
            assertEquals(0, count(chunk, Blocks.f_50752_, -59, 319));
            assertEquals(0, count(chunk, Blocks.f_50069_, -59, -8), "stone below y -8");
            // The band y -7..15 is not asserted, so either stone or deepslate may fill it.
            assertEquals(0, count(chunk, Blocks.f_152550_, 16, 319), "deepslate from y 16");
        }

        @Test
        void cavesOffCarvesNothingAndLeavesPlainStone() {
            // This edits the global config that the server reads, and the finally block restores
            // it so that later tests still get caves.
            ConfigManager.configData.undergroundBuilder.generateCaves = false;
            try {
                LevelChunk chunk = host.generate(0, 0);
                for (Block b : new Block[] { Blocks.f_50627_, Blocks.f_49991_, Blocks.f_50752_, Blocks.f_152550_ }) {
                    assertEquals(0, count(chunk, b, -64, 319), String.valueOf(b));
                }
                // Only the bottom layer is checked for stone: all 256 columns at y -64.
                assertEquals(16 * 16, count(chunk, Blocks.f_50069_, -64, -64));
            } finally {
                ConfigManager.configData.undergroundBuilder.generateCaves = true;
            }
        }
    }
}
