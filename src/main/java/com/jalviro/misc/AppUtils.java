/*
 * Provides two UI helpers with no shared state. One paints a bitmap through a rounded-rectangle
 * mask into a new ARGB bitmap of the same size. The other swaps a view's background while keeping
 * the padding the view had.
 */
package com.jalviro.misc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * Small view and bitmap helpers shared by the UI.
 */
public class AppUtils {

	/**
	 * Returns a copy of bitmap clipped to a rounded rectangle whose corners have the given radius
	 * in pixels.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// The output starts fully transparent, so the pixels outside the rounded shape stay clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		// SRC_IN draws the source only where the destination already has pixels, so the bitmap
		// shows only inside the rounded shape drawn above.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Sets the view's background to resId. A nine-patch background brings its own padding, so the
	 * view's padding is read before and put back after.
	 */
	public static void changeViewBackground(View view, int resId) {
		int left = view.getPaddingLeft();
		int top = view.getPaddingTop();
		int right = view.getPaddingRight();
		int bottom = view.getPaddingBottom();
		// Setting the background can replace the view's padding, which is why the saved values are
		// set again next.
		view.setBackgroundResource(resId);
		view.setPadding(left, top, right, bottom);
	}
}
