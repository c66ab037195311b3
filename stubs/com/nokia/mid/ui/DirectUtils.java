// A small stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project:
// only what the game calls, on top of MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    private DirectUtils() {
    }

    /**
     * Returns a DirectGraphics that draws through the given Graphics, so it is valid as long
     * as that Graphics is.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new GraphicsWrapper(g);
    }

    private static final class GraphicsWrapper implements DirectGraphics {
        private final Graphics g;

        GraphicsWrapper(Graphics g) {
            this.g = g;
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
            // MIDP fills without blending: a fully transparent colour draws nothing, any other
            // alpha is drawn opaque.
            if ((argbColor >>> 24) == 0) {
                return;
            }
            int previousColor = g.getColor();
            g.setColor(argbColor & 0xFFFFFF);
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
            g.setColor(previousColor);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            if (format != TYPE_USHORT_4444_ARGB) {
                throw new IllegalArgumentException("format " + format);
            }
            if (width <= 0 || height <= 0) {
                return;
            }
            int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
            if (rotation != 0 && rotation != ROTATE_90 && rotation != ROTATE_180
                    && rotation != ROTATE_270) {
                throw new IllegalArgumentException("manipulation " + manipulation);
            }
            boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
            boolean quarter = rotation == ROTATE_90 || rotation == ROTATE_270;
            int outW = quarter ? height : width;
            int outH = quarter ? width : height;
            int[] argb = new int[outW * outH];
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int pixel = pixels[offset + j * scanlength + i] & 0xFFFF;
                    int alpha = transparency ? (pixel >> 12) & 0xF : 0xF;
                    int color = (alpha * 17) << 24 | (((pixel >> 8) & 0xF) * 17) << 16
                            | (((pixel >> 4) & 0xF) * 17) << 8 | (pixel & 0xF) * 17;
                    // The flips are applied first, then the counter-clockwise rotation.
                    int flippedX = flipH ? width - 1 - i : i;
                    int flippedY = flipV ? height - 1 - j : j;
                    int dx;
                    int dy;
                    if (rotation == ROTATE_90) {
                        dx = flippedY;
                        dy = width - 1 - flippedX;
                    } else if (rotation == ROTATE_180) {
                        dx = width - 1 - flippedX;
                        dy = height - 1 - flippedY;
                    } else if (rotation == ROTATE_270) {
                        dx = height - 1 - flippedY;
                        dy = flippedX;
                    } else {
                        dx = flippedX;
                        dy = flippedY;
                    }
                    argb[dy * outW + dx] = color;
                }
            }
            // The emulator's drawRGB copies pixels, alpha included, without blending and outside
            // the clip; an image drawn through the Graphics blends and clips.
            g.drawImage(Image.createRGBImage(argb, outW, outH, transparency), x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
