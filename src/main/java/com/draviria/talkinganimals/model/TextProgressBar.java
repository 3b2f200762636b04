/*
 * Progress bar in the platform's horizontal style that draws its text, black and 14 dp, centred
 * over the bar after the bar itself is drawn.
 */
package com.draviria.talkinganimals.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that draws a text centred over the bar.
 */
public class TextProgressBar extends ProgressBar {

	private String text = "";
	private Paint textPaint;

	public TextProgressBar(Context context) {
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		init();
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		init();
	}

	private void init() {
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		// 14 scaled by density: a density of 2 gives 28 pixels.
		textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
	}

	/**
	 * invalidate triggers onDraw, which uses the new text.
	 */
	public synchronized void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Centres the glyph bounds, not the baseline. For a height of 40 and bounds from -20 to 0,
		// centerY is -10, so the baseline y is 30.
		float x = getWidth() / 2f - bounds.centerX();
		float y = getHeight() / 2f - bounds.centerY();
		canvas.drawText(text, x, y, textPaint);
	}
}
