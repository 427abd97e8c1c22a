/*
 * Draws a circular percentage gauge inside the inherited _x, _y, _width, _height rect using the
 * shared inherited _paint. When idle it shows _progress trimmed to a clockwise arc of _percent
 * from twelve o'clock, with the number, a raised "%" and two optional caption lines. When working
 * it shows two counter-rotating drawables and optional _secondText, or two notification lines
 * instead while _notificating is set. setBounds must run before draw so the foreground drawables
 * have a size.
 */
package com.mivavan.rambooster.view.fluidprogress;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

public class Progress extends Component {
	public Drawable _background;// 背景
	public Drawable _progress;// 进度条
	/**
	 * Both spinner drawables cover the whole component rect; the first turns by +_angle and the
	 * second by -_angle about the centre, so they counter-rotate.
	 */
	public Drawable _workingProgress1;
	public Drawable _workingProgress2;
	public Drawable _progressPressed;
	/**
	 * Degrees, as Canvas.rotate takes them; never changed here, so any spinning comes from whoever
	 * writes it between draws.
	 */
	public float _angle;
	/**
	 * A fraction, not a percent: 0.3 prints "30" and keeps 108 of the 360 degrees of the arc.
	 */
	public float _percent;
	public float _bigTextSize;
	public float _smallTextSize;
	public int _bigTextColor;
	public int _smallTextColor;
	public String _text;
	public String _secondText;
	public String _unit;
	public String _notification;
	public String _notificationContent;
	public int _notiColor;
	private boolean _working = false;
	public boolean _notificating = false;
	private boolean _firstFrame = false;
	
	public Progress() {
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void draw(View view, Canvas canvas) {
		if (_background != null) {
			_background.setBounds(_x, _y, _x + _width,
					_y + _height);
			_background.draw(canvas);
		}
		if(_working){
			if(_notificating){
				if (!TextUtils.isEmpty(_notification)&&!TextUtils.isEmpty(_notificationContent)){
					_paint.reset();
					_paint.setAntiAlias(true);
					_paint.setDither(true);
					_paint.setTextSize(_smallTextSize);
					_paint.setTextAlign(Paint.Align.CENTER);
					_paint.setColor(_notiColor);
					Rect bounds = new Rect();
					// Bounds come from the first two characters only; the first line's baseline
					// sits one such text height above the centre, the second line's one content
					// height below.
					_paint.getTextBounds(_notification, 0, 2, bounds);
					canvas.drawText(_notification, _x + _width / 2.0f, (_y
							+ _height / 2.0f - bounds.height())
							, _paint);
					_paint.setTextSize(_bigTextSize / 1.61f);
					_paint.getTextBounds(_notificationContent, 0, _notificationContent.length(), bounds);
					canvas.drawText(_notificationContent, _x + _width / 2.0f, (_y
							+ _height / 2.0f + bounds.height())
							, _paint);
				}
			}else {
				if(_firstFrame){
					// The layer works as in the idle branch, but the whole inscribed oval is
					// cleared here, so only what _progress paints outside that oval reaches the
					// screen.
					int sc = canvas.saveLayer(_x,_y,_x+_width,_y+_height,null,Canvas.MATRIX_SAVE_FLAG
							| Canvas.CLIP_SAVE_FLAG
							| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
							| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
							| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
					if (_pressed) {
						_progress.setAlpha(200);
					} else {
						_progress.setAlpha(255);
					}
					_progress.draw(canvas);
					_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					_paint.setColor(0xFF424242);
					RectF rect = new RectF(_x, _y, _x + _width, _y + _height);
					canvas.drawArc(rect, 270, 360, true, _paint);
					canvas.restoreToCount(sc);
					
					// This happens once per entry into the working state; later frames go straight
					// to the spinners.
					_firstFrame = false;
				}
				
				if (_workingProgress1 != null) {
					canvas.save();
					canvas.rotate(_angle,_x + _width / 2.0f, _y + _height / 2.0f);
					_workingProgress1.draw(canvas);
					canvas.restore();
				}
				if (_workingProgress2 != null) {
					canvas.save();
					canvas.rotate(-_angle,_x + _width / 2.0f, _y + _height / 2.0f);
					_workingProgress2.draw(canvas);
					canvas.restore();
				}
				if (!TextUtils.isEmpty(_secondText)){
					_paint.reset();
					_paint.setAntiAlias(true);
					_paint.setDither(true);
					_paint.setTextSize(_bigTextSize / 2.0f);
					_paint.setTextAlign(Paint.Align.CENTER);
					_paint.setColor(_smallTextColor);
					Rect bounds = new Rect();
					_paint.getTextBounds(_secondText, 0, 2, bounds);
					// Adding half the text height to the centre puts the line's vertical middle
					// roughly on the component centre.
					canvas.drawText(_secondText, _x + _width / 2.0f, (_y
							+ _height / 2.0f + bounds.height() / 2.0f), _paint);
				}
			}
		}else{
			if (_progress != null) {
				// The offscreen layer limits the CLEAR wedge below to the freshly drawn _progress
				// pixels, so the background already on the canvas is not punched through.
				int sc = canvas.saveLayer(_x,_y,_x+_width,_y+_height,null,Canvas.MATRIX_SAVE_FLAG
                    | Canvas.CLIP_SAVE_FLAG
                    | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                    | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                    | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
				if (_pressed) {
					_progress.setAlpha(200);
				} else {
					_progress.setAlpha(255);
				}
				_progress.draw(canvas);
				_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				_paint.setColor(0xFF424242);
				RectF rect = new RectF(_x, _y, _x + _width, _y + _height);
				// Clears counterclockwise from twelve o'clock over the unfilled share: for
				// _percent 0.3 the sweep is -252 degrees, leaving the 108-degree clockwise wedge
				// from the top.
				canvas.drawArc(rect, 270, 360 * -(1 - _percent), true, _paint);
                canvas.restoreToCount(sc); 
		}
	
			// The reset also drops the CLEAR transfer mode set above, which would otherwise erase
			// the text.
			_paint.reset();
			_paint.setAntiAlias(true);
			_paint.setDither(true);
			_paint.setTextSize(_bigTextSize);
			_paint.setTextAlign(Paint.Align.CENTER);
			_paint.setShadowLayer(0.6f, 0, 1, Color.BLACK);
			_paint.setColor(_bigTextColor);

			// Two digits at least: 0.07 gives "07" and 1.0 gives "100"; the cast truncates, so
			// 0.999 shows "99".
			String per = String.format("%02d", (int) (_percent * 100));
			Rect bounds = new Rect();
			canvas.drawText(per, _x + _width / 2.0f, _y + _height / 2.0f, _paint);
			_paint.getTextBounds(per, 0, 2, bounds);
			int height = bounds.height();
			int width = bounds.width();

			_paint.setTextSize(_bigTextSize / 1.61f);
			_paint.setTextAlign(Paint.Align.LEFT);
			// The smaller sign starts just right of the measured digits, and its baseline is half
			// the digit height above the number's, so it sits raised.
			canvas.drawText("%", _x + ((_width + width) / 2.0f), _y + ((_height - height) / 2.0f), _paint);
			if (!TextUtils.isEmpty(_text)) {
				_paint.clearShadowLayer();
				_paint.setTextSize(_smallTextSize);
				_paint.setTextAlign(Paint.Align.CENTER);
				_paint.setColor(_smallTextColor);
				_paint.getTextBounds(_text, 0, 1, bounds);
				// Height comes from the first character alone; with a 200-pixel gauge and a
				// 20-pixel glyph height, _text lands 130 pixels below _y and "RAM" 170 pixels
				// below.
				canvas.drawText(_text, _x + _width / 2.0f, _y
						+ 1.5f * (_height / 2.0f - bounds.height())
						+ bounds.height() / 2.0f, _paint);
				canvas.drawText("RAM", _x + _width / 2.0f, _y
						+ 1.5f * (_height / 2.0f + bounds.height())
						- bounds.height() / 2.0f, _paint);
			}
		}
	}

	/**
	 * draw sizes only the background itself, so this must run after any move or resize.
	 */
	@Override
	public void setBounds(float density) {
		if (_progress != null) {
			_progress.setBounds(_x, _y, _x + _width,
					_y + _height);
		}
		if (_workingProgress1 != null) {
			_workingProgress1.setBounds(_x, _y, _x + _width,
					_y + _height);
		}
		if (_workingProgress2 != null) {
			_workingProgress2.setBounds(_x, _y, _x + _width,
					_y + _height);
		}
	}

	/**
	 * Always clears _notificating, so a notification has to be switched on after this call;
	 * entering work arms _firstFrame for a single frame.
	 */
	public void setWorkingState(boolean working) {
		_working = working;
		_notificating = false;
		if(_working){
			_firstFrame = true;
		}else{
			_firstFrame = false;
		}
	}
	

}
