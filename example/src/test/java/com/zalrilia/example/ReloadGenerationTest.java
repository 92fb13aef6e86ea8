/*
 * Checks that changing the heightmap and forest map paths in config/zalrilia.json reaches chunk
 * generation after /zalrilia reload. One static ConfigManager.Data is filled in and written as
 * JSON before the server starts. The test reads a surface height and a biome, edits the two paths
 * on that same object, and writes it again. It then reloads and reads the new values. Biome rules
 * cover all of y -64..320, so the biome follows only the forest value.
 */
package com.zalrilia.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.zalrilia.config.ConfigManager;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.chunk.LevelChunk;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A heightmap and forest map changed in config/zalrilia.json reach generation after /zalrilia reload. */
class ReloadGenerationTest {
    @TempDir
    static Path game;
    static ServerExample host;
    /**
     * Edited in place and written again in the test, so every other setting stays as at startup.
     */
    static ConfigManager.Data config = new ConfigManager.Data();

    // Heights mapped 1:1 from map value 0 to y -64: the first map is flat at y 100, the second a ramp from y 120 west
    // to y 183 east (pixel x = world x + 32). Forest value 1 makes taiga, 2 desert: the first forest map is all 1, the
    // second all 2.
    @BeforeAll
    static void start() throws Exception {
        // Value 164 gives y 164 - 64 = 100.
        TestMaps.write(game.resolve("zalrilia/maps/first.tif"), 128, 128, (x, z) -> 164);
        // Value 184 + pixel x, with pixel x = world x + 32, gives y 184 + x + 32 - 64 = 152 + x.
        TestMaps.write(game.resolve("zalrilia/maps/second.tif"), 64, 96, (x, z) -> 184 + x);
        TestMaps.write(game.resolve("zalrilia/maps/forest1.tif"), 128, 128, (x, z) -> 1);
        TestMaps.write(game.resolve("zalrilia/maps/forest2.tif"), 64, 96, (x, z) -> 2);
        config.heightmapPath = "zalrilia/maps/first.tif";
        config.forestmapPath = "zalrilia/maps/forest1.tif";
        config.biomeBuilder.buildFromMap = config.forestmapName;
        config.biomeBuilder.rules.add(rule(1, "minecraft:taiga"));
        config.biomeBuilder.rules.add(rule(2, "minecraft:desert"));
        config.terrainBuilder.buildFromMap = config.heightmapName;
        config.terrainBuilder.mapMinHeight = 0;
        config.terrainBuilder.mapMaxHeight = 384;
        config.undergroundBuilder.generateCaves = false;
        writeConfig();
        host = ServerExample.start(game, 3L, 0L);
    }

    /**
     * The rule spans the whole height range, so any surface y matches it.
     */
    static ConfigManager.BiomeRule rule(int forestValue, String biome) {
        ConfigManager.BiomeRule rule = new ConfigManager.BiomeRule();
        rule.forestValue = forestValue;
        rule.minY = -64;
        rule.maxY = 320;
        rule.targetBiome = biome;
        return rule;
    }

    static void writeConfig() throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/zalrilia.json"), new Gson().toJson(config));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    static int surface(int x, int z) {
        // Chunk index by x >> 4 and local column by x & 15; for x -20 that is chunk -2, column 12.
        return ServerExample.surfaceY(host.generate(x >> 4, z >> 4), x & 15, z & 15);
    }

    static String biome(int x, int z) {
        LevelChunk chunk = host.generate(x >> 4, z >> 4);
        // The biome is looked up at x, y and z shifted right by 2, so -20 gives -5; y is the
        // surface height in that column.
        return String.valueOf(chunk.m_203495_(x >> 2, ServerExample.surfaceY(chunk, x & 15, z & 15) >> 2, z >> 2));
    }

    @Test
    void theNewMapsAreUsedAfterReload() throws Exception {
        assertEquals(100, surface(-20, 3));
        assertEquals("minecraft:taiga", biome(-20, 3));

        config.heightmapPath = "zalrilia/maps/second.tif";
        config.forestmapPath = "zalrilia/maps/forest2.tif";
        writeConfig();
        assertEquals(1, host.execute("zalrilia reload"));

        for (int x : new int[] {-20, 0, 17}) {
            // From 152 + x: x -20 gives 132, 0 gives 152, 17 gives 169.
            assertEquals(152 + x, surface(x, 3), "x " + x);
        }
        // Forest map 2 holds value 2 everywhere, which the second rule maps to desert.
        assertEquals("minecraft:desert", biome(-20, 3));
    }
}
