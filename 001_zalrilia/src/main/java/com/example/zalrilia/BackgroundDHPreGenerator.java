/*
 * Pregenerates Distant Horizons terrain from the TIFF-backed generator for a square of chunks
 * around a player, driven by the "zalrilia dhpregen" commands. "prepare" loads the per-world
 * registry from disk, splits the square into 32x32-chunk tiles, and keeps only tiles that still
 * need work and reach the Y filter. "start" then hands those tiles to an orchestrator thread. For
 * each tile it fills the shared static column cache, runs per-chunk injection tasks on a worker
 * pool, and waits for them. Only after that does it record the finished chunks in memory and on
 * disk and clear the cache. Settings, tile list, registry and cache are static state shared by all
 * of these threads.
 */
package com.example.zalrilia;

import com.example.zalrilia.generators.ColumnData;
import com.example.zalrilia.layers.utils.LayerSecurity;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class BackgroundDHPreGenerator {

    /**
     * Half-width of the square in chunks; the radius command rounds it up to a multiple of 16, so
     * the side 2r is always a multiple of the 32-chunk tile size (default 64 gives a 128x128 grid,
     * which is 4x4 = 16 tiles).
     */
    private static int currentRadiusChunks = 64;
    private static int genAboveYLevel = -64; // Default height filter: minimum world height
    /**
     * Set only by the compareAndSet in startPregenLoop, so at most one orchestrator runs; cleared
     * when the orchestrator returns.
     */
    private static final AtomicBoolean isLoopRunning = new AtomicBoolean(false);
    // Set by 'stop'; the orchestrator ends at the next tile and only then clears isLoopRunning
    private static final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Volatile because tasks queued with server.execute read it on another thread to send progress
     * lines.
     */
    private static volatile ServerPlayer activePlayer = null;

    // Disk-backed chunk processing registry mapping [LongChunkKey -> LastProcessedYLevel]
    private static final Map<Long, Integer> processedChunksRegistry = new ConcurrentHashMap<>();
    /**
     * Set by loadRegistryFromDisk. While it is still null (no prepare yet), batchSaveChunksToDisk
     * writes nothing.
     */
    private static File activeWorldRegistryFile = null;

    // Grid tracking state
    private static final List<int[]> validTilesToProcess = new ArrayList<>();
    /**
     * Counts every tile in the grid, including skipped ones, so progress totals cover the whole
     * square.
     */
    private static int totalTilesInGrid = 0;

    // Shared 32x32 tile cache fields
    private static short[][] tileFinalHeight = null;
    /**
     * Each array is [sizeX][sizeZ] in blocks (512x512 for one tile), indexed by world block minus
     * tileMinBlockX/Z; all six are valid only between cache fill and clearTileCache.
     */
    private static short[][] tileWaterLevel = null;
    private static boolean[][] tileIsWater = null;
    private static byte[][] tileSurfaceType = null;
    private static byte[][] tileUnderType = null;
    private static byte[][] tileForestType = null;
    /**
     * World block coordinates of the cached tile's corner; workers and DhPregenChunk subtract them
     * to get cache indices.
     */
    private static int tileMinBlockX, tileMinBlockZ;

    // --- CORE: Load Registry from Disk ---
    private static void loadRegistryFromDisk(ServerLevel level) {
        // Rebuilds the registry from the file each time, so memory matches disk for the current
        // world.
        processedChunksRegistry.clear();
        // The file sits in the world directory resolved for this LevelResource, so each world
        // keeps its own history.
        File worldFolder = level.m_7654_().m_129843_(LevelResource.f_78182_).toFile();
        activeWorldRegistryFile = new File(worldFolder, "dh_scanned_chunks.txt");

        // A world with no file starts with an empty registry, meaning every chunk counts as
        // unprocessed.
        if (!activeWorldRegistryFile.exists()) return;

        try (BufferedReader reader = new BufferedReader(new FileReader(activeWorldRegistryFile))) {
            String line;
            // Lines are read in file order and put() overwrites, so when a key appears several
            // times (the file is append-only) the last recorded Y wins.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;

                if (line.contains(";")) {
                    String[] parts = line.split(";");
                    // Any line that fails to parse (for example "123;" with no second part, or a
                    // non-number) throws into the catch below and ends the read; entries loaded
                    // before it stay in the registry.
                    long key = Long.parseLong(parts[0]);
                    int yBound = Integer.parseInt(parts[1]);
                    processedChunksRegistry.put(key, yBound);
                } else {
                    // Lines without a Y bound fall back to -64
                    long key = Long.parseLong(line);
                    processedChunksRegistry.put(key, -64);
                }
            }
            System.out.println("[ZalriLia-DHPREGEN] Loaded " + processedChunksRegistry.size() + " smart chunk histories.");
        } catch (Exception e) {
            System.err.println("[ZalriLia-DHPREGEN] Failed to read world chunk history: " + e.getMessage());
        }
    }

    // --- CORE: Save Registry to Disk ---
    private static synchronized void batchSaveChunksToDisk(List<Long> chunkKeys, int yLevel) {
        // Synchronized on the class so concurrent batches don't interleave their lines in the
        // file.
        if (activeWorldRegistryFile == null || chunkKeys.isEmpty()) return;
        // Opens in append mode, writing one "key;y" line per chunk, the format
        // loadRegistryFromDisk parses.
        try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(activeWorldRegistryFile, true)))) {
            for (long chunkKey : chunkKeys) {
                writer.println(chunkKey + ";" + yLevel);
            }
        } catch (IOException e) {
            System.err.println("[ZalriLia-DHPREGEN] Could not save chunk batch to world folder: " + e.getMessage());
        }
    }

    // --- CORE: Pre-scan grid and check history filter ---
    private static void prepareAndAnalyzeGrid(ServerPlayer player) {
        // Refuses while a run is active, because rebuilding validTilesToProcess would change the
        // list the orchestrator is iterating.
        if (isLoopRunning.get()) {
            player.m_240418_(Component.m_237113_("§c[ZalriLia-DHPREGEN] Pregeneration is running! Use 'stop' first."), false);
            return;
        }
        ServerLevel level = player.m_284548_();
        loadRegistryFromDisk(level);

        ChunkGenerator activeGenerator = level.m_7726_().m_8481_();
        // Analysis needs getColumnData, so any other generator ends prepare with only a message.
        if (!(activeGenerator instanceof TifChunkGenerator tiffGenerator)) {
            player.m_240418_(Component.m_237113_("§c[ZalriLia-DHPREGEN] Active world generator is not TifChunkGenerator!"), false);
            return;
        }

        // Resets the results of any earlier prepare before the new grid is built.
        validTilesToProcess.clear();
        totalTilesInGrid = 0;

        int centerChunkX = player.m_146902_().f_45578_;
        int centerChunkZ = player.m_146902_().f_45579_;
        final int TILE_SIZE = 32;

        // Inclusive bounds spanning 2r chunks. Example: center 0 and radius 64 give -64..63, and
        // tiles start at -64, -32, 0 and 32 on each axis.
        int startCX = centerChunkX - currentRadiusChunks;
        int endCX = centerChunkX + currentRadiusChunks - 1;
        int startCZ = centerChunkZ - currentRadiusChunks;
        int endCZ = centerChunkZ + currentRadiusChunks - 1;

        player.m_240418_(Component.m_237113_("§e[ZalriLia-DHPREGEN] Analyzing TIFF heightmaps for Y >= " + genAboveYLevel + "..."), false);

        // Steps one tile at a time. Because the span is a multiple of 32, the last tile ends
        // exactly on endCX/endCZ.
        for (int tileX = startCX; tileX <= endCX; tileX += TILE_SIZE) {
            for (int tileZ = startCZ; tileZ <= endCZ; tileZ += TILE_SIZE) {
                totalTilesInGrid++;

                int tStartCX = tileX, tEndCX = tileX + TILE_SIZE - 1;
                int tStartCZ = tileZ, tEndCZ = tileZ + TILE_SIZE - 1;

                // --- FILTER 1: Registry History Verification ---
                // Skip tile analysis completely IF all chunks in this 32x32 segment have already been processed with a Y bound at or below this Y level
                boolean tileNeedsWork = false;
                for (int cx = tStartCX; cx <= tEndCX; cx++) {
                    for (int cz = tStartCZ; cz <= tEndCZ; cz++) {
                        long k = ChunkPos.m_45589_(cx, cz);
                        // A chunk counts as covered when its recorded Y is at or below the current
                        // filter. Example: recorded -64 with a request of 100 is covered; recorded
                        // 100 with a request of 0 needs work.
                        if (!processedChunksRegistry.containsKey(k) || processedChunksRegistry.get(k) > genAboveYLevel) {
                            tileNeedsWork = true;
                            break;
                        }
                    }
                    if (tileNeedsWork) break;
                }

                if (!tileNeedsWork) {
                    continue; // All chunks in this tile are already covered for the requested Y
                }

                // --- FILTER 2: TIFF Heightmap Analysis ---
                int minBX = tStartCX * 16, maxBX = tEndCX * 16 + 15;
                int minBZ = tStartCZ * 16, maxBZ = tEndCZ * 16 + 15;
                int sizeX = maxBX - minBX + 1;
                int sizeZ = maxBZ - minBZ + 1;

                boolean tileHasAnyValidTerrain = false;

                search_loop:
                for (int bx = 0; bx < sizeX; bx += 8) {
                    for (int bz = 0; bz < sizeZ; bz += 8) {
                        int wX = minBX + bx;
                        int wZ = minBZ + bz;
                        ColumnData col = tiffGenerator.getColumnData(wX, wZ);

                        int highestPoint = col.finalHeight;
                        // For water columns the water surface counts when it is above the ground
                        // height.
                        if (col.isWater) {
                            highestPoint = Math.max(highestPoint, col.waterLevel);
                        }

                        if (highestPoint >= genAboveYLevel) {
                            tileHasAnyValidTerrain = true;
                            break search_loop;
                        }
                    }
                }

                if (tileHasAnyValidTerrain) {
                    validTilesToProcess.add(new int[]{tileX, tileZ});
                } else {
                    // TILE EMPTY: No terrain high enough! Mass-save all 32x32 chunks as scanned to disk immediately.
                    List<Long> emptyTileChunks = new ArrayList<>();
                    for (int cx = tStartCX; cx <= tEndCX; cx++) {
                        for (int cz = tStartCZ; cz <= tEndCZ; cz++) {
                            long chunkKey = ChunkPos.m_45589_(cx, cz);
                            if (!processedChunksRegistry.containsKey(chunkKey) || processedChunksRegistry.get(chunkKey) > genAboveYLevel) {
                                emptyTileChunks.add(chunkKey);
                            }
                        }
                    }
                    if (!emptyTileChunks.isEmpty()) {
                        // The registry is updated under its lock before the file write, matching
                        // how the orchestrator records chunks.
                        synchronized (processedChunksRegistry) {
                            for (long k : emptyTileChunks) {
                                processedChunksRegistry.put(k, genAboveYLevel);
                            }
                        }
                        batchSaveChunksToDisk(emptyTileChunks, genAboveYLevel);
                    }
                }
            }
        }

        // Skipped tiles include both tiles fully covered by history and tiles found below the
        // filter.
        int skippedTiles = totalTilesInGrid - validTilesToProcess.size();
        player.m_240418_(Component.m_237113_("§a§l[ZalriLia-DHPREGEN] History mapped & Analysis complete!"), false);
        player.m_240418_(Component.m_237113_("§bTotal Tiles in Grid: §e" + totalTilesInGrid), false);
        player.m_240418_(Component.m_237113_("§bActive Tiles to Generate: §a" + validTilesToProcess.size()), false);
        player.m_240418_(Component.m_237113_("§bEmpty Tiles Skipped: §7" + skippedTiles), false);
    }

    // --- CORE: Multi-Threaded Worker ---
    private static void startPregenLoop(ServerPlayer player) {
        // Checked before any state changes, so a refused caller leaves the prepared grid and flags
        // untouched.
        if (!LayerSecurity.isAuthorizedCaller()) {
            player.m_240418_(Component.m_237113_("§c[ZalriLia-DHPREGEN] Access Denied!"), false);
            return;
        }

        // Start depends on a prior prepare. An empty list can mean prepare never ran or that every
        // tile was skipped.
        if (validTilesToProcess.isEmpty()) {
            player.m_240418_(Component.m_237113_("§c[ZalriLia-DHPREGEN] No active tiles to generate! Run 'prepare' command first or adjust Y level."), false);
            return;
        }

        // Atomically claims the run, so two start commands can't launch two orchestrators.
        if (!isLoopRunning.compareAndSet(false, true)) {
            player.m_240418_(Component.m_237113_("§c[ZalriLia-DHPREGEN] Pregeneration is already running! Use 'stop' first."), false);
            return;
        }

        // Clears a stop left over from an earlier run; otherwise the new loop would end at its
        // first tile.
        stopRequested.set(false);
        activePlayer = player;
        ServerLevel level = player.m_284548_();
        MinecraftServer server = level.m_7654_();

        player.m_240418_(Component.m_237113_("§e[ZalriLia-DHPREGEN] Multi-Threaded Tiling Simulation started using pre-scanned map..."), false);

        Thread masterOrchestratorThread = new Thread(() -> {
            // Checked again on the orchestrator thread. When the check fails, clearing
            // isLoopRunning lets a later start proceed.
            ChunkGenerator chunkGenerator = level.m_7726_().m_8481_();
            if (!(chunkGenerator instanceof TifChunkGenerator tiffGenerator)) {
                isLoopRunning.set(false);
                return;
            }

            final int TILE_SIZE = 32;
            // Progress counts chunks over the whole grid. Example: 16 tiles with 10 active give a
            // total of 16384 and a start value of 6 x 1024 = 6144.
            int totalChunksToProcess = totalTilesInGrid * TILE_SIZE * TILE_SIZE;
            int processedChunks = (totalTilesInGrid - validTilesToProcess.size()) * TILE_SIZE * TILE_SIZE;
            int nextReportPercent = 5;

            // Leaves one processor for the rest of the server, but never uses fewer than one
            // worker.
            int cores = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);

            ExecutorService chunkExecutor = Executors.newFixedThreadPool(cores, new ThreadFactory() {
                private final AtomicInteger counter = new AtomicInteger(1);
                @Override
                public Thread newThread(Runnable r) {
                    // Numbers worker threads from 1 so each has a distinct name.
                    return new Thread(r, "WMap-DH-Worker-" + counter.getAndIncrement());
                }
            });

            int activeTileCounter = 0;
            int totalActiveTiles = validTilesToProcess.size();

            // Loop iterates ONLY over active tiles
            for (int[] tileCoords : validTilesToProcess) {
                // Stop is checked only between tiles. The previous tile's futures have all been
                // awaited by then, so shutdownNow and clearing the cache don't cut into running
                // tasks.
                if (stopRequested.get()) {
                    chunkExecutor.shutdownNow();
                    clearTileCache();
                    isLoopRunning.set(false);
                    return;
                }

                activeTileCounter++;
                int tileX = tileCoords[0];
                int tileZ = tileCoords[1];
                int tStartCX = tileX, tEndCX = tileX + TILE_SIZE - 1;
                int tStartCZ = tileZ, tEndCZ = tileZ + TILE_SIZE - 1;

                final int displayActiveIdx = activeTileCounter;
                // Sent through server.execute so the player message is issued on the server thread
                // rather than the orchestrator.
                server.execute(() -> {
                    if (activePlayer != null) {
                        activePlayer.m_240418_(Component.m_237113_("§d§l[ZalriLia-DHPREGEN] RAM Cache: Loading Active Tile [" + displayActiveIdx + "/" + totalActiveTiles + "]..."), false);
                    }
                });

                // SHARED TILE PRE-CACHE
                int minBX = tStartCX * 16, maxBX = tEndCX * 16 + 15;
                int minBZ = tStartCZ * 16, maxBZ = tEndCZ * 16 + 15;
                int sizeX = maxBX - minBX + 1;
                int sizeZ = maxBZ - minBZ + 1;

                // The cache is filled fully on this thread before any task is submitted. Workers
                // only read it. This is 512x512 = 262144 getColumnData calls per tile.
                tileMinBlockX = minBX;
                tileMinBlockZ = minBZ;
                tileFinalHeight = new short[sizeX][sizeZ];
                tileWaterLevel = new short[sizeX][sizeZ];
                tileIsWater = new boolean[sizeX][sizeZ];
                tileSurfaceType = new byte[sizeX][sizeZ];
                tileUnderType = new byte[sizeX][sizeZ];
                tileForestType = new byte[sizeX][sizeZ];

                for (int bx = 0; bx < sizeX; bx++) {
                    for (int bz = 0; bz < sizeZ; bz++) {
                        int wX = minBX + bx;
                        int wZ = minBZ + bz;
                        ColumnData col = tiffGenerator.getColumnData(wX, wZ);
                        tileFinalHeight[bx][bz] = (short) col.finalHeight;
                        tileWaterLevel[bx][bz] = (short) col.waterLevel;
                        tileIsWater[bx][bz] = col.isWater;
                        tileSurfaceType[bx][bz] = getBlockTypeByte(col.surfaceBlock);
                        tileUnderType[bx][bz] = getBlockTypeByte(col.underBlock);
                        // Without a forest layer every column gets forest type 0.
                        tileForestType[bx][bz] = (tiffGenerator.getForestLayer() != null) ? (byte) tiffGenerator.getForestLayer().getForestType(wX, wZ) : 0;
                    }
                }

                List<Future<?>> futures = new ArrayList<>();
                List<Long> newlyProcessedInTile = new ArrayList<>();

                for (int cx = tStartCX; cx <= tEndCX; cx++) {
                    for (int cz = tStartCZ; cz <= tEndCZ; cz++) {
                        long chunkKey = ChunkPos.m_45589_(cx, cz);
                        // Chunks already covered for this Y are counted as processed without
                        // submitting a task.
                        if (processedChunksRegistry.containsKey(chunkKey) && processedChunksRegistry.get(chunkKey) <= genAboveYLevel) {
                            processedChunks++; continue;
                        }

                        final int finalCx = cx, finalCz = cz;

                        futures.add(chunkExecutor.submit(() -> {
                            try {
                                // --- FILTER 3: Fine-grained single chunk Y bounds check ---
                                boolean chunkHasTerrainAboveY = false;
                                int chStartBX = finalCx * 16, chStartBZ = finalCz * 16;
                                for (int x = 0; x < 16; x++) {
                                    for (int z = 0; z < 16; z++) {
                                        // Since every chunk of the tile lies inside the cached
                                        // 512x512 area, these indices run 0..511 and the range
                                        // check always passes for chunks of the current tile.
                                        int cacheX = (chStartBX + x) - tileMinBlockX;
                                        int cacheZ = (chStartBZ + z) - tileMinBlockZ;
                                        if (cacheX >= 0 && cacheX < sizeX && cacheZ >= 0 && cacheZ < sizeZ) {
                                            int highestPoint = tileFinalHeight[cacheX][cacheZ];
                                            if (tileIsWater[cacheX][cacheZ]) {
                                                highestPoint = Math.max(highestPoint, tileWaterLevel[cacheX][cacheZ]);
                                            }
                                            if (highestPoint >= genAboveYLevel) {
                                                chunkHasTerrainAboveY = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (chunkHasTerrainAboveY) break;
                                }

                                // A chunk with no column reaching the filter skips injection but
                                // is still recorded below as processed for this Y.
                                if (chunkHasTerrainAboveY && !injectSurfaceToDistantHorizons(level, finalCx, finalCz, tiffGenerator.m_142062_())) {
                                    return; // Not handed to DH: left out of the registry so a later run retries it
                                }

                                // Several workers add to this list at once, hence the lock on the
                                // list itself.
                                synchronized (newlyProcessedInTile) {
                                    newlyProcessedInTile.add(chunkKey);
                                }
                            } catch (Exception injectionError) {
                                System.err.println("[ZalriLia-DHPREGEN] Thread injection error at ["+finalCx+","+finalCz+"]: " + injectionError.getMessage());
                            }
                        }));
                    }
                }

                // Every task must finish before the registry update and clearTileCache; clearing
                // earlier would null the arrays while workers still read them.
                for (Future<?> future : futures) {
                    try { future.get(); } catch (Exception e) { e.printStackTrace(); }
                }

                if (!newlyProcessedInTile.isEmpty()) {
                    synchronized (processedChunksRegistry) {
                        for (long k : newlyProcessedInTile) {
                            processedChunksRegistry.put(k, genAboveYLevel);
                        }
                    }
                    // Registry and file are written once per tile, which bounds the work lost by a
                    // crash or stop to the current tile.
                    batchSaveChunksToDisk(newlyProcessedInTile, genAboveYLevel);
                    processedChunks += newlyProcessedInTile.size();
                }

                clearTileCache();

                // Float math avoids the int overflow that processedChunks * 100 could hit with
                // large grids.
                int percent = (int) ((processedChunks * 100.0f) / totalChunksToProcess);
                if (percent >= nextReportPercent) {
                    reportProgress(server, percent, processedChunks, totalChunksToProcess);
                    // Moves the threshold to the next multiple of 5 above the current value.
                    // Example: 37% reports once and sets the next report at 40%.
                    nextReportPercent = (percent / 5) * 5 + 5;
                }
            }

            // Plain shutdown is enough here because all futures have already completed.
            chunkExecutor.shutdown();
            clearTileCache();
            isLoopRunning.set(false);
            server.execute(() -> {
                if (activePlayer != null) activePlayer.m_240418_(Component.m_237113_("§a§l[ZalriLia-DHPREGEN] Pregeneration successfully completed! All active tiles processed."), false);
            });
        });
        masterOrchestratorThread.setName("WMap-DH-Orchestrator");
        masterOrchestratorThread.start();
    }

    private static void reportProgress(MinecraftServer server, int percent, int processed, int total) {
        server.execute(() -> {
            // The message is skipped when the player or its f_8906_ field is null; the console
            // line below is printed regardless.
            if (activePlayer != null && activePlayer.f_8906_ != null) {
                activePlayer.m_240418_(Component.m_237113_("§b[ZalriLia-DHPREGEN] Progress: " + percent + "% (" + processed + "/" + total + ")"), false);
            }
        });
        System.out.println("[ZalriLia-DHPREGEN] Progress: " + percent + "%");
    }

    private static boolean injectSurfaceToDistantHorizons(ServerLevel level, int chunkX, int chunkZ, int minY) {
        // Returns false while either DH API handle is still null, so the caller leaves the chunk
        // unrecorded for a later run.
        if (DhApi.Delayed.terrainRepo == null || DhApi.Delayed.worldProxy == null) return false;
        String dimensionName = level.m_46472_().m_135782_().toString();
        IDhApiLevelWrapper levelWrapper = null;
        // Takes the first loaded level whose dimension name matches and falls back to the
        // single-player level.
        for (IDhApiLevelWrapper wrapper : DhApi.Delayed.worldProxy.getAllLoadedLevelsWithDimensionNameLike(dimensionName)) {
            levelWrapper = wrapper; break;
        }
        if (levelWrapper == null) {
            try {
                levelWrapper = DhApi.Delayed.worldProxy.getSinglePlayerLevel();
            } catch (IllegalStateException e) { return false; }
        }

        // Reads the static tile cache directly, so this must only run while the orchestrator holds
        // a filled cache; worker tasks satisfy that.
        LevelChunk simulatedChunk = DhPregenChunk.buildSimulatedChunk(
                level, chunkX, chunkZ, minY,
                tileFinalHeight, tileWaterLevel, tileIsWater,
                tileSurfaceType, tileUnderType, tileForestType,
                tileMinBlockX, tileMinBlockZ
        );

        // The chunk and the level are passed together in one Object array as the data argument.
        Object[] dataPackage = new Object[]{ simulatedChunk, level };
        try {
            // The write is asynchronous. True means the call returned without throwing, not that
            // DH has stored the data.
            DhApi.Delayed.terrainRepo.overwriteChunkDataAsync(levelWrapper, dataPackage);
            return true;
        } catch (Exception e) {
            System.err.println("[ZalriLia-DHPREGEN] DH API data injection failed: " + e.getMessage());
            return false;
        }
    }

    private static byte getBlockTypeByte(BlockState state) {
        // Compares by reference against the default state of five blocks, giving codes 0 to 4. Any
        // other state, including non-default variants of those blocks, maps to 5.
        if (state == Blocks.f_50440_.m_49966_()) return 0;
        if (state == Blocks.f_50493_.m_49966_()) return 1;
        if (state == Blocks.f_49992_.m_49966_()) return 2;
        if (state == Blocks.f_49994_.m_49966_()) return 3;
        if (state == Blocks.f_50129_.m_49966_()) return 4;
        return 5; // Any other block state
    }

    /**
     * Dropping all six references lets the arrays of up to 512x512 entries be collected between
     * tiles. System.gc only requests a collection.
     */
    private static void clearTileCache() {
        tileFinalHeight = null; tileWaterLevel = null; tileIsWater = null;
        tileSurfaceType = null; tileUnderType = null; tileForestType = null;
        System.gc();
    }

    /**
     * Builds the command tree. The intended order is radius and genaboveylevel, then prepare, then
     * start, with stop at any time; the requires predicate applies to the whole tree.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("zalrilia")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("dhpregen")
                                .then(Commands.m_82127_("radius")
                                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 4000))
                                                .executes(context -> {
                                                    int inputRadius = IntegerArgumentType.getInteger(context, "radius");
                                                    // Rounds up to a multiple of 16. Example: 20 gives
                                                    // (35 / 16) * 16 = 32, 1 gives 16, and 4000 stays
                                                    // 4000.
                                                    int alignedRadius = ((inputRadius + 15) / 16) * 16;
                                                    currentRadiusChunks = alignedRadius;
                                                    context.getSource().m_288197_(() -> Component.m_237113_("§a[ZalriLia-DHPREGEN] Radius locked to exactly " + alignedRadius + " chunks."), false);
                                                    return 1;
                                                })))
                                .then(Commands.m_82127_("genaboveylevel")
                                        .then(Commands.m_82129_("ylevel", IntegerArgumentType.integer(-64, 2000))
                                                .executes(context -> {
                                                    // Does not affect a run already in progress; prepare
                                                    // must be run again for the new Y to change the tile
                                                    // list.
                                                    genAboveYLevel = IntegerArgumentType.getInteger(context, "ylevel");
                                                    context.getSource().m_288197_(() -> Component.m_237113_("§a[ZalriLia-DHPREGEN] Height filter active! Layer: Y >= " + genAboveYLevel), false);
                                                    return 1;
                                                })))
                                .then(Commands.m_82127_("prepare")
                                        .executes(context -> {
                                            ServerPlayer preparePlayer = context.getSource().m_81375_();
                                            // Runs the analysis off the server thread
                                            Thread prepareThread = new Thread(() -> prepareAndAnalyzeGrid(preparePlayer), "WMap-DH-Prepare");
                                            prepareThread.start();
                                            context.getSource().m_288197_(() -> Component.m_237113_("§e[ZalriLia-DHPREGEN] Tile analysis started in background, watch chat for results..."), false);
                                            return 1;
                                        }))
                                .then(Commands.m_82127_("start")
                                        .executes(context -> {
                                            // Returns right away: the loop itself runs on the
                                            // orchestrator thread started inside startPregenLoop.
                                            startPregenLoop(context.getSource().m_81375_());
                                            return 1;
                                        }))
                                .then(Commands.m_82127_("stop")
                                        .executes(context -> {
                                            // Only sets the flag. The orchestrator reads it before
                                            // its next tile and then shuts down the pool, clears
                                            // the cache and releases isLoopRunning.
                                            stopRequested.set(true);
                                            context.getSource().m_288197_(() -> Component.m_237113_("§c[ZalriLia-DHPREGEN] Stopping after current tile... (cache is cleaned up by the orchestrator)"), false);
                                            return 1;
                                        }))
                        )
        );
    }
}
