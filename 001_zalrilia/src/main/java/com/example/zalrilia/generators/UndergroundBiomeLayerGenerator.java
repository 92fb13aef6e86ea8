/*
 * Decides whether a world position lies in a deep dark, lush cave or dripstone cave blob, and
 * decorates the caves inside those blobs. Four noise fields are built once from the world seed on
 * first use. The biome lookup and the three decoration passes all read them, and the blob tests
 * report false until they exist. decorateUndergroundBiomes runs the sculk, lush and dripstone
 * passes in that order over one chunk. Each pass picks blocks from a hash of the position mixed
 * with the seed, so a choice depends only on the seed, the position and what the chunk already
 * holds.
 */
package com.example.zalrilia.generators;

import com.example.zalrilia.TifChunkGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Handles 3D underground biome caves.
 * 
 * This layer assigns deep dark, lush cave and dripstone cave biomes within 3D
 * noise blobs and decorates the carved caves inside them with sculk, moss,
 * clay, azaleas, vines, roots and dripstone.
 */
public class UndergroundBiomeLayerGenerator {

    /**
     * Minimum depth below the column surface, in blocks, before getUndergroundBiomeKey returns any
     * biome; a column with surface 64 gets no underground biome above y 50.
     */
    private static final int SURFACE_BUFFER = 14; // Prevent biomes from getting close to the surface

    /**
     * These fields stay null until ensureInitialized has run once; each is derived from the same
     * seed but with its own string key, so the four patterns differ from one another.
     */
    private NormalNoise lushCaveNoise;
    private NormalNoise deepDarkNoise;
    private NormalNoise deepDarkRegionNoise;
    private NormalNoise dripstoneNoise;

    /**
     * Volatile so that a thread reading true without taking the lock also sees the noise fields
     * assigned before it; it is set last in ensureInitialized.
     */
    private volatile boolean initialized = false;

    /**
     * Builds the noise fields on the first call and ignores every later call whatever seed it
     * passes, so the first seed fixes the patterns for this instance; synchronized so that
     * concurrent first calls build them only once.
     */
    public synchronized void ensureInitialized(long seed) {
        if (initialized)
            return;

        // One forked factory serves all four fields; the string keys passed to it below keep the
        // fields apart.
        PositionalRandomFactory forked = new XoroshiroRandomSource(seed).m_188582_();

        // Lush Cave noise: small, fine-grained blobs
        lushCaveNoise = NormalNoise.m_230511_(forked.m_214111_("zalrilia:lush_cave"),
                new NormalNoise.NoiseParameters(-2, 1.0, new double[]{ 0.5 }));

        // Deep Dark noise: local blobs inside the deep dark regions
        deepDarkNoise = NormalNoise.m_230511_(forked.m_214111_("zalrilia:deep_dark"),
                new NormalNoise.NoiseParameters(-4, 1.0, new double[]{ 0.5 }));

        // Deep Dark regional cluster noise: broader scale blob clusters determining where sculk appears
        deepDarkRegionNoise = NormalNoise.m_230511_(forked.m_214111_("zalrilia:deep_dark_region"),
                new NormalNoise.NoiseParameters(-5, 1.0, new double[0]));

        // Dripstone noise
        dripstoneNoise = NormalNoise.m_230511_(forked.m_214111_("zalrilia:dripstone"),
                new NormalNoise.NoiseParameters(-3, 1.0, new double[]{ 0.5 }));

        // Assigned after all four fields, so the early return above only happens once they are
        // ready.
        initialized = true;
    }

    /**
     * Determines if a given block coordinate is within an underground biome cave blob.
     * Returns the corresponding biome ResourceKey or null.
     */
    public ResourceKey<Biome> getUndergroundBiomeKey(int wx, int wy, int wz, int surfaceY, long seed) {
        ensureInitialized(seed);

        int depthBelowSurface = surfaceY - wy;
        // Example: surfaceY 70 and wy 60 give depth 10, under the buffer of 14, so the result is
        // null; wy 56 gives depth 14 and moves on to the blob tests.
        if (depthBelowSurface < SURFACE_BUFFER) {
            return null; // Never spawn underground biomes too close to or above the surface
        }

        // Check for Deep Dark
        if (isDeepDarkBlob(wx, wy, wz, surfaceY)) {
            // Deep dark is tested first, so where its blob overlaps a lush or dripstone blob, deep
            // dark wins.
            return Biomes.f_220594_; // DEEP_DARK
        }

        // Check for Lush Caves (located in low-to-mid underground)
        if (wy < 40 && isLushCaveBlob(wx, wy, wz)) {
            // Reached only when the deep dark test failed; below y 40, where lush and dripstone
            // blobs can overlap, lush wins because it is tested first, and only dripstone is
            // possible from y 40 to 49.
            return Biomes.f_151785_; // LUSH_CAVES
        }

        // Check for Dripstone Caves
        if (wy < 50 && isDripstoneCaveBlob(wx, wy, wz)) {
            return Biomes.f_151784_; // DRIPSTONE_CAVES
        }

        return null;
    }

    public boolean isLushCaveBlob(int wx, int wy, int wz) {
        // Returns false rather than sampling a null field if called before ensureInitialized;
        // unlike getUndergroundBiomeKey, this method does not initialize anything itself, and the
        // same holds for the other two blob tests.
        if (!initialized) return false;
        // Scaled sampling for distinct, small spotted blobs
        double val = lushCaveNoise.m_75380_(wx * 0.08, wy * 0.12, wz * 0.08);
        // The 0.42 threshold keeps only the upper tail of the noise, giving separate pockets; the
        // vertical scale of 0.12 against 0.08 horizontally makes the pockets shorter than they are
        // wide.
        return val > 0.42; 
    }

    public boolean isDeepDarkBlob(int wx, int wy, int wz, int surfaceY) {
        if (!initialized) return false;
        // Accepts only the band from y -58 through -16 inclusive.
        if (wy > -16 || wy < -58) return false; // Deep dark is deep in the caves

        int depth = surfaceY - wy;
        // The position also needs 70 blocks of cover: at y -20 the column surface must be at least
        // 50.
        if (depth < 70) return false; // Requires being deep underground

        // Only spawn within larger-scale region blobs
        double regionVal = deepDarkRegionNoise.m_75380_(wx * 0.003, 0.0, wz * 0.003);
        if (regionVal < 0.38) return false;

        // Sample local deep dark blob noise
        double localVal = deepDarkNoise.m_75380_(wx * 0.015, wy * 0.02, wz * 0.015);
        return localVal > 0.52;
    }

    public boolean isDripstoneCaveBlob(int wx, int wy, int wz) {
        if (!initialized) return false;
        // Coarser scale than the lush noise, so dripstone blobs come out larger than lush pockets.
        double val = dripstoneNoise.m_75380_(wx * 0.02, wy * 0.03, wz * 0.02);
        return val > 0.4;
    }

    /**
     * Decorates all underground biomes in the chunk.
     */
    public void decorateUndergroundBiomes(ChunkAccess chunk, TifChunkGenerator generator, int minY, long seed) {
        // Makes sure the noise fields exist even when no biome lookup ran before this call.
        ensureInitialized(seed);

        // One mutable position is shared by all passes; the helpers move it freely, so each use
        // sets it again before reading.
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

        // The order matters. Sculk first replaces exposed stone, deepslate and tuff, and the lush
        // and dripstone passes only build on those three base blocks, so they skip floors and
        // ceilings already turned to sculk. Likewise, the dripstone pass skips floors and cave air
        // cells that the lush pass has already filled.
        applySculkDecorations(chunk, generator, minY, seed, mutablePos);
        applyLushCaveDecorations(chunk, minY, seed, mutablePos);
        applyDripstoneCaveDecorations(chunk, minY, seed, mutablePos);
    }

    /**
     * Decorates Deep Dark areas with sculk blocks, sculk sensors and shriekers
     */
    private void applySculkDecorations(ChunkAccess chunk, TifChunkGenerator generator, int minY, long seed, BlockPos.MutableBlockPos mutablePos) {
        BlockState sculk = Blocks.f_220855_.m_49966_();
        BlockState sculkSensor = Blocks.f_152500_.m_49966_();
        BlockState sculkShrieker = Blocks.f_220858_.m_49966_();

        // World coordinates of the chunk's first column; the loops add 0 to 15 to get world
        // positions, while block reads and writes use the local x and z.
        int minX = chunk.m_7697_().m_45604_();
        int minZ = chunk.m_7697_().m_45605_();

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int wx = minX + x;
                int wz = minZ + z;
                // The column's surface height, needed by the depth rule in isDeepDarkBlob.
                int surfaceY = generator.getColumnData(wx, wz).finalHeight;

                // Starts six blocks above the given minimum and stops below -16, inside the band
                // that isDeepDarkBlob accepts.
                for (int y = minY + 6; y < -16; y++) {
                    if (isDeepDarkBlob(wx, y, wz, surfaceY)) {
                        mutablePos.m_122178_(x, y, z);
                        BlockState current = chunk.m_8055_(mutablePos);

                        // Only decorate existing stone base blocks
                        if (!isSolidBaseBlock(current)) continue;

                        // Only base blocks with cave air on some face become sculk, so cave walls
                        // are coated and the rock behind them is left unchanged.
                        if (isExposedToCaveAir(chunk, x, y, z, mutablePos)) {
                            // The remainder by 100 can be negative, so Math.abs maps it to 0 to
                            // 99; for example, -137 gives -37 and then 37.
                            long hash = Mth.m_14130_(wx, y, wz) ^ seed;
                            int rand = Math.abs((int) (hash % 100));

                            // isExposedToCaveAir moved the shared position to a neighbour, so it
                            // is reset to the current block before writing.
                            mutablePos.m_122178_(x, y, z);
                            // rand 0 to 1 gives a shrieker, 2 to 7 a sensor and 8 to 99 plain
                            // sculk; for example, rand 5 gives a sensor.
                            if (rand < 2) {
                                chunk.m_6978_(mutablePos, sculkShrieker, false); // 2% sculk shrieker
                            } else if (rand < 8) {
                                chunk.m_6978_(mutablePos, sculkSensor, false);   // 6% sculk sensor
                            } else {
                                chunk.m_6978_(mutablePos, sculk, false);         // 92% normal sculk
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Decorates Lush Cave areas with clay, moss, rooted dirt, azaleas, spore blossoms, glow berry vines and hanging roots
     */
    private void applyLushCaveDecorations(ChunkAccess chunk, int minY, long seed, BlockPos.MutableBlockPos mutablePos) {
        int minX = chunk.m_7697_().m_45604_();
        int minZ = chunk.m_7697_().m_45605_();

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int wx = minX + x;
                int wz = minZ + z;

                // The scan stops below y 40, the same limit that getUndergroundBiomeKey puts on
                // lush caves.
                for (int y = minY + 6; y < 40; y++) {
                    if (isLushCaveBlob(wx, y, wz)) {
                        mutablePos.m_122178_(x, y, z);
                        BlockState current = chunk.m_8055_(mutablePos);

                        // Only paint cave air
                        if (!current.m_60713_(Blocks.f_50627_)) continue;

                        // Only the floor and ceiling of the air cell are examined, so side walls
                        // stay bare.
                        BlockPos downPos = mutablePos.m_7495_();
                        BlockPos upPos = mutablePos.m_7494_();
                        BlockState down = chunk.m_8055_(downPos);
                        BlockState up = chunk.m_8055_(upPos);

                        // One rand value drives every choice in this cell, which links the floor
                        // and the ceiling: rand 20 always pairs a clay floor with a rooted dirt
                        // ceiling and a glow berry vine.
                        long hash = Mth.m_14130_(wx, y, wz) ^ seed;
                        int rand = Math.abs((int) (hash % 100));

                        // 1. Decorate floor
                        if (isSolidBaseBlock(down)) {
                            // Clay for rand 0 to 24; otherwise moss, topped by carpet for 25 to
                            // 49, an azalea for 50 to 59, a flowering azalea for 60 to 67 and
                            // nothing for 68 to 99.
                            if (rand < 25) {
                                chunk.m_6978_(downPos, Blocks.f_50129_.m_49966_(), false); // Clay
                            } else {
                                chunk.m_6978_(downPos, Blocks.f_152544_.m_49966_(), false); // Moss Block
                                // Flora on top of moss
                                if (rand < 50) {
                                    chunk.m_6978_(mutablePos, Blocks.f_152543_.m_49966_(), false); // Moss Carpet
                                } else if (rand < 60) {
                                    chunk.m_6978_(mutablePos, Blocks.f_152541_.m_49966_(), false); // Azalea
                                } else if (rand < 68) {
                                    chunk.m_6978_(mutablePos, Blocks.f_152542_.m_49966_(), false); // Flowering Azalea
                                }
                            }
                        }

                        // 2. Decorate ceiling
                        if (isSolidBaseBlock(up)) {
                            // The ceiling step runs after the floor step and can write into the
                            // same air cell, so rand 55 first places an azalea on the moss and
                            // then overwrites it with hanging roots.
                            if (rand < 35) {
                                chunk.m_6978_(upPos, Blocks.f_152549_.m_49966_(), false); // Rooted Dirt
                            } else {
                                chunk.m_6978_(upPos, Blocks.f_152544_.m_49966_(), false); // Moss Block
                            }

                            if (rand < 12) {
                                // Spore Blossom on ceiling
                                chunk.m_6978_(mutablePos, Blocks.f_152540_.m_49966_(), false); 
                            } else if (rand < 50) {
                                // Glow Berry vine
                                int vineLen = 2 + (rand % 5);
                                // vineLen is 2 + rand % 5, and rand here is 12 to 49, so a vine
                                // has 2 to 6 segments; rand 23 gives 5. Each segment must land on
                                // cave air, and the loop stops at the first spot that is not air
                                // or after writing the tip.
                                for (int v = 0; v < vineLen; v++) {
                                    BlockPos vPos = mutablePos.m_6625_(v);
                                    if (chunk.m_8055_(vPos).m_60713_(Blocks.f_50627_)) {
                                        // A segment takes the tip state when it is the last
                                        // planned one or the next position down is not cave air,
                                        // so a vine that reaches the floor early still ends in a
                                        // tip.
                                        boolean isTip = (v == vineLen - 1) || !chunk.m_8055_(vPos.m_7495_()).m_60713_(Blocks.f_50627_);
                                        BlockState vineState = isTip ? Blocks.f_152538_.m_49966_() : Blocks.f_152539_.m_49966_();
                                        // 25% chance of showing glowing berries
                                        if ((hash + v) % 4 == 0) {
                                            // Berries are set only when hash + v is a multiple of
                                            // 4, so at most every fourth segment of a vine carries
                                            // them.
                                            vineState = vineState.m_61124_(CaveVines.f_152949_, true);
                                        }
                                        chunk.m_6978_(vPos, vineState, false);
                                        // Stops after the tip so that no vine body is placed below
                                        // the end of the vine.
                                        if (isTip) break;
                                    } else {
                                        break;
                                    }
                                }
                            } else if (rand < 75) {
                                chunk.m_6978_(mutablePos, Blocks.f_152548_.m_49966_(), false); // Hanging Roots
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Decorates Dripstone Cave areas with dripstone floor/ceiling and stalactites
     */
    private void applyDripstoneCaveDecorations(ChunkAccess chunk, int minY, long seed, BlockPos.MutableBlockPos mutablePos) {
        int minX = chunk.m_7697_().m_45604_();
        int minZ = chunk.m_7697_().m_45605_();

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int wx = minX + x;
                int wz = minZ + z;

                // The scan stops below y 50, the dripstone limit used by getUndergroundBiomeKey.
                for (int y = minY + 6; y < 50; y++) {
                    if (isDripstoneCaveBlob(wx, y, wz)) {
                        mutablePos.m_122178_(x, y, z);
                        BlockState current = chunk.m_8055_(mutablePos);

                        if (!current.m_60713_(Blocks.f_50627_)) continue;

                        BlockPos downPos = mutablePos.m_7495_();
                        BlockPos upPos = mutablePos.m_7494_();
                        BlockState down = chunk.m_8055_(downPos);
                        BlockState up = chunk.m_8055_(upPos);

                        long hash = Mth.m_14130_(wx, y, wz) ^ seed;
                        int rand = Math.abs((int) (hash % 100));

                        // 1. Floor
                        if (isSolidBaseBlock(down)) {
                            // rand 0 to 59 lays a dripstone block on the floor, and rand 0 to 24
                            // also stands a pointed tip in the air cell.
                            if (rand < 60) {
                                chunk.m_6978_(downPos, Blocks.f_152537_.m_49966_(), false); // Dripstone Block
                                // 25% chance for a standing dripstone tip
                                if (rand < 25) {
                                    chunk.m_6978_(mutablePos, Blocks.f_152588_.m_49966_()
                                            .m_61124_(PointedDripstoneBlock.f_154009_, Direction.UP)
                                            .m_61124_(PointedDripstoneBlock.f_154010_, DripstoneThickness.TIP), false);
                                }
                            }
                        }

                        // 2. Ceiling
                        if (isSolidBaseBlock(up)) {
                            // This runs after the floor step and writes the same air cell, so when
                            // floor and ceiling are both base blocks and rand is 0 to 24, the
                            // hanging tip replaces the standing one; rand 20 leaves a downward
                            // tip.
                            if (rand < 60) {
                                chunk.m_6978_(upPos, Blocks.f_152537_.m_49966_(), false); // Dripstone Block ceiling
                                // 30% chance for a hanging dripstone stalactite
                                if (rand < 30) {
                                    chunk.m_6978_(mutablePos, Blocks.f_152588_.m_49966_()
                                            .m_61124_(PointedDripstoneBlock.f_154009_, Direction.DOWN)
                                            .m_61124_(PointedDripstoneBlock.f_154010_, DripstoneThickness.TIP), false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The only blocks that decoration may build on; sculk, clay, moss and dripstone blocks written
     * by earlier steps do not count.
     */
    private boolean isSolidBaseBlock(BlockState state) {
        return state.m_60713_(Blocks.f_50069_) || // Stone
               state.m_60713_(Blocks.f_152550_) || // Deepslate
               state.m_60713_(Blocks.f_152496_);   // Tuff
    }

    /**
     * Checks the six face neighbours for cave air. Horizontal neighbours outside local 0 to 15 and
     * vertical ones past the chunk's height limits are skipped, so a block on the chunk border
     * only counts air inside this chunk. The shared position is left on the last neighbour read.
     */
    private boolean isExposedToCaveAir(ChunkAccess chunk, int x, int y, int z, BlockPos.MutableBlockPos mutablePos) {
        if (x < 15 && chunk.m_8055_(mutablePos.m_122178_(x + 1, y, z)).m_60713_(Blocks.f_50627_)) return true;
        if (x > 0 && chunk.m_8055_(mutablePos.m_122178_(x - 1, y, z)).m_60713_(Blocks.f_50627_)) return true;
        if (z < 15 && chunk.m_8055_(mutablePos.m_122178_(x, y, z + 1)).m_60713_(Blocks.f_50627_)) return true;
        if (z > 0 && chunk.m_8055_(mutablePos.m_122178_(x, y, z - 1)).m_60713_(Blocks.f_50627_)) return true;
        if (y < chunk.m_151558_() - 1 && chunk.m_8055_(mutablePos.m_122178_(x, y + 1, z)).m_60713_(Blocks.f_50627_)) return true;
        if (y > chunk.m_141937_() && chunk.m_8055_(mutablePos.m_122178_(x, y - 1, z)).m_60713_(Blocks.f_50627_)) return true;
        return false;
    }
}
