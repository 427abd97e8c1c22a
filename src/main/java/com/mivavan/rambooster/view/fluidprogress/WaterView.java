/*
 * Fills a view with a coloured background and two wave layers whose level rises from empty to
 * _curRAM / _totalRAM of the height. startAnimation snapshots start and end values and runs the
 * first tick. Each tick evaluates the fill fraction, colour and elapsed time, passes them to the
 * background, the listener and both Water objects, and reschedules itself on a private looper
 * thread. pauseAnimation and resumeAnimation keep that thread, stopAnimation ends it, and reset
 * empties the view.
 */
package com.mivavan.rambooster.view.fluidprogress;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.belrolia.rambooster.R;

public class WaterView extends View {
	/**
	 * Drawn in order; the second is offset by π/4 in phase so the two surfaces do not line up.
	 */
	private Water[] _waters = new Water[2];
	private long _totalRAM;
	private long _curRAM;
	private boolean _lock = false;
	// color information {0:blue,55:green,70:yellow,85:orange,100:red}
	private final int[] COLORS = { 0xFF29A1CE, 0xFF13B47D, 0xFFBF9A40,
			0xFFC97E4C, 0xFFC65858 };

	// animation
	private Runnable _animation = new Runnable() {
		public void run() {
			anim();
		}
	};
	private boolean _aniStarted = false;
	private AnimationInfo _aniInfo = new AnimationInfo();
	private UpdateAnimationThread _thread = new UpdateAnimationThread();
	private static final long ANIMATION_DURATION = 2000;

	private Drawable _background;

	public WaterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The handler is created inside run() on the new thread. Until that happens, addDelay waits
		// for it and removeRunable does nothing.
		_thread.start();
		// Through the context, so a view made in code (attrs null) gets the defaults.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.WaterView);
		if (a != null) {
			// the first water
			Water water1 = new Water();
			_waters[0] = water1;
			// the second water
			Water water2 = new Water();
			water2.setPhaseAngle(Math.PI / 4);
			_waters[1] = water2;
			// background
			_background = new ColorDrawable(COLORS[0]);
			a.recycle();
		}
	}

	public WaterView(Context context) {
		this(context, null);
	}

	public WaterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * AnimationInfo.start divides by this, so set it and the current value before startAnimation.
	 */
	protected void setTotalRAM(long totalMem) {
		this._totalRAM = totalMem;
	}

	protected void setCurrentRAM(long curRAM) {
		this._curRAM = curRAM;
	}

	/**
	 * Water columns are laid out only here, so the waves follow the view's size and are rebuilt on
	 * every resize.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		for (Water water : _waters) {
			water.onSizeChanged(w, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(_background != null){
			_background.setBounds(0, 0, getWidth(), getHeight());
			_background.draw(canvas);
		}
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		for (Water water : _waters) {
			water.draw(canvas);
		}
	}

	/**
	 * The first tick runs immediately on the calling thread and later ones on the worker.
	 */
	protected void startAnimation() {
		_aniStarted = true;
		for (Water water : _waters) {
			water.resetAmplitude();
		}
		_aniInfo.start();
		anim();
	}
	
	/**
	 * Acts only when not running and after start has run once; the clock is not restarted, so a
	 * pause longer than the remaining duration resumes at the end level.
	 */
	public void resumeAnimation(){
		if (!_aniStarted && _aniInfo._inited){
			_aniStarted = true;
        	anim();
		}
	}
	
	/**
	 * Puts both surfaces back at the bottom edge and the background back to the first colour;
	 * _aniStarted and the stored start and end values are left unchanged.
	 */
	public void reset(){
		_curRAM = 0;
    	_background = new ColorDrawable(COLORS[0]);
    	if (_thread != null && _thread.isAlive()){
    		_thread.removeRunable(_animation);
    	}
    	for (Water w : _waters){
    		w.setWaterHeight(getHeight());
    	}
    	invalidate();
    }

	/**
	 * Each tick requests a redraw, advances the waves, and reschedules itself. This gives roughly
	 * 10 ticks per second until the callback is removed. A dead thread is replaced, and the
	 * first post waits for a fresh thread's handler.
	 */
	private void anim() {
		// After the first call this runs on the worker thread, where only postInvalidate may
		// request a redraw.
		postInvalidate();
		refresh();
		if (_thread == null || !_thread.isAlive()) {
			_thread = new UpdateAnimationThread();
		}
		if (!_thread.isAlive()) {
			_thread.start();
		}
		_thread.addDelay(_animation, 100);
	}

	OnBackgroundListener mOnBackgroundListener;

	public void setOnBackgroundListener(
			OnBackgroundListener onBackgroundListener) {
		mOnBackgroundListener = onBackgroundListener;
	}
	
	private void refresh() {
		FluidMotionValue value = _aniInfo.evaluate();
		if (value != null) {
			// The cast holds because _background is only ever assigned ColorDrawable instances; a
			// new drawable is made only on a colour change, but the listener hears every tick.
			if (value._color != ((ColorDrawable)_background).getColor()){
				_background = new ColorDrawable(value._color);
			}
			if (mOnBackgroundListener != null) {
				mOnBackgroundListener.onChanged(value._color);
			}
			for (Water water : _waters) {
				if (water != null) {
					water.update(value._fluidHeight, value._elapseTime);
				}
			}
		}
	}

	/**
	 * Restores full wave amplitude, so the surfaces slosh again and then damp down in
	 * Water.update.
	 */
	public void onCommotion() {
		if (!_lock) {
			for (Water water : _waters) {
				water.resetAmplitude();
			}
		}
	}

	protected boolean isAnimationOn() {
		return _aniStarted;
	}

	public void pauseAnimation(){
		_aniStarted = false;
		if (_thread != null && _thread.isAlive()) {
			_thread.removeRunable(_animation);
		}
	}
	
	public void stopAnimation() {
		_aniStarted = false;
		if (_thread != null && _thread.isAlive()) {
			_thread.removeRunable(_animation);
			_thread.quitLooper();
			// a quitting looper drops new posts, so the next anim() starts a new thread at once
			_thread = null;
		}
	}

	private class AnimationInfo {
		private FluidMotionValue _startValue;
		private FluidMotionValue _endValue;

		protected long _startTime;
		protected long _duration;
		protected boolean _inited = false;

		protected void start() {
			_startTime = System.currentTimeMillis();
			// Duration scales with the fill: 3 of 4 units of RAM gives 0.75 × 2000 = 1500 ms, and
			// a zero _curRAM gives 0 ms, so evaluate returns the end value at once.
			_duration = (long) ((_curRAM * 1.0f / _totalRAM) * ANIMATION_DURATION);
			float startPercent = 0;
			float endPercent = _curRAM * 1.0f / _totalRAM;
			int startColor = COLORS[0];
			int endColor = calColor(endPercent);
			_startValue = new FluidMotionValue(getHeight(), 0, startPercent,
					startColor);
			// Fluid height is the surface's y from the top: an 800-pixel view at 0.75 gives 200.
			_endValue = new FluidMotionValue((int) (getHeight() * (1 - endPercent)),
					_duration, endPercent, endColor);
			_inited = true;
		}

		protected float getAnimationFraction() {
			long runningTime = System.currentTimeMillis() - _startTime;
			if (runningTime < _duration) {
				return (1.0f * runningTime) / _duration;
			}
			return 1.0f;
		}

		protected FluidMotionValue evaluate() {
			FluidMotionValue value;
			float fraction = getAnimationFraction();
			long elapsedTime = System.currentTimeMillis() - _startTime;
			// Linear in time: halfway through 1500 ms with end 0.75, the fraction is 0.5, percent
			// 0.375 and height 500 in an 800-pixel view.
			if (elapsedTime < _duration) {
				float percent = (_startValue._percent
						+ (_endValue._percent - _startValue._percent) * fraction);
				int fluidHeight = (int) (getHeight() * (1 - percent));
				int color = calColor(percent);
				value = new FluidMotionValue(fluidHeight, elapsedTime, percent,
						color);
			} else {
				// Past the duration the stored end value is reused and refreshed, with height
				// taken from the current view height so a resize is followed.
				_endValue._elapseTime = elapsedTime;
				_endValue._fluidHeight = (int) (getHeight() * (1 - _endValue._percent));
				value = _endValue;
			}
			return value;
		}

	}

	private class FluidMotionValue {
		protected int _fluidHeight;
		protected long _elapseTime;
		protected float _percent;
		protected int _color;

		protected FluidMotionValue(int height, long time, float percent,
				int color) {
			_fluidHeight = height;
			_elapseTime = time;
			_percent = percent;
			_color = color;
		}
	}

	/**
	 * Percent is rounded to a whole number; exact stops use COLORS directly, and values between
	 * stops blend their neighbours, e.g. 62 is 7/15 of the way from COLORS[1] to COLORS[2].
	 */
	private int calColor(float percent) {
		int p = (int) (percent * 100 + 0.5f);
		int endColor;
		if (p == 0) {
			endColor = COLORS[0];
		} else if (p == 55) {
			endColor = COLORS[1];
		} else if (p == 70) {
			endColor = COLORS[2];
		} else if (p == 85) {
			endColor = COLORS[3];
		} else if (p == 100) {
			endColor = COLORS[4];
		} else if (p > 0 && p < 55) {
			endColor = (Integer) new ArgbEvaluator().evaluate(p * 1.0f / 55.0f,
					COLORS[0], COLORS[1]);
		} else if (p > 55 && p < 70) {
			endColor = (Integer) new ArgbEvaluator().evaluate(
					(p - 55) * 1.0f / 15.0f, COLORS[1], COLORS[2]);
		} else if (p > 70 && p < 85) {
			endColor = (Integer) new ArgbEvaluator().evaluate(
					(p - 70) * 1.0f / 15.0f, COLORS[2], COLORS[3]);
		} else {
			endColor = (Integer) new ArgbEvaluator().evaluate(
					(p - 85) * 1.0f / 15.0f, COLORS[3], COLORS[4]);
		}
		return endColor;
	}

	public interface OnBackgroundListener {
		void onChanged(int color);
	}

	/**
	 * Owns a Looper, so the animation runnable runs on this thread rather than on the main thread.
	 */
	private class UpdateAnimationThread extends Thread {
		private Handler _handler;

		@Override
		public void run() {
			Looper.prepare();
			synchronized (this) {
				_handler = new Handler();
				notifyAll();
			}
			Looper.loop();
		}

		protected void addDelay(Runnable r, long time) {
			// A thread just started may not have its handler yet: wait for it, so the post is kept.
			synchronized (this) {
				while (_handler == null && isAlive()) {
					try {
						wait();
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			if (_handler != null) {
				_handler.postDelayed(_animation, 100);
			}
		}
		
		protected void removeRunable(Runnable r){
			if (_handler != null){
				_handler.removeCallbacks(_animation);
			}
		}

		protected void quitLooper() {
			if (_handler != null) {
				// The quit is posted so it runs on this thread's own looper after messages already
				// due.
				_handler.post(new Runnable() {
					@Override
					public void run() {
						Looper.myLooper().quit();
					}
				});
			}
		}
	}
}
