/*
 * Loads an image file, converts it to 32-bit ARGB, and on each process call builds a new image by
 * running the configured steps in a fixed order: horizontal flip, vertical flip, rotation, tint,
 * then one combined hue, saturation and brightness pass. Each step reads the previous step's
 * output and writes a fresh ARGB image. The source image is never changed, so process and write
 * can be called repeatedly.
 */
package io.lumine.mythiccrucible.generation;

import io.lumine.mythic.bukkit.utils.serialize.Chroma;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import lombok.Setter;

/**
 * Applies a Generation.Transform to one texture: flips, a rotation, a colour tint, then hue,
 * saturation and brightness. A null setting leaves that step out, so an untouched processor writes
 * the image unchanged. Alpha is always kept.
 */
@Setter
public class ImageProcessor {
    /**
     * Always TYPE_INT_ARGB. When no step is configured, process returns this same object rather
     * than a copy.
     */
    private final BufferedImage image;

    /**
     * Boxed so that null means "not set"; process acts only on Boolean.TRUE, so null and false
     * both skip the flip.
     */
    private Boolean flipHorizontal;
    private Boolean flipVertical;
    /** Degrees clockwise; multiples of 90 keep every pixel, other angles resample. */
    private Integer rotationDegree;
    /** Multiplies each channel by the colour, as dyes tint leather. */
    private Chroma colorize;
    /** Degrees added to the hue. */
    private Double hueShift;
    /** Factor on the saturation; 0 gives grey, 1 leaves it. */
    private Double saturation;
    /** Factor on the brightness; 1 leaves it. */
    private Double brightness;

    public ImageProcessor(File source) throws IOException {
        // ImageIO.read returns null when no installed reader recognises the file, so that case is
        // turned into an IOException here.
        BufferedImage read = ImageIO.read(source);
        if (read == null) {
            throw new IOException("Not a readable image: " + source.getAbsolutePath());
        }
        // Every later step relies on getRGB giving real alpha and builds TYPE_INT_ARGB outputs, so
        // the type is fixed once here.
        this.image = toArgb(read);
    }

    public BufferedImage process() {
        BufferedImage out = image;
        // Order matters: flipping then turning 90° gives a different picture than turning then
        // flipping.
        if (Boolean.TRUE.equals(flipHorizontal)) out = flip(out, true);
        if (Boolean.TRUE.equals(flipVertical)) out = flip(out, false);
        // Zero and any multiple of 360 (including -360) skip the rotation, so rotate never
        // receives a full turn.
        if (rotationDegree != null && rotationDegree % 360 != 0) out = rotate(out, rotationDegree);
        if (colorize != null) out = tint(out, rgbOf(colorize));
        // A single set value is enough to run the pass; adjustHsb treats the unset ones as no
        // change.
        if (hueShift != null || saturation != null || brightness != null) out = adjustHsb(out);
        return out;
    }

    /**
     * Processes the image and writes it as PNG, creating the parent folders.
     */
    public void write(File target) throws IOException {
        BufferedImage out = process();
        // getParentFile is null for a bare relative name. The mkdirs result is ignored, so a
        // folder that cannot be made shows up later as an IOException from ImageIO.write.
        if (target.getParentFile() != null) target.getParentFile().mkdirs();
        if (!ImageIO.write(out, "png", target)) {
            throw new IOException("No PNG writer for " + target.getAbsolutePath());
        }
    }

    private static BufferedImage toArgb(BufferedImage in) {
        // An image that is already ARGB is used directly, not copied.
        if (in.getType() == BufferedImage.TYPE_INT_ARGB) return in;
        BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);
        // getRGB converts through the default sRGB ARGB model, so palette and grey images become
        // plain colours, and images without alpha come out fully opaque.
        for (int y = 0; y < in.getHeight(); y++)
            for (int x = 0; x < in.getWidth(); x++)
                out.setRGB(x, y, in.getRGB(x, y));
        return out;
    }

    private static BufferedImage flip(BufferedImage in, boolean horizontal) {
        int w = in.getWidth(), h = in.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out.setRGB(horizontal ? w - 1 - x : x, horizontal ? y : h - 1 - y, in.getRGB(x, y));
        return out;
    }

    private static BufferedImage rotate(BufferedImage in, int degrees) {
        // Brings any angle into 0..359, also for negative input: -90 becomes ((-90 % 360) + 360) %
        // 360 = 270.
        int d = ((degrees % 360) + 360) % 360;
        int w = in.getWidth(), h = in.getHeight();
        if (d % 90 == 0) {
            // Quarter turns swap width and height; a 16×32 image turned 90° becomes 32×16.
            boolean swap = d == 90 || d == 270;
            BufferedImage out = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int nx, ny;
                    switch (d) {
                        // Clockwise quarter turn. With w = 2 and h = 3, the top-left source pixel
                        // (0,0) lands at (2,0), the top-right corner of the 3×2 result.
                        case 90 -> { nx = h - 1 - y; ny = x; }
                        case 180 -> { nx = w - 1 - x; ny = h - 1 - y; }
                        // Because process never passes a multiple of 360, d is 270 whenever this
                        // branch is reached.
                        default -> { nx = y; ny = w - 1 - x; }
                    }
                    out.setRGB(nx, ny, in.getRGB(x, y));
                }
            }
            return out;
        }
        // Any other angle: nearest-neighbour sampling around the centre, same canvas size.
        double rad = Math.toRadians(d);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        // The centre lies between pixels for even sizes; a 16-wide image turns about x = 7.5.
        double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0;
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = x - cx, dy = y - cy;
                // Each destination pixel is rotated back to find its source pixel, so the result
                // has no gaps. Destinations whose source falls outside the image keep the zero
                // value of a new ARGB image, which is fully transparent. Corners are cut off
                // because the canvas keeps its size.
                int sx = (int) Math.round(cos * dx + sin * dy + cx);
                int sy = (int) Math.round(-sin * dx + cos * dy + cy);
                if (sx >= 0 && sy >= 0 && sx < w && sy < h) out.setRGB(x, y, in.getRGB(sx, sy));
            }
        }
        return out;
    }

    private static BufferedImage tint(BufferedImage in, int rgb) {
        int tr = (rgb >> 16) & 0xFF, tg = (rgb >> 8) & 0xFF, tb = rgb & 0xFF;
        BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < in.getHeight(); y++) {
            for (int x = 0; x < in.getWidth(); x++) {
                int p = in.getRGB(x, y);
                // The unsigned shift gives alpha as 0..255.
                int a = p >>> 24;
                // Integer division rounds down, so a tint channel of 255 leaves the value
                // unchanged. Half strength halves it: 200 × 128 / 255 = 100.
                int r = ((p >> 16) & 0xFF) * tr / 255;
                int g = ((p >> 8) & 0xFF) * tg / 255;
                int b = (p & 0xFF) * tb / 255;
                out.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
            }
        }
        return out;
    }

    private BufferedImage adjustHsb(BufferedImage in) {
        // Color.RGBtoHSB gives hue as a fraction of a full turn, so degrees are divided by 360: a
        // shift of 90 adds 0.25.
        float hue = hueShift == null ? 0f : (float) (hueShift / 360.0);
        float sat = saturation == null ? 1f : saturation.floatValue();
        float bri = brightness == null ? 1f : brightness.floatValue();
        BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);
        float[] hsb = new float[3];
        for (int y = 0; y < in.getHeight(); y++) {
            for (int x = 0; x < in.getWidth(); x++) {
                int p = in.getRGB(x, y);
                int a = p >>> 24;
                Color.RGBtoHSB((p >> 16) & 0xFF, (p >> 8) & 0xFF, p & 0xFF, hsb);
                float h = hsb[0] + hue;
                // Wraps the hue back into 0..1: 0.9 + 0.25 = 1.15 becomes 0.15, and -0.1 becomes
                // 0.9.
                h = h - (float) Math.floor(h);
                // Clamped, because factors above 1 can exceed the range: a saturation of 0.7 × 2 =
                // 1.4 is stored as 1.
                float s = clamp(hsb[1] * sat);
                float b = clamp(hsb[2] * bri);
                // HSBtoRGB always returns opaque alpha, so it is masked off and the pixel's own
                // alpha is put back.
                int rgb = Color.HSBtoRGB(h, s, b) & 0xFFFFFF;
                out.setRGB(x, y, (a << 24) | rgb);
            }
        }
        return out;
    }

    private static float clamp(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * The colour as 0xRRGGBB, read from its hex form ("#RRGGBB", "RRGGBB" or with an alpha byte in
     * front).
     */
    static int rgbOf(Chroma chroma) {
        String hex = String.valueOf(chroma.toHexString()).trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        if (hex.startsWith("0x") || hex.startsWith("0X")) hex = hex.substring(2);
        // Keeps the last six digits, which drops a leading alpha byte: "FFAA3300" becomes
        // "AA3300".
        if (hex.length() > 6) hex = hex.substring(hex.length() - 6);
        // Short forms are not expanded; "FFF" is read as 0x000FFF.
        return Integer.parseInt(hex, 16);
    }
}
