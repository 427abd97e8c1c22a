/*
 * Draws one line of text centred on (_x, _y) unless _progressWorking is set, and answers touches
 * against a box built around that text in setBounds.
 */
package com.mivavan.rambooster.view.fluidprogress;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

public class Text extends Component {
	public float _textSize;
	public int _color;
	public String _text;
	public boolean _progressWorking = false;
	private Rect _textBounds = new Rect();

	@Override
	public void draw(View view, Canvas canvas) {
		if (!_progressWorking) {
			_paint.setColor(_color);
			_paint.setTextAlign(Paint.Align.CENTER);
			_paint.setTextSize(_textSize);
			canvas.drawText(_text, _x, _y, _paint);
		}
	}
	
	@Override
	public void setBounds(float density) {
		// initialize the touch area from the text bounds
		_paint.setTextSize(_textSize);
		Rect bounds = new Rect();
		if (!TextUtils.isEmpty(_text)){
			_paint.getTextBounds(_text, 0, _text.length(), bounds);
			// The box is slightly wider than the text: width 90 at _x 100 gives left 50 and right
			// 150.
			_textBounds.left = (int) (_x - bounds.width() / 1.8f + 0.5f);
			_textBounds.right = (int) (_x + bounds.width() / 1.8f + 0.5f);
			_textBounds.top = _y - bounds.height() / 2;
			// _y moves down by the text height between top and bottom, so each call shifts the
			// text again; with _y 40 and height 20 the box spans 30 to 70 and _y becomes 60.
			_y += bounds.height();
			_textBounds.bottom = _y + bounds.height() / 2;
		}
	}

	@Override
	public boolean intersect(float x, float y) {
		if (_textBounds.contains((int) x, (int) y)){
			return true;
		}
		return false;
	}
	
	
}
