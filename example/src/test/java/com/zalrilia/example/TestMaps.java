/*
 * Lays out a little-endian TIFF in one buffer: header, then a single directory of nine tags, then
 * pixels row by row with x fastest. It creates the parent folders before writing the file.
 */
package com.zalrilia.example;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntBinaryOperator;

/** Writes small uncompressed single-band 16-bit GeoTIFF maps for the tests: value(pixelX, pixelZ). */
public final class TestMaps {
    private TestMaps() {}

    public static Path write(Path file, int width, int height, IntBinaryOperator value) throws IOException {
        int entries = 9;
        int ifdOffset = 8;
        // The layout is an 8-byte header, a 2-byte entry count, nine 12-byte entries and a 4-byte
        // next-directory offset: 8 + 2 + 108 + 4 = 122.
        int dataOffset = ifdOffset + 2 + entries * 12 + 4;
        ByteBuffer b = ByteBuffer.allocate(dataOffset + width * height * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(ifdOffset);
        b.putShort((short) entries);
        int[][] tags = { {256, 3, width}, {257, 3, height}, {258, 3, 16}, {259, 3, 1}, {262, 3, 1},
                {273, 4, dataOffset}, {277, 3, 1}, {278, 3, height}, {279, 4, width * height * 2} };
        for (int[] t : tags) {
            b.putShort((short) t[0]).putShort((short) t[1]).putInt(1);
            // A SHORT (type 3) fills two bytes of the 4-byte value field and is padded; a LONG
            // (type 4) uses all four.
            if (t[1] == 3) b.putShort((short) t[2]).putShort((short) 0); else b.putInt(t[2]);
        }
        b.putInt(0);
        for (int z = 0; z < height; z++) {
            for (int x = 0; x < width; x++) b.putShort((short) value.applyAsInt(x, z));
        }
        Files.createDirectories(file.getParent());
        return Files.write(file, b.array());
    }
}
