/*
 * Carves caves under every column of a chunk and sets the rock around them. The noise generators
 * are created once from the first seed. generate then computes a coarse density grid of 5 by 5
 * corners spaced 4 blocks apart, with layers every 8 blocks up to the highest surface, combining
 * cheese and spaghetti densities with structure adaptation. Each block below the surface
 * interpolates its density from its cell's eight corners. A negative density or a noodle hit makes
 * cave space filled with water, lava or air, while other blocks get bedrock, deepslate or a stone
 * and deepslate blend.
 */
package com.example.zalrilia.generators;

import com.example.zalrilia.TifChunkGenerator;
import com.example.zalrilia.generators.underground.UndergroundAquifer;
import com.example.zalrilia.generators.underground.UndergroundCheese;
import com.example.zalrilia.generators.underground.UndergroundNoodle;
import com.example.zalrilia.generators.underground.UndergroundSpaghetti;
import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import org.slf4j.Logger;

/**
 * Generates the underground terrain layer for TIF dimensions
 * 
 * This generator carves caves below the column surface heights using cheese,
 * spaghetti and noodle cave noise, fills them with air, water or lava from the
 * aquifer, and places bedrock and the stone/deepslate transition.
 */
public class UndergroundLayerGenerator {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Cave blocks are only written below surfaceY - 6; apart from bedrock, this layer writes
     * nothing from there up to the surface.
     */
    private static final int SURFACE_BUFFER = 6;  // Caves stay this many blocks below the surface
    /**
     * The 16 columns of a chunk form 4 cells of 4 blocks across, so grid corners sit every 4
     * blocks in x and z and every 8 blocks in y.
     */
    private static final int CELL_WIDTH = 4; // Cell width in blocks
    private static final int CELL_HEIGHT = 8; // Cell height in blocks

    private UndergroundCheese cheeseGen;
    private UndergroundSpaghetti spaghettiGen;
    private UndergroundNoodle noodleGen;
    private UndergroundAquifer aquiferGen;
    private NormalNoise deepslateNoise;
    /**
     * Read before the lock is taken; it is set last, so the generators are in place once it reads
     * true.
     */
    private volatile boolean initialized = false;
    
    /**
     * Lazily initialize the underground generator
     */
    public synchronized void ensureInitialized(long seed) {
        // Later calls return here whatever seed they pass, so the first seed fixes the cave layout
        // of this instance.
        if (initialized) return;
        
        PositionalRandomFactory forked = new XoroshiroRandomSource(seed).m_188582_();
        
        // All four cave generators and the deepslate noise draw from one forked factory built from
        // the seed.
        this.cheeseGen = new UndergroundCheese(forked);
        this.spaghettiGen = new UndergroundSpaghetti(forked);
        this.noodleGen = new UndergroundNoodle(forked);
        this.aquiferGen = new UndergroundAquifer(forked);
        
        // Deepslate noise
        this.deepslateNoise = NormalNoise.m_230511_(forked.m_214111_("minecraft:offset"), new NormalNoise.NoiseParameters(-3, 1.0, new double[]{1.0, 1.0, 0.0}));
        
        initialized = true;
    }
    
    /**
     * Generate underground terrain using the cave generation systems
     */
    public void generate(ChunkAccess chunk, NoiseRouter noiseRouter, TifChunkGenerator generator, long seed, StructureManager structureManager) {
        ensureInitialized(seed);

        int minX = chunk.m_7697_().m_45604_();
        int minZ = chunk.m_7697_().m_45605_();
        // The bottom of the chunk; bedrock and lava heights are measured from it.
        int minBuildHeight = chunk.m_141937_();
        
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        BlockState bedrock = Blocks.f_50752_.m_49966_();
        BlockState deepslate = Blocks.f_152550_.m_49966_();
        BlockState stone = Blocks.f_50069_.m_49966_();
        BlockState air = Blocks.f_50627_.m_49966_();
        BlockState lava = Blocks.f_49991_.m_49966_();
        BlockState water = Blocks.f_49990_.m_49966_();
        
        int carvedBlocks = 0;
        
        // Get surface heights for all columns and find max surface
        int[][] surfaceMap = new int[16][16];
        // Starting at the bottom means that a chunk whose columns all lie at or below it reaches
        // the early return with nothing written.
        int maxTop = minBuildHeight;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                surfaceMap[x][z] = generator.getColumnData(minX + x, minZ + z).finalHeight;
                if (surfaceMap[x][z] > maxTop) {
                    maxTop = surfaceMap[x][z];
                }
            }
        }

        if (maxTop <= minBuildHeight) {
            return;
        }

        // Structure terrain adaptation is only added when a structure manager is supplied; with
        // null, the density is cave noise alone.
        Beardifier beardifier = structureManager != null ? Beardifier.m_223937_(structureManager, chunk.m_7697_()) : null;

        // Enough 8-block cells to reach the highest surface. A bottom of -64 and maxTop 70 give
        // 134 / 8 = 16, plus 1 = 17 cells, which reach y 71 and need 18 corner layers.
        int cellsY = ((maxTop - minBuildHeight) / CELL_HEIGHT) + 1;

        // 1. Calculate Grid Densities
        double[][][] grid = new double[5][5][cellsY + 1];
        // Corners at i or k = 4 sit at offset 16, the first column past this chunk, so the last
        // cell in each direction has corners on both of its sides.
        for (int i = 0; i <= 4; i++) {
            for (int k = 0; k <= 4; k++) {
                int wx = minX + (i * CELL_WIDTH);
                int wz = minZ + (k * CELL_WIDTH);

                // Use a safe surface height to avoid out-of-bounds when i=4 or k=4
                int surfY = surfaceMap[Math.min(i * CELL_WIDTH, 15)][Math.min(k * CELL_WIDTH, 15)];

                for (int cy = 0; cy <= cellsY; cy++) {
                    int y = minBuildHeight + (cy * CELL_HEIGHT);
                    // Corners above their column's surface get density 1.0, a positive value that
                    // is never carved, so cells that straddle the surface lean toward solid near
                    // it.
                    if (y > surfY) {
                        grid[i][k][cy] = 1.0;
                    } else {
                        int depth = surfY - y;
                        double simY = Mth.m_14008_(y, -64.0, 320.0);
                        // Carving happens where density is below 0, so taking the smaller of
                        // cheese and spaghetti carves wherever either one does; cheese 0.3 and
                        // spaghetti -0.1 give -0.1, which is a cave.
                        double cheeseD = cheeseGen.computeDensity(wx, y, wz, depth, simY, 0.0);
                        double spagD = spaghettiGen.computeDensity(wx, y, wz, depth, simY, 0.0);
                        double beardDensity = 0.0;
                        if (beardifier != null) {
                            beardDensity = beardifier.m_207386_(new DensityFunction.SinglePointContext(wx, y, wz));
                        }
                        // Union of cheese and spaghetti carving, plus structure terrain adaptation
                        grid[i][k][cy] = Math.min(cheeseD, spagD) + beardDensity;
                    }
                }
            }
        }

        // 2. Interpolate and determine block-level carve status
        for (int cellX = 0; cellX < 4; cellX++) {
            for (int cellZ = 0; cellZ < 4; cellZ++) {
                for (int cy = 0; cy < cellsY; cy++) {
                    // The eight corners of this cell, named by their x, y and z offsets in that
                    // order, while the grid is indexed x, z, y; for example, c010 is the corner
                    // one layer up.
                    double c000 = grid[cellX][cellZ][cy];
                    double c100 = grid[cellX + 1][cellZ][cy];
                    double c010 = grid[cellX][cellZ][cy + 1];
                    double c110 = grid[cellX + 1][cellZ][cy + 1];
                    double c001 = grid[cellX][cellZ + 1][cy];
                    double c101 = grid[cellX + 1][cellZ + 1][cy];
                    double c011 = grid[cellX][cellZ + 1][cy + 1];
                    double c111 = grid[cellX + 1][cellZ + 1][cy + 1];

                    for (int lx = 0; lx < CELL_WIDTH; lx++) {
                        int x = (cellX * CELL_WIDTH) + lx;
                        int wx = minX + x;
                        // tx and tz run from 0 to 0.75 and ty from 0 to 0.875, so a block never
                        // reaches the far corners, which belong to the next cell.
                        double tx = lx / (double) CELL_WIDTH;

                        for (int lz = 0; lz < CELL_WIDTH; lz++) {
                            int z = (cellZ * CELL_WIDTH) + lz;
                            int wz = minZ + z;
                            double tz = lz / (double) CELL_WIDTH;

                            int surfaceY = surfaceMap[x][z];
                            int maxCaveY = surfaceY - SURFACE_BUFFER;

                            for (int ly = 0; ly < CELL_HEIGHT; ly++) {
                                int y = minBuildHeight + (cy * CELL_HEIGHT) + ly;
                                // Blocks above this column's surface are left untouched, even
                                // where the cell extends above it.
                                if (y > surfaceY) {
                                    continue;
                                }

                                mutablePos.m_122178_(wx, y, wz);

                                // Bedrock
                                if (y <= minBuildHeight + 4) {
                                    // The five layers from the bottom up to bottom + 4, for
                                    // example -64 to -60, become bedrock whatever the density
                                    // says.
                                    chunk.m_6978_(mutablePos, bedrock, false);
                                    continue;
                                }

                                // Cave carving
                                if (y < maxCaveY) {
                                    double ty = ly / (double) CELL_HEIGHT;
                                    double d = Mth.m_14019_(tx, ty, tz, c000, c100, c010, c110, c001, c101, c011, c111);
                                    double simY = Mth.m_14008_(y, -64.0, 320.0);
                                    // A noodle cave opens space even where the interpolated
                                    // density is positive.
                                    boolean isNoodle = noodleGen.hasNoodleCave(wx, y, wz, simY);
                                    boolean isCaveSpace = d < 0.0 || isNoodle;

                                    if (isCaveSpace) {
                                        boolean isWater = aquiferGen.isWaterSource(wx, y, wz);
                                        // Cave space that is not water becomes lava below bottom +
                                        // 12, which is y -53 and lower when the bottom is -64, and
                                        // air above that.
                                        BlockState finalState = isWater ? water : (y < minBuildHeight + 12 ? lava : air);

                                        // Water is kept from lying open next to air or lava. If
                                        // any of the four side neighbours or the one above is a
                                        // water source, lava becomes a fixed solid block, and air
                                        // becomes deepslate below y 0 or stone otherwise. The
                                        // block below is not checked.
                                        if (!isWater && (finalState == air || finalState == lava)) {
                                            boolean touchesWater = false;
                                            if (aquiferGen.isWaterSource(wx - 1, y, wz)) touchesWater = true;
                                            else if (aquiferGen.isWaterSource(wx + 1, y, wz)) touchesWater = true;
                                            else if (aquiferGen.isWaterSource(wx, y, wz - 1)) touchesWater = true;
                                            else if (aquiferGen.isWaterSource(wx, y, wz + 1)) touchesWater = true;
                                            else if (aquiferGen.isWaterSource(wx, y + 1, wz)) touchesWater = true;

                                            if (touchesWater) {
                                                if (finalState == lava) {
                                                    finalState = Blocks.f_50080_.m_49966_();
                                                } else {
                                                    finalState = y < 0 ? deepslate : stone;
                                                }
                                            }
                                        }

                                        chunk.m_6978_(mutablePos, finalState, false);
                                        // Counts every write to cave space, including cells sealed
                                        // against water, for the debug log.
                                        carvedBlocks++;
                                    } else {
                                        // Solid blocks get deepslate at y -8 and below; from y 16
                                        // upward nothing is written, so the existing block stays.
                                        if (y <= -8) {
                                            chunk.m_6978_(mutablePos, deepslate, false);
                                        } else if (y < 16) {
                                            // In the blend band from -7 to 15, factor falls
                                            // linearly from 23/24 at y -7 to 1/24 at y 15 and is
                                            // exactly 0.5 at y 4, where the noise term and the
                                            // dither alone decide.
                                            double factor = (16.0 - y) / 24.0;
                                            double blockNoise = deepslateNoise.m_75380_(wx * 0.35, y * 0.35, wz * 0.35) * 0.3;
                                            long hash = Mth.m_14130_(wx, y, wz);
                                            // The low 16 bits of the position hash are mapped into
                                            // -0.1 to 0.1 to roughen the boundary block by block.
                                            // At y 15 the sum must exceed 0.5, so noise and dither
                                            // together must add about 0.46, more than the dither
                                            // can supply alone.
                                            double dither = (((hash & 0xFFFF) / 65535.0) - 0.5) * 0.2;
                                            double sample = factor + blockNoise + dither;
                                            chunk.m_6978_(mutablePos, sample > 0.5 ? deepslate : stone, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        LOGGER.debug("[TIF Underground] Chunk [{}, {}] | Carved blocks: {}", 
            chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_, carvedBlocks);
    }
}
