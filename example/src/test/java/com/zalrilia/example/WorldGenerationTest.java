/*
 * Writes four small maps and a config file, boots one server for the class, and checks terrain,
 * water, biomes and map switching through the generator the level runs. Nested tests change the
 * static config in place and restore it in an AfterEach or a finally block, so later tests still
 * see the outer setup. Changing which file a builder reads is followed by ConfigManager.save() and
 * then updateReadersIfNeeded().
 */
package com.zalrilia.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.zalrilia.TifChunkGenerator;
import com.example.zalrilia.config.ConfigManager;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world built from maps, through the generator decoded from the shipped preset and its stages as the game runs them. */
class WorldGenerationTest {
    @TempDir
    static Path game;
    static ServerExample host;
    static TifChunkGenerator generator;

    // 128x128 maps centred on 0,0: land at y 100 west of x 0, a cliff to y 140 east of it, a basin at y 36 in the
    // south-west; a river across z -12..-9; forest value 2 north of z 0 and 1 south of it.
    @BeforeAll
    static void start() throws Exception {
        Path maps = game.resolve("zalrilia/maps");
        // Pixel 64 is world 0. The comment above and later asserts pair each value with a surface
        // 64 lower: 164 gives y 100, 204 gives 140, 100 gives 36, and the Hills value 300 gives
        // 236.
        TestMaps.write(maps.resolve("height.tif"), 128, 128, (x, z) -> x >= 64 ? 204 : (z >= 104 ? 100 : 164));
        TestMaps.write(maps.resolve("hills.tif"), 64, 64, (x, z) -> 300);
        // Pixel rows 52..55 are world z -12..-9.
        TestMaps.write(maps.resolve("water.tif"), 128, 128, (x, z) -> z >= 52 && z <= 55 ? 255 : 0);
        TestMaps.write(maps.resolve("forest.tif"), 128, 128, (x, z) -> z < 64 ? 2 : 1);
        ConfigManager.Data config = new ConfigManager.Data();
        config.heightmapPath = "zalrilia/maps/height.tif";
        config.watermapPath = "zalrilia/maps/water.tif";
        config.forestmapPath = "zalrilia/maps/forest.tif";
        config.customMaps.add(new ConfigManager.CustomMap("Hills", "zalrilia/maps/hills.tif"));
        config.terrainBuilder.buildFromMap = config.heightmapName;
        config.terrainBuilder.mapMinHeight = 0;
        config.terrainBuilder.mapMaxHeight = 384;
        config.waterBuilder.buildFromMap = config.watermapName;
        config.biomeBuilder.buildFromMap = config.forestmapName;
        // The MATRIX rule takes forest value 2 to taiga from y 0; the COLOR rule starts at y 120,
        // above the west land at 100.
        config.biomeBuilder.rules.add(rule("MATRIX", 2, "#000000", 0, 400, "minecraft:taiga"));
        config.biomeBuilder.rules.add(rule("COLOR", 0, "#808080", 120, 400, "minecraft:birch_forest"));
        config.undergroundBuilder.generateCaves = false;
        Files.createDirectories(game.resolve("config"));
        // Written before ServerExample.start, so the file exists when the server comes up.
        Files.writeString(game.resolve("config/zalrilia.json"), new Gson().toJson(config));
        host = ServerExample.start(game, 1L, 0L);
        generator = (TifChunkGenerator) host.level.m_7726_().m_8481_();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    static ConfigManager.BiomeRule rule(String type, int value, String hex, int minY, int maxY, String biome) {
        ConfigManager.BiomeRule rule = new ConfigManager.BiomeRule();
        rule.ruleType = type;
        rule.forestValue = value;
        rule.hexColor = hex;
        rule.minY = minY;
        rule.maxY = maxY;
        rule.targetBiome = biome;
        return rule;
    }

    static Block top(int x, int z) {
        // An arithmetic shift floors, so x -30 gives chunk -2 (covering -32..-17), not -1.
        LevelChunk chunk = host.generate(x >> 4, z >> 4);
        return chunk.m_8055_(new BlockPos(x, ServerExample.surfaceY(chunk, x, z), z)).getBlock();
    }

    static String biome(int x, int z) {
        LevelChunk chunk = host.generate(x >> 4, z >> 4);
        // Biomes are read per 4-block cell: x -30 becomes -8, and the surface y is divided by 4
        // the same way.
        return String.valueOf(chunk.m_203495_(x >> 2, ServerExample.surfaceY(chunk, x, z) >> 2, z >> 2));
    }

    @Test
    void worldFollowsTheMaps() {
        LevelChunk land = host.generate(-2, -3);
        assertEquals(100, ServerExample.surfaceY(land, -30, -40));
        assertEquals(Blocks.f_50440_, land.m_8055_(new BlockPos(-30, 100, -40)).getBlock());
        assertEquals(Blocks.f_50493_, land.m_8055_(new BlockPos(-30, 99, -40)).getBlock());
        assertEquals(140, ServerExample.surfaceY(host.generate(1, -3), 20, -40));
        assertEquals(Blocks.f_49990_, top(-30, -10), "river");
        LevelChunk basin = host.generate(-2, 3);
        // Column -30,52 has a map surface of 36, below sea level 63, so water rises to 63.
        assertEquals(63, ServerExample.surfaceY(basin, -30, 52), "basin filled to sea level");
        assertEquals(Blocks.f_49990_, basin.m_8055_(new BlockPos(-30, 30, 52)).getBlock(), "over a lowered sea floor");
        assertEquals("minecraft:taiga", biome(-30, -40));
        // Chunk 5 spans x 80..95, past the map's east edge at 63.
        assertTrue(ServerExample.describe(host.generate(5, 0)).startsWith("chunk 5,0: empty caves=0 "), "outside the map");
        assertEquals(100, generator.m_214096_(-30, -40, Heightmap.Types.WORLD_SURFACE_WG, host.level, null));
        // The generated chunk has f_50440_ at y 100, but this column query gives f_50069_ there
        // and f_50016_ above.
        assertEquals(Blocks.f_50069_, generator.m_214184_(-30, -40, host.level, null).getBlock(100).getBlock());
        assertEquals(Blocks.f_50016_, generator.m_214184_(-30, -40, host.level, null).getBlock(101).getBlock());
    }

    @Nested
    class Surface {
        @AfterEach
        void reset() {
            // Puts back the values the other tests rely on, since these tests write the shared
            // static config.
            ConfigManager.configData.terrainBuilder.slopeBlock = "minecraft:stone";
            ConfigManager.configData.waterBuilder.seaLevel = 63;
        }

        @Test
        void steepColumnsTakeTheSlopeBlocks() {
            ConfigManager.configData.terrainBuilder.slopeBlock = "minecraft:gravel";
            // x -1 lies just west of the 40-block step at x 0, so it counts as steep; x -20 is
            // flat land.
            assertEquals(Blocks.f_49994_, top(-1, -40), "below the cliff");
            assertEquals(Blocks.f_50440_, top(-20, -40), "flat");
        }

        @Test
        void landBelowSeaLevelIsFilledToIt() {
            // With sea level 30 below the basin floor at 36, nothing is filled, and the top stays
            // the surface block.
            ConfigManager.configData.waterBuilder.seaLevel = 30;
            assertEquals(36, ServerExample.surfaceY(host.generate(-2, 3), -30, 52));
            assertEquals(Blocks.f_50440_, top(-30, 52));
        }
    }

    @Nested
    class Biomes {
        @Test
        void colorRuleAppliesWithinItsYRange() {
            assertEquals("minecraft:birch_forest", biome(30, 30));
            // At x 30 the surface is 140, inside the rule's 120..400 range; at x -30 it is 100,
            // under its minimum.
            assertEquals("minecraft:plains", biome(-30, 30), "a rule out of its Y range leaves plains");
        }

        @Test
        void withTheTerrainBuilderOffRulesApplyAtAnyHeight() {
            ConfigManager.configData.terrainBuilder.buildFromMap = "Nothing";
            // The finally block restores the height map name even if the assert fails.
            try {
                assertEquals("minecraft:taiga", biome(-30, -40));
            } finally {
                ConfigManager.configData.terrainBuilder.buildFromMap = ConfigManager.configData.heightmapName;
            }
        }

        @Test
        void landBelowSeaLevelIsOcean() {
            assertEquals("minecraft:ocean", biome(-30, 52));
        }

        @Test
        void withNoBiomeMapTheSourceBiomeStays() {
            BiomeSource overworld = BiomeSource.f_47888_.parse(JsonParser.parseString("{\"type\":\"minecraft:multi_noise\",\"preset\":\"minecraft:overworld\"}"));
            ConfigManager.configData.biomeBuilder.buildFromMap = "Nothing";
            try {
                // The vanilla source is queried at the cell of -40, 100, -40 on the land surface:
                // -40>>2 = -10 and 100>>2 = 25, the cell biome(-40, -40) reads.
                assertEquals(String.valueOf(overworld.m_203407_(-10, 25, -10, null)), biome(-40, -40));
            } finally {
                ConfigManager.configData.biomeBuilder.buildFromMap = ConfigManager.configData.forestmapName;
            }
        }
    }

    @Nested
    class MapsByName {
        @AfterEach
        void reset() {
            // Restores both builders' default map names, then saves and refreshes the readers so
            // later tests read the original files.
            ConfigManager.configData.terrainBuilder.buildFromMap = ConfigManager.configData.heightmapName;
            ConfigManager.configData.waterBuilder.buildFromMap = ConfigManager.configData.watermapName;
            ConfigManager.save();
            generator.updateReadersIfNeeded();
        }

        @Test
        void customMapIsResolvedByName() {
            ConfigManager.configData.terrainBuilder.buildFromMap = "Hills";
            ConfigManager.save();
            generator.updateReadersIfNeeded();
            // The name Hills resolves to the custom map's path, and its constant 300 gives surface
            // 236 at 5,5.
            assertEquals(ConfigManager.configData.customMaps.get(0).path, generator.getHeightMapReader().getPath());
            assertEquals(236, ServerExample.surfaceY(host.generate(0, 0), 5, 5));
        }

        @Test
        void nothingTurnsTheWaterMapOff() {
            ConfigManager.configData.waterBuilder.buildFromMap = "Nothing";
            ConfigManager.save();
            generator.updateReadersIfNeeded();
            // The river column from worldFollowsTheMaps now tops with f_50440_ instead of
            // f_49990_.
            assertEquals(Blocks.f_50440_, top(-30, -10));
        }
    }
}
