// Stand-in for the e-book engine's view of an open book (a renderer: a plain stand-in). It reads
// the book's text (Mobipocket HTML: paragraphs, headings, line and page breaks, bold, italic,
// underline, entities, images, the guide's TOC reference; PalmDOC books: plain text, line by
// line), lays it out in pages with the program's fonts, draws a page with the program's graphics,
// navigates, and keeps the reading position, bookmarks and notes in the book's settings database
// (.mbp). Protected (encrypted) books are refused.
package com.mobipocket.common.library.reader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mobipocket.common.drawing.Dimension;
import com.mobipocket.common.drawing.Font;
import com.mobipocket.common.drawing.FontFactory;
import com.mobipocket.common.drawing.Graphics;
import com.mobipocket.common.drawing.Image;
import com.mobipocket.common.drawing.ImageFactory;
import com.mobipocket.common.filesystem.PDBFactory;
import com.mobipocket.common.filesystem.PDBUtilities;
import com.mobipocket.common.filesystem.ReadPDB;

public class BookViewManager {
    private static final int WORD = 0, BREAK = 1, LINE = 2, PAGE = 3, IMAGE = 4;
    private static final int BOLD = 1, ITALIC = 2, UNDERLINE = 4, HEADING = 8;
    private static final int MARGIN = 12;
    private static final Pattern ATTRIBUTE = Pattern.compile("([a-z]+)\\s*=\\s*\"?([^\"\\s>]*)");

    public final Navigator navigator = new Navigator();
    public final Annotations annotations = new Annotations();

    private final BookItem book;
    private final PDBFactory factory;
    private final FontFactory fontFactory;
    private final ImageFactory imageFactory;
    private final List<Item> items = new ArrayList<>();
    private final Map<Integer, Font> fonts = new HashMap<>();
    private String family;
    private int tocPosition = -1;
    private int position;
    private int page;
    private List<List<Box>> pages;
    private List<Integer> starts;
    private int width = 600, height = 800;
    // layout state
    private List<Box> line, currentPage;
    private int top, pageStart;

    /** A word, break or image of the text at its byte position. */
    private static class Item {
        int position, kind, style;
        boolean spaceBefore;
        String text;
    }

    /** A word or image placed on a page. */
    private static class Box {
        final Item item;
        final Font font;
        final Image image;
        int x, y;

        Box(Item item, Font font, Image image, int x) {
            this.item = item;
            this.font = font;
            this.image = image;
            this.x = x;
        }
        int baseline() { return image != null ? image.getHeight() : font.getBaselinePosition(); }
        int height() { return image != null ? image.getHeight() : font.getHeight(); }
    }

    /** Opens a book: refuses protected books, reads the text and the book's saved state. */
    public BookViewManager(BookItem book, PDBFactory factory, Security security, FontFactory fontFactory,
            ImageFactory imageFactory, String family) throws IOException {
        if (book.isEncrypted()) {
            throw new IOException("\"" + book.getTitle() + "\" is protected (DRM) and can't be opened with PID "
                    + Security.getChecksumedPID(security.getPID()));
        }
        this.book = book;
        this.factory = factory;
        this.fontFactory = fontFactory;
        this.imageFactory = imageFactory;
        this.family = family;
        parse(book.getText());
        readState();
    }

    // ---- text ----------------------------------------------------------------------------

    /** Reads HTML, or a plain-text book's text: each line break kept, a blank line a paragraph break. */
    private void parse(byte[] text) {
        boolean html = !book.plainText;
        int bold = 0, italic = 0, underline = 0, heading = 0;
        boolean inHead = false, space = false;
        StringBuilder word = new StringBuilder();
        int wordStart = -1;
        for (int i = 0; i < text.length;) {
            int c = text[i] & 0xff;
            if (c == '<' && html || c <= ' ') {
                if (word.length() > 0 && !inHead) {
                    add(wordStart, WORD, (bold > 0 ? BOLD : 0) | (italic > 0 ? ITALIC : 0)
                            | (underline > 0 ? UNDERLINE : 0) | (heading > 0 ? HEADING : 0), word.toString(), space);
                    space = false;
                }
                word.setLength(0);
                wordStart = -1;
                if (c <= ' ') {
                    if (c == '\n' && !html) {
                        boolean blank = !items.isEmpty() && items.get(items.size() - 1).kind == LINE;
                        add(i, blank ? BREAK : LINE, 0, null, false);
                    }
                    space = true;
                    i++;
                    continue;
                }
                int end = indexOf(text, '>', i);
                String tag = new String(text, i + 1, end - i - 1, StandardCharsets.ISO_8859_1).trim().toLowerCase();
                boolean close = tag.startsWith("/");
                String name = tag.replaceFirst("^/", "").split("[\\s/]", 2)[0];
                int step = close ? -1 : 1;
                switch (name) {
                case "p": case "div": case "blockquote": case "li": case "tr": case "table":
                    add(i, BREAK, 0, null, false);
                    break;
                case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
                    add(i, BREAK, 0, null, false);
                    heading = Math.max(0, heading + step);
                    break;
                case "br":
                    add(i, LINE, 0, null, false);
                    break;
                case "mbp:pagebreak":
                    add(i, PAGE, 0, null, false);
                    break;
                case "b": case "strong":
                    bold = Math.max(0, bold + step);
                    break;
                case "i": case "em":
                    italic = Math.max(0, italic + step);
                    break;
                case "u":
                    underline = Math.max(0, underline + step);
                    break;
                case "head":
                    inHead = !close;
                    break;
                case "img":
                    add(i, IMAGE, 0, attribute(tag, "recindex"), false);
                    break;
                case "reference":
                    if ("toc".equals(attribute(tag, "type"))) tocPosition = Integer.parseInt(attribute(tag, "filepos"));
                    break;
                }
                i = end + 1;
            } else {
                if (wordStart < 0) wordStart = i;
                if (c == '&' && html && indexOf(text, ';', i) - i < 10) {
                    int end = indexOf(text, ';', i);
                    word.append(entity(new String(text, i + 1, end - i - 1, StandardCharsets.ISO_8859_1)));
                    i = end + 1;
                } else {
                    int start = i;
                    while (i < text.length && (text[i] & 0xff) > ' ' && (text[i] != '<' || !html) && (text[i] != '&' || i == start)) i++;
                    word.append(new String(text, start, i - start, book.charset));
                }
            }
        }
        if (word.length() > 0 && !inHead) add(wordStart, WORD, 0, word.toString(), space);
    }

    private void add(int position, int kind, int style, String text, boolean spaceBefore) {
        Item item = new Item();
        item.position = position;
        item.kind = kind;
        item.style = style;
        item.text = text;
        item.spaceBefore = spaceBefore;
        items.add(item);
    }

    private static int indexOf(byte[] text, char c, int from) {
        for (int i = from; i < text.length; i++) {
            if (text[i] == c) return i;
        }
        return text.length;
    }

    private static String attribute(String tag, String name) {
        Matcher m = ATTRIBUTE.matcher(tag);
        while (m.find()) {
            if (m.group(1).equals(name)) return m.group(2);
        }
        return null;
    }

    private static String entity(String name) {
        switch (name) {
        case "amp": return "&";
        case "lt": return "<";
        case "gt": return ">";
        case "quot": return "\"";
        case "apos": return "'";
        case "nbsp": return "\u00a0";
        }
        try {
            if (name.startsWith("#x")) return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            if (name.startsWith("#")) return new String(Character.toChars(Integer.parseInt(name.substring(1))));
        } catch (IllegalArgumentException e) {
            // not a character reference: kept as written
        }
        return "&" + name + ";";
    }

    // ---- layout and drawing --------------------------------------------------------------

    private Font font(int style) {
        Font f = fonts.get(style);
        if (f == null) {
            int size = fontFactory.getDefaultFontSize();
            f = fontFactory.getFont(family, (style & HEADING) != 0 ? size * 3 / 2 : size,
                    (style & (BOLD | HEADING)) != 0, (style & ITALIC) != 0, (style & UNDERLINE) != 0);
            fonts.put(style, f);
        }
        return f;
    }

    /** Lays the text out in pages of the given size. */
    private void layout(int width, int height) {
        this.width = width;
        this.height = height;
        pages = new ArrayList<>();
        starts = new ArrayList<>();
        pageStart = 0;
        currentPage = new ArrayList<>();
        line = new ArrayList<>();
        top = MARGIN;
        int right = width - MARGIN, bottom = height - MARGIN - font(0).getHeight();
        int x = MARGIN;
        for (Item item : items) {
            if (item.kind == WORD) {
                Font f = font(item.style);
                int w = f.charsWidth(item.text.toCharArray(), 0, item.text.length());
                int space = item.spaceBefore && !line.isEmpty() ? f.getWhitespaceWidth() : 0;
                if (!line.isEmpty() && x + space + w > right) {
                    endLine(bottom);
                    x = MARGIN;
                    space = 0;
                }
                line.add(new Box(item, f, null, x + space));
                x += space + w;
                continue;
            }
            endLine(bottom);
            x = MARGIN;
            if (item.kind == BREAK && !currentPage.isEmpty()) {
                top += font(0).getHeight() / 2;
            } else if (item.kind == PAGE && !currentPage.isEmpty()) {
                endPage(item.position);
            } else if (item.kind == IMAGE) {
                try {
                    Image image = book.getImage(Integer.parseInt(item.text), imageFactory,
                            new Dimension(right - MARGIN, bottom - MARGIN));
                    if (image != null) line.add(new Box(item, null, image, MARGIN));
                } catch (Exception e) {
                    // an unreadable image is left out
                }
                endLine(bottom);
            }
        }
        endLine(bottom);
        if (!currentPage.isEmpty() || pages.isEmpty()) endPage(0);
        page = pageOf(position);
    }

    private void endLine(int bottom) {
        if (line.isEmpty()) return;
        int ascent = 0, descent = 0;
        for (Box b : line) {
            ascent = Math.max(ascent, b.baseline());
            descent = Math.max(descent, b.height() - b.baseline());
        }
        if (!currentPage.isEmpty() && top + ascent + descent > bottom) endPage(line.get(0).item.position);
        for (Box b : line) b.y = top + ascent - b.baseline();
        top += ascent + descent;
        currentPage.addAll(line);
        line = new ArrayList<>();
    }

    /** Ends the current page; the next one starts at the position of its first laid item, breaks included. */
    private void endPage(int nextStart) {
        pages.add(currentPage);
        starts.add(pageStart);
        pageStart = nextStart;
        currentPage = new ArrayList<>();
        top = MARGIN;
    }

    private int start(int index) {
        return starts.get(index);
    }

    /** The page that holds a text position. */
    private int pageOf(int position) {
        int i = 0;
        while (i + 1 < pages.size() && start(i + 1) <= position) i++;
        return i;
    }

    private void layoutIfNeeded(int width, int height) {
        if (pages == null || width != this.width || height != this.height) layout(width, height);
    }

    /** Draws the current page and its footer (page number, bookmark, notes) on an area of the given size. */
    public void paint(Graphics g, int width, int height) {
        layoutIfNeeded(width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0x000000);
        for (Box b : pages.get(page)) {
            if (b.image != null) {
                g.drawImage(b.image, b.x, b.y);
            } else {
                char[] chars = b.item.text.toCharArray();
                g.setFont(b.font);
                g.drawText(chars, 0, chars.length, b.x, b.y, b.font.charsWidth(chars, 0, chars.length));
            }
        }
        int end = page + 1 < pages.size() ? start(page + 1) : Integer.MAX_VALUE;
        StringBuilder footer = new StringBuilder((page + 1) + " / " + pages.size());
        for (int p : annotations.bookmarks) {
            if (p >= start(page) && p < end) footer.append("   Bookmark");
        }
        for (Map.Entry<Integer, String> note : annotations.notes) {
            if (note.getKey() >= start(page) && note.getKey() < end) footer.append("   Note: ").append(note.getValue());
        }
        char[] chars = footer.toString().toCharArray();
        g.setFont(font(0));
        g.drawText(chars, 0, chars.length, MARGIN, height - MARGIN - font(0).getHeight(), 0);
    }

    /** Uses another font family; the text is laid out again at the same position. */
    public void setFontFamily(String family) {
        this.family = family;
        fonts.clear();
        pages = null;
    }

    // ---- state ---------------------------------------------------------------------------

    private void readState() throws IOException {
        ReadPDB pdb = factory.getReadPDB(factory.getBookSettings(book.identifier));
        if (pdb == null) return;
        try {
            byte[] record = pdb.getRecord(0);
            if (record != null) position = ByteBuffer.wrap(record).getInt();
            for (int i = 1; (record = pdb.getRecord(i)) != null; i++) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                boolean note = in.readBoolean();
                int at = in.readInt();
                if (note) annotations.notes.add(new SimpleEntry<>(at, in.readUTF()));
                else annotations.bookmarks.add(at);
            }
        } finally {
            pdb.close();
        }
    }

    /** Saves the position, bookmarks and notes in the book's settings database. */
    public void close() throws IOException {
        List<byte[]> records = new ArrayList<>();
        records.add(ByteBuffer.allocate(4).putInt(position).array());
        for (int p : annotations.bookmarks) records.add(annotation(false, p, null));
        for (Map.Entry<Integer, String> note : annotations.notes) records.add(annotation(true, note.getKey(), note.getValue()));
        PDBUtilities.write(factory, factory.getBookSettings(book.identifier), "DATAMOBI", records.toArray(new byte[0][]));
    }

    private static byte[] annotation(boolean note, int position, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(note);
        out.writeInt(position);
        if (note) out.writeUTF(text);
        return bytes.toByteArray();
    }

    /** Moves through the book; jumps (first page, table of contents) can be undone with back. */
    public class Navigator {
        private final List<Integer> history = new ArrayList<>();

        public boolean isBackPossible() { return !history.isEmpty(); }
        public void back() {
            if (!history.isEmpty()) go(history.remove(history.size() - 1));
        }
        public void nextPage() {
            layoutIfNeeded(width, height);
            if (page + 1 < pages.size()) go(start(page + 1));
        }
        public void previousPage() {
            layoutIfNeeded(width, height);
            if (page > 0) go(start(page - 1));
        }
        public void firstPage() { jump(0); }
        public void gotoTOC() {
            if (tocPosition >= 0) jump(tocPosition);
        }
        private void jump(int target) {
            history.add(position);
            go(target);
        }
        private void go(int target) {
            position = target;
            layoutIfNeeded(width, height);
            page = pageOf(target);
        }
        /** The text position read last (a byte offset in the text). */
        public int getPosition() { return position; }
        /** The current page, counted from 0. */
        public int getPageNumber() {
            layoutIfNeeded(width, height);
            return page;
        }
    }

    /** Bookmarks and notes, each at a text position. */
    public class Annotations {
        public final List<Integer> bookmarks = new ArrayList<>();
        public final List<Map.Entry<Integer, String>> notes = new ArrayList<>();

        public void addBookmark() {
            if (!bookmarks.contains(position)) bookmarks.add(position);
        }
        public void addNote(String text) {
            notes.add(new SimpleEntry<>(position, text));
        }
    }
}
