// Stand-in for the e-book engine's Palm database helpers. A Palm database header is 78 bytes
// (name at 0, modification date at 40, type and creator at 60, record count at 76), then 8 bytes
// per record (offset, attributes, unique id); all numbers big-endian.
package com.mobipocket.common.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class PDBUtilities {
    public static int getRecordCount(byte[] header) {
        return ByteBuffer.wrap(header).getShort(76) & 0xffff;
    }
    public static int getLastModificationDate(byte[] header) {
        return ByteBuffer.wrap(header).getInt(40);
    }
    public static int getOffset(byte[] header, int index) {
        return ByteBuffer.wrap(header).getInt(78 + 8 * index);
    }

    /** Writes a whole database of the given type and creator (8 characters) through the factory. */
    public static void write(PDBFactory factory, String identifier, String typeCreator, byte[][] records)
            throws IOException {
        ByteBuffer header = ByteBuffer.allocate(78 + 8 * records.length);
        byte[] name = new File(identifier).getName().getBytes(StandardCharsets.ISO_8859_1);
        header.put(name, 0, Math.min(name.length, 31));
        header.position(60);
        header.put(typeCreator.getBytes(StandardCharsets.ISO_8859_1));
        header.putShort(76, (short) records.length);
        int offset = header.capacity();
        for (int i = 0; i < records.length; i++) {
            header.putInt(78 + 8 * i, offset).putInt(82 + 8 * i, i);
            offset += records[i].length;
        }
        WritePDB out = factory.getWritePDB(identifier, header.array());
        if (out == null) throw new IOException("Cannot write " + identifier);
        try {
            for (byte[] record : records) {
                if (!out.addRecord(record)) throw new IOException("Cannot write " + identifier);
            }
        } finally {
            out.close();
        }
    }
}
