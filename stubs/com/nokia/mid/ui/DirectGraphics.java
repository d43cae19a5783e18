package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API: the two calls the game makes, drawn for real through the
 * wrapped lcdui Graphics as an ARGB image, so its clip and translation hold and alpha blends.
 */
public class DirectGraphics {
   private static final int FLIP_HORIZONTAL = 8192;
   private static final int FLIP_VERTICAL = 16384;

   private final Graphics graphics;

   DirectGraphics(Graphics graphics) {
      this.graphics = graphics;
   }

   /**
    * Draws 4444 ARGB pixels. The manipulation flips first (8192 horizontal, 16384 vertical), then
    * turns counter-clockwise by the rest (90, 180 or 270 degrees).
    */
   public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
      boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
      boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
      int turns = (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) / 90 % 4;
      int outWidth = turns % 2 == 0 ? width : height;
      int outHeight = turns % 2 == 0 ? height : width;
      int[] argb = new int[width * height];

      for(int row = 0; row < height; ++row) {
         for(int col = 0; col < width; ++col) {
            int pixel = pixels[offset + row * scanlength + col];
            int alpha = transparency ? (pixel >> 12 & 15) * 17 : 255;
            int color = alpha << 24 | (pixel >> 8 & 15) * 17 << 16 | (pixel >> 4 & 15) * 17 << 8 | (pixel & 15) * 17;
            int u = flipX ? width - 1 - col : col;
            int v = flipY ? height - 1 - row : row;
            // Each quarter turn counter-clockwise sends (u, v) in a w x h box to (v, w - 1 - u).
            for(int turn = 0, w = width, h = height; turn < turns; ++turn) {
               int t = u;
               u = v;
               v = w - 1 - t;
               t = w;
               w = h;
               h = t;
            }

            argb[v * outWidth + u] = color;
         }
      }

      this.draw(argb, x, y, outWidth, outHeight);
   }

   /**
    * Fills the polygon in the ARGB colour, alpha included, by the even-odd rule at pixel centres.
    */
   public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
      int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;

      for(int i = 0; i < nPoints; ++i) {
         left = Math.min(left, xPoints[xOffset + i]);
         right = Math.max(right, xPoints[xOffset + i]);
         top = Math.min(top, yPoints[yOffset + i]);
         bottom = Math.max(bottom, yPoints[yOffset + i]);
      }

      if(right <= left || bottom <= top) {
         return;
      }

      int width = right - left;
      int height = bottom - top;
      int[] argb = new int[width * height];

      for(int row = 0; row < height; ++row) {
         double py = top + row + 0.5;

         for(int col = 0; col < width; ++col) {
            double px = left + col + 0.5;
            boolean inside = false;

            for(int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
               int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
               int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
               if((yi > py) != (yj > py) && px < (double)(xj - xi) * (py - yi) / (yj - yi) + xi) {
                  inside = !inside;
               }
            }

            argb[row * width + col] = inside ? argbColor : 0;
         }
      }

      this.draw(argb, left, top, width, height);
   }

   private void draw(int[] argb, int x, int y, int width, int height) {
      this.graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
   }
}
