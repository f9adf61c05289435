/*
 * Builds five sample book files as Palm databases under DIR, once, when the class is first
 * initialized. The static block assembles TEXT, fills in its contents offset, then calls write for
 * each book. write splits the encoded text into 4096-byte records and optionally passes each
 * through compress. It builds record 0 (a PalmDOC header, plus a MOBI header, EXTH block and full
 * name for Mobipocket books) and appends any cover. Finally it writes the database header, the
 * record list and the records in that order.
 */
package com.pelnono.programs.mobireader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Makes the sample books the tests (and runs, see README) use, in target/test-books: plain.prc
 * (Mobipocket, uncompressed, GIF cover), compressed.prc (Mobipocket, PalmDOC-compressed),
 * encrypted.prc (Mobipocket marked encrypted, JPEG cover), all three holding TEXT; text.pdb
 * (PalmDOC plain text, compressed) holding LINES, and lines.prc holding LINES as HTML.
 */
class TestBooks {
    static final File DIR = new File("target/test-books");
    static final long CREATED = 1200000000L;
    static final String TEXT;
    static final int TOC_POSITION;
    static final String LINES = "Lines of a text book\nare kept; a <b> or &amp; is shown\n\nas written.";

    static {
        // The filepos placeholder is ten zeros, so replacing it with a %010d number leaves every
        // later index where it was.
        StringBuilder s = new StringBuilder("<html><head><guide><reference type=\"toc\" title=\"Contents\" "
                + "filepos=0000000000 /></guide></head><body><h1>A Sample Book</h1><p>For the reader's tests.</p>"
                + "<mbp:pagebreak/><h2>Contents</h2><p>Chapter 1</p><p>Chapter 2</p>");
        for (int chapter = 1; chapter <= 2; chapter++) {
            s.append("<mbp:pagebreak/><h2>Chapter ").append(chapter).append("</h2>");
            for (int p = 1; p <= 12; p++) {
                s.append("<p>Paragraph ").append(p).append(" of chapter ").append(chapter).append(": the reader lays")
                        .append(" <b>this</b> text out in <i>lines</i> and <u>pages</u>, caf\u00e9 &amp; more, with")
                        .append(" words enough to fill a few lines of the page at the default size.</p>");
            }
        }
        // Taken before the placeholder is replaced; the replacement keeps the length, so the index
        // stays valid. Everything before the Contents heading is ASCII, so this char index is also
        // the UTF-8 byte index in the book.
        TOC_POSITION = s.indexOf("<h2>Contents");
        TEXT = s.append("</body></html>").toString().replace("0000000000", String.format("%010d", TOC_POSITION));
        try {
            DIR.mkdirs();
            write("plain.prc", true, "A Plain Book", false, false, image("gif"), TEXT);
            write("compressed.prc", true, "A Compressed Book", true, false, image("gif"), TEXT);
            write("encrypted.prc", true, "A Protected Book", false, true, image("jpg"), TEXT);
            write("text.pdb", false, "A Text Book", true, false, null, LINES);
            // & is escaped before <, so the &amp; added here is not escaped again, and the &amp;
            // already in LINES becomes &amp;amp;, showing as written. \n\n is replaced before \n,
            // else a blank line would turn into two <br>.
            write("lines.prc", true, "A Lines Book", false, false, image("gif"), LINES.replace("&", "&amp;")
                    .replace("<", "&lt;").replace("\n\n", "<br><p>").replace("\n", "<br>"));
        } catch (IOException e) {
            // An exception leaving a static initializer reaches the first user of the class as
            // ExceptionInInitializerError.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calling this static method first runs the static initializer, so the books exist before the
     * returned file is used.
     */
    static File file(String name) {
        return new File(DIR, name);
    }

    private static byte[] image(String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    private static void write(String name, boolean mobi, String title, boolean compressed, boolean encrypted,
            byte[] cover, String content) throws IOException {
        // The MOBI header below declares code page 65001, which is UTF-8; PalmDOC books are
        // encoded as windows-1252.
        byte[] text = content.getBytes(mobi ? StandardCharsets.UTF_8 : Charset.forName("windows-1252"));
        List<byte[]> records = new ArrayList<>();
        // Slot 0 is held for the header record, which can only be built once the text record count
        // is known.
        records.add(null);
        for (int i = 0; i < text.length; i += 4096) {
            byte[] record = Arrays.copyOfRange(text, i, Math.min(text.length, i + 4096));
            records.add(compressed ? compress(record) : record);
        }
        byte[] t = title.getBytes(StandardCharsets.UTF_8);
        // EXTH size: 12 for the tag, length and count, 8 plus the title for record 503, and 12 for
        // record 201; for "A Plain Book" (12 bytes) that is 44.
        int exthLength = 12 + 8 + t.length + 12;
        ByteBuffer r0 = ByteBuffer.allocate(mobi ? 16 + 232 + exthLength + t.length : 16);
        // PalmDOC header: compression 2 (PalmDOC) or 1 (none), two unused bytes, the uncompressed
        // length, the text record count (the null slot excluded), the record size and the
        // encryption type. The last two of the 16 bytes stay zero.
        r0.putShort((short) (compressed ? 2 : 1)).putShort((short) 0).putInt(text.length)
                .putShort((short) (records.size() - 1)).putShort((short) 4096).putShort((short) (encrypted ? 2 : 0));
        if (mobi) {
            r0.position(16);
            r0.put("MOBI".getBytes()).putInt(232).putInt(2).putInt(65001);
            // Absolute puts at record offsets. 84 and 88 hold the full name's offset and length.
            // 108 holds the first image record, which is the cover about to be appended at index
            // records.size(). 128 holds the EXTH flags, with 0x40 marking an EXTH block as
            // present.
            r0.putInt(84, 16 + 232 + exthLength).putInt(88, t.length).putInt(108, records.size()).putInt(128, 0x40);
            r0.position(16 + 232);
            r0.put("EXTH".getBytes()).putInt(exthLength).putInt(2).putInt(503).putInt(8 + t.length).put(t);
            // Record 201 with value 0 names the first image record as the cover. The title is then
            // written again as the full name, at the offset stored at 84.
            r0.putInt(201).putInt(12).putInt(0).put(t);
            records.add(cover);
        }
        records.set(0, r0.array());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file(name)))) {
            // The 32-byte name field: the title is cut off or padded with zero bytes.
            out.write(Arrays.copyOf(title.getBytes(StandardCharsets.ISO_8859_1), 32));
            out.writeInt(0);
            // Palm dates count from an epoch 2082844800 seconds before the Unix one. 1200000000 +
            // 2082844800 = 3282844800 overflows int to -1012122496, but the four bytes written
            // equal the unsigned value.
            out.writeInt((int) (CREATED + 2082844800L));
            // Modification and backup dates, modification number, and the app info and sort info
            // offsets, all zero.
            out.write(new byte[20]);
            out.writeBytes(mobi ? "BOOKMOBI" : "TEXtREAd");
            out.write(new byte[8]);
            out.writeShort(records.size());
            // The 78-byte header plus 8 bytes per entry. No gap bytes are written, so record 0
            // starts right after the list.
            int offset = 78 + 8 * records.size();
            for (int i = 0; i < records.size(); i++) {
                out.writeInt(offset);
                // The second word holds the attributes and unique id; the record index is written
                // as the id.
                out.writeInt(i);
                offset += records.get(i).length;
            }
            for (byte[] record : records) out.write(record);
        }
    }

    /** PalmDOC compression: back references, space + character pairs, escaped and plain bytes. */
    private static byte[] compress(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length;) {
            int length = 0, distance = 0;
            // Tries each back distance up to 2047 (11 bits) and keeps the longest match of at most
            // 10 bytes. Ties keep the shorter distance, because only a strictly longer match
            // replaces it. A match may overlap the bytes it copies, so "aaaa" after an "a" matches
            // at distance 1.
            for (int d = 1; d <= Math.min(i, 2047); d++) {
                int n = 0;
                while (n < 10 && i + n < in.length && in[i + n] == in[i + n - d]) n++;
                if (n > length) {
                    length = n;
                    distance = d;
                }
            }
            int c = in[i] & 0xff;
            if (length >= 3) {
                // Length 3..10 is stored as length - 3 in 3 bits below the 11 distance bits:
                // distance 5 and length 4 give 0x8029, written as 0x80 then 0x29.
                int pair = 0x8000 | distance << 3 | (length - 3);
                out.write(pair >> 8);
                out.write(pair);
                i += length;
            } else if (c == ' ' && i + 1 < in.length && in[i + 1] >= 0x40) {
                out.write(in[i + 1] ^ 0x80);
                i += 2;
            } else {
                // Bytes 1..8 and 0x80 and up would be read as commands, so each goes out as a
                // literal run of one (count 1, then the byte). 0 and 0x09..0x7F are written plain.
                if (c >= 1 && c <= 8 || c >= 0x80) out.write(1);
                out.write(c);
                i++;
            }
        }
        return out.toByteArray();
    }
}
