package ata.crayfish.casino.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import ata.common.widget.CustomFontTextView;

/**
 * A SeekBar that draws a text label over itself.
 *
 */
public class LabeledSeekBar extends SeekBar {

	/**
	 * The label is never added to a layout. It is measured and laid out once, and only drawn by
	 * hand in onDraw.
	 */
	private final TextView label;

	public LabeledSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		label = new CustomFontTextView(context);
		label.setText("Hello, World!");
		label.setBackgroundDrawable(new ColorDrawable(0x0FF00000));
		label.setWidth(100);
		label.setHeight(100);
		// A view outside any layout is drawn at the bounds it is given here.
		label.measure(0, 0);
		label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// save/restore keeps the translation from affecting later drawing. The offset lines the
		// label up with the start of the track.
		canvas.save();
		// Offset the label by the padding and the thumb offset.
		canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
		label.draw(canvas);
		canvas.restore();
	}
}
