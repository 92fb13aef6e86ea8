# Remakes the test maps with gdal_translate (Debian gdal-bin 3.6): python3 make_maps.py, run in this folder.
# The samples follow GeoTiffReaderTest.expected.
import os, struct, subprocess, tempfile

W, H = 36, 20
FMT = {'Height': ('h', 2), 'Byte': ('B', 1), 'Int8': ('b', 1), 'UInt16': ('H', 12), 'UInt32': ('I', 13), 'Int32': ('i', 3),
       'Float32': ('f', 4)}
TILES = ['-co', 'TILED=YES', '-co', 'BLOCKXSIZE=16', '-co', 'BLOCKYSIZE=16']
STRIPS = ['-co', 'BLOCKYSIZE=8']
tmp = tempfile.mkdtemp()


def value(t, x, y, b):
    h = ((x * 7919 + y * 104729 + b * 1299709) * 2654435761) % (1 << 32)
    return {'Byte': h >> 24, 'Int8': (h >> 24) - 128, 'UInt16': h >> 16, 'UInt32': h | (1 << 31), 'Int32': h - (1 << 31),
            'Float32': (h >> 16) / 256.0 - 128, 'Height': 5 if x < 8 else (h >> 16) - 32768}[t]


def raw(t, bands=1, w=W, h=H, nodata=None):
    f, envi = FMT[t]
    path = os.path.join(tmp, 'src%d.bin' % len(os.listdir(tmp)))
    with open(path, 'wb') as out:
        for y in range(h):
            for x in range(w):
                for b in range(bands):
                    v = nodata if nodata is not None and (x + y) % 5 == 0 else value(t, x, y, b)
                    out.write(struct.pack('<' + f, v))
    with open(path[:-4] + '.hdr', 'w') as hdr:
        hdr.write('ENVI\nsamples = %d\nlines = %d\nbands = %d\nheader offset = 0\nfile type = ENVI Standard\n'
                  'data type = %d\ninterleave = bip\nbyte order = 0\n' % (w, h, bands, envi))
    return path


def make(out, src, *opts):
    subprocess.run(['gdal_translate', '-q', *opts, src, out], check=True)


make('height_i16_tiles_lzw.tif', raw('Height'), *TILES, '-co', 'COMPRESS=LZW')
make('u16_strips.tif', raw('UInt16'), *STRIPS)
make('u32_tiles.tif', raw('UInt32'), *TILES)
make('f32_tiles_deflate_be.tif', raw('Float32'), *TILES, '-co', 'COMPRESS=DEFLATE', '-co', 'ENDIANNESS=BIG')
make('i32_strips_lzw_bigtiff.tif', raw('Int32'), *STRIPS, '-co', 'COMPRESS=LZW', '-co', 'BIGTIFF=YES')
make('u8_3bands_tiles.tif', raw('Byte', 3), *TILES, '-co', 'INTERLEAVE=PIXEL')
make('i8_strips_be_bigtiff.tif', raw('Int8'), *STRIPS, '-co', 'PIXELTYPE=SIGNEDBYTE', '-co', 'BIGTIFF=YES',
     '-co', 'ENDIANNESS=BIG')
make('f32_nodata.tif', raw('Float32', nodata=-9999), '-a_nodata', '-9999')
make('planar.tif', raw('Byte', 2, 4, 4), '-co', 'INTERLEAVE=BAND')
make('packbits.tif', raw('Byte', 1, 4, 4), '-co', 'COMPRESS=PACKBITS')
