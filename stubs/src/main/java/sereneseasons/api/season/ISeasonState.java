// Stand-in for the Serene Seasons API (sereneseasons.api.season.ISeasonState): the season a level is in.
package sereneseasons.api.season;

public interface ISeasonState {
    Season getSeason();

    Season.SubSeason getSubSeason();
}
