/*
 * Base for elements positioned by hand: public position, size, pressed flag and click listener,
 * plus an antialiased, dithered paint, with drawing and bounds left to subclasses.
 */
package com.mivavan.rambooster.view.fluidprogress;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public abstract class Component {
	public int _width;
	public int _height;
	public boolean _pressed = false;
	public Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public View.OnClickListener _listener;
	public int _x;
	public int _y;

	{
		_paint.setDither(true);
	}

	/**
	 * Hit test with all four edges inclusive.
	 */
	public boolean intersect(float x, float y) {
		return x >= _x && _x + _width >= x && y >= _y && _y + _height >= y;
	}

	public abstract void draw(View view, Canvas canvas);

	public abstract void setBounds(float progress);
}
