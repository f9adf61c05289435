package com.pelnono.programs.mobireader.drawing;

import com.mobipocket.common.drawing.Dimension;
import com.mobipocket.common.drawing.Image;
import com.mobipocket.common.drawing.ImageFactory;
import com.mobipocket.common.drawing.ImageTools;

import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Implementation of ImageFactory interface using AWT.
 */
public class AWTImageFactory implements ImageFactory {

	/**
	 * The AWT toolkit we use to produce our images efficiently.
	 */
	private final java.awt.Toolkit toolkit;
	
	/**
	 * A tracker to manage component used to create image; ensure we will have something at the end.
	 */
	private final MediaTracker pTracker;

    /**
	 * Creates a new instance of AWTImageFactory.
	 * @param component the AWT component to ensure creation of valid Images objects from our creations static method
	 * (null for dummy)
	 */
	public AWTImageFactory(JComponent component) {
        /* ability to accept creation of NULL as dummy situations */
        if(component != null) {
            /* get access to AWT toolkit */
            toolkit=Toolkit.getDefaultToolkit();
            /* creates a tracker attach to component */
            pTracker=new MediaTracker(component);
        } else {
            // With a null component there is no toolkit or tracker. getImage and loadImage would
            // throw NullPointerException, while getBufferedImage still works.
            toolkit = null;
            pTracker = null;
        }
	}

    /**
     * Returns an image created from the specified image data.
     */
    public Image getImage(byte[] data,Dimension maxsize) {
        /* have to get image type to negotiate right type to get image */
        Dimension pDim = new Dimension();
        // getImageInfo fills pDim with the image size and returns the type code used below.
        int imageType = ImageTools.getImageInfo(data, pDim);
        switch (imageType) {
            /* types 2 and 3 are decoded directly by the AWT toolkit */
            case 2:
            case 3:
                // createImage loads asynchronously. getSupportedImage waits for it through
                // loadImage.
                java.awt.Image orgImage = toolkit.createImage(data);
                return getSupportedImage(orgImage, pDim, maxsize);
            /* type 1 is a bitmap decoded to ARGB pixels */
            case 1:
                // The pixel array is read as maxsize.width by maxsize.height, with a scanline of
                // maxsize.width.
                int[] pix = ImageTools.getARGBfromBMP(data, maxsize);
                BufferedImage img = new BufferedImage(maxsize.width, maxsize.height, BufferedImage.TYPE_INT_ARGB);
                img.setRGB(0, 0, maxsize.width, maxsize.height, pix, 0, maxsize.width);
                loadImage(img);
                return new AWTImage(img, maxsize.width, maxsize.height);
            // Unrecognised types yield null, so callers must check for it.
            default:
                return null;
        }
    }
    
    /**
     * Resize image if needed.
     */
    private AWTImage getSupportedImage(java.awt.Image image, Dimension pImageSize, Dimension maxsize) {
        /* a negative maxsize.width/maxsize.height means no size limit */
        /* resizing keeps the image proportions */
        if ((maxsize.width >= 0 && maxsize.height >= 0) && (pImageSize.width > maxsize.width || pImageSize.height > maxsize.height)) {
            /* Some image is too big and must be resized */
            /* Which dimension will be the biggest ? */
            if((maxsize.width * pImageSize.height) <= (maxsize.height * pImageSize.width)) {
                /* must keep maxsize.width (width will be the bigger dimension) to keep image proportion */
                maxsize.height = (maxsize.width * pImageSize.height) / pImageSize.width;
                // maxsize is written back as the resulting size. Example: an 800x600 image with a
                // limit of 400x400 gives 240000 <= 320000, so the width stays 400 and the height
                // becomes 400*600/800 = 300.
                image = image.getScaledInstance(maxsize.width, maxsize.height, java.awt.Image.SCALE_DEFAULT);
                /* creates an image of right size (we hope...) */
                loadImage(image);
                return new AWTImage(image, maxsize.width, maxsize.height);
            } else {
                /* we will use height as bigger dimension */
                maxsize.width = (maxsize.height * pImageSize.width) / pImageSize.height;
                // Example: a 300x900 image with a limit of 400x400 gives 360000 > 120000, so the
                // height stays 400 and the width becomes 400*300/900 = 133, truncated by integer
                // division.
                image = image.getScaledInstance(maxsize.width, maxsize.height, java.awt.Image.SCALE_DEFAULT);
                /* creates an image of right size (we hope...) */
                loadImage(image);
                return new AWTImage(image, maxsize.width, maxsize.height);
            }
        } else {
            /* we don't need to resize */
            maxsize.width = pImageSize.width;
            maxsize.height = pImageSize.height;
            loadImage(image);
            // Here maxsize also receives the actual size, even when no limit applied.
            return new AWTImage(image, maxsize.width, maxsize.height);
        }
    }

    /**
     * AWT specific: get a BufferedImage of specific size.
     */
    public com.mobipocket.common.drawing.BufferedImage getBufferedImage(int width,int height) {
        /* use a BufferedImage from AWT here */
        return new AWTImage(new java.awt.image.BufferedImage(width
                                                             , height
                                                             , java.awt.image.BufferedImage.TYPE_INT_RGB)
                                                             ,width
                                                             ,height
        );
    }

    /**
     * Ensure image will be loaded at the end.
     */
    private void loadImage(java.awt.Image image) {
        /* image must be loaded, with specific technique with AWT */
        synchronized (pTracker) {
            // Every image uses id 1. The lock keeps one load at a time on the tracker, so a wait
            // never covers another thread's image.
            pTracker.addImage(image, 1);

            try {
                // A timeout of 0 means waiting until loading ends or fails.
                pTracker.waitForID(1, 0);
            } catch(InterruptedException e) {
                // On interrupt the image is returned anyway and may be incomplete.
                System.out.println("INTERRUPTED while loading Image");
            }
            /* stop tracking the image */
            pTracker.removeImage(image, 1);
        }
    }
}
