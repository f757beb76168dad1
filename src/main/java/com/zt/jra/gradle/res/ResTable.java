/*
 * Reads an Android compiled resource table in place and either collects (type, name) to id for
 * every entry or clears public flags by writing into the same bytes. walk goes through the
 * top-level chunks; walkPackage reads each package's type and key string pools with readStrings,
 * then steps through its type spec and type chunks and reports each slot to a Visitor.
 * getAllSymbols and unsetPublicFlags are two Visitors over that one walk: spec calls come from
 * type spec chunks and entry calls from type chunks. Every position passed around is an absolute
 * byte offset into the array.
 */
package com.zt.jra.gradle.res;

import com.zt.jra.gradle.pinning.IdDescriptor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A compiled resource table (resources.arsc) in a byte array, read in place: lists the id of every
 * resource and clears public flags in the array itself. Offsets follow the chunk structs of
 * ResourceTypes.h (little endian).
 */
public class ResTable {
    private static final int RES_TABLE_TYPE = 0x0002;
    private static final int RES_TABLE_PACKAGE_TYPE = 0x0200;
    private static final int RES_TABLE_TYPE_TYPE = 0x0201;
    private static final int RES_TABLE_TYPE_SPEC_TYPE = 0x0202;
    private static final int UTF8_FLAG = 1 << 8;
    private static final int NO_ENTRY = 0xffffffff;
    /** ResTable_type flag: the offsets are (entry index, offset / 4) pairs. */
    private static final int FLAG_SPARSE = 0x01;
    /** In the flags a ResTable_typeSpec holds for each entry. */
    private static final int SPEC_PUBLIC = 0x40000000;
    /** In the flags of each ResTable_entry. */
    private static final int FLAG_PUBLIC = 0x0002;

    /**
     * ByteBuffer.wrap shares the caller's array, so the writes of unsetPublicFlags land in the
     * byte[] given to the constructor.
     */
    private final ByteBuffer table;

    public ResTable(byte[] data) {
        table = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (table.getShort(0) != RES_TABLE_TYPE) {
            throw new IllegalArgumentException("Not a resource table, chunk type " + table.getShort(0));
        }
    }

    /** (type, name) to id of every resource that has a value in some configuration. */
    public Map<IdDescriptor, Integer> getAllSymbols() {
        final Map<IdDescriptor, Integer> syms = new HashMap<IdDescriptor, Integer>();
        walk(new Visitor() {
            @Override
            public void entry(int resId, String type, String name, int flagsPos) {
                // A resource with values in several configurations is reported once per
                // configuration; put overwrites with the same id, so each key appears once.
                syms.put(new IdDescriptor(type, name), resId);
            }
        });
        return syms;
    }

    /**
     * Clears the public flag of the resources with the given ids, both the type spec's flag and the
     * flag of each value.
     */
    public void unsetPublicFlags(final Set<Long> resIds, final Set<Long> implicitIds) {
        walk(new Visitor() {
            @Override
            public void spec(int resId, int flagsPos) {
                // flagsPos points at this entry's uint32 in the type spec's flags array.
                if (unflag(resId)) {
                    table.putInt(flagsPos, table.getInt(flagsPos) & ~SPEC_PUBLIC);
                }
            }

            @Override
            public void entry(int resId, String type, String name, int flagsPos) {
                if (unflag(resId)) {
                    table.putShort(flagsPos, (short) (table.getShort(flagsPos) & ~FLAG_PUBLIC));
                }
            }

            private boolean unflag(int resId) {
                // Masking reads the id as unsigned, so an id with the top bit set, e.g.
                // 0x80010000, matches the long 0x80010000 in the sets rather than a negative
                // number.
                long id = resId & 0xffffffffL;
                return resIds.contains(id) || implicitIds.contains(id);
            }
        });
    }

    private abstract static class Visitor {
        /**
         * Does nothing by default, so getAllSymbols sees only entries.
         */
        void spec(int resId, int flagsPos) {
        }

        abstract void entry(int resId, String type, String name, int flagsPos);
    }

    private void walk(Visitor visitor) {
        // The uint32 at offset 4 of a chunk is its whole size, here the end of the table.
        int end = table.getInt(4);
        // Each step adds the current chunk's size; top-level chunks other than packages, such as
        // the global string pool, are skipped.
        for (int pos = headerSize(0); pos < end; pos += table.getInt(pos + 4)) {
            if (table.getShort(pos) == RES_TABLE_PACKAGE_TYPE) {
                walkPackage(pos, visitor);
            }
        }
    }

    /** ResTable_package: id at 8, then char16_t name[128], typeStrings at 268, keyStrings at 276. */
    private void walkPackage(int pkg, Visitor visitor) {
        int packageId = table.getInt(pkg + 8);
        // Both string pool offsets are relative to the start of the package chunk.
        List<String> types = readStrings(pkg + table.getInt(pkg + 268));
        List<String> keys = readStrings(pkg + table.getInt(pkg + 276));
        int end = pkg + table.getInt(pkg + 4);
        // The package's children start after its header; the string pools and any other chunk
        // types are stepped over.
        for (int pos = pkg + headerSize(pkg); pos < end; pos += table.getInt(pos + 4)) {
            int chunkType = table.getShort(pos);
            if (chunkType != RES_TABLE_TYPE_SPEC_TYPE && chunkType != RES_TABLE_TYPE_TYPE) {
                continue;
            }
            // Both start with id (uint8) at 8 and entryCount (uint32) at 12.
            int typeId = table.get(pos + 8) & 0xff;
            int count = table.getInt(pos + 12);
            // An id is the package byte, the type byte, then a 16-bit entry index: package 0x7f,
            // type 2 and index 5 give 0x7f020005.
            int idBase = packageId << 24 | typeId << 16;
            // The offsets array, or for a type spec the flags array, follows the chunk header
            // directly.
            int offsets = pos + headerSize(pos);
            if (chunkType == RES_TABLE_TYPE_SPEC_TYPE) {
                for (int i = 0; i < count; i++) {
                    visitor.spec(idBase | i, offsets + 4 * i);
                }
                continue;
            }
            // Type ids start at 1, so type 1 is the first string of the type pool.
            String type = types.get(typeId - 1);
            boolean sparse = (table.get(pos + 9) & FLAG_SPARSE) != 0;
            // entriesStart at 16 is relative to this type chunk.
            int entries = pos + table.getInt(pos + 16);
            for (int i = 0; i < count; i++) {
                int offset = table.getInt(offsets + 4 * i);
                if (offset == NO_ENTRY) {
                    continue;
                }
                // A sparse slot packs the entry index in its low 16 bits and the entry's offset
                // divided by 4 in the high 16: 0x00030002 is index 2 at entries + 12. A dense
                // slot's index is its position and its value the byte offset itself.
                int index = sparse ? offset & 0xffff : i;
                int entry = entries + (sparse ? (offset >>> 16) * 4 : offset);
                // ResTable_entry: size (uint16), flags (uint16), key (string pool index).
                visitor.entry(idBase | index, type, keys.get(table.getInt(entry + 4)), entry + 2);
            }
        }
    }

    /** ResStringPool_header: stringCount at 8, flags at 16, stringsStart at 20. */
    private List<String> readStrings(int pool) {
        int count = table.getInt(pool + 8);
        boolean utf8 = (table.getInt(pool + 16) & UTF8_FLAG) != 0;
        int strings = pool + table.getInt(pool + 20);
        int offsets = pool + headerSize(pool);
        List<String> result = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            // Each value of the offset table is relative to stringsStart, not to the pool.
            int pos = strings + table.getInt(offsets + 4 * i);
            if (utf8) {
                // The length in UTF-16 units comes first, then the length in bytes; each takes two
                // bytes when its high bit is set.
                pos += (table.get(pos) & 0x80) != 0 ? 2 : 1;
                // Byte length: one byte, or 15 bits over two bytes when the first has its high bit
                // set; 0x81 0x2c gives 0x12c, that is 300.
                int len = table.get(pos) & 0xff;
                if ((len & 0x80) != 0) {
                    len = (len & 0x7f) << 8 | table.get(pos + 1) & 0xff;
                    pos++;
                }
                // pos is on the last length byte, so the text starts at pos + 1; only len bytes
                // are decoded, not the terminator.
                result.add(new String(table.array(), pos + 1, len, StandardCharsets.UTF_8));
            } else {
                // Length in UTF-16 units: one uint16, or 31 bits over two when the first has its
                // high bit set.
                int len = table.getShort(pos) & 0xffff;
                if ((len & 0x8000) != 0) {
                    len = (len & 0x7fff) << 16 | table.getShort(pos + 2) & 0xffff;
                    pos += 2;
                }
                // pos is on the last length unit, so the text starts at pos + 2 and spans len * 2
                // bytes.
                result.add(new String(table.array(), pos + 2, len * 2, StandardCharsets.UTF_16LE));
            }
        }
        return result;
    }

    private int headerSize(int chunk) {
        // The header size is the uint16 at offset 2 of every chunk; the mask keeps it from reading
        // as negative.
        return table.getShort(chunk + 2) & 0xffff;
    }
}
