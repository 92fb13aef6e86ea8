/*
 * Runs the mod's /zalrilia commands on one ServerExample started for the whole class in a shared
 * temporary game folder. Before start, it writes a config/zalrilia.json built from defaults with a
 * few fields changed. reply captures what a command prints and checks its result, while saved and
 * savedValue read the config file back, so tests compare the reply, the live
 * ConfigManager.configData and the saved JSON. The server, the live config and the file are
 * shared, so maps and values a test adds stay in place for the tests that follow.
 */
package com.zalrilia.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.zalrilia.TifChunkGenerator;
import com.example.zalrilia.config.ConfigManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The /zalrilia operator commands, run as the game runs them: through the dispatcher the mod registered into. */
class AdminCommandsTest {
    @TempDir
    static Path game;
    static ServerExample host;

    // A world created before any heightmap is configured; heights are mapped 1:1 from map value 0 to y -64.
    @BeforeAll
    static void start() throws Exception {
        ConfigManager.Data config = new ConfigManager.Data();
        config.terrainBuilder.mapMinHeight = 0;
        config.terrainBuilder.mapMaxHeight = 384;
        config.undergroundBuilder.generateCaves = false;
        Files.createDirectories(game.resolve("config"));
        // The file is written before start loads the mods, and configShowsTheEffectiveConfig finds
        // these values in the effective config.
        Files.writeString(game.resolve("config/zalrilia.json"), new Gson().toJson(config));
        host = ServerExample.start(game, 7L, 0L);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Runs the command, checks its result and returns what it replied. */
    static String reply(String command, int expectedResult) {
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Autoflush pushes each printed line into the buffer. System.out is global, so output from
        // the server thread is caught too, and the finally puts the real stream back even when the
        // result check fails.
        System.setOut(new PrintStream(text, true));
        try {
            assertEquals(expectedResult, host.execute(command), command);
        } finally {
            System.setOut(out);
        }
        return text.toString();
    }

    static String saved() throws Exception {
        return Files.readString(game.resolve("config/zalrilia.json"));
    }

    static JsonElement savedValue(String key) throws Exception {
        JsonElement node = JsonParser.parseString(saved());
        // Each dot-separated part steps one object down, so waterBuilder.seaLevel reads the
        // seaLevel member of the waterBuilder object. The dot is escaped because split takes a
        // regex.
        for (String part : key.split("\\.")) node = node.getAsJsonObject().get(part);
        return node;
    }

    @Test
    void mapAddThenSetBuildsTheWorldFromThatMap() throws Exception {
        // Pixel x holds 170 + x, so each 64-pixel row runs from 170 to 233.
        Path map = TestMaps.write(game.resolve("elsewhere/alpha.tif"), 64, 64, (x, z) -> 170 + x);
        assertTrue(reply("zalrilia info", 1).contains("no heightmap loaded"));

        assertTrue(reply("zalrilia map add Alpha " + map, 1).contains("[OK] map 'Alpha' -> " + map));
        reply("zalrilia set terrainBuilder.buildFromMap Alpha", 1);

        assertTrue(reply("zalrilia info", 1).contains("minecraft:overworld: heightmap 64x64 -> " + map));
        for (int x : new int[] {-20, 0, 25}) {
            // World x maps to pixel x + 32, and map values from 0 map to y from -64. World x 0
            // reads pixel 32, value 202, giving y 138, and x -20 lands in chunk -2 at local column
            // 12.
            assertEquals(138 + x, ServerExample.surfaceY(host.generate(x >> 4, 0), x & 15, 5), "x " + x);
        }
    }

    @Test
    void mapAddOfAMissingFileAndMapRemove() throws Exception {
        String missing = game.resolve("nowhere/ghost.tif").toString();
        // A missing file is still added, saved and listed, only flagged as missing.
        assertTrue(reply("zalrilia map add Ghost " + missing, 1).contains("[FILE MISSING] map 'Ghost' -> " + missing));
        assertTrue(ConfigManager.configData.customMaps.stream().anyMatch(m -> m.name.equals("Ghost") && m.path.equals(missing)));
        assertTrue(saved().contains("\"Ghost\""));
        assertTrue(reply("zalrilia maps", 1).contains("[MISSING] Ghost Ghost -> " + missing));

        assertTrue(reply("zalrilia map remove Ghost", 1).contains("map 'Ghost' removed."));
        assertTrue(ConfigManager.configData.customMaps.stream().noneMatch(m -> m.name.equals("Ghost")));
        assertFalse(saved().contains("\"Ghost\""));
        // Removing again finds nothing and returns 0.
        assertTrue(reply("zalrilia map remove Ghost", 0).contains("map 'Ghost' not found."));
    }

    @Test
    void setTakesTheQuotedFormThatMapAddAdvises() throws Exception {
        Path wet = TestMaps.write(game.resolve("elsewhere/wet.tif"), 64, 64, (x, z) -> 255);
        // The reply advises the quoted form of set, which the next command uses.
        assertTrue(reply("zalrilia map add Wet " + wet, 1).contains("set waterBuilder.buildFromMap \"Wet\""));
        reply("zalrilia set waterBuilder.buildFromMap \"Wet\"", 1);
        assertEquals("Wet", ConfigManager.configData.waterBuilder.buildFromMap);
        // Every pixel of this map is 255, and the live generator's water layer then reports water
        // at 0, 0.
        assertTrue(generator().getWaterLayer().isWater(0, 0));
    }

    static TifChunkGenerator generator() {
        // The level's generator is the one decoded from the preset, a TifChunkGenerator here.
        return (TifChunkGenerator) host.level.m_7726_().m_8481_();
    }

    @Test
    void configShowsTheEffectiveConfig() {
        String text = reply("zalrilia config", 1);
        assertTrue(text.contains("Effective config:"), text);
        assertTrue(text.contains("minY=-64 maxY=320 mapMin=0 mapMax=384"), text);
        assertTrue(text.contains("caves:   OFF"), text);
    }

    /** set of each value type the config holds: the reply, the live config and config/zalrilia.json. */
    @ParameterizedTest
    @CsvSource({
            "waterBuilder.seaLevel,                 70,               63",
            "terrainBuilder.slopeThresholdYFactor,  0.05,             0.02",
            "showHeightmap,                         false,            true",
            "terrainBuilder.slopeBlock,             minecraft:gravel, minecraft:stone",
    })
    void setOfEachType(String key, String value, String old) throws Exception {
        // Each row sets a different key, so old is that key's default from the config written at
        // start.
        assertTrue(reply("zalrilia set " + key + " " + value, 1)
                .contains(key + ": " + old + " -> " + value + " (saved + applied)"));
        // String.valueOf of the live value and getAsString of the saved one must both read back
        // the text given, such as 0.05 or false.
        assertEquals(value, String.valueOf(live(key)));
        assertEquals(value, savedValue(key).getAsString());
    }

    static Object live(String key) {
        // Keys not listed fall through to slopeBlock, the fourth row of setOfEachType.
        Function<ConfigManager.Data, Object> field = switch (key) {
            case "waterBuilder.seaLevel" -> d -> d.waterBuilder.seaLevel;
            case "terrainBuilder.slopeThresholdYFactor" -> d -> d.terrainBuilder.slopeThresholdYFactor;
            case "showHeightmap" -> d -> d.showHeightmap;
            default -> d -> d.terrainBuilder.slopeBlock;
        };
        return field.apply(ConfigManager.configData);
    }

    /** set refused: nothing changes and the reply says why. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "terrainBuilder.nope 5       | Unknown key: terrainBuilder.nope",
            "waterBuilder.seaLevel deep  | Cannot put 'deep' into waterBuilder.seaLevel (int)",
            "customMaps x                | Cannot put 'x' into customMaps (List)",
    })
    void setRefused(String args, String message) throws Exception {
        // The saved text is compared whole, so a refused set must leave the file exactly as it
        // was.
        String before = saved();
        assertTrue(reply("zalrilia set " + args, 0).contains(message));
        assertEquals(before, saved());
    }
}
