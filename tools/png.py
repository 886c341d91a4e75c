#!/usr/bin/env python3
"""Writes a small placeholder PNG: one solid shape (square or circle) in one colour.
usage: png.py OUT.png SIZE RRGGBB [circle]"""
import sys, zlib, struct
out, size, color = sys.argv[1], int(sys.argv[2]), sys.argv[3]
circle = len(sys.argv) > 4 and sys.argv[4] == 'circle'
r, g, b = (int(color[i:i+2], 16) for i in (0, 2, 4))
rows = b''
c = (size - 1) / 2
for y in range(size):
    row = b'\0'
    for x in range(size):
        inside = not circle or (x - c) ** 2 + (y - c) ** 2 <= (size / 2) ** 2
        row += bytes((r, g, b, 255 if inside else 0))
    rows += row
def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
png = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')
open(out, 'wb').write(png)
