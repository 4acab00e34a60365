/*
 * Builds a battery indicator image by stacking device part bitmaps into one ARGB canvas, then
 * filling the body from the bottom up to the level's height. The constructor decodes and measures
 * the parts once, and each setLevel call clears and redraws the same reused bitmap, which
 * getBitmap returns. The fill colour depends on the level band: red, yellow or green.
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

public class CdrmBatteryLevel {

    /**
     * Used as BitmapFactory inSampleSize, so 1 decodes at full resolution and 2 would halve each
     * dimension.
     */
    public static final int SIZE_LARGE = 1;
    /**
     * Bound to battery in the constructor; every setLevel draws through it into that one bitmap.
     */
    private Canvas canvas;
    private Bitmap battery;
    private Paint fill_paint;
    private Paint bitmap_paint;

    private int body_w;
    private int body_h;
    private int left_w;
    private int right_btn_w;
    private Bitmap device_btn_center;
    private Bitmap device_central_btn;
    private Bitmap device_clip_right;
    private Bitmap device_btn_top;
    private Bitmap device_btn_bottom;
    private Bitmap device_central;
    private int device_central_h;
    private int device_btn_bottom_h;
    private int device_btn_center_h;
    private int device_btn_top_h;

    public CdrmBatteryLevel(Context context) {
        this(context, SIZE_LARGE);
    }

    public CdrmBatteryLevel(Context context, int size) {
        Resources res = context.getResources();
        BitmapFactory bf = new BitmapFactory();
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        // The same source and target density together with inScaled false keep each part at its
        // raw pixel size, so the measured widths and heights line up with one another.
        bfo.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        bfo.inScaled = false;
        bfo.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
        bfo.inSampleSize = size;
        device_btn_center = bf.decodeResource(res, R.drawable.cdrm_side, bfo);
        device_btn_top = bf.decodeResource(res, R.drawable.cdrm_top_left, bfo);
        device_btn_bottom = bf.decodeResource(res, R.drawable.cdrm_bottom_left, bfo);
        device_central = bf.decodeResource(res, R.drawable.cdrm_body, bfo);
        device_central_btn = bf.decodeResource(res, R.drawable.cdrm_mfb, bfo);
        device_clip_right = bf.decodeResource(res, R.drawable.cdrm_clip_right, bfo);

        body_h = device_central.getHeight();
        device_btn_center_h = device_btn_center.getHeight();
        device_btn_top_h = device_btn_top.getHeight();
        device_btn_bottom_h = device_btn_bottom.getHeight();
        device_central_h = device_central_btn.getHeight();
        right_btn_w = device_clip_right.getWidth();
        body_w = device_central.getWidth();
        left_w = device_btn_center.getWidth();

        canvas = new Canvas();
        // Width is the left side column, the body and the right clip laid side by side. Height is
        // the body height, so the side pieces must fit within it.
        battery = Bitmap.createBitmap(left_w + body_w + right_btn_w, body_h, Bitmap.Config.ARGB_8888);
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
     * Negative levels are clamped to 0. At level 0 none of the colour bands match, so the paint
     * keeps its previous colour.
     */
    public void setLevel(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 0 && level <= 5) {
            fill_paint.setColor(Color.RED);
        } else if (level > 5 && level <= 20) {
            fill_paint.setColor(Color.YELLOW);
        } else if (level > 20 && level <= 100) {
            fill_paint.setColor(0xAA46FA46);
        }

        // Clearing first removes the previous fill; otherwise a lower level would still show the
        // old, taller fill.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(device_btn_top, 0, 0, bitmap_paint);
        canvas.drawBitmap(device_btn_center, 0, device_btn_top_h, bitmap_paint);
        canvas.drawBitmap(device_btn_bottom, 0, device_btn_top_h + device_btn_center_h, bitmap_paint);
        canvas.drawBitmap(device_central, left_w, 0, bitmap_paint);
        canvas.drawBitmap(device_clip_right, left_w + body_w, 0, bitmap_paint);

        // Top edge of the fill, measured from the top. With body_h 200 and level 30, 200*70/100 = 140,
        // so rows 140–200 are filled. Integer division truncates.
        int body_rect_height = body_h * (100 - level) / 100;
        RectF body_rect = new RectF(left_w, body_rect_height, left_w + body_w, body_h);
        canvas.drawRoundRect(body_rect, 0, 0, fill_paint);

        // The fill also covers the centre side piece when its top edge rises above that piece's
        // bottom edge, which is device_btn_top_h + device_btn_center_h.
        if (body_rect_height < device_btn_top_h + device_btn_center_h) {
            RectF btn_rect;
            // A partial fill starts at the body's fill line, because top_tevice_btn plus the
            // difference equals body_rect_height. For example, with top 50, centre 100 and fill
            // top 90, rows 90 to 150 are filled. Otherwise the whole centre piece, rows 50 to 150,
            // is filled.
            if (body_rect_height > device_btn_top_h) {
                int top_tevice_btn = device_btn_top_h + device_btn_center_h;
                btn_rect = new RectF(0, top_tevice_btn + (body_rect_height - top_tevice_btn), left_w, device_btn_top_h + device_btn_center_h);
            } else {
                btn_rect = new RectF(0, device_btn_top_h, left_w, device_btn_top_h + device_btn_center_h);
            }
            canvas.drawRoundRect(btn_rect, 0, 0, fill_paint);

        }

        // The button graphic is drawn last so that it stays visible on top of the fill.
        canvas.drawBitmap(device_central_btn, left_w, 0, bitmap_paint);
    }

    /**
     * Returns the same Bitmap instance every time; the next setLevel redraws it in place.
     */
    public Bitmap getBitmap() {
        return battery;
    }
}
