// Stand-in for Serene Seasons (sereneseasons.season.SeasonHooks): the biome temperature that Serene Seasons hands to
// the game. The real one adjusts it by season; this one returns the biome's own. zalrilia's mixin targets both methods
// by their descriptors.
package sereneseasons.season;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;

public final class SeasonHooks {
    private SeasonHooks() {}

    public static float getBiomeTemperature(LevelReader level, Holder<Biome> biome, BlockPos pos) {
        return biome.m_203334_().getTemperature(pos);
    }

    public static float getBiomeTemperature(Level level, Holder<Biome> biome, BlockPos pos) {
        return biome.m_203334_().getTemperature(pos);
    }
}
