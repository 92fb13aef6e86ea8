/*
 * Drives Distant Horizons pregeneration through the /zalrilia dhpregen commands on a heightmap
 * split into four quarters of fixed height. A config JSON is written before the one shared server
 * starts, and each test begins from an empty scan registry, an empty received list and radius 16.
 * Commands run while System.out is captured, and the capture polls until a marker text appears.
 * Results come from two places: the chunks that DhApiTerrainDataRepo received, and the lines of
 * dh_scanned_chunks.txt, each "<ChunkPos.m_45589_ value>;<filter y>". Refusal tests check the
 * messages for double starts, prepare while running, the wrong thread and a foreign generator.
 */
package com.zalrilia.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.zalrilia.config.ConfigManager;
import com.google.gson.Gson;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataRepo;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.serialization.Codec;
import com.seibel.distanthorizons.core.api.external.methods.data.DhApiTerrainDataRepo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Distant Horizons pregeneration through /zalrilia dhpregen on a 256x256 map (chunks -8..7 both ways). */
class DhPregenTest {
    /**
     * Marker texts waited for: the first ends prepare output, the second ends a start run.
     */
    static final String PREPARED = "Empty Tiles Skipped", DONE = "successfully completed";
    @TempDir
    static Path game;
    static ServerExample host;
    /**
     * Each line is built the way line() builds it, chunk value then filter y.
     */
    static Path registry;

    // Quarters: north-west y 300, north-east y 200, south-west y 100, south-east y 40 (under the sea at 63).
    @BeforeAll
    static void start() throws Exception {
        // Map values go straight to y, as minY/mapMinHeight are 0 and maxY/mapMaxHeight are 320;
        // pixel 128 splits the quarters, so the north half is chunk z -8..-1 and the west half
        // chunk x -8..-1.
        TestMaps.write(game.resolve("zalrilia/maps/height.tif"), 256, 256,
                (x, z) -> z < 128 ? (x < 128 ? 300 : 200) : (x < 128 ? 100 : 40));
        ConfigManager.Data config = new ConfigManager.Data();
        config.heightmapPath = "zalrilia/maps/height.tif";
        config.terrainBuilder.buildFromMap = config.heightmapName;
        config.terrainBuilder.minY = config.terrainBuilder.mapMinHeight = 0;
        config.terrainBuilder.maxY = config.terrainBuilder.mapMaxHeight = 320;
        config.undergroundBuilder.generateCaves = false;
        Files.createDirectories(game.resolve("config"));
        // Written before ServerExample.start, so the server starts with this config.
        Files.writeString(game.resolve("config/zalrilia.json"), new Gson().toJson(config));
        host = ServerExample.start(game, 0L, 0L);
        registry = game.resolve("world/dh_scanned_chunks.txt");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @BeforeEach
    void fresh() throws Exception {
        // Per-test reset: Rules tests change the radius (1, 17, 32) and leave registry lines and
        // received chunks behind.
        Files.deleteIfExists(registry);
        DhApiTerrainDataRepo.clearReceived();
        host.execute("zalrilia dhpregen radius 16");
    }

    interface Action { void run() throws Exception; }

    /** Runs the action, then waits until the output holds {@code until}; returns what was printed. */
    static String printed(String until, Action action) throws Exception {
        // Swaps in an autoflushing buffer, runs the action, then polls every 50 ms for up to 60 s;
        // output from other threads during the wait lands in the buffer too, and System.out is
        // restored even when the wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
            for (long end = System.currentTimeMillis() + 60_000; !buffer.toString().contains(until); Thread.sleep(50)) {
                if (System.currentTimeMillis() > end) throw new AssertionError("no '" + until + "' in:\n" + buffer);
            }
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    /** Runs /zalrilia dhpregen commands as the operator on the server thread, then waits for {@code until}. */
    static String run(String until, String... commands) throws Exception {
        return printed(until, () -> {
            for (String command : commands) host.execute("zalrilia dhpregen " + command);
        });
    }

    /** The mods' commands registered anew, to run them as another source or off the server thread. */
    static CommandDispatcher<CommandSourceStack> dispatcher() {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Posting the event on the Forge bus lets each listener add its commands to this new
        // dispatcher.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        return dispatcher;
    }

    /**
     * Inclusive bounds as sorted "x,z" strings; chunks(-8, 7, -8, -1) holds 16*8 = 128 entries.
     */
    static Set<String> chunks(int minX, int maxX, int minZ, int maxZ) {
        Set<String> set = new TreeSet<>();
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) set.add(x + "," + z);
        return set;
    }

    static Set<String> received() {
        return DhApiTerrainDataRepo.received().stream().map(c -> c.m_7697_().f_45578_ + "," + c.m_7697_().f_45579_)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    static List<String> registryLines() throws Exception {
        return Files.readAllLines(registry);
    }

    static String line(String chunk, int y) {
        String[] xz = chunk.split(",");
        // Same format as the registry lines: the ChunkPos.m_45589_ value, then ';' and the filter
        // y.
        return ChunkPos.m_45589_(Integer.parseInt(xz[0]), Integer.parseInt(xz[1])) + ";" + y;
    }

    @Test
    void onlyChunksAboveTheFilterReachTheRepositoryAndTheRegistryListsTheTile() throws Exception {
        // Filter 150 passes the 300 and 200 quarters and excludes 100 and 40.
        run(PREPARED, "genaboveylevel 150", "prepare");
        run(DONE, "start");
        assertEquals(chunks(-8, 7, -8, -1), received()); // the two northern quarters
        for (LevelChunk chunk : DhApiTerrainDataRepo.received()) {
            ChunkPos pos = chunk.m_7697_();
            int y = ServerExample.surfaceY(chunk, pos.m_151390_(), pos.m_151393_());
            // West chunks (x < 0) lie in the 300 quarter, east ones in the 200 quarter.
            assertEquals(pos.f_45578_ < 0 ? 300 : 200, y, pos.toString());
            assertTrue(chunk.m_8055_(new BlockPos(pos.m_151390_(), y - 1, pos.m_151393_())).m_60713_(Blocks.f_50493_));
        }
        // Radius 16 covers one tile of chunks -16..15 each way, and every one of its 1024 chunks
        // is listed at filter 150, those off the map or below the filter included.
        assertEquals(chunks(-16, 15, -16, 15).stream().map(c -> line(c, 150)).collect(Collectors.toSet()),
                Set.copyOf(registryLines()));
    }

    @Nested
    class Rules {
        /**
         * Radius 1 aligns to 16 and gives one tile with nothing marked; radius 17 aligns to 32 and
         * gives 4 tiles of 1024 chunks, and the 3 tiles without terrain are marked at prepare:
         * 3*1024 = 3072.
         */
        @ParameterizedTest(name = "radius {0} -> {1}: {2} tiles")
        @CsvSource({"1, 16, 1, 0", "17, 32, 4, 3072"})
        void radiusRoundsUpTo16AndPrepareMarksTilesWithoutTerrainAsDone(int radius, int aligned, int tiles, int marked)
                throws Exception {
            assertTrue(run("Radius", "radius " + radius).contains("exactly " + aligned + " chunks"));
            String out = run(PREPARED, "genaboveylevel 250", "prepare");
            assertTrue(out.contains("Total Tiles in Grid: " + tiles), out);
            // Filter 250 passes only the 300 quarter.
            assertTrue(out.contains("Active Tiles to Generate: 1"), out); // only the one holding the north-west quarter
            assertEquals(marked, Files.exists(registry) ? registryLines().size() : 0);
            // Chunk -1,-1 lies in the north-west quarter and is only listed once generation has
            // run.
            assertFalse(Files.exists(registry) && registryLines().contains(line("-1,-1", 250)));
        }

        @Test
        void aSecondPrepareSkipsTilesDoneAtOrBelowItsFilter() throws Exception {
            run(PREPARED, "genaboveylevel 250", "prepare");
            run(DONE, "start");
            // The tile done at 250 counts as done for a second prepare at 250, but not for one at
            // 150, because 250 is above 150.
            assertTrue(run(PREPARED, "prepare").contains("Active Tiles to Generate: 0"));
            assertTrue(run(PREPARED, "genaboveylevel 150", "prepare").contains("Active Tiles to Generate: 1"));
        }

        @Test
        void startSkipsTheChunksTheRegistryListsAtOrBelowItsFilter() throws Exception {
            // West-north chunks are listed at 150, so a 150 filter skips them; east-north ones at
            // 250 are above it and get generated again.
            List<String> done = chunks(-8, -1, -8, -1).stream().map(c -> line(c, 150)).collect(Collectors.toList());
            chunks(0, 7, -8, -1).forEach(c -> done.add(line(c, 250)));
            Files.write(registry, done);
            run(PREPARED, "genaboveylevel 150", "prepare");
            run(DONE, "start");
            assertEquals(chunks(0, 7, -8, -1), received());
        }

        @Test
        void chunksDistantHorizonsDidNotTakeStayOutOfTheRegistry() throws Exception {
            run(PREPARED, "genaboveylevel 250", "prepare");
            IDhApiTerrainDataRepo repo = DhApi.Delayed.terrainRepo;
            // With no repository, no chunk is taken, so none of the 64 north-west chunks (-8..-1
            // both ways) is written.
            DhApi.Delayed.terrainRepo = null;            // Distant Horizons has not started yet
            try {
                run(DONE, "start");
            } finally {
                DhApi.Delayed.terrainRepo = repo;
            }
            // 1024 - 64 = 960 lines, and the tile stays active for the next prepare.
            assertEquals(1024 - 64, registryLines().size()); // all but the north-west quarter's chunks
            assertTrue(run(PREPARED, "prepare").contains("Active Tiles to Generate: 1"));
        }
    }

    @Nested
    class Refusals {
        @Test
        void startWithNoActiveTilePrepared() throws Exception {
            // 2000 is above every map height, so no tile becomes active.
            run(PREPARED, "genaboveylevel 2000", "prepare");
            assertTrue(run("active tiles", "start").contains("No active tiles to generate!"));
            assertTrue(received().isEmpty());
        }

        @Test
        void startWhileRunning() throws Exception {
            run(PREPARED, "genaboveylevel 250", "prepare");
            // Two starts in a row; the second is refused, and only the 64 north-west chunks arrive
            // once.
            String out = run(DONE, "start", "start");
            assertTrue(out.contains("Pregeneration is already running!"), out);
            assertEquals(64, received().size());
        }

        @Test
        void startAfterStopWhileTheTileStillRuns() throws Exception {
            run(PREPARED, "genaboveylevel 250", "prepare");
            // Waits until the run is loading its tile, then stops and starts again while it still
            // runs.
            run("Loading Active Tile", "start");
            run("already running", "stop", "start");
            // Joins the run's thread by name so every chunk has arrived before counting.
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("WMap-DH-Orchestrator")) t.join();
            assertTrue(DhApiTerrainDataRepo.received().size() <= 64, "one run only");
        }

        @Test
        void prepareWhileRunning() throws Exception {
            // Radius 32 and filter 150, so the run has both northern quarters to send.
            run(PREPARED, "radius 32", "genaboveylevel 150", "prepare");
            String out = run(DONE, "start", "prepare");
            assertTrue(out.contains("Pregeneration is running! Use 'stop' first."), out);
            // The refused prepare left the running preparation unchanged: all 128 northern chunks
            // still arrive.
            assertEquals(chunks(-8, 7, -8, -1), received());
        }

        @Test
        void startOffTheServerThread() throws Exception {
            run(PREPARED, "genaboveylevel 250", "prepare");
            CommandDispatcher<CommandSourceStack> dispatcher = dispatcher();
            // The dispatcher runs from a thread named Console, not the server thread, with the
            // operator source.
            Thread console = new Thread(() -> {
                try {
                    dispatcher.execute("zalrilia dhpregen start", host.operator);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, "Console");
            assertTrue(printed("Access Denied!", () -> { console.start(); console.join(); }).contains("Access Denied!"));
        }

        @Test
        void aWorldWhoseGeneratorIsNotTifChunkGenerator() throws Exception {
            // A second level whose generator is Plain, so the command sees a generator of another
            // type.
            ServerLevel other = new ServerLevel(new MinecraftServer(game.resolve("other")), Level.OVERWORLD, new Plain(), 0L);
            CommandSourceStack source = new CommandSourceStack(other, new ServerPlayer(other, new ChunkPos(0, 0)), 4);
            CommandDispatcher<CommandSourceStack> dispatcher = dispatcher();
            String refusal = "Active world generator is not TifChunkGenerator!";
            assertTrue(printed(refusal, () -> dispatcher.execute("zalrilia dhpregen prepare", source)).contains(refusal));
        }
    }

    /** A generator of another mod: no terrain at all. */
    static class Plain extends ChunkGenerator {
        /**
         * Every override returns a constant or hands back the given chunk, so this level has no
         * terrain of its own.
         */
        Plain() { super(null); }
        @Override protected Codec<? extends ChunkGenerator> m_6909_() { return null; }
        @Override public CompletableFuture<ChunkAccess> m_213974_(Executor e, Blender b, RandomState r, StructureManager s, ChunkAccess c) { return CompletableFuture.completedFuture(c); }
        @Override public void m_214194_(WorldGenRegion g, StructureManager s, RandomState r, ChunkAccess c) {}
        @Override public void m_213679_(WorldGenRegion g, long seed, RandomState r, BiomeManager b, StructureManager s, ChunkAccess c, GenerationStep.Carving carving) {}
        @Override public void m_6929_(WorldGenRegion g) {}
        @Override public void m_213600_(List<String> info, RandomState r, BlockPos pos) {}
        @Override public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor h, RandomState r) { return null; }
        @Override public int m_214096_(int x, int z, Heightmap.Types t, LevelHeightAccessor h, RandomState r) { return -64; }
        @Override public int m_142062_() { return -64; }
        @Override public int m_6331_() { return 384; }
        @Override public int m_6337_() { return 63; }
    }
}
