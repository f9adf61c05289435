// Stand-in for the e-book engine's image helpers; the JDK's ImageIO reads the images.
package com.mobipocket.common.drawing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageTools {
    /** Fills size with the image's size; returns 1 for BMP, 2 for GIF, 3 for JPEG, 0 otherwise. */
    public static int getImageInfo(byte[] data, Dimension size) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                reader.setInput(in);
                size.width = reader.getWidth(0);
                size.height = reader.getHeight(0);
                reader.dispose();
            }
        } catch (IOException e) {
            return 0;
        }
        if (data.length < 3) return 0;
        if (data[0] == 'B' && data[1] == 'M') return 1;
        if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F') return 2;
        return (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8 ? 3 : 0;
    }

    /** The ARGB pixels of a BMP, scaled down to fit maxsize (keeping its proportions); maxsize gets the size. */
    public static int[] getARGBfromBMP(byte[] data, Dimension maxsize) {
        try {
            java.awt.image.BufferedImage bmp = ImageIO.read(new ByteArrayInputStream(data));
            int w = bmp.getWidth(), h = bmp.getHeight();
            double scale = maxsize.width < 0 || maxsize.height < 0 ? 1
                    : Math.min(1, Math.min((double) maxsize.width / w, (double) maxsize.height / h));
            maxsize.width = Math.max(1, (int) (w * scale));
            maxsize.height = Math.max(1, (int) (h * scale));
            java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(maxsize.width, maxsize.height,
                    java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = out.createGraphics();
            g.drawImage(bmp, 0, 0, maxsize.width, maxsize.height, null);
            g.dispose();
            return out.getRGB(0, 0, maxsize.width, maxsize.height, null, 0, maxsize.width);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unreadable BMP image", e);
        }
    }
}
