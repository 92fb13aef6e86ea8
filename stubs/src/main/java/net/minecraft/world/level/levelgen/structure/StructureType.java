// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.StructureType): the types of the
// vanilla structures the stand-in places, registered in BuiltInRegistries.STRUCTURE_TYPE.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Has no codec(), unlike Minecraft's StructureType, and registers only four vanilla structure
 * types.
 */
public interface StructureType<S extends Structure> {
    StructureType<Structure> JIGSAW = register("jigsaw");
    StructureType<Structure> MINESHAFT = register("mineshaft");
    StructureType<Structure> STRONGHOLD = register("stronghold");
    StructureType<Structure> FORTRESS = register("fortress");

    private static StructureType<Structure> register(String name) {
        StructureType<Structure> type = new StructureType<>() {
            @Override
            public String toString() { return "minecraft:" + name; }
        };
        BuiltInRegistries.f_256763_.register(new ResourceLocation(name), type);
        return type;
    }
}
