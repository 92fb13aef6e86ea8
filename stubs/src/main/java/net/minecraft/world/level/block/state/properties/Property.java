// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.properties.Property): a named block state property.
package net.minecraft.world.level.block.state.properties;

/**
 * Holds only a name; Minecraft's properties also list their allowed values.
 */
public class Property<T extends Comparable<T>> {
    private final String name;

    public Property(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
