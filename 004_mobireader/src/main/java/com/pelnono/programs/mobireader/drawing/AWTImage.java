package com.pelnono.programs.mobireader.drawing;

import com.mobipocket.common.drawing.BufferedImage;
import com.mobipocket.common.drawing.Graphics;
import com.mobipocket.common.drawing.Image;

import java.awt.Graphics2D;

/**
 * Implementation of a MobiReader image, backed by an AWT Image.
 */
public class AWTImage implements Image,BufferedImage {

    /**
     * The AWT Image containing image content.
     */
    final java.awt.Image image;
    
    /**
     * The AWTGraphics associated with current image.
     */
    AWTGraphics pGraphics;
    
    /**
     * The width of this image.
     */
    final int width;
    
    /**
     * The height of this image.
     */
    final int height;

    /**
     * Creates a new instance of AWTImage.
     * @param img the image
     * @param width the image width
     * @param height the image height
     */
    public AWTImage(java.awt.Image img, int width, int height) {
        /* store reference */
        this.image=img;
        // Width and height are taken as given by the caller and are not read from the image.
        this.width=width;
        this.height=height;
        /* no graphics associated with this image */
        pGraphics=null;
    }

    /**
     * Returns image width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Return image height.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Checks whether image is selectable.
     */
    public boolean isSelectable() {
        /* images aren't selectable */
        return false;
    }

    /**
     * Gets the MobiReader Graphics associated with current image.
     */
    public Graphics getGraphics() {
        /* creates our MobiReader Graphics wrapper */
        pGraphics=new AWTGraphics();
        /* wrap the image's AWT graphics as 2D graphics and turn anti-aliasing on */
        pGraphics.setGraphics((Graphics2D)image.getGraphics());
        // Anti-aliasing is switched on for every wrapper. disposeGraphics restores the previous
        // hint. Each call replaces pGraphics, so only the most recent wrapper is tracked for
        // disposal.
        pGraphics.setAntialias();
        return pGraphics;
    }

    /**
     * Disposes the MobiReader Graphics associated with current image.
     */
    public void disposeGraphics() {
        // Calling this twice, or before getGraphics, does nothing.
        if(pGraphics!=null) {
            /* restores anti alias rendering hints */
            pGraphics.restoreAntiAlias();
            /* disposes graphics from AWT point of view */
            pGraphics.dispose();
            pGraphics=null;
        }
    }

}
