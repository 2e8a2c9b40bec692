#!/usr/bin/env python3
"""Debian's aapt (v1) insists that attr is the package's first resource type (0x7f01), while the
committed R classes, made by a newer build, hold anim at 0x7f01 and attr at 0x7f04. public.xml pins
those two types swapped; this swaps them back in the resource APK (table, compiled XML) and in the
R classes aapt generated, so that every id is the one the committed R classes give.
usage: swap-type-ids.py <resources.ap_> <generated R dir>"""
import os, re, struct, sys, zipfile

SWAP = {0x01: 0x04, 0x04: 0x01}
REF_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def swap_id(v):
    t = (v >> 16) & 0xff
    return (v & 0xff00ffff) | (SWAP[t] << 16) if v >> 24 == 0x7f and t in SWAP else v


def fix_u32(buf, off):
    struct.pack_into('<I', buf, off, swap_id(struct.unpack_from('<I', buf, off)[0]))


def fix_value(buf, off):  # Res_value: size u16, res0 u8, dataType u8, data u32
    if buf[off + 3] in REF_TYPES:
        fix_u32(buf, off + 4)


def fix_table(buf):
    _, header_size, _ = struct.unpack_from('<HHI', buf, 0)
    pos = header_size
    while pos < len(buf):
        ctype, chead, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200:
            fix_package(buf, pos, chead, csize)
        pos += csize


def fix_package(buf, start, head, size):
    if struct.unpack_from('<I', buf, start + 8)[0] != 0x7f:
        return
    type_strings = start + struct.unpack_from('<I', buf, start + 268)[0]
    offsets = type_strings + struct.unpack_from('<H', buf, type_strings + 2)[0]
    a, b = (offsets + 4 * (t - 1) for t in (0x01, 0x04))  # type names are indexed by id - 1
    va, vb = struct.unpack_from('<I', buf, a)[0], struct.unpack_from('<I', buf, b)[0]
    struct.pack_into('<I', buf, a, vb)
    struct.pack_into('<I', buf, b, va)
    pos = start + head
    while pos < start + size:
        ctype, chead, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype in (0x0201, 0x0202):
            buf[pos + 8] = SWAP.get(buf[pos + 8], buf[pos + 8])
        if ctype == 0x0201:
            count, entries = struct.unpack_from('<II', buf, pos + 12)
            for i in range(count):
                off = struct.unpack_from('<I', buf, pos + chead + 4 * i)[0]
                if off != 0xffffffff:
                    fix_entry(buf, pos + entries + off)
        pos += csize


def fix_entry(buf, e):
    esize, flags = struct.unpack_from('<HH', buf, e)
    if not flags & 0x0001:
        fix_value(buf, e + esize)
        return
    fix_u32(buf, e + 8)  # parent
    count = struct.unpack_from('<I', buf, e + 12)[0]
    for i in range(count):
        m = e + esize + 12 * i
        fix_u32(buf, m)  # the attribute the item sets
        fix_value(buf, m + 4)


def fix_xml(buf):
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, chead, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0180:  # resource map: the attribute ids of the attribute names
            for off in range(pos + chead, pos + csize, 4):
                fix_u32(buf, off)
        elif ctype == 0x0102:  # start element
            ext = pos + chead
            attr_start, attr_size, attr_count = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(attr_count):
                fix_value(buf, ext + attr_start + i * attr_size + 12)
        elif ctype == 0x0104:  # text
            fix_value(buf, pos + chead + 4)
        pos += csize


def main(apk, gen):
    tmp = apk + '.tmp'
    with zipfile.ZipFile(apk) as src, zipfile.ZipFile(tmp, 'w') as dst:
        for info in src.infolist():
            buf = bytearray(src.read(info))
            if info.filename == 'resources.arsc':
                fix_table(buf)
            elif info.filename.endswith('.xml') and buf[:2] == b'\x03\x00':
                fix_xml(buf)
            dst.writestr(info, bytes(buf))
    os.replace(tmp, apk)
    pattern = re.compile(r'0x7f0([14])([0-9a-fA-F]{4})')
    for root, _, files in os.walk(gen):
        for name in files:
            path = os.path.join(root, name)
            text = open(path).read()
            open(path, 'w').write(pattern.sub(lambda m: '0x7f%02x%s' % (SWAP[int(m.group(1))], m.group(2)), text))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
