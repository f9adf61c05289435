// Stand-in for the e-book engine's book: a Palm database of type BOOKMOBI (Mobipocket) or
// TEXtREAd (PalmDOC). Record 0 holds the PalmDOC header (compression, text length, text record
// count, encryption) and, in Mobipocket books, the MOBI header and its EXTH records; records
// 1..n hold the text, uncompressed or PalmDOC-compressed; images follow.
package com.mobipocket.common.library.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import com.mobipocket.common.drawing.Dimension;
import com.mobipocket.common.drawing.Image;
import com.mobipocket.common.drawing.ImageFactory;
import com.mobipocket.common.filesystem.PDBFactory;
import com.mobipocket.common.filesystem.ReadPDB;

public class BookItem {
    /** Seconds from 1904-01-01 (the Palm epoch) to 1970-01-01. */
    private static final long PALM_EPOCH = 2082844800L;

    final String identifier;
    private final PDBFactory factory;
    private final String title;
    private final int textLength;
    private final int textRecords;
    private final int compression;
    private final boolean encrypted;
    private final long date;
    final Charset charset;
    /** A PalmDOC book holds plain text, a Mobipocket book HTML. */
    final boolean plainText;
    private int firstImage = -1;
    private int coverIndex = -1;
    private int extraDataFlags;

    /** Reads the book's headers; throws when the file is no readable book. */
    public BookItem(String identifier, PDBFactory factory) throws IOException {
        this.identifier = identifier;
        this.factory = factory;
        ReadPDB pdb = open();
        try {
            ByteBuffer header = ByteBuffer.wrap(pdb.getHeader());
            String kind = new String(pdb.getHeader(), 60, 8, StandardCharsets.ISO_8859_1);
            boolean mobi = kind.equals("BOOKMOBI");
            plainText = !mobi;
            byte[] record0 = pdb.getRecord(0);
            if (!mobi && !kind.equals("TEXtREAd") || record0 == null || record0.length < 16) {
                throw new IOException("Not a Mobipocket or PalmDOC book: " + identifier);
            }
            ByteBuffer r = ByteBuffer.wrap(record0);
            compression = r.getShort(0) & 0xffff;
            textLength = r.getInt(4);
            textRecords = r.getShort(8) & 0xffff;
            // In PalmDOC books bytes 12-15 hold the reading position, not an encryption type.
            encrypted = mobi && r.getShort(12) != 0;
            long created = header.getInt(36) & 0xffffffffL;
            date = created > Integer.MAX_VALUE ? created - PALM_EPOCH : created;
            String name = new String(pdb.getHeader(), 0, 32, StandardCharsets.ISO_8859_1).replaceFirst("\0.*", "");
            boolean mobiHeader = mobi && record0.length >= 132 && r.getInt(16) == 0x4D4F4249;
            charset = mobiHeader && r.getInt(28) == 65001 ? StandardCharsets.UTF_8 : Charset.forName("windows-1252");
            if (mobiHeader) {
                int headerLength = r.getInt(20);
                name = new String(record0, r.getInt(84), r.getInt(88), charset);
                firstImage = r.getInt(108);
                if (headerLength >= 0xE4) extraDataFlags = r.getShort(0xF2) & 0xffff;
                int p = 16 + headerLength;
                if ((r.getInt(128) & 0x40) != 0 && r.getInt(p) == 0x45585448) {
                    int count = r.getInt(p + 8);
                    p += 12;
                    for (int i = 0; i < count; i++) {
                        int type = r.getInt(p), size = r.getInt(p + 4);
                        if (type == 503) name = new String(record0, p + 8, size - 8, charset);
                        if (type == 201) coverIndex = r.getInt(p + 8);
                        p += size;
                    }
                }
            }
            title = name;
        } finally {
            pdb.close();
        }
    }

    private ReadPDB open() throws IOException {
        ReadPDB pdb = factory.getReadPDB(identifier);
        if (pdb == null) throw new IOException("Cannot read " + identifier);
        return pdb;
    }

    public String getTitle() { return title; }
    public int getTextBookLength() { return textLength; }
    /** The creation date, in seconds since 1970. */
    public long getBookDate() { return date; }
    boolean isEncrypted() { return encrypted; }

    /** The cover image made by the factory, or null when the book has none. */
    public Image getCoverArt(ImageFactory factory, Dimension maxSize) throws IOException {
        return coverIndex < 0 ? null : getImage(coverIndex + 1, factory, maxSize);
    }

    /** The image of an img tag's recindex (counted from 1), or null. */
    Image getImage(int recindex, ImageFactory factory, Dimension maxSize) throws IOException {
        if (firstImage < 0) return null;
        ReadPDB pdb = open();
        try {
            byte[] data = pdb.getRecord(firstImage + recindex - 1);
            return data == null ? null : factory.getImage(data, maxSize);
        } finally {
            pdb.close();
        }
    }

    /** The whole text, decompressed, in the book's encoding. */
    byte[] getText() throws IOException {
        if (compression != 1 && compression != 2) throw new IOException("Unsupported compression " + compression);
        ReadPDB pdb = open();
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream(Math.max(0, textLength));
            for (int i = 1; i <= textRecords; i++) {
                byte[] record = pdb.getRecord(i);
                if (record == null) throw new IOException("Missing text record " + i);
                int length = record.length - trailingSize(record);
                if (compression == 2) {
                    decompress(record, length, text);
                } else {
                    text.write(record, 0, length);
                }
            }
            return text.toByteArray();
        } finally {
            pdb.close();
        }
    }

    /** The size of the entries that Mobipocket appends to a text record (after the MOBI header's flags). */
    private int trailingSize(byte[] record) {
        int size = 0;
        for (int bit = 15; bit > 0; bit--) {
            if ((extraDataFlags & (1 << bit)) == 0) continue;
            // Each entry ends with its own size, written backwards 7 bits a byte; 0x80 marks the first.
            int value = 0;
            for (int i = record.length - size - 1, shift = 0; i >= 0 && shift < 28; i--, shift += 7) {
                value |= (record[i] & 0x7f) << shift;
                if ((record[i] & 0x80) != 0) break;
            }
            size += value;
        }
        if ((extraDataFlags & 1) != 0) size += (record[record.length - size - 1] & 3) + 1;
        return size;
    }

    /** PalmDOC decompression of one record. */
    static void decompress(byte[] in, int length, ByteArrayOutputStream text) {
        byte[] out = new byte[length * 5];
        int o = 0;
        for (int i = 0; i < length;) {
            int c = in[i++] & 0xff;
            if (c >= 1 && c <= 8) {
                for (int n = 0; n < c && i < length; n++) out[o++] = in[i++];
            } else if (c < 0x80) {
                out[o++] = (byte) c;
            } else if (c >= 0xC0) {
                out[o++] = ' ';
                out[o++] = (byte) (c ^ 0x80);
            } else if (i < length) {
                int pair = (c << 8) | (in[i++] & 0xff);
                int distance = (pair >> 3) & 0x7FF;
                for (int n = (pair & 7) + 3; n > 0; n--, o++) out[o] = out[o - distance];
            }
        }
        text.write(out, 0, o);
    }
}
