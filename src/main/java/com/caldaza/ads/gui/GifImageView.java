/*
 * An ImageView that decodes stored bytes with ImageDecoder and plays them when they form an
 * animation. setBytes must be called before startAnimation, because the decode reads the stored
 * array.
 */
package com.caldaza.ads.gui;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An ImageView that plays a GIF with the platform's decoder.
 */
public class GifImageView extends ImageView {

	private static final String TAG = GifImageView.class.getSimpleName();

	private byte[] bytes;

	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Shows the bytes given to setBytes and starts the animation; an image with one frame is
	 * shown still.
	 */
	public void startAnimation() {
		try {
			// The bytes are wrapped rather than copied, so changing the array before this call
			// changes what gets decoded.
			Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
			setImageDrawable(drawable);
			// Only animated images yield an AnimatedImageDrawable, so a still image is shown
			// without starting anything.
			if (drawable instanceof AnimatedImageDrawable) {
				((AnimatedImageDrawable) drawable).start();
			}
		} catch (IOException e) {
			// A decode failure is only logged, and the view keeps whatever drawable it had before.
			Log.i(TAG, "cannot decode the image: " + e);
		}
	}
}
