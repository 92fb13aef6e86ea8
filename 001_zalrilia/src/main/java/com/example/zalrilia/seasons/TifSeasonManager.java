/*
 * Keeps CURRENT_FREEZE_LINE in step with the season for the mixin that rewrites biome
 * temperatures. Level ticks, and on the client also client ticks, call updateFreezeLine. That
 * method picks a season, looks up its freeze height in the config or in built-in defaults, and
 * stores it in the shared static. The season comes from a forced value, from a remembered value
 * while paused, or from Serene Seasons, with a day-count calendar when that lookup throws.
 */
package com.example.zalrilia.seasons;

import com.example.zalrilia.config.ConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sereneseasons.api.season.ISeasonState;
import sereneseasons.api.season.SeasonHelper;

@Mod.EventBusSubscriber(modid = "zalrilia")
public class TifSeasonManager {
    
    public enum Season {
        SPRING, SUMMER, AUTUMN, WINTER
    }

    // Aktuální výška freeze linie v mapové Y
    public volatile static int CURRENT_FREEZE_LINE = 3000; 
    
    // Stav udržujúci statické ročné obdobie, ak je pauznuté alebo vynútené
    public volatile static boolean isPaused = false;
    /**
     * When set, it wins over both the pause and the Serene Seasons state, also in the error
     * fallback.
     */
    public volatile static Season forcedSeason = null;
    /**
     * Written only when the season is neither forced nor paused, so a pause holds the last season
     * that was computed.
     */
    private volatile static Season lastKnownSeason = null;

    /**
     * Starts empty so the first update always logs.
     */
    private volatile static String lastSeasonName = "";

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Acts once per tick, at START, and skips levels where m_5776_() is true.
        if (event.phase != TickEvent.Phase.START || event.level.m_5776_()) return;
        updateFreezeLine(event.level);
    }

    /**
     * Client-only, so the client's own copy of the freeze line follows the level it is showing;
     * with no level there is no update.
     */
    @Mod.EventBusSubscriber(modid = "zalrilia", value = Dist.CLIENT)
    public static class ClientEvents {
        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.START) return;
            Level level = Minecraft.m_91087_().f_91073_;
            if (level != null) {
                updateFreezeLine(level);
            }
        }
    }

    public static void updateFreezeLine(Level level) {
        try {
            Season season;
            if (forcedSeason != null) {
                season = forcedSeason;
            } else if (isPaused) {
                // While paused with nothing remembered yet, the season is computed for this tick
                // without being stored.
                season = (lastKnownSeason != null) ? lastKnownSeason : getCalculatedSeason(level);
            } else {
                season = getCalculatedSeason(level);
                lastKnownSeason = season; // Zapamätaj si práve vypočítané obdobie
            }

            String seasonName = season.name();
            int freezeLine;

            // Config heights apply once configData and its seasonBuilder exist; spring and autumn
            // share one height.
            if (ConfigManager.configData != null && ConfigManager.configData.seasonBuilder != null) {
                switch (season) {
                    case WINTER:
                        freezeLine = ConfigManager.configData.seasonBuilder.winterFreezeY;
                        break;
                    case SUMMER:
                        freezeLine = ConfigManager.configData.seasonBuilder.summerFreezeY;
                        break;
                    case SPRING:
                    case AUTUMN:
                    default:
                        freezeLine = ConfigManager.configData.seasonBuilder.springAutumnFreezeY;
                        break;
                }
            } else {
                // Fallback hodnoty, ak konfigurácia ešte nie je načítaná
                switch (season) {
                    case WINTER:
                        freezeLine = 200;
                        break;
                    case SUMMER:
                        freezeLine = 3000; // Horúce léto zostáva vysoké
                        break;
                    case SPRING:
                    case AUTUMN:
                    default:
                        freezeLine = 1300; // Bežné jarné/jesenné nastavenie
                        break;
                }
            }

            CURRENT_FREEZE_LINE = freezeLine;

            // Logs only when the season changes, not when only the configured height does.
            if (!seasonName.equals(lastSeasonName)) {
                System.out.println("[TIF-SEASONS] 🌍 Synchronizácia so Serene Seasons úspešná. Nastavené na: " + seasonName + " (Y = " + freezeLine + ")");
                lastSeasonName = seasonName;
            }
        } catch (Throwable t) {
            // Fallback: hodnoty z configu (ak existuje) podľa vynúteného obdobia
            int winterY = 200;
            int summerY = 3000;
            int springAutumnY = 1300;
            try {
                if (ConfigManager.configData != null && ConfigManager.configData.seasonBuilder != null) {
                    winterY = ConfigManager.configData.seasonBuilder.winterFreezeY;
                    summerY = ConfigManager.configData.seasonBuilder.summerFreezeY;
                    springAutumnY = ConfigManager.configData.seasonBuilder.springAutumnFreezeY;
                }
            } catch (Throwable ignored) {}

            if (forcedSeason == Season.SUMMER) {
                CURRENT_FREEZE_LINE = summerY;
            } else if (forcedSeason == Season.WINTER) {
                CURRENT_FREEZE_LINE = winterY;
            } else {
                CURRENT_FREEZE_LINE = springAutumnY;
            }
        }
    }

    private static Season getCalculatedSeason(Level level) {
        try {
            ISeasonState ssState = SeasonHelper.getSeasonState(level);
            // The four Serene Seasons values map one to one onto the local enum; any throwable on
            // the way falls back to the tick-based calendar.
            return switch (ssState.getSeason()) {
                case SPRING -> Season.SPRING;
                case SUMMER -> Season.SUMMER;
                case AUTUMN -> Season.AUTUMN;
                case WINTER -> Season.WINTER;
            };
        } catch (Throwable t) {
            return getFallbackSeason(level);
        }
    }

    /**
     * Uses a 240-day year of 60 days per season, shifted by 90 days: day 0 lands on 90, which is
     * summer, and day 150 wraps to 0, which is spring.
     */
    private static Season getFallbackSeason(Level level) {
        long totalTicks = level.m_46467_();
        long currentDay = totalTicks / 24000L;
        long dayInYear = (currentDay + 90L) % 240L;
        if (dayInYear < 60L) {
            return Season.SPRING;
        } else if (dayInYear < 120L) {
            return Season.SUMMER;
        } else if (dayInYear < 180L) {
            return Season.AUTUMN;
        } else {
            return Season.WINTER;
        }
    }
}
