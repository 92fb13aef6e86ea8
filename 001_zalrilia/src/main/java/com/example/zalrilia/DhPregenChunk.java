/*
 * Builds an in-memory LevelChunk for one chunk position from column caches that cover a block
 * rectangle starting at minBlockX and minBlockZ. buildSimulatedChunk first lets a
 * TifChunkGenerator fill the chunk. It then overwrites each cached column straight in the section
 * array through setBlockFast, writing a surface block, under layers, and either a water column or
 * dry-land snow plus a hash-seeded tree. getBlockStateFromByte turns cache bytes into states, and
 * drawLeafCircleFast writes leaf layers clipped to this chunk.
 */
package com.example.zalrilia;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Pomocná trieda – builduje headless LevelChunk z predvypočítaných
 * cache polí (výšky, voda, povrch, podklad, les).
 *
 * Všetky bloky sa zapisujú priamo do LevelChunkSection[] polí, pričom
 * index do cache sa počíta ako (world - minBlockX / minBlockZ).
 */
public class DhPregenChunk {

    /**
     * All caches are indexed [x][z] from minBlockX and minBlockZ and must be at least as large as
     * finalHeightCache; sizeZ comes from its first row, so an empty finalHeightCache throws before
     * any block is written.
     */
    public static LevelChunk buildSimulatedChunk(ServerLevel level, int chunkX, int chunkZ,
                                                 int minY,
                                                 short[][] finalHeightCache,
                                                 short[][] waterLevelCache,
                                                 boolean[][] isWaterCache,
                                                 byte[][] surfaceTypeCache,
                                                 byte[][] underTypeCache,
                                                 byte[][] forestTypeCache,
                                                 int minBlockX,
                                                 int minBlockZ) {
        // 1. Vytvor headless chunk v pamäti
        LevelChunk memoryChunk = new LevelChunk(level, new ChunkPos(chunkX, chunkZ));

        // Počiatočné blokové súradnice chunku
        int startBlockX = chunkX * 16;
        int startBlockZ = chunkZ * 16;

        int sizeX = finalHeightCache.length;
        int sizeZ = finalHeightCache[0].length;

        // Naplnenie chunku generátorom; chyby sa ignorujú
        try {
            // Runnable::run makes the executor run tasks on the calling thread; any Exception from
            // the generator is caught and dropped, so the cache pass below still runs over
            // whatever the chunk holds.
            if (level.m_7726_().m_8481_() instanceof TifChunkGenerator tiffGen) {
                tiffGen.m_213908_(Runnable::run,
                        level.m_7726_().m_214994_(),
                        Blender.m_190153_(),
                        level.m_215010_(),
                        memoryChunk);
            }
        } catch (Exception ignored) {}

        // --- Priama práca s LevelChunkSection[]: žiadne setBlockState cez LevelChunk API ---
        LevelChunkSection[] sections = memoryChunk.m_7103_();
        // setBlockFast subtracts this from y >> 4 to turn a block height into an index into
        // sections.
        int minSectionIndex = memoryChunk.m_151560_();

        // 3. Vygeneruj všetky bloky rovno do chunk sekcií (remapped suradnice)
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = startBlockX + x;
                int worldZ = startBlockZ + z;
                int cacheX = worldX - minBlockX;
                int cacheZ = worldZ - minBlockZ;
                // Example: chunkX = 3 gives startBlockX = 48; with minBlockX = 40 and sizeX = 20,
                // x = 0 maps to cacheX = 8 and x = 12 maps to 20, so columns 12..15 keep what the
                // generator wrote.
                if (cacheX < 0 || cacheX >= sizeX || cacheZ < 0 || cacheZ >= sizeZ) continue;

                int terrainH = finalHeightCache[cacheX][cacheZ];

                BlockState surfaceState = getBlockStateFromByte(surfaceTypeCache[cacheX][cacheZ]);
                BlockState underState = getBlockStateFromByte(underTypeCache[cacheX][cacheZ]);
                boolean hasWater = isWaterCache[cacheX][cacheZ];
                int wLevel = waterLevelCache[cacheX][cacheZ];

                // --- Hlavný terén priamo do sekcií ---
                setBlockFast(sections, minSectionIndex, worldX, terrainH, worldZ, surfaceState);

                // Pod-povrchové vrstvy (3 bloky)
                for (int y = terrainH - 1; y >= terrainH - 3; y--) {
                    setBlockFast(sections, minSectionIndex, worldX, y, worldZ, underState);
                }

                // Kamenný podklad (2 bloky)
                for (int y = terrainH - 4; y >= terrainH - 5; y--) {
                    // For terrainH = 64 the column now holds the surface state at 64, underState
                    // at 63..61 and this state at 60..59.
                    setBlockFast(sections, minSectionIndex, worldX, y, worldZ, Blocks.f_50069_.m_49966_());
                }

                // The snow test uses the water level for wet columns and the terrain height
                // otherwise, and runs only at 1300 or above; the biome is found at quart
                // resolution (worldX = 1030 gives 257) and m_198904_ is asked at the exact block.
                int topY = hasWater ? wLevel : terrainH;
                boolean isColdAndHigh = false;
                if (topY >= 1300) {
                    Holder<Biome> biomeHolder = memoryChunk.m_203495_(worldX >> 2, topY >> 2, worldZ >> 2);
                    if (biomeHolder != null) {
                        isColdAndHigh = biomeHolder.m_203334_().m_198904_(new BlockPos(worldX, topY, worldZ));
                    }
                }

                if (hasWater) {
                    // waterTop is never below terrainH, so even a column with wLevel under the
                    // terrain gets one water block at terrainH; the loop below replaces the
                    // surface block at terrainH, which is why it is rewritten one block lower.
                    int waterTop = Math.max(wLevel, terrainH);

                    // Pod vodou (povrchový blok)
                    setBlockFast(sections, minSectionIndex, worldX, terrainH - 1, worldZ, surfaceState);

                    // Vodný stĺpec
                    for (int y = terrainH; y <= waterTop; y++) {
                        // Example: terrainH = 60, wLevel = 1305 at a cold spot gives water at
                        // 60..1304, f_50126_ at 1305 and f_50125_ at 1306.
                        if (y == waterTop && isColdAndHigh) {
                            setBlockFast(sections, minSectionIndex, worldX, y, worldZ, Blocks.f_50126_.m_49966_());
                        } else {
                            setBlockFast(sections, minSectionIndex, worldX, y, worldZ, Blocks.f_49990_.m_49966_());
                        }
                    }
                    if (isColdAndHigh) {
                        setBlockFast(sections, minSectionIndex, worldX, waterTop + 1, worldZ, Blocks.f_50125_.m_49966_());
                    }
                } else {
                    // --- Suchý terén: sneh + vegetácia priamo do sekcií ---
                    if (isColdAndHigh) {
                        // Snow is written before the tree, so a trunk in this column overwrites it
                        // at terrainH + 1.
                        setBlockFast(sections, minSectionIndex, worldX, terrainH + 1, worldZ, Blocks.f_50125_.m_49966_());
                    }

                    int fType = forestTypeCache[cacheX][cacheZ];
                    if (fType > 0) {
                        // Ľahký LCG pre konzistentnú distribúciu bez Java new Random()
                        long seed = (worldX * 341873128712L + worldZ * 132897987541L) ^ 0x31F2A9469D28L;
                        // The seed hashes only the column's world coordinates, so a column always
                        // gets the same decision; each step is the 48-bit java.util.Random update,
                        // and the top 24 bits over 2^24 give a float in [0, 1), so about 12% of
                        // forested columns get a tree.
                        seed = (seed * 0x5DEECE66DL + 0xBL) & 0x0000FFFFFFFFFFFFL;
                        float randFloat = (seed >>> 24) / (float) (1L << 24); // 0..1
                        if (randFloat < 0.12f) {
                            seed = (seed * 0x5DEECE66DL + 0xBL) & 0x0000FFFFFFFFFFFFL;
                            int trunkMod = (int) ((seed >>> 24) % 3);

                            if (fType == 2) {
                                // JEHLIČNATY
                                int trunkHeight = 6 + Math.abs(trunkMod);
                                // trunkMod is 0..2, so trunkHeight is 6..8; terrainH = 100 and
                                // height 7 give a trunk at 101..107, leaf layers at 104 and 106
                                // and single leaves at 107 and 108, and since each layer includes
                                // the centre, leaves replace the trunk at 104, 106 and 107.
                                for (int h = 1; h <= trunkHeight; h++)
                                    setBlockFast(sections, minSectionIndex, worldX, terrainH + h, worldZ, Blocks.f_50000_.m_49966_());
                                // Kužeľovitá koruna
                                drawLeafCircleFast(sections, minSectionIndex, worldX, worldZ, terrainH + trunkHeight - 3, 2, Blocks.f_50051_.m_49966_(), startBlockX, startBlockZ);
                                drawLeafCircleFast(sections, minSectionIndex, worldX, worldZ, terrainH + trunkHeight - 1, 1, Blocks.f_50051_.m_49966_(), startBlockX, startBlockZ);
                                setBlockFast(sections, minSectionIndex, worldX, terrainH + trunkHeight, worldZ, Blocks.f_50051_.m_49966_());
                                setBlockFast(sections, minSectionIndex, worldX, terrainH + trunkHeight + 1, worldZ, Blocks.f_50051_.m_49966_());
                            } else {
                                // LISTNATY
                                int trunkHeight = 4 + Math.abs(trunkMod % 2);
                                // trunkHeight is 4 or 5; with 4 and terrainH = 100 the trunk spans
                                // 101..104, leaf layers of radius 1, 2, 1 sit at 103, 104, 105,
                                // replacing the trunk at 103 and 104, and one leaf tops it at 106.
                                for (int h = 1; h <= trunkHeight; h++)
                                    setBlockFast(sections, minSectionIndex, worldX, terrainH + h, worldZ, Blocks.f_49999_.m_49966_());
                                for (int ly = -1; ly <= 1; ly++) {
                                    int radius = (ly == 0) ? 2 : 1;
                                    drawLeafCircleFast(sections, minSectionIndex, worldX, worldZ, terrainH + trunkHeight + ly, radius, Blocks.f_50050_.m_49966_(), startBlockX, startBlockZ);
                                }
                                setBlockFast(sections, minSectionIndex, worldX, terrainH + trunkHeight + 2, worldZ, Blocks.f_50050_.m_49966_());
                            }
                        }
                    }
                }
            }
        }

        return memoryChunk;
    }

    /**
     * Priamy zápis stavu bloku do LevelChunkSection – obchádza LevelChunk.setBlockState().
     * Bloky mimo rozsahu sekcií sa ignorujú.
     */
    private static void setBlockFast(LevelChunkSection[] sections, int minSectionIndex,
                                     int worldX, int y, int worldZ, BlockState state) {
        // Example: y = -5 gives y >> 4 = -1, and with minSectionIndex = -4 secIndex is 3, while y
        // & 15 = 11 is the height inside it; heights outside the array and null sections are
        // dropped silently.
        int secIndex = (y >> 4) - minSectionIndex;
        if (secIndex < 0 || secIndex >= sections.length) return;
        LevelChunkSection section = sections[secIndex];
        if (section != null) {
            section.m_62986_(worldX & 15, y & 15, worldZ & 15, state);
        }
    }

    // ===== Pomocné kresliace funkcie =====
    private static void drawLeafCircleFast(LevelChunkSection[] sections, int minSection, int centerX, int centerZ,
                                           int y, int radius, BlockState leafState, int startX, int startZ) {
        // Radius 1 fills 9 cells and radius 2 fills 21, the four corners being cut only above
        // radius 1; cells outside this chunk are skipped, so trees near the border are cut off.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (Math.abs(dx) == radius && Math.abs(dz) == radius && radius > 1) continue; // vynechaj rohy pri väčšom polomere
                int targetWorldX = centerX + dx;
                int targetWorldZ = centerZ + dz;
                int localX = targetWorldX - startX;
                int localZ = targetWorldZ - startZ;
                if (localX >= 0 && localX < 16 && localZ >= 0 && localZ < 16) {
                    setBlockFast(sections, minSection, targetWorldX, y, targetWorldZ, leafState);
                }
            }
        }
    }

    private static BlockState getBlockStateFromByte(byte type) {
        // Codes 0 to 4 pick fixed states; any other byte, negatives included, falls back to
        // f_50069_, the state of the deeper layers.
        return switch (type) {
            case 0 -> Blocks.f_50440_.m_49966_();
            case 1 -> Blocks.f_50493_.m_49966_();
            case 2 -> Blocks.f_49992_.m_49966_();
            case 3 -> Blocks.f_49994_.m_49966_();
            case 4 -> Blocks.f_50129_.m_49966_();
            default -> Blocks.f_50069_.m_49966_();
        };
    }
}
