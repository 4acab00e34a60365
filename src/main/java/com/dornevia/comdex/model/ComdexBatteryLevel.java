/*
 * Draws a device-shaped battery gauge into one reusable ARGB bitmap. The constructor decodes each
 * part image once, caches their pixel sizes and sizes the output bitmap from them. setLevel then
 * clears and redraws the whole picture from those parts, and getBitmap returns that same bitmap,
 * so a caller holding it sees it change on every setLevel call.
 */
package com.dornevia.comdex.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.dornevia.comdex.R;

//-----------------------------------------------------------------------------------------------------------
public class ComdexBatteryLevel {

	/**
	 * Passed as the decode sample size, so 1 keeps every part at full resolution and larger values
	 * make BitmapFactory shrink each part.
	 */
	public static final int SIZE_LARGE = 1;
	private Bitmap battery;

	private Canvas canvas;
	private Paint bitmap_paint;
	private Paint fill_paint;

	private Bitmap device_btn_center;
	private Bitmap device_btn_top;
	private Bitmap device_btn_bottom;

	private Bitmap device_central;
	private Bitmap device_central_btn;

	private Bitmap device_charging_central;

	private Bitmap neckloop_right;
	private Bitmap neckloop_left;
	private Bitmap neckloop_close;
	private Bitmap neckloop_open;

	private int body_h;
	private int top_h;
	private int device_btn_center_h;
	private int device_btn_top_h;
	private int device_btn_bottom_h;
	private int device_central_h;

	private int right_btn_w;
	private int right_neckloop_w;

	private int body_w;
	private int left_w;

	public ComdexBatteryLevel(Context context) {
		this(context, SIZE_LARGE);
	}

	public ComdexBatteryLevel(Context context, int size) {
		Resources resource = context.getResources();
		BitmapFactory factory = new BitmapFactory();

		// Density scaling is off and both densities match, so each part keeps its pixel size apart
		// from sampling, and the layout sums in setLevel do not depend on screen density.
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		bfo.inScaled = false;
		bfo.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
		bfo.inSampleSize = size;

		device_btn_center = factory.decodeResource(resource,
				R.drawable.device_btn_center, bfo);
		device_btn_top = factory.decodeResource(resource,
				R.drawable.device_btn_top, bfo);
		device_btn_bottom = factory.decodeResource(resource,
				R.drawable.device_btn_bottom, bfo);

		device_central = factory.decodeResource(resource,
				R.drawable.device_central, bfo);
		device_central_btn = factory.decodeResource(resource,
				R.drawable.device_central_btn, bfo);

		device_charging_central = factory.decodeResource(resource,
				R.drawable.device_charging, bfo);

		neckloop_right = factory.decodeResource(resource,
				R.drawable.neckloop_right, bfo);
		neckloop_left = factory.decodeResource(resource,
				R.drawable.neckloop_left, bfo);

		neckloop_close = factory.decodeResource(resource,
				R.drawable.neckloop_close, bfo);
		neckloop_open = factory.decodeResource(resource,
				R.drawable.neckloop_open, bfo);

		// A decode that fails returns null, and the next getHeight or getWidth call then throws,
		// so every resource decoded above must exist and decode.
		body_h = device_central.getHeight();
		
		top_h = neckloop_close.getHeight();
		device_btn_center_h = device_btn_center.getHeight();
		device_btn_top_h = device_btn_top.getHeight();
		device_btn_bottom_h = device_btn_bottom.getHeight();
		device_central_h = device_central_btn.getHeight();

		right_btn_w = device_btn_center.getWidth();
		
		right_neckloop_w = neckloop_right.getWidth();

		body_w = device_central.getWidth();
		left_w = neckloop_left.getWidth();

		canvas = new Canvas();
		
		// Width adds four part widths and height stacks the top neckloop piece over the body;
		// DENSITY_NONE stops the bitmap from being rescaled when it is drawn.
		battery = Bitmap.createBitmap(right_btn_w + right_neckloop_w + body_w
				+ left_w, body_h + top_h, Bitmap.Config.ARGB_8888);
		battery.setDensity(Bitmap.DENSITY_NONE);
		
		canvas.setBitmap(battery);

		fill_paint = new Paint();
		fill_paint.setAntiAlias(true);
		fill_paint.setStrokeCap(Paint.Cap.ROUND);
		fill_paint.setStrokeJoin(Paint.Join.ROUND);
		fill_paint.setStyle(Paint.Style.FILL);
		fill_paint.setDither(true);

		bitmap_paint = new Paint();
		bitmap_paint.setAntiAlias(true);
		bitmap_paint.setDither(true);
	}

	/**
	 * Negative levels count as 0. Colour bands are 1–5 red, 6–20 yellow and 21–100 a fixed ARGB
	 * colour; for 0 or above 100 the paint keeps its previous colour, which on the first call is
	 * the Paint default.
	 */
	public void setLevel(int level , NeckloopStatus neckloopStatus, ChargingStatus chargingStatus) {
		if (level < 0)
			level = 0;

		if ((level > 0) && (level <= 5))
			fill_paint.setColor(Color.RED);
		else if ((level > 5) && (level <= 20))
			fill_paint.setColor(Color.YELLOW);
		else if ((level > 20) && (level <= 100))
			fill_paint.setColor(0xAA46FA46);

		// CLEAR wipes every pixel, so nothing from the previous level shows through the redraw.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		canvas.drawBitmap(neckloop_left, 0, top_h, bitmap_paint);

		canvas.drawBitmap(device_central, left_w, top_h, bitmap_paint);
		canvas.drawBitmap(device_btn_top, left_w + body_w, top_h, bitmap_paint);
		canvas.drawBitmap(device_btn_center, left_w + body_w, top_h + device_btn_top_h, bitmap_paint);
		canvas.drawBitmap(device_btn_bottom, left_w + body_w, top_h + device_btn_top_h + device_btn_center_h, bitmap_paint);
		// Close and Open draw their own top piece at the origin, null falls back to the open
		// piece, and any other value draws no top piece.
		if(neckloopStatus != null){
			switch (neckloopStatus) {
			case Close:
				canvas.drawBitmap(neckloop_close, 0, 0, bitmap_paint);
				break;
			case Open:
				canvas.drawBitmap(neckloop_open, 0, 0, bitmap_paint);
				break;
			default:
				break;
			}			
		}
		else{
			canvas.drawBitmap(neckloop_open, 0, 0, bitmap_paint);
		}
		
		// Fill height is proportional to level, with integer division: body_h 200, top_h 40 and
		// level 25 give top 40 + 200*75/100 = 190, so the fill covers y 190 to 240.
		int top = top_h + (body_h * (100 - level) / 100);
		int right = left_w + body_w;
		int bottom = top_h + body_h;
		RectF rect = new RectF(left_w, top, right, bottom);
		canvas.drawRoundRect(rect, 0, 0, fill_paint);
		
		// draw charging symbol
		if(chargingStatus != null){
			switch (chargingStatus) {
			case Charging:
				// Placed at x left_w, at y top_h plus the height of the central button piece minus
				// one eighth of the symbol's own height.
				canvas.drawBitmap(device_charging_central, left_w, top_h + device_central_h - device_charging_central.getHeight()/8,
						bitmap_paint);
				break;
			default:
				break;
			}			
		}
		
		// fill the side button when the level reaches it
		if (top < (top_h + device_btn_top_h + device_btn_center_h)) {
			int left;

			if (top > (top_h + device_btn_top_h)) {
				int top_tevice_btn = (top_h + device_btn_top_h + device_btn_center_h);
				// This leaves top unchanged, so the button fill starts at the same height as the
				// body fill.
				top = top_tevice_btn + (top - top_tevice_btn);
				left = left_w + body_w;
				bottom = top_h + device_btn_top_h + device_btn_center_h;
				right = left_w + body_w + right_btn_w;
			} else {
				top = top_h + device_btn_top_h;
				left = left_w + body_w;
				bottom = top_h + device_btn_top_h + device_btn_center_h;
				right = left_w + body_w + right_btn_w;
			}
			rect = new RectF(left, top, right, bottom);
			canvas.drawRoundRect(rect, 0, 0, fill_paint);
		}

		// Drawn last so the button overlay sits over the fill and the charging symbol.
		canvas.drawBitmap(device_central_btn, left_w, top_h, bitmap_paint);
	}

	public Bitmap getBitmap() {
		return battery;
	}
	
}
