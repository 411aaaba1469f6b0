/*
 * A ring-shaped percentage gauge. setPower stores a clamped whole percent and redraws. onDraw
 * paints a grey full ring, then a coloured arc for the percent starting at the top, then the
 * percent text centred in the ring.
 */
package com.dormezo.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dormezo.app.R;

public class CircleProgress extends View {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();
	private int power;

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Parses, rounds and clamps to 0..100: "57.6" becomes 58 and "150" becomes 100, while null or
	 * non-numeric text becomes 0.
	 */
	public void setPower(String power) {
		try {
			this.power = Math.max(0, Math.min(100, Math.round(Float.parseFloat(power.trim()))));
		} catch (Exception e) {
			this.power = 0;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 10;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Subtracting the stroke keeps the ring inside the view. For 200x100: size 100, stroke 10
		// and r 45, so the stroke's outer edge reaches 50 from the centre.
		float r = (size - stroke) / 2;
		oval.set(cx - r, cy - r, cx + r, cy + r);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(getResources().getColor(R.color.header_bg));
		// Starts at -90 degrees, the top, and sweeps clockwise; power 25 sweeps 90 degrees.
		canvas.drawArc(oval, -90, 360 * power / 100f, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(size / 4);
		paint.setTextAlign(Paint.Align.CENTER);
		// Moving the baseline by half of ascent plus descent centres the text vertically on cy.
		canvas.drawText(power + "%", cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
	}
}
