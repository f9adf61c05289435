package com.pelnono.programs.mobireader.drawing;

import com.mobipocket.common.drawing.Font;

import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

/**
 * Encapsulates an AWT font together with the styles AWT does not handle itself.
 */
public class AWTFont implements Font {
    /**
     * The AWT font used to draw.
     */
    final java.awt.Font font;
    
    /**
     * Underlined style. This style is not supported by AWT font; we keep here to cover this.
     */
    final boolean underlined;
    
    /**
     * The context used by this font.
     */
    private final FontRenderContext context;

    /**
     * Standard metrics for this font.
     */
    private final LineMetrics standardMetrics;

    /**
     * The whitespace width for that font.
     */
    private final int whitespaceWidth;

    /**
     * Creates a new instance of AWTFont.
     * @param font the font to refer to
     * @param underlined whether font style is underlined
     * @param context the font render context
     */
    AWTFont(java.awt.Font font,boolean underlined,FontRenderContext context) {
        /* store refernces to good font type and underlined style */
        this.font=font;
        // AWT font styles cover only bold and italic, so underlining is kept here and drawn
        // separately by AWTGraphics.
        this.underlined=underlined;
        /* store font render context */
        this.context=context;
        /* gets standard metrics from font */
        standardMetrics=this.font.getLineMetrics("Mp",this.context);
        /* get the whitespace width for current font */
        whitespaceWidth=(int)Math.round(this.font.getStringBounds(" ",this.context).getWidth());
    }

    /**
     * Get width of string of glyphs using the encapsulated font.
     */
    public int charsWidth(char[] ch,int offset,int length) {
        /* the width is rounded to the nearest pixel */
        return (int)Math.round(font.getStringBounds(ch,offset,offset+length,context).getWidth());
    }

    /**
     * Derives another font deriving from this one.
     */
    public Font derive(boolean bold,boolean italic,boolean underlined) {
        /* 1st, we compute style in term of AWT value (must do that because AWT rebuilds the object */
        return new AWTFont(font.deriveFont((bold?java.awt.Font.BOLD:0)+(italic?java.awt.Font.ITALIC:0)),underlined,context);
    }

    /**
     * Derives another font deriving from this one.
     */
    public Font derive(int size) {
        // The cast to float matters: java.awt.Font.deriveFont(int) would treat the value as a
        // style, not a size.
        return new AWTFont(font.deriveFont((float)size),underlined,context);
    }

    /**
     * Get the distance from the top of the font to the baseline.
     */
    public int getBaselinePosition() {
        // Leading and ascent are summed before rounding. For example, 1.2 + 10.4 = 11.6 becomes
        // 12.
        return Math.round(standardMetrics.getLeading()+standardMetrics.getAscent());
    }

    /**
     * Gets the font descent (between the baseline and the bottom descending glyph).
     */
    public int getDescent() {
        return  Math.round(standardMetrics.getDescent());
    }

    /**
     * Get the font family name.
     */
    public String getFamilyName() {
        return font.getFamily();
    }

    /**
     * Gets the height of the font.
     */
    public int getHeight() {
        // The three metrics are summed before rounding. With leading 0.4, ascent 10.4 and descent
        // 2.4 the height is 13, while rounding each part first would give 12.
        return Math.round(standardMetrics.getLeading()+standardMetrics.getAscent()+standardMetrics.getDescent());
    }

    /**
     * Gets the size of the font (size of design).
     */
    public int getSize() {
        return font.getSize();
    }

    /**
     * Gets the standard sizes available.
     */
    public int[] getAvailableSizes() {
        // This returns the factory's shared array, so callers must not modify it.
        return AWTFontFactory.SIZES;
    }

    /**
     * Gets the width of the whitespace.
     */
    public int getWhitespaceWidth() {
        return whitespaceWidth;
    }

    /**
     * Checks whether font is bold.
     */
    public boolean isBold() {
        // Bold and italic come from the AWT style, unlike underline, which comes from the separate
        // flag.
        return font.isBold();
    }

    /**
     * Checks whether font is italic.
     */
    public boolean isItalic() {
        return font.isItalic();
    }

    /**
     * Checks whether font is underlined.
     */
    public boolean isUnderlined() {
        return underlined;
    }

    /**
     * Get Underline offset.
     */
    int getUnderlineOffset() {
        // The offset is measured from the baseline, and AWTGraphics adds it to the baseline
        // position.
        return Math.round(standardMetrics.getUnderlineOffset());
    }

    /**
     * Get the Underline thickness of this font.
     */
    int getUnderlineThickness() {
        /* we stricly need at least one pixel thick underline */
        float width=standardMetrics.getUnderlineThickness();
        // A thickness below 1 could round to 0 (0.4 gives 0), which would draw no underline, so it
        // is clamped to 1.
        if(width<1)
            return 1;
        // Thicker values round to the nearest pixel, so 1.5 gives 2.
        return Math.round(width);
    }

}
