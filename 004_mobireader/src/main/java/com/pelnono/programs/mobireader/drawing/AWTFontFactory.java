package com.pelnono.programs.mobireader.drawing;

import com.mobipocket.common.drawing.Font;
import com.mobipocket.common.drawing.FontFactory;

import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;

/**
 * Implementation of Font Factory for AWT.
 */
public class AWTFontFactory implements FontFactory {
    
    /**
     * The different font sizes fonts available.
     */
    public static final int SIZES[] = { 8, 10, 11, 12, 13, 14, 15, 16, 18, 20, 24, 28, 32 };
    /**
     * The default font size for GUI.
     */
    public static final int DEFAULT_SIZE = 13;
    /**
     * The context used by this font factory (memoize it).
     */
    private final FontRenderContext context;

    /**
     * Creates a new instance of AWTFontFactory.
     * @param antialiased whether we use anti aliased font rendering
     * @param fractionalMetrics whether we use fractional plaement metrics
     */
    public AWTFontFactory(boolean antialiased,boolean fractionalMetrics) {
        /* stores render context to be able to generate metrics data */
        context=new FontRenderContext(null,antialiased,fractionalMetrics);
    }

    /**
     * Returns font that matches the specified font attributes.
     */
    public Font getFont(String familyName,int size,boolean bold,boolean italic,boolean underlined) {
        /* creates an AWTFont referencing proper AWT font, underlined status if separated */
        return new AWTFont(new java.awt.Font(familyName, (bold ? java.awt.Font.BOLD : 0) + (italic ? java.awt.Font.ITALIC : 0), size), underlined, context);
    }

    /**
     * Returns font family names available.
     */
    public String[] getAvailableFamilyNames() {
        // This queries the local graphics environment on every call, and the list may not contain
        // the default family below.
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    }

    /**
     * Returns default font family name.
     */
    public String getDefaultFamilyName() {
        // This is a fixed name. If it is not installed, java.awt.Font substitutes a default
        // logical font, and metrics come from that substitute.
        return "Bitstream Vera Serif";
    }

    /**
     * Return default font size.
     */
    public int getDefaultFontSize() {
        // This value is one of the entries of SIZES.
        return DEFAULT_SIZE;
    }
}
