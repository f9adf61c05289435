package com.pelnono.programs.mobireader.drawing;

import com.mobipocket.common.drawing.BufferedImage;
import com.mobipocket.common.drawing.Font;
import com.mobipocket.common.drawing.Graphics;
import com.mobipocket.common.drawing.Image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Implementation of the Graphics interface for AWT.
 */
public class AWTGraphics implements Graphics {

    /**
     * The AWT graphics contents.
     */
    private Graphics2D pGraphics=null;
    
    /**
     * The anti-alias rendering hint value we want to restore at end of processing.
     */
    private Object oldAntialias=null;
    
    /**
     * The current selected font.
     */
    private AWTFont currentFont=null;
    
    /**
     * Creates new instance of AWTGraphics.
     */
    public AWTGraphics() {
    }

    /**
     * Draw the Specified image.
     */
    public void drawImage(Image img, int x, int y) {
        /* just negotiate the good type and forward to AWT underlying reference */
        pGraphics.drawImage(((AWTImage)img).image,x,y,null);
    }

    /**
     * Draw specified buffered image at very first position of graphics.
     */
    public void drawBufferedImage(BufferedImage img) {
        // The null observer means the image is drawn as far as it is loaded. AWTImageFactory waits
        // for loading before returning images.
        pGraphics.drawImage(((AWTImage)img).image,0,0,null);
    }

    /**
     * Draws specified character (Unicode String) content with (x,y) coordinates and width (width is only used for the underline).
     * Draw text with color previously set.
     */
    public void drawText(char[] chars, int offset, int length, int x, int y, int width) {
        // When no font has been set, the text is silently skipped. y is the top of the line, and
        // the baseline is added to it. The underline uses the caller's width, not the measured
        // text width.
        if(currentFont!=null) {
            /* gets the font baseline position */
            int baseline=currentFont.getBaselinePosition();
            /* draws the chars for that font */
            pGraphics.drawChars(chars,offset,length,x,y+baseline);
            /* now draw underline if necessary */
            if(currentFont.underlined) {
                /* fill rectangle at the position */
                pGraphics.fillRect(x,y+baseline+currentFont.getUnderlineOffset(),width,currentFont.getUnderlineThickness());
            }
        }
    }

    /**
     * Invert part of graphics.
     */
    public void invert(int x,int y,int width,int height) {
        // The current color is saved because the XOR fill below changes it.
        Color c=pGraphics.getColor();
        pGraphics.setColor(Color.BLACK);
        // XOR of black and white flips every RGB bit of each covered pixel, so calling this twice
        // on the same area restores it.
        pGraphics.setXORMode(Color.WHITE);
        pGraphics.fillRect(x,y,width,height);
        // Paint mode must come back before the color is restored, otherwise later drawing would
        // keep XOR-ing.
        pGraphics.setPaintMode();
        pGraphics.setColor(c);
    }

    /**
     * Fill a part of graphics.
     */
    public void fillRect(int x,int y,int width,int height) {
        pGraphics.fillRect(x,y,width,height);
    }

    /**
     * Sets the font that will be used when drawing text.
     */
    public void setFont(Font font) {
        /* convert the mobireader abstract font to AWT font and set that on graphics */
        currentFont=(AWTFont)font;
        // The font must be an AWTFont, otherwise the cast throws ClassCastException. setGraphics
        // must have been called first.
        pGraphics.setFont(currentFont.font);
    }

    /**
     * Set colors used for subsequent drawing.
     */
    public void setColor(int RGB) {
        // java.awt.Color(int) ignores the top byte, so the color is always opaque.
        pGraphics.setColor(new Color(RGB));
    }

    /**
     * Sets the underlying graphics context.
     */
    public void setGraphics(Graphics2D graphics) {
        pGraphics=graphics;
    }

    /**
     * Allows AWT anti-aliased rendering.
     */
    public void setAntialias() {
        /* keep the previous hint so it can be restored later */
        oldAntialias=pGraphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        pGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    /**
     * Restores anti-aliasing to its previous state.
     */
    public void restoreAntiAlias() {
        // A null value means nothing is saved, so a second call does nothing.
        if(oldAntialias != null) {
            pGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialias);
            oldAntialias = null;
        }
    }

    /**
     * Disposes that graphics.
     */
    void dispose() {
        // After this, nothing can be drawn until setGraphics is called again.
        pGraphics.dispose();
        pGraphics=null;
    }
}
