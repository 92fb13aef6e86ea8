/*
 * Tests the Serene Seasons support: the status command, the freeze line worked out on a level
 * tick, and the temperature mixin. One shared server supplies the level; days become game time at
 * 24000 ticks each. FreezeLine sets the three season heights in the global config, posts a level
 * tick, and reads TifSeasonManager.CURRENT_FREEZE_LINE; forced season and pause are static flags
 * cleared after each test. Mixin reads the jar manifest and the mixin config, checks that the
 * injection targets exist on SeasonHooks, and calls the handlers by reflection on a
 * CallbackInfoReturnable.
 */
package com.zalrilia.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.zalrilia.config.ConfigManager;
import com.example.zalrilia.mixin.compat.SereneSeasonsInjectionMixin;
import com.example.zalrilia.seasons.TifSeasonManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import net.minecraft.core.BlockPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import sereneseasons.season.SeasonHooks;

/** Serene Seasons support: the status command, the freeze line set on each level tick, and the temperature mixin. */
class SereneSeasonsTest {
    @TempDir
    static Path game;
    static ServerExample host;

    @BeforeAll
    static void start() {
        host = ServerExample.start(game, 0L, 0L);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Captures output synchronously; unlike a polling wait, only what the action prints before it
     * returns is kept.
     */
    static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void statusPrintsDaySeasonAndTheFreezeLineOfTheConfig() {
        // 80 days of 24000 ticks each.
        host.level.setGameTime(80 * 24000L);
        host.execute("zalrilia set seasonBuilder.winterFreezeY 150");
        String out = printed(() -> assertEquals(1, host.execute("zalrilia sereneseason status")));
        assertTrue(out.contains("Total World Day: 80"), out);
        assertTrue(out.contains("Serene Seasons State: WINTER (MID_WINTER)"), out);
        assertTrue(out.contains("TIF Dynamic Freeze Line: Y = 150"), out);
    }

    @Nested
    class FreezeLine {
        @BeforeEach
        void config() {
            // Three different heights, so each season gives a line the test can tell apart.
            ConfigManager.SeasonConfig seasons = ConfigManager.configData.seasonBuilder;
            seasons.winterFreezeY = 150;
            seasons.summerFreezeY = 2400;
            seasons.springAutumnFreezeY = 900;
        }

        @AfterEach
        void reset() {
            // Static flags that would otherwise carry into later tests.
            TifSeasonManager.forcedSeason = null;
            TifSeasonManager.isPaused = false;
        }

        int lineOnDay(long day) {
            host.level.setGameTime(day * 24000L);
            // A START-phase level tick posted on the Forge bus for the server's level; the line is
            // read after it.
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, host.level));
            return TifSeasonManager.CURRENT_FREEZE_LINE;
        }

        @ParameterizedTest(name = "day {0}: y {1}")
        @CsvSource({"0, 900", "30, 2400", "50, 900", "80, 150"}) // spring, summer, autumn, winter
        void eachSeasonTakesItsLineFromTheConfig(long day, int line) {
            // Days 0, 30, 50 and 80 give 900, 2400, 900 and 150.
            assertEquals(line, lineOnDay(day));
        }

        @Test
        void forcedSeasonWins() {
            TifSeasonManager.forcedSeason = TifSeasonManager.Season.WINTER;
            // Day 30 alone gives 2400, but the forced winter gives 150.
            assertEquals(150, lineOnDay(30));
        }

        @Test
        void pausedKeepsTheLastSeason() {
            assertEquals(2400, lineOnDay(30));
            TifSeasonManager.isPaused = true;
            // Day 80 would give winter's 150; paused keeps the 2400 from the tick on day 30.
            assertEquals(2400, lineOnDay(80));
        }

        // The stand-in SeasonHelper throws only on a game time before day -7 (a negative sub-season index). The
        // fallback's year then puts day -8 on its day 82: summer.
        @Test
        void fallsBackToItsOwnDayCountWhenSereneSeasonsThrows() {
            assertEquals(2400, lineOnDay(-8));
        }
    }

    @Nested
    class Mixin {
        @Test
        void isNamedByTheJarManifestAndTargetsBothSeasonHooksMethods() throws Exception {
            // The jar or folder the mixin class was loaded from.
            Path jar = Path.of(SereneSeasonsInjectionMixin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (JarFile file = new JarFile(jar.toFile())) {
                String name = file.getManifest().getMainAttributes().getValue("MixinConfigs");
                assertEquals("zalrilia.mixins.json", name);
                JsonObject config = JsonParser.parseReader(new InputStreamReader(file.getInputStream(file.getEntry(name))))
                        .getAsJsonObject();
                // The config must be marked not required.
                assertFalse(config.get("required").getAsBoolean());
                // Package plus the first mixins entry must give the mixin class's full name.
                assertEquals(SereneSeasonsInjectionMixin.class.getName(),
                        config.get("package").getAsString() + "." + config.getAsJsonArray("mixins").get(0).getAsString());
            }
            // Each entry is a name followed by its ASM descriptor, "(args)return", the form an
            // @Inject target must match.
            List<String> hooks = Arrays.stream(SeasonHooks.class.getMethods())
                    .map(m -> m.getName() + Type.getMethodDescriptor(m)).toList();
            List<String> targets = handlers().stream().map(h -> h.getAnnotation(Inject.class).method()[0]).toList();
            assertEquals(2, targets.size());
            assertTrue(hooks.containsAll(targets), targets + " not in " + hooks);
        }

        static List<Method> handlers() {
            return Arrays.stream(SereneSeasonsInjectionMixin.class.getDeclaredMethods())
                    .filter(m -> m.isAnnotationPresent(Inject.class)).toList();
        }

        @ParameterizedTest(name = "y {0}, line {1}: {2} -> {3}")
        @CsvSource({"149, 150, 0.5, 0.8", "150, 150, 0.5, 0.0", "2600, 2500, 0.5, 0.5"})
        void handlersSetTheTemperatureAtReturn(int y, int line, float original, float expected) throws Exception {
            TifSeasonManager.CURRENT_FREEZE_LINE = line;
            for (Method handler : handlers()) {
                handler.setAccessible(true);
                // A cancellable callback holding the original temperature, which the handler may
                // replace.
                CallbackInfoReturnable<Float> cir = new CallbackInfoReturnable<>("getBiomeTemperature", true, original);
                // Called with a null receiver, as a static method, passing the level, null and the
                // position.
                handler.invoke(null, host.level, null, new BlockPos(0, y, 0), cir);
                assertEquals(expected, cir.getReturnValueF(), handler.getName());
            }
        }
    }
}
