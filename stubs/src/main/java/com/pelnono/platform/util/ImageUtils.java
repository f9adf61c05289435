// Stand-in for the host platform's image helpers.
package com.pelnono.platform.util;

import java.awt.Dimension;
import java.awt.Image;

public class ImageUtils {
    /** The largest size of the given aspect ratio that fits in max. */
    public static Dimension computeAspectRatio(Dimension max, Dimension size) {
        double scale = Math.min((double) max.width / size.width, (double) max.height / size.height);
        return new Dimension(Math.max(1, (int) (size.width * scale)), Math.max(1, (int) (size.height * scale)));
    }
    public static Dimension computeAspectRatio(Dimension max, Image image) {
        return computeAspectRatio(max, new Dimension(image.getWidth(null), image.getHeight(null)));
    }
}
