/*
 * Picks a biome holder for each block column from the global config. Columns whose height-map
 * surface lies below the configured sea level get the f_48174_ biome. Otherwise, when a biome map
 * is configured, the forest layer's pixel at a wave-distorted position is tested against the
 * ordered biome rules. Biome ids become holders by scanning the biome source, then the Forge
 * registry, and found holders are kept in a shared concurrent cache. Unmatched or unresolvable
 * cases use f_48202_ if the source has it, else the caller's fallback.
 */
package com.example.zalrilia.generators;

import com.example.zalrilia.config.ConfigManager;
import com.example.zalrilia.layers.ForestLayer;
import com.example.zalrilia.layers.WaterLayer;
import com.example.zalrilia.layers.utils.HeightMapReader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraftforge.registries.ForgeRegistries;

public class BiomeLayerGenerator {

    private final HeightMapReader heightMapReader;
    private final WaterLayer waterLayer;
    private final ForestLayer forestLayer;
    private final BiomeSource biomeSource;

    /**
     * Only successful lookups are stored, so a key that is not found is searched again on every
     * call. putIfAbsent keeps the first holder stored if two calls fill the same key at once.
     */
    private final Map<ResourceKey<Biome>, Holder<Biome>> biomeCache = new ConcurrentHashMap<>();
    /**
     * Sentinel from getTerrainHeight meaning no height map is in use; callers then skip the
     * sea-level and Y-range checks.
     */
    private static final int NO_TERRAIN_DATA = Integer.MIN_VALUE;

    public BiomeLayerGenerator(HeightMapReader heightMapReader, WaterLayer waterLayer, ForestLayer forestLayer, BiomeSource biomeSource) {
        this.heightMapReader = heightMapReader;
        this.waterLayer = waterLayer;
        this.forestLayer = forestLayer;
        this.biomeSource = biomeSource;

        // Loads the config only when the biome rule list is empty, so a config that already has
        // rules is reused by later instances.
        if (ConfigManager.configData.biomeBuilder.rules.isEmpty()) {
            ConfigManager.load();
        }
    }

    /**
     * Checks the cache, then scans biomeSource.m_207840_() for a holder whose optional key equals
     * the requested one; when none matches, the fallback is returned and nothing is cached.
     */
    private Holder<Biome> getBiomeHolder(ResourceKey<Biome> key, Holder<Biome> fallback) {
        Holder<Biome> cached = biomeCache.get(key);
        if (cached != null) return cached;

        for (Holder<Biome> h : biomeSource.m_207840_()) {
            if (h.m_203543_().isPresent() && h.m_203543_().get().equals(key)) {
                biomeCache.putIfAbsent(key, h);
                return h;
            }
        }
        return fallback;
    }

    /**
     * A null id throws on trim, and like any other exception here it is printed and mapped to the
     * same f_48202_ result as an unparseable id.
     */
    private Holder<Biome> getBiomeHolderFromId(String biomeId, Holder<Biome> fallback) {
        try {
            String cleanId = biomeId.trim();
            ResourceLocation loc = ResourceLocation.m_135820_(cleanId);
            if (loc == null) return getBiomeHolder(Biomes.f_48202_, fallback);

            ResourceKey<Biome> key = ResourceKey.m_135785_(Registries.f_256952_, loc);
            
            Holder<Biome> cached = biomeCache.get(key);
            if (cached != null) return cached;

            for (Holder<Biome> h : biomeSource.m_207840_()) {
                if (h.m_203543_().isPresent() && h.m_203543_().get().equals(key)) {
                    biomeCache.putIfAbsent(key, h);
                    return h;
                }
            }
            
            // Consulted only after the biome-source scan fails, so holders from the source win; a
            // Forge delegate is cached like any other hit.
            Holder<Biome> forgeHolder = ForgeRegistries.BIOMES.getDelegate(key.m_135782_()).orElse(null);
            if (forgeHolder != null) {
                biomeCache.putIfAbsent(key, forgeHolder);
                return forgeHolder;
            }

            return getBiomeHolder(Biomes.f_48202_, fallback);
        } catch (Exception e) {
            e.printStackTrace();
            return getBiomeHolder(Biomes.f_48202_, fallback);
        }
    }

    /**
     * The "Nothing" check here is case-sensitive, while getBiome compares the biome map name
     * ignoring case.
     */
    private int getTerrainHeight(int x, int z) {
        if (ConfigManager.configData == null || ConfigManager.configData.terrainBuilder == null) {
             return NO_TERRAIN_DATA;
        }
        if ("Nothing".equals(ConfigManager.configData.terrainBuilder.buildFromMap)) {
            return NO_TERRAIN_DATA; 
        }
        return heightMapReader.getHeight(x, z);
    }

    /**
     * The underwater test runs before the biome-map check, so it applies even with no biome map.
     * Example: seaLevel 63 and surfaceY 50 gives f_48174_; surfaceY 63 is not below and goes on.
     */
    public Holder<Biome> getBiome(int blockX, int blockZ, Holder<Biome> vanillaFallback) {
        if (ConfigManager.configData == null) return vanillaFallback;

        int surfaceY = getTerrainHeight(blockX, blockZ);
        int seaLevel = ConfigManager.configData.waterBuilder.seaLevel;

        if (surfaceY != NO_TERRAIN_DATA && surfaceY < seaLevel) {
            return getBiomeHolder(Biomes.f_48174_, vanillaFallback);
        }

        String mapName = ConfigManager.configData.biomeBuilder.buildFromMap;

        // A null, empty or "Nothing" map (any case) returns the vanilla biome unchanged rather
        // than f_48202_.
        if (mapName == null || mapName.isEmpty() || "Nothing".equalsIgnoreCase(mapName)) {
            return vanillaFallback;
        }

        return getProcessedBiome(blockX, blockZ, vanillaFallback);
    }

    private Holder<Biome> getProcessedBiome(int blockX, int blockZ, Holder<Biome> vanillaFallback) {
        // Offset the sampling position with sine/cosine waves
        int distortedX = blockX + (int) (Math.sin(blockZ * 0.05) * 10.0) + (int) (Math.sin(blockX * 0.1) * 3.0);
        // The int casts truncate toward zero, so each axis moves by at most 13 blocks. Example: at
        // (0,0) the sines are 0, so distortedX = 0, and the cosines are 1, so distortedZ = 0 + 10
        // + 3 = 13.
        int distortedZ = blockZ + (int) (Math.cos(blockX * 0.05) * 10.0) + (int) (Math.cos(blockZ * 0.1) * 3.0);

        // Height is read at the undistorted column, so Y-range checks use the column's own surface
        // while the colour comes from the shifted point.
        int y = getTerrainHeight(blockX, blockZ);

        if (ConfigManager.configData.biomeBuilder == null || ConfigManager.configData.biomeBuilder.rules == null) {
            return getBiomeHolder(Biomes.f_48202_, vanillaFallback);
        }

        // Both pixel forms are read once before the loop, because every rule tests the same
        // sample.
        int rawPixel = forestLayer.getRawPixelValue(distortedX, distortedZ);
        String hexString = forestLayer.getHexColor(distortedX, distortedZ);
        
        int hexInt = 0;
        // A null or unparseable colour leaves hexInt at 0, so all three channels compare as 0.
        try { hexInt = Integer.parseInt(hexString.replace("#", ""), 16); } catch (Exception e) {}

        List<ConfigManager.BiomeRule> rules = ConfigManager.configData.biomeBuilder.rules;

        // Rules are tried in list order and the first one that matches and passes its Y range
        // wins. A rule whose colour matches but whose range excludes y does not stop the loop.
        for (ConfigManager.BiomeRule rule : rules) {
            if (rule == null) continue; 
            
            boolean match = false;

            if ("COLOR".equals(rule.ruleType)) {
                int ruleHex = 0;
                // A rule with a bad or null colour is skipped alone; later rules are still
                // checked.
                try { ruleHex = Integer.parseInt(rule.hexColor.replace("#", ""), 16); } catch (Exception e) { continue; }
                
                int r1 = (hexInt >> 16) & 0xFF;
                int g1 = (hexInt >> 8) & 0xFF;
                int b1 = hexInt & 0xFF;

                int r2 = (ruleHex >> 16) & 0xFF;
                int g2 = (ruleHex >> 8) & 0xFF;
                int b2 = ruleHex & 0xFF;

                // Sum of per-channel differences, matching at 30 or less. Example: 336699 against
                // 3A6090 gives 7 + 6 + 9 = 22, a match.
                int colorDistance = Math.abs(r1 - r2) + Math.abs(g1 - g2) + Math.abs(b1 - b2);
                match = (colorDistance <= 30);
            } 
            else if ("MATRIX".equals(rule.ruleType)) {
                // Exact equality with forestValue; any ruleType other than COLOR or MATRIX never
                // matches.
                match = (rawPixel == rule.forestValue);
            }

            if (match) {
                // Both bounds are inclusive, and with no terrain data the range is ignored.
                if (y == NO_TERRAIN_DATA || (y >= rule.minY && y <= rule.maxY)) {
                    return getBiomeHolderFromId(rule.targetBiome, vanillaFallback);
                }
            }
        }

        // Reached when no rule matched or every match failed its Y range.
        return getBiomeHolder(Biomes.f_48202_, vanillaFallback);
    }
}
