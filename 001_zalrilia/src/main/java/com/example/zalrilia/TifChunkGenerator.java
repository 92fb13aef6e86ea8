/*
 * Builds terrain from raster map files rather than noise: a height map, a water map, a forest map
 * and a structure map. Each is opened through a reader whose path comes from ConfigManager, with
 * the settings paths as fallback. All per-column work goes through getColumnData, which runs the
 * terrain, water and sea-level stages over one ColumnData: filling sections, writing heightmaps,
 * choosing surface biomes, painting slopes, and answering noise-column and height queries. Readers
 * and the derived pipeline sit in volatile fields because updateReadersIfNeeded can replace them
 * under the object lock while asynchronous chunk tasks read them. A nested biome source wraps the
 * configured one, is bound back to this generator after construction, and layers underground and
 * map-driven surface biomes over the wrapped result, using the world seed captured in the
 * structure and decoration hooks.
 */
package com.example.zalrilia;

import com.example.zalrilia.config.ConfigManager;
import com.example.zalrilia.generators.BiomeLayerGenerator;
import com.example.zalrilia.generators.ColumnData;
import com.example.zalrilia.generators.LayerGenerator;
import com.example.zalrilia.generators.SeaLevelLayerGenerator;
import com.example.zalrilia.generators.StructureLayerGenerator;
import com.example.zalrilia.generators.TerrainLayerGenerator;
import com.example.zalrilia.generators.UndergroundBiomeLayerGenerator;
import com.example.zalrilia.generators.UndergroundLayerGenerator;
import com.example.zalrilia.generators.UndergroundStructureLayerGenerator;
import com.example.zalrilia.generators.WaterLayerGenerator;
import com.example.zalrilia.layers.ForestLayer;
import com.example.zalrilia.layers.StructureLayer;
import com.example.zalrilia.layers.WaterLayer;
import com.example.zalrilia.layers.utils.HeightMapReader;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * 核心区块生成器，使用分层生成器管线。
 * 它会遍历一个 LayerGenerator 列表，每个生成器负责一项地形或地貌修改，
 * 从而实现了高度的模块化和可扩展性。
 */
public class TifChunkGenerator extends ChunkGenerator {

    // --- 字段 ---
    // 保存生成器设置的记录类
    public record GeneratorSettings(String tiffPath, String waterTiffPath, String forestTiffPath, int minY, int height) {
        // 定义用于序列化/反序列化的编解码器
        public static final Codec<GeneratorSettings> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.STRING.fieldOf("tiff_path").forGetter(GeneratorSettings::tiffPath),
                        Codec.STRING.fieldOf("water_tiff_path").forGetter(GeneratorSettings::waterTiffPath),
                        Codec.STRING.fieldOf("forest_tiff_path").forGetter(GeneratorSettings::forestTiffPath),
                        Codec.INT.fieldOf("min_y").forGetter(GeneratorSettings::minY),
                        Codec.INT.fieldOf("height").forGetter(GeneratorSettings::height)
                ).apply(instance, GeneratorSettings::new));
    }

    /**
     * Serializes the raw biome source, not the wrapper handed to the superclass. Decoding
     * therefore runs the public constructor, which builds a fresh wrapper around the raw source.
     */
    public static final Codec<TifChunkGenerator> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    BiomeSource.f_47888_.fieldOf("biome_source").forGetter(gen -> gen.rawBiomeSource),
                    GeneratorSettings.CODEC.fieldOf("settings").forGetter(generator -> generator.settings)
            ).apply(instance, TifChunkGenerator::new));

    /**
     * Volatile because updateReadersIfNeeded assigns a new reader here while chunk tasks on
     * executor threads read the field; a swap becomes visible to them on their next read.
     */
    private volatile HeightMapReader heightMapReader;
    private volatile WaterLayer waterLayer;
    private volatile ForestLayer forestLayer;
    // 建筑图层
    private volatile StructureLayer structureLayer;
    // 建筑分层生成器
    private StructureLayerGenerator structureGenerator;
    // 地下建筑分层生成器
    private UndergroundStructureLayerGenerator undergroundStructureGenerator;
    /**
     * Stays 0 until m_213609_ or m_255037_ stores the level's seed. The biome wrapper reads it, so
     * biome queries made before either hook run with seed 0.
     */
    private volatile long worldSeed = 0L;

/**
 * Rebuilt on every call to updateReadersIfNeeded so it refers to the readers that call just
 * resolved.
 */
private volatile BiomeLayerGenerator biomeLayerGenerator;
private final GeneratorSettings settings;
/**
 * Created once in the public constructor and shared with the biome source wrapper; being final,
 * these instances are never replaced, unlike the map readers.
 */
private final UndergroundLayerGenerator undergroundGenerator;
private final UndergroundBiomeLayerGenerator undergroundBiomeGenerator;
private final BiomeSource rawBiomeSource;
/**
 * The for-each in getColumnData reads this field once, so a swap during a column leaves that
 * column on the old stages.
 */
private volatile List<LayerGenerator> pipeline;

    // --- 构造函数 ---
    public TifChunkGenerator(BiomeSource biomeSource, GeneratorSettings settings) {
        // The underground biome generator is created here so that the same instance reaches both
        // the wrapper and this generator.
        this(biomeSource, settings, new UndergroundLayerGenerator(), new UndergroundBiomeLayerGenerator());
    }


private TifChunkGenerator(BiomeSource biomeSource, GeneratorSettings settings, UndergroundLayerGenerator undergroundGen, UndergroundBiomeLayerGenerator undergroundBiomeGen) {
    // The wrapper must exist before super() runs, and this cannot be passed as an argument before
    // super returns. So the wrapper is created here and linked afterwards through setGenerator.
    this(biomeSource, settings, undergroundGen, undergroundBiomeGen, new UndergroundBiomeSourceWrapper(biomeSource, undergroundBiomeGen));
}

private TifChunkGenerator(BiomeSource biomeSource, GeneratorSettings settings, UndergroundLayerGenerator undergroundGen, UndergroundBiomeLayerGenerator undergroundBiomeGen, UndergroundBiomeSourceWrapper wrapper) {
    // Registers the wrapper, not the raw source, as the superclass biome source. Until
    // setGenerator runs, the wrapper's generator is null and its queries fall back to the delegate
    // alone.
    super(wrapper);
    wrapper.setGenerator(this);
    this.rawBiomeSource = biomeSource;
    this.settings = settings;
    this.undergroundGenerator = undergroundGen;
    this.undergroundBiomeGenerator = undergroundBiomeGen;

    // 从配置管理器中获取生成器默认地图名，但按路径优先级解析
    ConfigManager.load();

    String terrainMapName = ConfigManager.configData.terrainBuilder.buildFromMap;
    // Each map path resolves in two steps. The fallback is the settings path resolved under the
    // game directory; resolveMapPath replaces it with a config path when the configured map name
    // has one. A map name of "" or "Nothing" yields an empty path instead.
    File fallbackHeightFile = FMLPaths.GAMEDIR.get().resolve(settings.tiffPath()).toFile();
    String finalHeightPath = resolveMapPath(terrainMapName, fallbackHeightFile.getAbsolutePath());

    String waterMapName = ConfigManager.configData.waterBuilder.buildFromMap;
    File fallbackWaterFile = FMLPaths.GAMEDIR.get().resolve(settings.waterTiffPath()).toFile();
    String finalWaterPath = resolveMapPath(waterMapName, fallbackWaterFile.getAbsolutePath());

    String biomeMapName = ConfigManager.configData.biomeBuilder.buildFromMap;
    File fallbackForestFile = FMLPaths.GAMEDIR.get().resolve(settings.forestTiffPath()).toFile();
    String finalForestPath = resolveMapPath(biomeMapName, fallbackForestFile.getAbsolutePath());

    // When the builder names no map, the reader's name falls back to heightmapName for terrain,
    // the literal "Nothing" for water, and forestmapName for forest. The path passed is still the
    // resolved one, which is empty in that case.
    this.heightMapReader = new HeightMapReader(
        (!terrainMapName.isEmpty() && !"Nothing".equals(terrainMapName)) 
            ? terrainMapName 
            : ConfigManager.configData.heightmapName, 
        finalHeightPath
    );
    this.waterLayer = new WaterLayer(
        (!waterMapName.isEmpty() && !"Nothing".equals(waterMapName)) 
            ? waterMapName 
            : "Nothing", 
        finalWaterPath
    );
    this.forestLayer = new ForestLayer(
        (!biomeMapName.isEmpty() && !"Nothing".equals(biomeMapName)) 
            ? biomeMapName 
            : ConfigManager.configData.forestmapName, 
        finalForestPath
    );

    // 按高度图与生物群系图的宽度比设置生物群系图缩放
    syncForestScale();

    // 建筑放置系统初始化
    String structureMapName = ConfigManager.configData.structureBuilder.buildFromMap;
    File fallbackStructureFile = FMLPaths.GAMEDIR.get().resolve(settings.forestTiffPath()).toFile();
    String finalStructurePath = resolveMapPath(structureMapName, fallbackStructureFile.getAbsolutePath());

    // With no structure map named, the layer is built with the name "White Map" and an empty path.
    this.structureLayer = new StructureLayer(
        (!structureMapName.isEmpty() && !"Nothing".equals(structureMapName))
            ? structureMapName : "White Map",
        finalStructurePath
    );
    // The rules are captured here. A later change to the rules alone is not picked up, since
    // updateReadersIfNeeded rebuilds this generator only when the structure map name or path
    // changes.
    this.structureGenerator = new StructureLayerGenerator(
        this.structureLayer,
        ConfigManager.configData.structureBuilder.rules
    );
    // 地下建筑处理器
    this.undergroundStructureGenerator = new UndergroundStructureLayerGenerator(this.structureLayer);

    // Built after all three readers so it holds the same instances the pipeline uses.
    this.biomeLayerGenerator = new BiomeLayerGenerator(this.heightMapReader, this.waterLayer, this.forestLayer, this.f_62137_);

    // --- 定义生成管线的各个阶段 ---
    this.pipeline = List.of(
            new TerrainLayerGenerator(this.heightMapReader), // 1. 应用地形高度和基础方块
            new WaterLayerGenerator(this.waterLayer),        // 2. 放置河流深度和底部方块
            new SeaLevelLayerGenerator()                     // 3. 填充海平面以下的海水
    );
}

    /**
     * Scales the forest map to the height map by width ratio. For example, a 4096-pixel-wide
     * height map and a 1024-pixel forest map give a scale of 4.0. A width of 0 or less on either
     * side leaves the current scale unchanged.
     */
    private void syncForestScale() {
        if (this.heightMapReader != null && this.forestLayer != null) {
            int heightW = this.heightMapReader.getTiffWidth();
            int forestW = this.forestLayer.getTiffWidth();
            if (heightW > 0 && forestW > 0) {
                this.forestLayer.setScale((double) heightW / forestW);
            }
        }
    }

    /**
     * 统一解析地图路径优先级：
     * 1. 地图名为空或为 "Nothing" 时返回空字符串
     * 2. 优先使用配置文件 (ConfigManager) 中的路径
     * 3. 如果配置为空，则回退使用传入的默认路径
     */
    private String resolveMapPath(String mapName, String defaultPath) {
        // An empty result means no map. The constructor still builds a reader with it, while
        // updateReadersIfNeeded treats an empty height path as nothing to swap in.
        if (mapName == null || mapName.isEmpty() || "Nothing".equals(mapName)) return "";
        // Built-in names are checked in the order heightmap, forest, water, then custom maps, and
        // the first match wins, so a custom map sharing a built-in name is never reached. For
        // example, buildFromMap equal to forestmapName with forestmapPath "" returns defaultPath.
        if (mapName.equals(ConfigManager.configData.heightmapName)) {
            return ConfigManager.configData.heightmapPath.isEmpty() ? defaultPath : ConfigManager.configData.heightmapPath;
        }
        if (mapName.equals(ConfigManager.configData.forestmapName)) {
            return ConfigManager.configData.forestmapPath.isEmpty() ? defaultPath : ConfigManager.configData.forestmapPath;
        }
        if (mapName.equals(ConfigManager.configData.watermapName)) {
            return ConfigManager.configData.watermapPath.isEmpty() ? defaultPath : ConfigManager.configData.watermapPath;
        }
        // 检查自定义地图
        for (ConfigManager.CustomMap cm : ConfigManager.configData.customMaps) {
            if (mapName.equals(cm.name)) {
                return cm.path.isEmpty() ? defaultPath : cm.path;
            }
        }
        // Names that match nothing also get defaultPath. updateReadersIfNeeded passes "" here, so
        // for it such names resolve to an empty path.
        return defaultPath;
    }

    // 用于限制 reader 更新的频率 (每 1000ms 最多刷新一次)
    private volatile long lastConfigCheckMs = 0;

    /**
     * Double-checked throttle. The unlocked test skips the lock on most calls. The test repeats
     * inside the lock because another thread may have refreshed while this one waited. At most one
     * refresh starts per 1000 ms window.
     */
    private void maybeUpdateReaders() {
        long now = System.currentTimeMillis();
        if (now - lastConfigCheckMs < 1000) return;
        synchronized (this) {
            now = System.currentTimeMillis();
            if (now - lastConfigCheckMs < 1000) return;
            // Stamped before the refresh, so threads queued on the lock return at the inner check
            // once it is released. A refresh that throws is retried only after another second.
            lastConfigCheckMs = now;
            updateReadersIfNeeded();
        }
    }

    /**
     * 核心逻辑：处理单个列的所有地形数据
     */
    public ColumnData getColumnData(int x, int z) {
        // Config is polled from here only while no height map path is set. Once a height map with
        // a path loads, column lookups stop triggering refreshes.
        if (this.heightMapReader == null || this.heightMapReader.getPath().isEmpty()) {
            maybeUpdateReaders();
        }

        // Columns outside the height map get a height 10 below the minimum build Y. The fill,
        // heightmap and surface passes skip anything below minY, so these columns receive no
        // blocks from them.
        if (this.heightMapReader != null && this.heightMapReader.isOutOfBounds(x, z)) {
            return new ColumnData(m_142062_() - 10);
        }

        // Stages run in list order on one ColumnData starting at height 0, and each stage reads
        // what earlier stages wrote.
        ColumnData data = new ColumnData(0);
        for (LayerGenerator layerGenerator : this.pipeline) {
            layerGenerator.processColumn(x, z, data);
        }
        return data;
    }

    /**
     * Fills the chunk from column data alone, writing stone and water straight into the sections
     * and then updating the two worldgen heightmaps. Nothing is written above each column's fill
     * top.
     */
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        return CompletableFuture.supplyAsync(() -> {
            int minX = chunk.m_7697_().m_45604_();
            int minZ = chunk.m_7697_().m_45605_();

            // Each of the 256 columns is computed once here and reused by both passes below.
            ColumnData[][] chunkData = new ColumnData[16][16];
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    chunkData[x][z] = getColumnData(minX + x, minZ + z);
                }
            }

            int minY = m_142062_();
            // Highest buildable Y. For example, minY -64 and height 384 give 319.
            int maxHeight = minY + m_6331_() - 1;
            int seaLevel = ConfigManager.configData.waterBuilder.seaLevel;

            net.minecraft.world.level.chunk.LevelChunkSection[] sections = chunk.m_7103_();
            BlockState stone = Blocks.f_50069_.m_49966_();
            BlockState water = Blocks.f_49990_.m_49966_();

            // --- 区段批量填充 ---
            for (int secIdx = 0; secIdx < sections.length; secIdx++) {
                net.minecraft.world.level.chunk.LevelChunkSection section = sections[secIdx];
                if (section == null) continue;
                // Maps the section index through m_151568_ to a section coordinate, then shifts
                // left by 4 to get its lowest block Y (times 16).
                int secMinY = chunk.m_151568_(secIdx) << 4;
                int secMaxY = secMinY + 15;

                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        ColumnData col = chunkData[x][z];
                        // Skips out-of-map columns, whose height is minY - 10.
                        if (col.finalHeight < minY) continue;

                        // 裁剪高度并计算地表与海平面
                        int height = Math.min(maxHeight, col.finalHeight);
                        
                        // 将水深限制在 1~16 之间
                        int depth = col.isWater ? net.minecraft.util.Mth.m_14045_(col.waterDepth, 1, 16) : 0;

                        // Stone reaches the surface minus the water depth. Water fills up to the
                        // surface for water columns, or to sea level otherwise. With minY -64 and
                        // sea level 63: a water column of height 70 and depth 5 gets stone to 65
                        // and water from 66 to 70. A dry column of height 50 gets stone to 50 and
                        // water from 51 to 63.
                        int stoneTop = Math.max(minY - 1, height - depth); 
                        int waterTop = col.isWater ? Math.max(height, Math.min(maxHeight, seaLevel)) : Math.min(maxHeight, seaLevel);
                        // Keeps waterTop at or above stoneTop. A dry column of height 70 has
                        // waterTop 63 raised to 70, so it is stone only and y > stoneTop never
                        // places water over dry ground.
                        if (waterTop < stoneTop) waterTop = stoneTop;

                        // 如果该列完全在该段之下，跳过
                        if (secMinY > Math.max(stoneTop, waterTop)) continue;

                        // 计算该列在本段内的有效填充范围
                        int startY = Math.max(secMinY, minY);
                        // startY is clamped only to the section floor and minY. Every column is
                        // therefore filled from the bottom of each section it reaches, up to its
                        // own top.
                        int endY = Math.min(secMaxY, Math.max(stoneTop, waterTop));

                        // 在该段内执行最快速的填充
                        for (int y = startY; y <= endY; y++) {
                            // 用 & 15 取段内相对坐标
                            if (y <= stoneTop) {
                                // y & 15 gives the offset inside the section. x and z already lie
                                // in 0 to 15, so & 15 leaves them unchanged.
                                section.m_62991_(x, y & 15, z & 15, stone, false);
                            } else {
                                section.m_62991_(x, y & 15, z & 15, water, false);
                            }
                        }
                    }
                }
            }

            // --- 设置高度图 ---
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    ColumnData col = chunkData[x][z];
                    if (col.finalHeight < minY) continue;
                    
                    int height = Math.min(maxHeight, col.finalHeight);
                    // 将水深限制在 1~16 之间
                    int depth = col.isWater ? net.minecraft.util.Mth.m_14045_(col.waterDepth, 1, 16) : 0;
                    int stoneTopY = Math.max(minY - 1, height - depth);
                    // Same surface as the fill pass. The world-surface heightmap gets the top of
                    // water or stone, the ocean-floor heightmap the top of stone. In the dry case,
                    // stoneTopY is the lower bound, matching the fill's raised waterTop.
                    int waterSurface = col.isWater ? Math.max(height, Math.min(maxHeight, seaLevel)) : Math.max(stoneTopY, Math.min(maxHeight, seaLevel));

                    // Both heightmaps receive the stone state, including where the top block is
                    // water.
                    chunk.m_6005_(Heightmap.Types.WORLD_SURFACE_WG).m_64249_(x, waterSurface, z, stone);
                    chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG).m_64249_(x, stoneTopY, z, stone);
                }
            }

            return chunk;
        }, executor);
    }

    /**
     * Assigns biomes per 4x4x4 cell. Cells starting more than 12 blocks below the column surface
     * keep the source biome; the rest get the map-driven surface biome. For surface 70, a cell at
     * block Y 56 keeps the source biome, and one at Y 60 gets the surface biome.
     */
    @Override
    public CompletableFuture<ChunkAccess> m_213908_(Executor executor, RandomState randomState, Blender blender, StructureManager structureManager, ChunkAccess chunk) {
        return CompletableFuture.supplyAsync(() -> {
            int minX = chunk.m_7697_().m_45604_();
            int minZ = chunk.m_7697_().m_45605_();
            
            // 预取地表高度
            int[][] surfaceHeights = new int[16][16];
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Surface height per block column; the lambda below reads only the one at each
                    // cell's low corner.
                    surfaceHeights[x][z] = getColumnData(minX + x, minZ + z).finalHeight;
                }
            }

            // 生物群系缓存
            Holder<Biome>[] surfaceBiomeCache = new Holder[16];

            chunk.m_183442_((biomeX, biomeY, biomeZ, sampler) -> {
                Holder<Biome> vanillaBiome = f_62137_.m_203407_(biomeX, biomeY, biomeZ, sampler);
                
                int blockY = biomeY << 2;
                // Converts the quart coordinate back to a local block offset. For example, biomeX
                // 5 gives block 20, and & 15 gives 4, the cell's corner column.
                int localX = (biomeX << 2) & 15;
                int localZ = (biomeZ << 2) & 15;
                int surfaceY = surfaceHeights[localX][localZ];

                // 如果不是地表附近（比地面低 12 个方块以上），直接使用原生群系
                if (blockY < surfaceY - 12) {
                    return vanillaBiome;
                }

                // 横向缓存索引（每个 4x4 方块的四元格对应一项）
                int cacheIdx = (localX >> 2 << 2) + (localZ >> 2);
                // cacheIdx maps the 4x4 grid of cells to 0..15: localX is already a multiple of 4
                // and localZ >> 2 adds 0..3. For example, localX 8 and localZ 12 give 8 + 3 = 11.
                // The surface biome is computed once per horizontal cell and reused at every
                // height near the surface.
                if (surfaceBiomeCache[cacheIdx] == null) {
                    // Samples at the cell's centre block, two blocks in from its corner. The
                    // fallback biome is taken from whichever cell height first fills the slot.
                    int blockX = minX + localX + 2;
                    int blockZ = minZ + localZ + 2;
                    surfaceBiomeCache[cacheIdx] = biomeLayerGenerator.getBiome(blockX, blockZ, vanillaBiome);
                }

                // The cache array is local to this task, so concurrent chunks never share entries.
                return surfaceBiomeCache[cacheIdx];
            }, randomState.m_224579_()); // 使用气候采样器
            return chunk;
        }, executor);
    }

    /**
     * Paints surface and subsurface blocks over the fill. For each column it finds the top solid
     * block and swaps it for a slope block on steep dry ground, or for the column's surface block
     * otherwise. It then replaces up to four base blocks beneath with the column's under block.
     */
    public void m_214194_(net.minecraft.server.level.WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
        int minX = chunk.m_7697_().m_45604_();
        int minZ = chunk.m_7697_().m_45605_();
        int minY = m_142062_();
        int maxHeight = minY + m_6331_() - 1;
        int seaLevel = ConfigManager.configData.waterBuilder.seaLevel;

        // 预取配置参数
        int baseThreshold = ConfigManager.configData.terrainBuilder.baseSlopeThreshold;
        double yFactor = ConfigManager.configData.terrainBuilder.slopeThresholdYFactor;
        BlockState slopeState = Blocks.f_50069_.m_49966_();
        // Block ids come from config. A null lookup keeps stone as the slope state; the same
        // applies to the under-slope state below.
        net.minecraft.world.level.block.Block slopeBlock = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(net.minecraft.resources.ResourceLocation.m_135820_(ConfigManager.configData.terrainBuilder.slopeBlock));
        if (slopeBlock != null) slopeState = slopeBlock.m_49966_();
        
        BlockState slopeUnderState = Blocks.f_50069_.m_49966_();
        net.minecraft.world.level.block.Block slopeUnderBlock = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(net.minecraft.resources.ResourceLocation.m_135820_(ConfigManager.configData.terrainBuilder.slopeUnderBlock));
        if (slopeUnderBlock != null) slopeUnderState = slopeUnderBlock.m_49966_();

        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = minX + x;
                int worldZ = minZ + z;
                
                // Recomputed per column here. The slope check adds four more lookups, some of
                // which fall in neighbouring chunks.
                ColumnData col = getColumnData(worldX, worldZ);
                
                // 物理边界阻断：任何超出自定义高图范围的地形均不予注入
                if (col.finalHeight < minY) continue;

                // Clamps into the build range, so a height above the top becomes maxHeight.
                int clampedFinal = Math.min(maxHeight, Math.max(minY, col.finalHeight));
                if (clampedFinal < minY) continue;
                
                int depth = col.isWater ? net.minecraft.util.Mth.m_14045_(col.waterDepth, 1, 16) : 0;
                // For water columns this is the bed below the water; for dry columns it is the
                // surface itself. It is never below minY.
                int topSolidY = Math.max(minY, clampedFinal - depth); 
                
                // --- 1. 表面处理 ---
                pos.m_122178_(x, topSolidY, z);
                // Only a top block of either of the two base types is repainted. Otherwise the
                // column keeps its fill block on top, and only the subsurface loop runs.
                BlockState currentState = chunk.m_8055_(pos);
                
                // 只有在石头或深板岩上才处理坡度替换
                if (currentState.m_60713_(Blocks.f_50069_) || currentState.m_60713_(Blocks.f_152550_)) {
                    // 低成本哈希抖动 (Memoryless Dithering)
                    // 使用全局坐标生成伪随机数，消除网格对齐感
                    long edgeHash = worldX * 341873128712L + worldZ * 132897987541L;
                    // Mixes the world coordinates into a per-column jitter with no stored state.
                    // The low 16 bits are scaled to the range 0 to 1.5, so a column gets the same
                    // jitter whichever chunk evaluates it.
                    edgeHash ^= (edgeHash >>> 13);
                    edgeHash *= 1540483477L;
                    edgeHash ^= (edgeHash >>> 15);
                    double slopeJitter = ((edgeHash & 0xFFFF) / 65535.0) * 1.5; // 0 ~ 1.5 的扰动

                    // The threshold shrinks with altitude, but not below 1 before jitter is added.
                    // For example, base 6, yFactor 0.02, clampedFinal 136 and minY -64 give 6 -
                    // 200 * 0.02 = 2. Differences above 2 plus jitter then count as steep.
                    double dynamicThreshold = Math.max(1.0, baseThreshold - (clampedFinal - minY) * yFactor) + slopeJitter;
                    
                    // 内联坡度检查以减少调用开销
                    // 检查基于当前坐标的四邻域
                    int h = col.finalHeight;
                    // A column is steep when any of its four neighbours differs by more than the
                    // threshold. Heights here are unclamped, so a neighbour outside the map, at
                    // minY - 10, makes most edge columns steep.
                    boolean isSteep = Math.abs(getColumnData(worldX + 1, worldZ).finalHeight - h) > dynamicThreshold ||
                                     Math.abs(getColumnData(worldX - 1, worldZ).finalHeight - h) > dynamicThreshold ||
                                     Math.abs(getColumnData(worldX, worldZ + 1).finalHeight - h) > dynamicThreshold ||
                                     Math.abs(getColumnData(worldX, worldZ - 1).finalHeight - h) > dynamicThreshold;

                    // 当该区块为水体，或者处于水位线（Sea Level）以下时，不进行坡度化处理（即使很陡）
                    if (!col.isWater && clampedFinal >= seaLevel) {
                        // Steep columns take the slope block on top. The block one lower takes the
                        // slope-under block, but only where it is a base block.
                        if (isSteep) {
                            chunk.m_6978_(pos, slopeState, false);
                            pos.m_122178_(x, topSolidY - 1, z);
                            if (chunk.m_8055_(pos).m_60713_(Blocks.f_50069_) || chunk.m_8055_(pos).m_60713_(Blocks.f_152550_)) {
                                chunk.m_6978_(pos, slopeUnderState, false);
                            }
                            pos.m_122178_(x, topSolidY, z); // Reset pos
                        } else {
                            // 不陡，按原定逻辑处理
                            chunk.m_6978_(pos, col.surfaceBlock, false);
                        }
                    } else {
                        // 该区块为水体，或者已经被淹没在水位线以下，不应该被坡度化，强制铺设地表方块
                        chunk.m_6978_(pos, col.surfaceBlock, false);
                    }
                }

                // --- 2. 次表处理 ---
                for (int i = 1; i <= 4; i++) {
                    // Stops at minY or at the first block that is not one of the two base types.
                    // On steep columns, the block below may already hold the slope-under block,
                    // which ends the loop at i = 1 unless that block is itself a base type.
                    int y = topSolidY - i;
                    if (y < minY) break;
                    pos.m_122178_(x, y, z);
                    BlockState subState = chunk.m_8055_(pos);
                    if (subState.m_60713_(Blocks.f_50069_) || subState.m_60713_(Blocks.f_152550_)) {
                        chunk.m_6978_(pos, col.underBlock, false);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void m_213679_(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving carvingStep) {
        // Caves are carved only in the air carving step, and only when the underground config
        // exists and enables them.
        if (carvingStep == GenerationStep.Carving.AIR) {
            if (ConfigManager.configData.undergroundBuilder == null || !ConfigManager.configData.undergroundBuilder.generateCaves) return;
            undergroundGenerator.generate(chunk, randomState.m_224578_(), this, seed, structureManager);
        }
    }

    @Override
    public void m_213609_(net.minecraft.world.level.WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        // Stores the level seed before the superclass decoration runs, so the wrapper's
        // underground biome queries during that step use it. Underground biome decoration follows
        // afterwards.
        this.worldSeed = level.m_7328_();
        super.m_213609_(level, chunk, structureManager);
        undergroundBiomeGenerator.decorateUndergroundBiomes(chunk, this, m_142062_(), level.m_7328_());
    }

    /**
     * Builds the column bottom-up from minY. Stone fills up to stoneTop. Only water columns get
     * water above that, up to the clamped surface or sea level. Everything else is air, including
     * the span up to sea level over dry columns.
     */
    @Override
    public net.minecraft.world.level.NoiseColumn m_214184_(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
        ColumnData col = getColumnData(x, z);
        int minY = m_142062_();
        int maxHeight = minY + m_6331_() - 1;
        int seaLevel = this.m_6337_();

        // Out-of-map columns clamp to minY, which gives them a single stone block at minY.
        int clampedFinal = net.minecraft.util.Mth.m_14045_(col.finalHeight, minY, maxHeight);
        // 将水深限制在 1~16 之间
        int depth = col.isWater ? net.minecraft.util.Mth.m_14045_(col.waterDepth, 1, 16) : 0;
        int stoneTop = Math.max(minY - 1, clampedFinal - depth);
        int clampedWater = col.isWater ? Math.max(clampedFinal, net.minecraft.util.Mth.m_14045_(seaLevel, minY, maxHeight)) : net.minecraft.util.Mth.m_14045_(seaLevel, minY, maxHeight);
        int topY = Math.max(stoneTop, clampedWater);
        // The array covers minY to topY inclusive. For example, minY -64 and topY 63 give 128
        // entries.
        int generationHeight = Math.max(0, topY - minY + 1);

        BlockState[] states = new BlockState[generationHeight];
        for (int y = 0; y < generationHeight; y++) {
            int worldY = minY + y;
            if (worldY <= stoneTop) {
                states[y] = Blocks.f_50069_.m_49966_();
            } else if (col.isWater && worldY <= clampedWater) {
                states[y] = Blocks.f_49990_.m_49966_();
            } else {
                states[y] = Blocks.f_50016_.m_49966_();
            }
        }
        return new net.minecraft.world.level.NoiseColumn(minY, states);
    }

    /**
     * Ocean-floor types get the surface minus the clamped water depth. Other types get the water
     * surface for water columns. Every result is clamped to the build range, so out-of-map columns
     * report minY.
     */
    @Override
    public int m_214096_(int x, int z, Heightmap.Types types, LevelHeightAccessor heightAccessor, RandomState randomState) {
        ColumnData col = getColumnData(x, z);
        int minY = m_142062_();
        int maxHeight = minY + m_6331_() - 1;

        int targetHeight;
        if (types == Heightmap.Types.OCEAN_FLOOR || types == Heightmap.Types.OCEAN_FLOOR_WG) {
            // 海床高度：地表高度减去限制在 1~16 之间的水深
            int depth = col.isWater ? net.minecraft.util.Mth.m_14045_(col.waterDepth, 1, 16) : 0;
            // For example, height 70 and depth 5 give 65.
            targetHeight = col.finalHeight - depth;
        } else {
            int seaLevel = this.m_6337_();
            targetHeight = col.isWater ? Math.max(col.finalHeight, seaLevel) : col.finalHeight;
        }
        return net.minecraft.util.Mth.m_14045_(targetHeight, minY, maxHeight);
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    /**
     * minY and height come from the settings record. m_6337_ reads sea level from config and
     * returns 63 when the config or its water section is missing; the fill and surface passes read
     * seaLevel directly without that fallback.
     */
    public int m_142062_() { return settings.minY(); }
    public int m_6331_() { return settings.height(); }
    public int m_6337_() {
        if (ConfigManager.configData == null || ConfigManager.configData.waterBuilder == null) return 63;
        return ConfigManager.configData.waterBuilder.seaLevel;
    }

    /**
     * 在结构引用注册后，按建筑图层过滤该区块的结构。
     */
    @Override
    public void m_255037_(net.minecraft.core.RegistryAccess registryAccess, net.minecraft.world.level.chunk.ChunkGeneratorStructureState structureState, StructureManager structureManager, ChunkAccess chunk, StructureTemplateManager templateManager) {
        // Stores the seed from the structure state, runs the superclass registration, then passes
        // the chunk to the surface structure filter and the underground structure filter in that
        // order.
        this.worldSeed = structureState.m_254887_();
        super.m_255037_(registryAccess, structureState, structureManager, chunk, templateManager);
        structureGenerator.filterStructures(chunk);
        
        // 同时过滤该区块引用的地下建筑
        undergroundStructureGenerator.filterUndergroundStructures(chunk);
    }

    // 区块生成时不放置初始生物
    @Override
    public void m_6929_(net.minecraft.server.level.WorldGenRegion region) {
    }
    /**
     * Adds nothing to the given list.
     */
    @Override
    public void m_213600_(List<String> list, RandomState randomState, BlockPos pos) {}

    // --- Getters & 资源管理 ---
    public List<LayerGenerator> getPipeline() { return this.pipeline; }
    /**
     * Each getter returns the current instance, which a later updateReadersIfNeeded call may close
     * and replace.
     */
    public ForestLayer getForestLayer() { return forestLayer; }
    public HeightMapReader getHeightMapReader() { return heightMapReader; }
    public WaterLayer getWaterLayer() { return waterLayer; }
    // 暴露建筑图层
    public StructureLayer getStructureLayer() { return structureLayer; }
    public UndergroundLayerGenerator getUndergroundGenerator() { return undergroundGenerator; }
    public UndergroundBiomeLayerGenerator getUndergroundBiomeGenerator() { return undergroundBiomeGenerator; }
    /**
     * Closes the four map readers in turn. An exception is printed rather than thrown, and the
     * closes after it in the block do not run.
     */
    public void close() {
        try {
            if (heightMapReader != null) heightMapReader.close();
            if (waterLayer != null) waterLayer.close();
            if (forestLayer != null) forestLayer.close();
            if (structureLayer != null) structureLayer.close();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * 公开接口：给定世界坐标和原版群系，返回经过自定义生物群系覆盖后的最终群系。
     */
    public Holder<Biome> getSurfaceBiomeAt(int blockX, int blockZ, Holder<Biome> fallback) {
        // While construction is still running, the wrapper can call this before the field is
        // assigned; in that case the fallback is returned unchanged.
        if (this.biomeLayerGenerator != null) {
            return this.biomeLayerGenerator.getBiome(blockX, blockZ, fallback);
        }
        return fallback;
    }

    // --- 内部类 ---
    public static class UndergroundBiomeSourceWrapper extends BiomeSource {
        /**
         * Holders are found once per key in the delegate's possible biomes. When the search yields
         * null, computeIfAbsent records no entry, so that key is searched again on each query.
         */
        private final BiomeSource delegate;
        private final UndergroundBiomeLayerGenerator undergroundBiomeGen;
        /**
         * Set by the generator constructor right after super(); null before that.
         */
        private TifChunkGenerator generator;
        private final Map<ResourceKey<Biome>, Holder<Biome>> biomeHoldersCache = new java.util.concurrent.ConcurrentHashMap<>();

        public UndergroundBiomeSourceWrapper(BiomeSource delegate, UndergroundBiomeLayerGenerator undergroundBiomeGen) {
            this.delegate = delegate;
            this.undergroundBiomeGen = undergroundBiomeGen;
        }

        public void setGenerator(TifChunkGenerator generator) {
            this.generator = generator;
        }

        /**
         * Codec.unit decodes to the fixed delegate and encodes no fields, so the wrapper itself
         * never appears in saved data.
         */
        @Override
        protected Codec<? extends BiomeSource> m_5820_() { return Codec.unit(delegate); }

        /**
         * The possible biomes are exactly the delegate's, so an underground key outside that set
         * finds no holder below.
         */
        @Override
        protected java.util.stream.Stream<Holder<Biome>> m_274359_() { return delegate.m_207840_().stream(); }

        /**
         * Resolves each quart cell in tiers. First comes an underground biome, if the underground
         * generator names one the delegate offers. Next comes the map-driven surface biome over
         * the delegate's biome. With no generator bound yet, only the delegate's biome is
         * returned.
         */
        @Override
        public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
            // 将 1/4 四元柱缩放坐标还原为方块实际坐标
            int blockX = quartX << 2;
            // Each quart spans 4 blocks. For example, quartY -3 gives block -12.
            int blockY = quartY << 2;
            int blockZ = quartZ << 2;

            long worldSeed = 0L;
            if (generator != null) {
                worldSeed = generator.getWorldSeed();
            }
            
            // Runs on every query with the current seed, which is 0 before either seed hook has
            // run.
            undergroundBiomeGen.ensureInitialized(worldSeed);
            
            // Without a bound generator, the surface height is taken as 64.
            int surfaceY = 64;
            if (generator != null) {
                // Runs the full column pipeline per biome query. This can also trigger the
                // throttled reader refresh in getColumnData.
                surfaceY = generator.getColumnData(blockX, blockZ).finalHeight;
            }
            
            // 尝试获取自定义的地下生物群系键
            ResourceKey<Biome> undergroundKey = undergroundBiomeGen.getUndergroundBiomeKey(blockX, blockY, blockZ, surfaceY, worldSeed);
            if (undergroundKey != null) {
                Holder<Biome> holder = biomeHoldersCache.computeIfAbsent(undergroundKey, key -> {
                    return delegate.m_207840_().stream().filter(h -> h.m_203565_(key)).findFirst().orElse(null);
                });
                if (holder != null) {
                    return holder;
                }
            }

            // 默认回退到基础群系，并调用实际的地表群系生成逻辑
            if (generator != null) {
                Holder<Biome> vanillaFallback = delegate.m_203407_(quartX, quartY, quartZ, sampler);
                return generator.getSurfaceBiomeAt(blockX, blockZ, vanillaFallback);
            }
            return delegate.m_203407_(quartX, quartY, quartZ, sampler);
        }
    }

    /**
     * 获取当前生成器的地图种子
     */
    public long getWorldSeed() { return worldSeed; }

    /**
     * Re-reads config and swaps any reader whose resolved map changed, closing the old one first.
     * Paths resolve with "" as fallback, so only config paths count here, never settings paths.
     * The biome generator and pipeline are rebuilt on every call, even when nothing changed.
     */
    public synchronized void updateReadersIfNeeded() {
        ConfigManager.load();
        if (ConfigManager.configData == null) return;

        String newHeightPath = resolveMapPath(ConfigManager.configData.terrainBuilder.buildFromMap, "");
        // The height reader is swapped only for a non-empty new path, so selecting "Nothing" keeps
        // the current height map.
        if (!newHeightPath.isEmpty() && !newHeightPath.equals(heightMapReader.getPath())) {
            try { heightMapReader.close(); heightMapReader = new HeightMapReader(ConfigManager.configData.terrainBuilder.buildFromMap, newHeightPath); }
            catch (Exception e) { e.printStackTrace(); }
        }
        String waterMapName = ConfigManager.configData.waterBuilder.buildFromMap;
        String newWaterPath = resolveMapPath(waterMapName, "");
        // 即使 newWaterPath 为空 (如选择 Nothing)，只要 mapName 变了，也要重建 reader
        if (!waterMapName.equals(waterLayer.getMapName()) || !newWaterPath.equals(waterLayer.getPath())) {
            try { 
                waterLayer.close(); 
                waterLayer = new WaterLayer(
                    (!waterMapName.isEmpty() && !"Nothing".equals(waterMapName)) 
                        ? waterMapName : "Nothing", 
                    newWaterPath
                ); 
            }
            catch (Exception e) { e.printStackTrace(); }
        }
        // The forest scale is recomputed only when the forest reader is replaced, not when only
        // the height map changes.
        String forestMapName = ConfigManager.configData.biomeBuilder.buildFromMap;
        String newForestPath = resolveMapPath(forestMapName, "");
        if (!forestMapName.equals(forestLayer.getMapName()) || !newForestPath.equals(forestLayer.getPath())) {
            try { 
                forestLayer.close(); 
                forestLayer = new ForestLayer(
                    (!forestMapName.isEmpty() && !"Nothing".equals(forestMapName)) 
                        ? forestMapName : ConfigManager.configData.forestmapName, 
                    newForestPath
                ); 
                syncForestScale();
            }
            catch (Exception e) { e.printStackTrace(); }
        }
        // 读取器被替换后，生成管线与生物群系生成器须使用新的读取器
        this.biomeLayerGenerator = new BiomeLayerGenerator(this.heightMapReader, this.waterLayer, this.forestLayer, this.f_62137_);
        // Rebuilt after all three reader checks so both capture the final readers. The volatile
        // write publishes the new list to running tasks in one step.
        this.pipeline = List.of(new TerrainLayerGenerator(this.heightMapReader), new WaterLayerGenerator(this.waterLayer), new SeaLevelLayerGenerator());
        String structureMapName = ConfigManager.configData.structureBuilder.buildFromMap;
        String newStructurePath = resolveMapPath(structureMapName, "");
        // The structure generators are rebuilt only together with a new structure layer, so they
        // keep the rules read at that time.
        if (!structureMapName.equals(structureLayer.getMapName()) || !newStructurePath.equals(structureLayer.getPath())) {
            try { 
                structureLayer.close(); 
                structureLayer = new StructureLayer(
                    (!structureMapName.isEmpty() && !"Nothing".equals(structureMapName))
                        ? structureMapName : "White Map",
                    newStructurePath
                ); 
                structureGenerator = new StructureLayerGenerator(
                    structureLayer, 
                    ConfigManager.configData.structureBuilder.rules
                );
                undergroundStructureGenerator = new UndergroundStructureLayerGenerator(structureLayer);
            }
            catch (Exception e) { e.printStackTrace(); }
        }
    }
}
