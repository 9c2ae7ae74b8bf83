package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for loopj's android-smart-image-view (com.loopj.android.image.SmartImageView, not
 * served by the registry): an ImageView that loads its image from a URL. The image is decoded on
 * a background thread and shown on the UI thread; a URL that fails leaves the image as it was.
 */
public class SmartImageView extends ImageView {

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(final String url) {
		// A new thread per call and no cache, where loopj's view uses a thread pool and caches
		// images.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					try {
						final Bitmap bitmap = BitmapFactory.decodeStream(in);
						if (bitmap != null) {
							post(new Runnable() {
								@Override
								public void run() {
									setImageBitmap(bitmap);
								}
							});
						}
					} finally {
						in.close();
					}
				} catch (IOException e) {
					// The image stays as it was.
				}
			}
		}).start();
	}
}
