// Stand-in for the Serene Seasons API (sereneseasons.api.season.SeasonHelper): the season state of a level, computed
// from its game time: 24000 ticks a day, 8 days a sub-season, 3 sub-seasons a season, the year starting at early spring.
package sereneseasons.api.season;

import net.minecraft.world.level.Level;

public final class SeasonHelper {
    public static final long DAY_TICKS = 24000L;
    public static final long SUB_SEASON_DAYS = 8L;

    private SeasonHelper() {}

    public static ISeasonState getSeasonState(Level level) {
        long day = level.m_46467_() / DAY_TICKS;
        int index = (int) ((day / SUB_SEASON_DAYS) % Season.SubSeason.values().length);
        Season.SubSeason subSeason = Season.SubSeason.values()[index];
        return new State(subSeason.getSeason(), subSeason);
    }

    private record State(Season season, Season.SubSeason subSeason) implements ISeasonState {
        @Override public Season getSeason() { return season; }
        @Override public Season.SubSeason getSubSeason() { return subSeason; }
    }
}
