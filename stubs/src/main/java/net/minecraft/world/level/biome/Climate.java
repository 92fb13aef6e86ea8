// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.Climate): the climate sampler handed to biome look-ups.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    public static class Sampler {
    }
}
