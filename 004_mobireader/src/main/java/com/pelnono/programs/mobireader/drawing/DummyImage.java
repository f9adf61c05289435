package com.pelnono.programs.mobireader.drawing;

import com.mobipocket.common.drawing.Dimension;
import com.mobipocket.common.drawing.Image;

/**
 * Dummy implementation of the Image keeping the raw image data.
 */
public class DummyImage implements Image {
    /**
     * The image data.
     */
    public byte[] imageData;
    
    /**
     * The image format.
     */
    public int format;
    
    /**
     * The image size.
     */
    public Dimension dimension;

    /**
     * Creates a Dummy image from its characteristics.
     */
    public DummyImage(byte[] imageData,int format,Dimension dimension) {
        // The byte array and the dimension are kept by reference, not copied.
        this.imageData=imageData;
        this.format=format;
        this.dimension=dimension;
    }

    /**
     * Gets the image height.
     */
    public int getHeight() {
        // The dimension is the one filled by ImageTools.getImageInfo. A null dimension would throw
        // here.
        return dimension.height;
    }

    /**
     * Gets the image width.
     */
    public int getWidth() {
        return dimension.width;
    }

    /**
     * Says that current image is not selectable.
     */
    public boolean isSelectable() {
        return false;
    }
}
