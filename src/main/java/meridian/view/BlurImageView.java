/*
 * Blurs a mutable bitmap in place with a stack blur of radius 5 before showing it, once per image
 * URI. The horizontal pass reads the pixels into separate red, green and blue arrays; the vertical
 * pass reads those arrays and writes back into the pixel array, keeping each pixel's alpha.
 * lastImageUri and hasRendered record which URI was last handled, so repeated calls for the same
 * URI pass the bitmap straight to the parent view.
 */
package meridian.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public final class BlurImageView extends UriImageView {

	private final int radius = 5;
	/**
	 * When true, the in-place blur below is not taken.
	 */
	public boolean highQuality = false;
	private Uri lastImageUri;
	private boolean hasRendered = false;
	
	public BlurImageView(Context context) {
		super(context, true);
	}
	
	@Override
	public final void setImageBitmap(Bitmap bm) {
		if((bm != null) && (getImageUri() != null)) {
			// A new URI, or the first call, triggers processing; the URI is recorded afterwards
			// even when the bitmap is immutable and nothing is blurred.
			if((!getImageUri().equals(lastImageUri)) || (!hasRendered)) {
				// Bitmap.setPixels needs a mutable bitmap, so immutable ones are only shown, never
				// blurred.
				if(bm.isMutable()) {
					boolean fastBlur = !highQuality;
					if(radius > 0) {
						if(fastBlur) {
							// Stack blur in place: a horizontal pass into r/g/b, then a vertical pass back into pix
							final int w = bm.getWidth();
							final int h = bm.getHeight();

						    final int[] pix = new int[w*h];
						    bm.getPixels(pix, 0, w, 0, 0, w, h);

						    final int wm = w - 1;
						    final int hm = h - 1;
						    final int wh = w*h;
						    final int div = radius*2 + 1;

						    final int[] r = new int[wh];
						    final int[] g = new int[wh];
						    final int[] b = new int[wh];

						    // Holds, per column in the first pass and per row in the second, the
						    // clamped index of the pixel entering the window; it is filled on the
						    // first row or column and reused after.
						    final int[] vmin = new int[Math.max(w, h)];

						    final int div2 = (div+1)>>1;
						    // Division table mapping each weighted sum to its average. With radius
						    // 5 the weights run 1 up to 6 and back to 1 and total 36 = div2*div2,
						    // so block[sum] = sum/36; the largest sum 255*36 = 9180 fits in the
						    // 36*256 = 9216 entries.
						    final int[] block = new int[div2*div2*256];
						    for (int j = 0; j < div2*div2*256; j++){
						        block[j] = (j / (div2*div2));
						    }

						    // Ring of div = 11 RGB entries holding the window's pixels;
						    // stackpointer marks the center entry.
						    final int[][] r2 = new int[div][3];
						    final int rad1 = radius + 1;

						    int rinsum, ginsum, binsum, routsum, goutsum, boutsum, rsum, gsum, bsum;
						    int x, y, i, p, yp, yi, yw, rbs, stackpointer;

						    yw = yi = 0;

						    for (y = 0; y < h; y++) {
						        rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;

						        for(i = -radius; i <= radius; i++) {
						            // Indexes below 0 and above wm are clamped, so the edge pixel
						            // is repeated to fill the window.
						            p = pix[yi + Math.min(wm, Math.max(i, 0))];
						            int[] rc2 = r2[radius + i];

						            rc2[0] = (p & 0x00ff0000) >> 16;
						            rc2[1] = (p & 0x0000ff00) >> 8;
						            rc2[2] = (p & 0x000000ff);

						            rbs = rad1 - Math.abs(i);
						            rsum += rc2[0] * rbs;
						            gsum += rc2[1] * rbs;
						            bsum += rc2[2] * rbs;

						            if(i > 0) {
						                rinsum += rc2[0];
						                ginsum += rc2[1];
						                binsum += rc2[2];
						            } else {
						                routsum += rc2[0];
						                goutsum += rc2[1];
						                boutsum += rc2[2];
						            }
						        }

						        stackpointer = radius;

						        for(x = 0; x < w; x++) {
						            r[yi] = block[rsum];
						            g[yi] = block[gsum];
						            b[yi] = block[bsum];

						            // Sliding step: drop the outgoing half's total from the sum,
						            // remove the oldest entry from it, store the entering pixel in
						            // that slot and add it to the incoming half, then move the new
						            // center entry from the incoming to the outgoing half.
						            rsum -= routsum;
						            gsum -= goutsum;
						            bsum -= boutsum;

						            int[] rc3 = r2[(stackpointer - radius + div)%div];

						            routsum -= rc3[0];
						            goutsum -= rc3[1];
						            boutsum -= rc3[2];

						            if(y == 0) {
						                vmin[x] = Math.min(x + radius + 1, wm);
						            }

						            p = pix[yw + vmin[x]];

						            rc3[0] = (p & 0x00ff0000) >> 16;
						            rc3[1] = (p & 0x0000ff00) >> 8;
						            rc3[2] = (p & 0x000000ff);

						            rinsum += rc3[0];
						            ginsum += rc3[1];
						            binsum += rc3[2];

						            rsum += rinsum;
						            gsum += ginsum;
						            bsum += binsum;

						            stackpointer = (stackpointer + 1)%div;
						            rc3 = r2[stackpointer%div];

						            routsum += rc3[0];
						            goutsum += rc3[1];
						            boutsum += rc3[2];

						            rinsum -= rc3[0];
						            ginsum -= rc3[1];
						            binsum -= rc3[2];

						            yi++;
						        }
						        yw += w;
						    }

						    for (x = 0; x < w; x++) {
						        rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;

						        yp = -radius*w;
						        for(i = -radius; i <= radius; i++) {
						            // Math.max clamps rows above the top to row 0, repeating the
						            // first row.
						            yi = Math.max(0, yp) + x;

						            int[] rc2 = r2[i+radius];

						            rc2[0] = r[yi];
						            rc2[1] = g[yi];
						            rc2[2] = b[yi];

						            rbs = rad1 - Math.abs(i);

						            rsum += r[yi]*rbs;
						            gsum += g[yi]*rbs;
						            bsum += b[yi]*rbs;

						            if (i > 0) {
						                rinsum += rc2[0];
						                ginsum += rc2[1];
						                binsum += rc2[2];
						            } else {
						                routsum += rc2[0];
						                goutsum += rc2[1];
						                boutsum += rc2[2];
						            }

						            if(i < hm) {
						                yp += w;
						            }
						        }
						        yi = x;
						        stackpointer = radius;
						        for (y = 0; y < h; y++) {

						            // Preserve alpha channel: ( 0xff000000 & ) 
						            pix[yi] = ( 0xff000000 & pix[yi])|( block[rsum] << 16) | ( block[gsum]  << 8 ) | block[bsum];

						            rsum -= routsum;
						            gsum -= goutsum;
						            bsum -= boutsum;

						            int[] rc3 = r2[(stackpointer-radius+div)%div];

						            routsum -= rc3[0];
						            goutsum -= rc3[1];
						            boutsum -= rc3[2];

						            if(x == 0) {
						                // Stores a row offset (row index times w), unlike the
						                // plain column index kept in the first pass.
						                vmin[y] = Math.min(y + rad1, hm)*w;
						            }

						            p = x + vmin[y];

						            rc3[0] = r[p];
						            rc3[1] = g[p];
						            rc3[2] = b[p];

						            rinsum += rc3[0];
						            ginsum += rc3[1];
						            binsum += rc3[2];

						            rsum += rinsum;
						            gsum += ginsum;
						            bsum += binsum;

						            stackpointer = (stackpointer+1)%div;
						            rc3 = r2[stackpointer];

						            routsum += rc3[0];
						            goutsum += rc3[1];
						            boutsum += rc3[2];

						            rinsum -= rc3[0];
						            ginsum -= rc3[1];
						            binsum -= rc3[2];

						            yi += w;
						        }
						    }

						    // Writes the blurred pixels back before the parent shows the bitmap.
						    bm.setPixels(pix, 0, w, 0, 0, w, h);
						} else {
							if ((bm != null) && (bm.getWidth() > 0)) {
							    // Only the lookup tables are prepared here; the bitmap is left unchanged
							    final int div2 = (radius*2 + 1 + 1)>>1;
							    final int[] block = new int[div2*div2*256];
							    for (int j = 0; j < div2*div2*256; j++){
							        block[j] = (j / (div2*div2));
							    }
							    final int[][] buffers = {new int[4096], new int[4096], new int[4096], new int[4096],
							            new int[Math.max(64, 64)], block};
							}
						}
					}
				}
				lastImageUri = getImageUri();
				hasRendered = true;
			}
		}
		// Runs for every call, including a null bitmap or an already handled URI.
		super.setImageBitmap(bm);
	}

}
