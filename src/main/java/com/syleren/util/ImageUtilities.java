package com.syleren.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmap helpers for photos and map tacks: scaling, rotation, square crops, framing and rounded
 * corners.
 */
public class ImageUtilities {
	private static final float CORNER_RADIUS_RATIO = 0.1f;

	/**
	 * Scales the bitmap to fit inside width x height, keeping its aspect ratio, and rotates it by
	 * the given degrees (clockwise, as MediaStore's ORIENTATION). Returns null when the bitmap is
	 * null or empty.
	 */
	public static Bitmap scaleAndRotate(Bitmap source, int width, int height, int rotationDegrees) {
		if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0)
			return null;
		boolean turned = (rotationDegrees / 90) % 2 != 0;
		int srcW = turned ? source.getHeight() : source.getWidth();
		int srcH = turned ? source.getWidth() : source.getHeight();
		float scale = Math.min((float) width / srcW, (float) height / srcH);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postRotate(rotationDegrees);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/** Scales the bitmap so its shorter side is size and crops the centre to a size x size square. */
	public static Bitmap scaleAndSquareCrop(Bitmap source, int size) {
		if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0)
			return null;
		int side = Math.min(source.getWidth(), source.getHeight());
		int left = (source.getWidth() - side) / 2;
		int top = (source.getHeight() - side) / 2;
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(source, new Rect(left, top, left + side, top + side),
				new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/** Returns a copy of the bitmap with rounded corners. */
	public static Bitmap getRoundedCornerBitmap(Bitmap source) {
		if (source == null)
			return null;
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
		float radius = Math.min(source.getWidth(), source.getHeight()) * CORNER_RADIUS_RATIO;
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, rect, rect, paint);
		return result;
	}

	/** Scales the bitmap to fit inside width x height and centres it on a transparent frame of that size. */
	public static Bitmap scaleAndFrame(Bitmap source, int width, int height) {
		Bitmap scaled = scaleAndRotate(source, width, height, 0);
		if (scaled == null)
			return null;
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(scaled, (width - scaled.getWidth()) / 2f, (height - scaled.getHeight()) / 2f, null);
		return result;
	}

	/**
	 * Draws the tack frame with the image inside it, inset by margin pixels from the frame's top,
	 * left and right edges, and returns the result as a drawable of the frame's size.
	 */
	public static Drawable getThumbnailMapTack(Drawable frame, Bitmap image, int margin) {
		int width = frame.getIntrinsicWidth();
		int height = frame.getIntrinsicHeight();
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		frame.setBounds(0, 0, width, height);
		frame.draw(canvas);
		int side = width - 2 * margin;
		canvas.drawBitmap(image, null, new Rect(margin, margin, margin + side, margin + side), new Paint(Paint.FILTER_BITMAP_FLAG));
		return new BitmapDrawable(null, result);
	}
}
