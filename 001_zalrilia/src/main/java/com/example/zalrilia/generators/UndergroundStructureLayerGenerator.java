package com.example.zalrilia.generators;

import com.example.zalrilia.layers.StructureLayer;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Generates underground structure layer for TIF dimensions
 * 
 * This generator handles underground structures like mineshafts, strongholds, etc.
 * It uses the structure layer to control where these structures spawn.
 */
public class UndergroundStructureLayerGenerator {
    
    private final StructureLayer structureLayer;
    
    public UndergroundStructureLayerGenerator(StructureLayer structureLayer) {
        this.structureLayer = structureLayer;
    }
    
    /**
     * Filter out underground structures that are outside the allowed layer
     */
    public void filterUndergroundStructures(ChunkAccess chunk) {
        // If no structure layer is loaded, leave all structures in place
        if (structureLayer == null || structureLayer.getPath() == null || structureLayer.getPath().isEmpty()) {
            return;
        }
        
        // This one block position decides for the whole chunk.
        int blockX = chunk.m_7697_().m_151390_();
        int blockZ = chunk.m_7697_().m_151393_();
        
        // If structure is not allowed in this chunk, remove underground structures
        if (!structureLayer.isStructureAllowed(blockX, blockZ)) {
            // Remove underground structures from this chunk
            for (Map.Entry<Structure, StructureStart> entry : chunk.m_6633_().entrySet()) {
                Structure structure = entry.getKey();
                
                // Check if this is an underground structure
                ResourceLocation structureId = BuiltInRegistries.f_256763_.m_7981_(structure.m_213658_());
                if (structureId != null) {
                    String structureName = structureId.toString();
                    // Check for underground structure types
                    if (structureName.contains("ancient_city") || 
                        structureName.contains("mineshaft") || 
                        structureName.contains("stronghold") || 
                        structureName.contains("fortress")) {
                        // Remove this structure from the chunk (empty start)
                        chunk.m_213792_(structure, StructureStart.f_73561_);
                    }
                }
            }
        }
    }
}
