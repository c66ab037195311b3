// A small stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project:
// only what the game calls, on top of MIDP 2.0.
package com.nokia.mid.ui;

/**
 * Drawing that MIDP 1.0 lacked: pixel arrays with transparency, flips and rotations, and
 * filled triangles. Get one from DirectUtils.getDirectGraphics(Graphics).
 */
public interface DirectGraphics {

    /** Mirrors left to right. */
    int FLIP_HORIZONTAL = 8192;
    /** Mirrors top to bottom. */
    int FLIP_VERTICAL = 16384;
    /** Rotates 90 degrees counter-clockwise. */
    int ROTATE_90 = 90;
    /** Rotates 180 degrees. */
    int ROTATE_180 = 180;
    /** Rotates 270 degrees counter-clockwise. */
    int ROTATE_270 = 270;
    /** One short per pixel: 4 bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Draws width x height pixels read from pixels[offset + row * scanlength + column], with
     * manipulation a sum of one rotation and any flips. Without transparency every pixel is
     * drawn opaque.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
            int y, int width, int height, int manipulation, int format);

    /** Fills the triangle with an ARGB colour, leaving the Graphics colour as it was. */
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
