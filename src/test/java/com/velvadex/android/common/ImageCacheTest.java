/*
 * Writes an 8 x 8 PNG to a temporary file and asks ImageCache to load it into an ImageView by a
 * file URL. It then polls, idling the main looper each round, until the view has a drawable.
 */
package com.velvadex.android.common;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

	@Test
	public void imageCacheShowsALocalImage() throws Exception {
		File png = File.createTempFile("image", ".png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument 100 has no effect on the written file.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ImageView view = new ImageView(MMFApplication.context);

		ImageCache.getInstance().loadImage(view, "file://" + png.getAbsolutePath());

		// The load finishes on another thread, so the loop polls up to 250 times at 20 ms (about 5
		// s) and idles the main looper so work posted back to it runs.
		for (int i = 0; i < 250 && view.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(view.getDrawable());
	}
}
