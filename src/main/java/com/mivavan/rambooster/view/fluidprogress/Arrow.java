/*
 * Draws the arrow drawable only while _progressWorking is false, and it never reports a touch hit.
 */
package com.mivavan.rambooster.view.fluidprogress;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Bottom arrow
 * 
 */
public class Arrow extends Component {
	public Drawable _resource;
	public boolean _progressWorking = false;

	@Override
	public void draw(View view, Canvas canvas) {
		if (!_progressWorking) {
			// A _y of 0 means layout never placed the arrow, so it falls back to 1.8/3 of the view
			// height and rebuilds bounds.
			if (_y == 0) {
				_y = (int) (view.getHeight() * 1.8f / 3f);
				setBounds(1);
			}
			_resource.draw(canvas);
		}
	}

	@Override
	public void setBounds(float progress) {
		_resource.setBounds(_x, _y, _x + _width, _y + _height);
	}

	@Override
	public boolean intersect(float x, float y) {
		return false;
	}
}
