// Stand-in for the host platform's image processor (a native image library on the pad): the same
// operations done with Java2D and ImageIO. Each edit rewrites the file in place; 0 means success.
package com.pelnono.platform.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.program.ClientManager;

public class ImageProcessor {
    public static final int OK = 0;
    public static final int ERROR_IO = -1;
    public static final int ERROR_BAD_ARGUMENT = -2;
    public static final int ERROR_UNREADABLE_IMAGE = -7;
    private static final ImageProcessor instance = new ImageProcessor();

    public static ImageProcessor getInstance() { return instance; }

    public static String rcToString(int rc) {
        switch (rc) {
        case OK: return "success";
        case ERROR_IO: return "cannot read or write the file";
        case ERROR_BAD_ARGUMENT: return "bad argument";
        case ERROR_UNREADABLE_IMAGE: return "not a readable image";
        default: return "error " + rc;
        }
    }

    public boolean isImageLibAvailable() { return true; }

    /** Writes dst with its longest side at most maxSide (never enlarged). */
    public int downsample(String src, String dst, int maxSide) {
        BufferedImage img = read(src);
        if (img == null) return new File(src).isFile() ? ERROR_UNREADABLE_IMAGE : ERROR_IO;
        double scale = Math.min(1.0, (double) maxSide / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        g.dispose();
        return write(out, dst);
    }

    /** Rotates or flips: 1 right, 2 half turn, 3 left, 4 flip horizontal, 5 flip vertical. */
    public int rotate(String path, int code) {
        BufferedImage img = read(path);
        if (img == null) return ERROR_UNREADABLE_IMAGE;
        int w = img.getWidth(), h = img.getHeight();
        AffineTransform t;
        switch (code) {
        case 1: t = new AffineTransform(0, 1, -1, 0, h, 0); break;
        case 2: t = new AffineTransform(-1, 0, 0, -1, w, h); break;
        case 3: t = new AffineTransform(0, -1, 1, 0, 0, w); break;
        case 4: t = new AffineTransform(-1, 0, 0, 1, w, 0); break;
        case 5: t = new AffineTransform(1, 0, 0, -1, 0, h); break;
        default: return ERROR_BAD_ARGUMENT;
        }
        boolean turned = code == 1 || code == 3;
        BufferedImage out = new BufferedImage(turned ? h : w, turned ? w : h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img, t, null);
        g.dispose();
        return write(out, path);
    }

    /** Keeps the rectangle left, top, right, bottom (in photo pixels, clipped to the photo). */
    public int crop(String path, int left, int top, int right, int bottom) {
        BufferedImage img = read(path);
        if (img == null) return ERROR_UNREADABLE_IMAGE;
        int l = Math.max(0, left), t = Math.max(0, top);
        int r = Math.min(img.getWidth(), right), b = Math.min(img.getHeight(), bottom);
        if (r <= l || b <= t) return ERROR_BAD_ARGUMENT;
        return write(img.getSubimage(l, t, r - l, b - t), path);
    }

    /** Red-eye reduction over the whole photo: only strongly red pixels change. */
    public int redEyeReduction(String path) {
        BufferedImage img = read(path);
        if (img == null) return ERROR_UNREADABLE_IMAGE;
        return redEye(img, 0, 0, img.getWidth(), img.getHeight(), 3.0) ? write(img, path) : OK;
    }

    /** Red-eye reduction inside the rectangle left, top, right, bottom (photo pixels). */
    public int redEyeReduction(String path, int left, int top, int right, int bottom) {
        BufferedImage img = read(path);
        if (img == null) return ERROR_UNREADABLE_IMAGE;
        int r = Math.min(img.getWidth(), right), b = Math.min(img.getHeight(), bottom);
        return redEye(img, Math.max(0, left), Math.max(0, top), r, b, 2.0) ? write(img, path) : OK;
    }

    /** Pixels whose red exceeds ratio times both green and blue get red set to the mean of those. */
    private static boolean redEye(BufferedImage img, int l, int t, int r, int b, double ratio) {
        boolean changed = false;
        for (int y = t; y < b; y++) {
            for (int x = l; x < r; x++) {
                int p = img.getRGB(x, y);
                int red = (p >> 16) & 0xff, green = (p >> 8) & 0xff, blue = p & 0xff;
                int mean = (green + blue) / 2;
                if (red > 80 && red > ratio * Math.max(green, blue)) {
                    img.setRGB(x, y, (p & 0xff00ffff) | (mean << 16));
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** Auto contrast: stretches the colour values so the darkest and brightest 0.5% reach 0 and 255. */
    public int autofix(String path) {
        BufferedImage img = read(path);
        if (img == null) return ERROR_UNREADABLE_IMAGE;
        int w = img.getWidth(), h = img.getHeight();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        int[] hist = new int[256];
        for (int p : px) {
            hist[(p >> 16) & 0xff]++;
            hist[(p >> 8) & 0xff]++;
            hist[p & 0xff]++;
        }
        int tail = 3 * px.length / 200, lo = 0, hi = 255;
        for (int sum = 0; lo < 255 && (sum += hist[lo]) <= tail; lo++) { }
        for (int sum = 0; hi > 0 && (sum += hist[hi]) <= tail; hi--) { }
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) lut[v] = hi <= lo ? v : Math.max(0, Math.min(255, (v - lo) * 255 / (hi - lo)));
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            px[i] = 0xff000000 | lut[(p >> 16) & 0xff] << 16 | lut[(p >> 8) & 0xff] << 8 | lut[p & 0xff];
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, px, 0, w);
        return write(out, path);
    }

    /** Shows the message on the status line while an edit runs. */
    public void startProgressIndicator(String msg) {
        GuiServicesProvider gsp = ClientManager.getInstance().getGuiServicesProvider();
        if (gsp == null) return;
        gsp.writeStatus(msg);
        gsp.animate(true, true);
    }
    public void stopProgressIndicator() {
        GuiServicesProvider gsp = ClientManager.getInstance().getGuiServicesProvider();
        if (gsp == null) return;
        gsp.animate(false, false);
        gsp.writeStatus("");
    }

    private static BufferedImage read(String path) {
        try {
            BufferedImage img = ImageIO.read(new File(path));
            if (img == null || img.getType() == BufferedImage.TYPE_INT_RGB) return img;
            BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();
            return rgb;
        } catch (Exception e) {
            return null;
        }
    }
    private static int write(BufferedImage img, String path) {
        String name = path.toLowerCase();
        String format = name.endsWith(".gif") ? "gif" : name.endsWith(".png") ? "png" : "jpg";
        try {
            File f = new File(path);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            return ImageIO.write(img, format, f) ? OK : ERROR_IO;
        } catch (Exception e) {
            return ERROR_IO;
        }
    }
}
