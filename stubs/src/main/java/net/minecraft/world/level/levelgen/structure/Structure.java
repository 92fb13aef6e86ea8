// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.Structure): a structure with its type.
package net.minecraft.world.level.levelgen.structure;

/**
 * Concrete with a fixed id, which toString returns, unlike Minecraft's abstract, data-driven
 * Structure.
 */
public class Structure {
    public static final Structure VILLAGE_PLAINS = new Structure("minecraft:village_plains", StructureType.JIGSAW);
    public static final Structure MINESHAFT = new Structure("minecraft:mineshaft", StructureType.MINESHAFT);
    public static final Structure STRONGHOLD = new Structure("minecraft:stronghold", StructureType.STRONGHOLD);

    private final String id;
    private final StructureType<?> type;

    public Structure(String id, StructureType<?> type) {
        this.id = id;
        this.type = type;
    }

    /** type() */
    public StructureType<?> m_213658_() { return type; }

    @Override
    public String toString() { return id; }
}
