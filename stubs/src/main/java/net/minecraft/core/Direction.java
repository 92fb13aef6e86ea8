// Stand-in for Minecraft 1.20.1 (net.minecraft.core.Direction).
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    @Override
    public String toString() { return name().toLowerCase(); }
}
