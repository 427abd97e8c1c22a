/*
 * Button component that draws an icon, or its pressed variant while _pressed is set, with an
 * optional horizontally centred caption under it.
 */
package com.mivavan.rambooster.view.fluidprogress;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

public class BottomButton extends Component {

	public String _text;
	public Drawable _icon;
	public Drawable _iconPressed;
	public Drawable _background;

	protected int _textColor;
	protected int _textColorPressed;
	protected float _textSize;

	public BottomButton() {
		super();
	}

	public BottomButton(String text, Drawable icon, Drawable iconPressed, View.OnClickListener listener) {
		_text = text;
		_icon = icon;
		_iconPressed = iconPressed;
		_listener = listener;
	}

	@Override
	public void draw(View view, Canvas canvas) {
		// When the chosen icon is null, nothing is drawn, not even the caption.
		Drawable draw = _pressed ? _iconPressed : _icon;
		if (draw != null) {
			draw.draw(canvas);

			if (!TextUtils.isEmpty(_text)) {
				_paint.clearShadowLayer();
				_paint.setTextSize(_textSize);
				_paint.setColor(_pressed ? _textColorPressed : _textColor);
				_paint.setTextAlign(Paint.Align.CENTER);
				Rect r = new Rect();
				// The height of "A" serves as a line height, so the caption baseline sits two such
				// heights below the icon's bottom edge.
				_paint.getTextBounds("A", 0, 1, r);
				canvas.drawText(_text, _x + _width / 2f, draw.getBounds().bottom + r.height() * 2, _paint);
			}
		}
	}

	@Override
	public void setBounds(float progress) {
		// The icon is a square of width/1.61, centred horizontally with its top at _y. For
		// example, a width of 161 gives a 100 px icon inset 30 px on each side.
		int iconSize = (int) (_width / 1.61f);
		if (_icon != null) {
			if (_iconPressed != null) {
				_iconPressed.setBounds(_x + (_width - iconSize) / 2, _y, _x + (_width + iconSize) / 2, _y + iconSize);
			}
			_icon.setBounds(_x + (_width - iconSize) / 2, _y, _x + (_width + iconSize) / 2, _y + iconSize);
		}
	}
}
