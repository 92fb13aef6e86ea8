package com.example.zalrilia.layers;

import com.zalrilia.lib.ZalriLiaLib;
import com.zalrilia.lib.tiff.GeoTiffReader;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Forest layer backed by a GeoTIFF. The map is centred on world origin and
 * scaled by {@link #setScale(double)}; regions are loaded lazily and cached.
 */
public class ForestLayer implements AutoCloseable {
    /**
     * Region cells outside this image or past a partial edge read as 0, which renders black.
     */
    private final String absolutePath;
    private final String mapName;
    /**
     * Null for virtual modes, a missing file, a failed open, or after close(); lookups then return
     * black or zero.
     */
    private volatile GeoTiffReader reader;
    private volatile int tiffWidth;
    private volatile int tiffHeight;
    /** NoData sentinel reported by the TIFF, or null if none. */
    private volatile Double noDataValue;
    /** Maximum value from a sampled statistics pass; -1 when unknown. */
    private volatile double dataMax = -1;
    /** Pixels per block scale. */
    private double scaleFactor = 1.0;

    /**
     * Regions are squares aligned to multiples of 512 in pixel space; each cache entry holds one
     * as data[x][z].
     */
    private static final int REGION_SIZE = 512;

    private static final int DEFAULT_FOREST = 0;

    private static class CacheEntry {
        final int[][] data;
        volatile long lastAccessTime;

        CacheEntry(int[][] data) {
            this.data = data;
            this.lastAccessTime = System.currentTimeMillis();
        }
    }

    private final Map<Long, CacheEntry> maskCache = new ConcurrentHashMap<>();
    private static final long CACHE_TTL_MS = 15000; // 15 seconds

    public ForestLayer(String mapName, String absolutePath) {
        this.mapName = mapName;
        this.absolutePath = absolutePath;
        // Virtual modes (White Map/Black Map) or "Nothing" need no file access - skip.
        if (isNothing() || isVirtualMap() || absolutePath == null || absolutePath.isEmpty()) {
            this.reader = null;
            return;
        }
        // Only an existing file is opened; a missing one leaves reader null without logging.
        File tiffFile = new File(ZalriLiaLib.resolveMapPath(absolutePath));
        if (!tiffFile.exists()) {
            this.reader = null;
            return;
        }
        try {
            this.reader = GeoTiffReader.open(tiffFile.getAbsolutePath());
            this.tiffWidth = reader.getWidth();
            this.tiffHeight = reader.getHeight();
            this.noDataValue = reader.getNoDataValue();
            // Sampled statistics; the second element is the maximum used for colour scaling.
            double[] stats = reader.computeStatistics(2_000_000);
            // Any other result length leaves dataMax at -1, which disables the low-range stretch.
            if (stats.length == 2) dataMax = stats[1];
        } catch (IOException e) {
            System.err.println("[WMAPGEN] Nepodarilo sa otvori\u0165 lesn\u00fa mapu '" + absolutePath + "': " + e.getMessage());
            // Also closes a reader that opened but then failed in a later call such as
            // computeStatistics.
            closeQuietly();
            this.reader = null;
        }
    }

    private void closeQuietly() {
        if (reader != null) {
            try { reader.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Black Map counts as Nothing here, as do a null or empty name; White Map does not.
     */
    public boolean isNothing() {
        return mapName == null || mapName.isEmpty() || "Nothing".equalsIgnoreCase(mapName) || "Black Map".equalsIgnoreCase(mapName);
    }

    /** True for virtual map modes (White Map, Black Map) that don't have a real file. */
    public boolean isVirtualMap() {
        return "White Map".equalsIgnoreCase(mapName) || "Black Map".equalsIgnoreCase(mapName);
    }

    /**
     * Sets the pixel-to-block scale; non-positive values are ignored.
     */
    public void setScale(double scale) { if (scale > 0) this.scaleFactor = scale; }

    public int getTiffWidth() { return tiffWidth; }
    public int getTiffHeight() { return tiffHeight; }

    /**
     * Read real pixel RGB triplet at (worldX, worldZ) from TIFF, with bounds check.
     */
    private int getRgbAt(int worldX, int worldZ) {
        if (isNothing() || isVirtualMap() || reader == null) return 0x000000;

        // World origin maps to the image centre. Example: scale 2, width 1000 and worldX -3 give
        // floor(-1.5) = -2, so pixelX 498.
        int pixelX = (int)Math.floor(worldX / scaleFactor) + tiffWidth / 2;
        int pixelZ = (int)Math.floor(worldZ / scaleFactor) + tiffHeight / 2;

        if (pixelX < 0 || pixelX >= tiffWidth || pixelZ < 0 || pixelZ >= tiffHeight) {
            return 0x000000;
        }

        // Pixel coordinates are non-negative here, so integer division floors. Example: pixelX
        // 1300 gives regionX 1024 and cell index 276.
        int regionX = (pixelX / REGION_SIZE) * REGION_SIZE;
        int regionZ = (pixelZ / REGION_SIZE) * REGION_SIZE;

        // regionX fills the high 32 bits; the mask keeps a sign-extended regionZ from overwriting
        // them.
        long cacheKey = ((long)regionX << 32) | (regionZ & 0xFFFFFFFFL);

        // Occasionally evict regions not accessed within the TTL.
        if (System.nanoTime() % 1000 == 0) {
            long now = System.currentTimeMillis();
            // The sweep runs only when nanoTime is a multiple of 1000, keeping its cost off most
            // calls; hits refresh lastAccessTime so regions in use survive.
            maskCache.entrySet().removeIf(cacheEntry -> now - cacheEntry.getValue().lastAccessTime > CACHE_TTL_MS);
        }

        CacheEntry entry = maskCache.get(cacheKey);

        if (entry == null) {
            // Lock and re-check so concurrent misses load each region only once; hits never take
            // the lock.
            synchronized (this) {
                entry = maskCache.get(cacheKey);
                if (entry == null) {
                    entry = new CacheEntry(loadForestRegion(regionX, regionZ));
                    maskCache.put(cacheKey, entry);
                }
            }
        } else {
            entry.lastAccessTime = System.currentTimeMillis();
        }
        // data is indexed [x][z], the transpose of the row-major read buffer.
        return entry.data[pixelX - regionX][pixelZ - regionZ];
    }

    public String getHexColor(int worldX, int worldZ) {
        // White Map: uniform white pixel
        if ("White Map".equalsIgnoreCase(mapName)) return "#FFFFFF";
        // Black Map (and modes with no real file): black pixel
        if (isNothing()) return "#000000";

        int rgb = getRgbAt(worldX, worldZ);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;

        // Low-range data (max below 64) is stretched to the full 0..255 range.
        if (dataMax > 0 && dataMax < 64) {
            // Example: dataMax 20 and r 10 give round(127.5) = 128; values above dataMax clamp to
            // 255.
            r = clamp255((int)Math.round(r / dataMax * 255));
            g = clamp255((int)Math.round(g / dataMax * 255));
            b = clamp255((int)Math.round(b / dataMax * 255));
        }
        return String.format("#%02X%02X%02X", r, g, b);
    }

    private static int clamp255(int v) { return Math.max(0, Math.min(255, v)); }

    /** Raw pixel value at (worldX, worldZ) - the lowest byte (blue channel) of the RGB value. */
    public int getRawPixelValue(int worldX, int worldZ) {
        if ("White Map".equalsIgnoreCase(mapName)) return 1;
        if (isNothing()) return 0;
        return getRgbAt(worldX, worldZ) & 0xFF;
    }

    /**
     * Forest type derived from pixel brightness: 2 for bright pixels, 1 for mid,
     * otherwise the pixel's lowest byte.
     */
    public int getForestType(int worldX, int worldZ) {
        // White Map: always type 1
        if ("White Map".equalsIgnoreCase(mapName)) return 1;
        // Black Map / no file: no forest
        if (isNothing()) return 0;

        int rgb = getRgbAt(worldX, worldZ);
        // Perceived brightness (luma weights).
        int intensity = (int)Math.round(
                ((rgb >> 16) & 0xFF) * 0.299 +
                ((rgb >> 8) & 0xFF) * 0.587 +
                (rgb & 0xFF) * 0.114);

        // Same low-range stretch as getHexColor, applied to the combined intensity.
        if (dataMax > 0 && dataMax < 64) {
            intensity = clamp255((int)Math.round(intensity / dataMax * 255));
        }

        if (intensity > 200) return 2;
        if (intensity > 50) return 1;
        // Dim pixels return their unstretched blue byte, so the result is not limited to 0..2:
        // pure blue (0,0,255) has intensity 29 and returns 255, while black and NoData pixels
        // return 0.
        return rgb & 0xFF;
    }

    /**
     * Loads one 512x512 region from the GeoTIFF as packed 0xRRGGBB values.
     */
    private int[][] loadForestRegion(int startX, int startZ) {
        int[][] regionMask = new int[REGION_SIZE][REGION_SIZE];
        // Local copy: close() may set the field to null concurrently.
        GeoTiffReader r = this.reader;
        if (r == null) return regionMask;

        // Regions at the right or bottom edge are partial. Example: width 1300 and startX 1024
        // read 276 columns; the remaining cells stay 0.
        int readWidth = Math.min(REGION_SIZE, tiffWidth - startX);
        int readHeight = Math.min(REGION_SIZE, tiffHeight - startZ);

        if (readWidth <= 0 || readHeight <= 0) return regionMask;

        // Read up to three bands; single-band maps reuse the first band for all channels.
        int bands = Math.max(1, r.getSamplesPerPixel());
        float[][] buf = new float[Math.min(bands, 3)][];
        for (int b = 0; b < buf.length; b++) {
            buf[b] = new float[readWidth * readHeight];
            try {
                // A failure on any band abandons the whole region; the all-zero result is still
                // cached by the caller.
                r.readRegion(b, startX, startZ, readWidth, readHeight, buf[b]);
            } catch (IOException e) {
                System.err.println("[WMAPGEN] \u010c\u00edtanie regi\u00f3nu lesnej mapy zlyhalo: " + e.getMessage());
                return regionMask;
            }
        }

        for (int z = 0; z < readHeight; z++) {
            for (int x = 0; x < readWidth; x++) {
                int i = z * readWidth + x;
                float rv = buf[0][i];

                // NoData pixels stay 0.
                if (noDataValue != null && Math.abs(rv - noDataValue) < 0.1) {
                    continue;
                }
                // Math.round maps NaN to 0, so NaN pixels also end up black.
                int ri = clamp255(Math.round(rv));
                int gi = buf.length > 1 ? clamp255(Math.round(buf[1][i])) : ri;
                int bi = buf.length > 2 ? clamp255(Math.round(buf[2][i])) : ri;
                regionMask[x][z] = (ri << 16) | (gi << 8) | bi;
            }
        }
        return regionMask;
    }

    public String getPath() { return absolutePath; }
    public String getMapName() { return mapName; }

    /**
     * After this, getRgbAt sees a null reader and returns 0, and no cached region is served.
     */
    @Override public void close() {
        closeQuietly();
        this.reader = null;
        maskCache.clear();
    }
}
