package com.example.zalrilia.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Holds the mod's JSON config as one static Data tree. Callers read and change configData
 * directly, so it is shared global state.
 */
public class ConfigManager {

    /**
     * Pretty printing keeps the saved file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static File configFile;
    /**
     * Starts as defaults so reads before init() see a complete tree rather than null.
     */
    public static Data configData = new Data();

    public static class CustomMap {
        public String name;
        public String path;

        public CustomMap(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    public static class BiomeRule {
        public int forestValue = 0;
        public String ruleType = "MATRIX";
        public int minY = 0;
        public int maxY = 256;
        public int forestType = 0;
        public String hexColor = "#FFFFFF";
        public String targetBiome = "minecraft:plains";

        /**
         * Gson uses this no-arg constructor when it exists, so field defaults apply to rules whose
         * keys are missing from the file.
         */
        public BiomeRule() {
            ruleType = "MATRIX";
        }
    }

    public static class StructureRule {
        public String hexColor = "#FFFFFF";
        public String targetStructure = "minecraft:village";
    }

    public static class Data {
        public String heightmapName = "Heightmap TIFF";
        public String heightmapPath = "";
        public boolean showHeightmap = true;

        public String forestmapName = "Forest Layer TIFF";
        public String forestmapPath = "";
        public boolean showForestmap = true;

        public String watermapName = "Water/River TIFF";
        public String watermapPath = "";
        public boolean showWatermap = true;

        public List<CustomMap> customMaps = new ArrayList<>();

        public TerrainBuilderConfig terrainBuilder = new TerrainBuilderConfig();
        public WaterBuilderConfig waterBuilder = new WaterBuilderConfig();
        public BiomeBuilderConfig biomeBuilder = new BiomeBuilderConfig();
        public StructureBuilderConfig structureBuilder = new StructureBuilderConfig();
        public UndergroundBuilderConfig undergroundBuilder = new UndergroundBuilderConfig();
        public SeasonConfig seasonBuilder = new SeasonConfig();
    }

    public static class TerrainBuilderConfig {
        public String buildFromMap = "";
        public String bitDepth = "uint16";
        public int minY = -64;
        public int maxY = 320;
        public int mapMinHeight = -999999;
        public int mapMaxHeight = -999999;
        public int baseSlopeThreshold = 4;
        public double slopeThresholdYFactor = 0.020;
        public String slopeBlock = "minecraft:stone";
        public String slopeUnderBlock = "minecraft:stone";
    }

    public static class WaterBuilderConfig {
        public String buildFromMap = "";
        public int seaLevel = 63;
    }

    public static class BiomeBuilderConfig {
        public String buildFromMap = "";
        public List<BiomeRule> rules = new ArrayList<>();
    }

    public static class StructureBuilderConfig {
        public String buildFromMap = "White Map";
        public List<StructureRule> rules = new ArrayList<>();
    }

    public static class UndergroundBuilderConfig {
        public int averageSurfaceY = 1000;
        public boolean generateCaves = true;
    }

    public static class SeasonConfig {
        public int winterFreezeY = 200;
        public int summerFreezeY = 3000;
        public int springAutumnFreezeY = 1300;
    }

    /**
     * Must run before load() or save() do anything, since both return early while configFile is
     * null. On first run the defaults are written; otherwise the existing file is read.
     */
    public static void init() {
        File configDir = FMLPaths.CONFIGDIR.get().toFile();
        if (!configDir.exists()) configDir.mkdirs();
        configFile = new File(configDir, "zalrilia.json");

        if (!configFile.exists()) {
            configData = new Data();
            save();
        } else {
            load();
        }
    }

    public static void load() {
        // Without init(), or after the file is deleted, the current configData is kept unchanged.
        if (configFile == null || !configFile.exists()) return;
        try (FileReader reader = new FileReader(configFile)) {
            configData = GSON.fromJson(reader, Data.class);

            // Gson gives null for an empty file and for explicit JSON nulls. These fix-ups let
            // later code dereference every section and rule list without checks.
            if (configData == null) configData = new Data();
            if (configData.customMaps == null) configData.customMaps = new ArrayList<>();
            if (configData.terrainBuilder == null) configData.terrainBuilder = new TerrainBuilderConfig();
            if (configData.waterBuilder == null) configData.waterBuilder = new WaterBuilderConfig();
            if (configData.biomeBuilder == null) configData.biomeBuilder = new BiomeBuilderConfig();
            if (configData.biomeBuilder.rules == null) configData.biomeBuilder.rules = new ArrayList<>();
            if (configData.structureBuilder == null) configData.structureBuilder = new StructureBuilderConfig(); 
            if (configData.structureBuilder.rules == null) configData.structureBuilder.rules = new ArrayList<>(); 
            if (configData.undergroundBuilder == null) configData.undergroundBuilder = new UndergroundBuilderConfig();
            if (configData.seasonBuilder == null) configData.seasonBuilder = new SeasonConfig();
            
            // A rule with a missing or blank ruleType falls back to MATRIX matching.
            for (BiomeRule rule : configData.biomeBuilder.rules) {
                if (rule.ruleType == null || rule.ruleType.isEmpty()) {
                    rule.ruleType = "MATRIX";
                }
            }

        } catch (Exception e) {
            // A parse error leaves configData as it was before the call, and nothing is written
            // back.
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the whole file with the current configData. Does nothing before init(), and write
     * errors are only logged.
     */
    public static void save() {
        if (configFile == null) return;
        try (FileWriter writer = new FileWriter(configFile)) {
            GSON.toJson(configData, writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
