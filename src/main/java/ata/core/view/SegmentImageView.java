/*
 * Shows a source bitmap only inside a pie-shaped sector that starts at twelve o'clock and grows
 * clockwise to the current sweep angle. init decodes the image named by the image_id attribute and
 * prepares three paints. onMeasure sizes the view to that bitmap plus padding. onSizeChanged,
 * setImageRes and setSweepAngle all call update, which keeps an offscreen bitmap of the view's
 * size and changes only the part of it that the angle moved. onDraw just copies that bitmap, so
 * update must have run at a non-zero size before the first draw.
 */
package ata.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ata.core.R;

public class SegmentImageView extends View {
	
	private Bitmap source;
	private Bitmap result;
	private Canvas resultCanvas;
	/**
	 * In Android arc coordinates 0 degrees points to three o'clock and angles grow clockwise, so
	 * -90 starts the sector at twelve o'clock.
	 */
	private final float START_ANGLE = -90;
	/**
	 * The angle already painted into result; update compares it with sweepAngle to decide whether
	 * to paint more or erase.
	 */
	private float drawnSweepAngle = 0;
	private float sweepAngle = 0;
	private RectF coveringOval;
	private Paint blackPaint;
	private Paint clearPaint;
	private Paint maskPaint;
	
	public SegmentImageView(Context context) {
		super(context);
		init(context, null);
	}
	
	public SegmentImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public SegmentImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		blackPaint.setColor(Color.BLACK);
		
		clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clearPaint.setColor(Color.TRANSPARENT);
		// Drawing the fully transparent colour with SRC_OUT leaves nothing where the arc falls, so
		// an arc drawn with this paint erases those pixels of result.
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		
		maskPaint = new Paint();
		// With SRC_IN the source bitmap is kept only where result already has pixels, that is,
		// inside the black sector just drawn.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SegmentImageView, 0, 0);
		try {
			// Resource id 0 is the default when the attribute is absent.
			int id = a.getResourceId(R.styleable.SegmentImageView_image_id, 0);
			source = BitmapFactory.decodeResource(getResources(), id);
		}
		finally {
			a.recycle();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getPaddingLeft() + getPaddingRight() + source.getWidth();
		int height = getPaddingTop() + getPaddingBottom() + source.getHeight();
		
		width = resolveSizeAndState(width, widthMeasureSpec, 0);
		height = resolveSizeAndState(height, heightMeasureSpec, 0);
		
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(result, 0, 0, null);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		update();
	}
	
	public void setImageRes(int resId) {
		source = BitmapFactory.decodeResource(getResources(), resId);
		if (result != null) {
			result.recycle();
			result = null;
		}
		// With result released and the drawn angle reset, update rebuilds the whole sector for the
		// new image at the current sweep angle.
		drawnSweepAngle = 0;
		update();
		requestLayout();
		invalidate();
	}
	
	public void setSweepAngle(float angle) {
		sweepAngle = angle;
		update();
		invalidate();
	}
	
	private void update() {
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0) {
			return;
		}
		// A new bitmap starts empty, so drawnSweepAngle is reset and the next step repaints the
		// full sector.
		if (result == null || w != result.getWidth() || h != result.getHeight()) {
			if (result != null) {
				result.recycle();
			}
			result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			resultCanvas = new Canvas(result);
			int wh = w / 2;
			int hh = h / 2;
			// Half the diagonal, rounded up, so the circle around the centre covers the corners:
			// for a 100x60 view, wh=50 and hh=30 give sqrt(3400)≈58.3, so the radius is 59.
			int radius = (int) Math.ceil(Math.sqrt(wh * wh + hh * hh));
			coveringOval = new RectF(wh - radius, hh - radius, wh + radius, hh + radius);
			drawnSweepAngle = 0;
		}
		if (sweepAngle > drawnSweepAngle) {
			// Growing repaints the whole sector from the start angle, then masks the source into
			// it; pixels that were already shown are simply drawn again.
			resultCanvas.drawArc(coveringOval, START_ANGLE, sweepAngle, true, blackPaint);
			resultCanvas.drawBitmap(source, 0, 0, maskPaint);
		}
		else if (sweepAngle < drawnSweepAngle) {
			// Shrinking erases only the slice between the new and old angles: going from 270 to 90
			// clears 180 degrees starting at 0, the three o'clock position.
			resultCanvas.drawArc(coveringOval, START_ANGLE + sweepAngle, drawnSweepAngle - sweepAngle, true, clearPaint);
		}
		drawnSweepAngle = sweepAngle;
	}

}
