package com.pelnono.programs.mobireader.drawing;

import com.mobipocket.common.drawing.Dimension;
import com.mobipocket.common.drawing.Image;
import com.mobipocket.common.drawing.ImageFactory;
import com.mobipocket.common.drawing.ImageTools;

/**
 * Dummy implementation of ImageFactory that does not decode images.
 */
public class DummyImageFactory extends AWTImageFactory implements ImageFactory
{
    /**
     * Creates instance of DummyImageFactory.
     */
    public DummyImageFactory() {
        // No toolkit or tracker exists here, so the inherited decoding path must stay unused.
        // getImage is overridden for that reason.
        super(null);
    }

    /**
     * Returns image suitable for further re-use.
     */
    public Image getImage(byte[] data,Dimension maxSize) {
        /* have to get image type to negotiate right type to get image */
        Dimension pDim=new Dimension();
        // Any type code is kept. Unlike the parent, unknown types still produce an image instead
        // of null.
        int imageType=ImageTools.getImageInfo(data,pDim);
        /* creates a dummy image with complete characteristics */
        DummyImage pImage=new DummyImage(data,imageType,pDim);
        return pImage;
    }
}
