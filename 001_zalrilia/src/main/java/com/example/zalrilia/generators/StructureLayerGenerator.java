/*
 * Removes structure starts from a chunk according to the structure map name and the config rules.
 * Under "Black Map", every structure is removed except the protected underground kinds. Otherwise,
 * if any rules exist, a structure survives only if a rule names it and the chunk's map colour
 * equals that rule's colour. With no rules, nothing is removed outside "Black Map". Removal
 * overwrites the entry with StructureStart.f_73561_, and ids containing ancient_city, mineshaft,
 * stronghold or fortress are always skipped.
 */
package com.example.zalrilia.generators;

import com.example.zalrilia.config.ConfigManager;
import com.example.zalrilia.layers.StructureLayer;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureLayerGenerator {

    private final StructureLayer structureLayer;

    public StructureLayerGenerator(StructureLayer structureLayer, List<ConfigManager.StructureRule> rules) {
        this.structureLayer = structureLayer;
    }

    public void filterStructures(ChunkAccess chunk) {
        if (structureLayer == null) return;

        String mapName = structureLayer.getMapName();
        // The colour is sampled once, at the coordinates from chunk.m_7697_(), and applied to
        // every structure in the chunk.
        int blockX = chunk.m_7697_().m_151390_();
        int blockZ = chunk.m_7697_().m_151393_();

        if ("Black Map".equalsIgnoreCase(mapName)) {
            deleteSurfaceStructures(chunk, null);
            return;
        }

        // Any missing config section gives an empty list, so hasRules is false and the loop
        // removes nothing.
        List<ConfigManager.StructureRule> rules = (ConfigManager.configData != null && ConfigManager.configData.structureBuilder != null && ConfigManager.configData.structureBuilder.rules != null)
                ? ConfigManager.configData.structureBuilder.rules
                : List.of();

        boolean hasRules = !rules.isEmpty();

        if (!("Nothing".equalsIgnoreCase(mapName) || "White Map".equalsIgnoreCase(mapName)) || hasRules) {
            
            String currentHex = structureLayer.getHexColor(blockX, blockZ);

            for (Map.Entry<Structure, StructureStart> entry : chunk.m_6633_().entrySet()) {
                Structure structure = entry.getKey();
                ResourceLocation key = BuiltInRegistries.f_256763_.m_7981_(structure.m_213658_());
                if (key == null) continue;
                String structureName = key.toString();

                // Substring tests protect any id containing these words, whatever its namespace.
                if (structureName.contains("ancient_city") || structureName.contains("mineshaft") || structureName.contains("stronghold") || structureName.contains("fortress")) {
                    continue;
                }

                ConfigManager.StructureRule matchingRule = null;
                if (hasRules) {
                    // The first rule whose targetStructure equals the full namespace:path id is
                    // used; later duplicates are ignored.
                    for (ConfigManager.StructureRule rule : rules) {
                        if (rule == null) continue; 
                        if (structureName.equals(rule.targetStructure)) {
                            matchingRule = rule;
                            break;
                        }
                    }
                }

                if (matchingRule != null) {
                    // Exact text comparison ignoring case, unlike the tolerant biome match, so
                    // 336699 and #336699 count as different.
                    if (!currentHex.equalsIgnoreCase(matchingRule.hexColor)) {
                        chunk.m_213792_(structure, StructureStart.f_73561_);
                    }
                } else {
                    // When rules exist, a structure that no rule names is removed.
                    if (hasRules) {
                        chunk.m_213792_(structure, StructureStart.f_73561_);
                    }
                }
            }
        }
    }

    /**
     * A structure whose id equals exception is kept; the one call here passes null, so only the
     * protected kinds survive.
     */
    private void deleteSurfaceStructures(ChunkAccess chunk, String exception) {
        for (Map.Entry<Structure, StructureStart> entry : chunk.m_6633_().entrySet()) {
            Structure structure = entry.getKey();
            ResourceLocation key = BuiltInRegistries.f_256763_.m_7981_(structure.m_213658_());
            
            if (key == null) continue; 

            String name = key.toString();

            if (name.contains("ancient_city") ||
                name.contains("mineshaft") ||
                name.contains("stronghold") ||
                name.contains("fortress")) {
                continue;
            }

            if (exception != null && name.equals(exception)) {
                continue;
            }
            chunk.m_213792_(structure, StructureStart.f_73561_);
        }
    }
}
