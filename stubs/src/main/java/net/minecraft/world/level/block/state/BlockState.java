// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.BlockState): a block with property values.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Block block;
    private final Map<String, Object> values;

    public BlockState(Block block, Map<String, Object> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    /** is(block) */
    public boolean m_60713_(Block other) { return block == other; }

    /** setValue(property, value): the state with that value. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        // Vanilla throws if the block lacks the property; here any property name is added.
        Map<String, Object> next = new TreeMap<>(values);
        next.put(property.getName(), value);
        return new BlockState(block, next);
    }

    public Object getValue(Property<?> property) { return values.get(property.getName()); }

    public boolean isAir() {
        // Vanilla also treats void_air as air; this checks only these two paths.
        String path = block.getId().getPath();
        return path.equals("air") || path.equals("cave_air");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override
    public String toString() {
        if (values.isEmpty()) return block.toString();
        StringBuilder sb = new StringBuilder(block.toString()).append('[');
        values.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
        return sb.append(']').toString();
    }
}
