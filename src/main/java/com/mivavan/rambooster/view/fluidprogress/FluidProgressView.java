/*
 * Custom view drawing a RAM gauge out of three Component objects (gauge, bouncing arrow and
 * caption), kept in a SparseArray under fixed keys and placed by hand in onSizeChanged. Touches
 * are hit-tested against each component. A release fires the touched component's listener and then
 * an optional listener for the whole view. Callers set total and used RAM, then start() animates
 * the gauge fill, after which the arrow bounces. startWorking() spins the gauge and locks touches
 * until stopWorking() restores it, either at once or after fading a notification in and out. An
 * attached WaterView mirrors the RAM values, visibility changes and start.
 */
package com.mivavan.rambooster.view.fluidprogress;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.belrolia.rambooster.R;

/**
 * Start progress, show water
 *
 */

public class FluidProgressView extends View {

    /**
     * Keys into _components. Layout, drawing and touch handling loop i from 0 to size()-1 and call
     * get(i), which reaches every part only because the keys are exactly 0, 1 and 2.
     */
    private static final int INDEX_PROGRESS = 0, INDEX_ARROW = 1, INDEX_TEXT = 2;

    /**
     * Places the gauge's vertical centre at h - h/1.61, about 38% of the way down the view.
     */
    private static final float GOLDEN_RATIO = 1.61f;
    /**
     * Duration of a fill to 100%. createAnimator scales it by the used fraction, so 50% used fills
     * in 1500 ms.
     */
    private static final long ANIMATION_DURATION = 3000;

    /**
     * The arrow, working and notification animators are built once on first use and then reused.
     * The progress animator is rebuilt on every start().
     */
    private ValueAnimator _animatorArrow, _animatorProgress, _animationNotification, _animationProgressWorking;

    private View.OnClickListener _onFluidClick;
    private WaterView _waterView;
    /**
     * Raw RAM figures as passed in. The caption divides each by 1024 three times, and the gauge
     * fraction is _curRAM / _totalRAM.
     */
    private long _totalRAM;
    private long _curRAM;
    private SparseArray<Component> _components = new SparseArray<Component>();
    /**
     * Set while the fill or working animation runs and until a notification finishes. While set,
     * onTouchEvent ignores every event.
     */
    private boolean _lock = false;
    /**
     * Key of the component hit on ACTION_DOWN, or -1 for none. It is reset on ACTION_UP.
     */
    private int _pressedIndex = -1;

    public FluidProgressView(Context context) {
        this(context, null);
    }

    public FluidProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FluidProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by their position in the FluidProgressView styleable. Reordering
        // that styleable changes which value lands in which field.
        // Through the context, so a view made in code (attrs null) gets the defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FluidProgressView);
        if (a != null) {
            // Progress view
            Progress progress = new Progress();
            progress._background = (a.getDrawable(12));
            progress._notification = (a.getString(10));
            progress._progress = (a.getDrawable(7));
            progress._progressPressed = (a.getDrawable(11));
            progress._bigTextColor = (a
                    .getColor(15, Color.WHITE));
            progress._smallTextColor = (a
                    .getColor(16, Color.WHITE));
            progress._bigTextSize = (a
                    .getDimension(13, 18));
            progress._smallTextSize = (a
                    .getDimension(14, 12));
            progress._workingProgress1 = (a
                    .getDrawable(8));
            progress._workingProgress2 = (a
                    .getDrawable(9));
            progress._secondText = (a.getString(1));
            // Initial size comes from the background's intrinsic size. onSizeChanged later
            // overwrites width and height with the square side.
            if (progress._background != null) {
                progress._width = (progress._background.getIntrinsicWidth());
                progress._height = (progress._background.getIntrinsicHeight());
            }
            _components.put(INDEX_PROGRESS, progress);

            // Arrow view
            Arrow arrow = new Arrow();
            // The arrow image is fixed in code rather than taken from attributes, and
            // onSizeChanged scales its intrinsic size.
            arrow._resource = getResources().getDrawable(R.drawable.arrow_ic);
            _components.put(INDEX_ARROW, arrow);

            // Text view
            Text text = new Text();
            text._text = a.getString(0);
            text._textSize = a.getDimension(3, 30);
            text._color = a.getColor(2, Color.WHITE);
            _components.put(INDEX_TEXT, text);

            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Bounding
        int paddingTop = w / 4;
        int paddingBottom = w / 4;

        // Progress view
        Progress progress = (Progress) _components.get(INDEX_PROGRESS);
        // The gauge is a square two-thirds of the view width, centred horizontally. For example,
        // w=600 and h=1000 give side 400, x=100 and y=(int)(1000-621.1-200)=178.
        progress._height = progress._width = (int) (w / 1.5f);
        progress._x = (w - progress._width) / 2;
        progress._y = (int) (h - h / GOLDEN_RATIO - progress._height / 2);

        // Calculate arrow size to match with progress defined size
        float scale = 1.0f * _components.get(INDEX_PROGRESS)._height
                / ((Progress) _components.get(INDEX_PROGRESS))._progress
                .getIntrinsicHeight();
        // Scale maps the progress drawable's intrinsic height to the gauge side, so the progress
        // drawable attribute must be set. The arrow gets the same factor to keep its proportion to
        // the gauge. For example, a 200 px drawable in a 400 px gauge gives scale 2, turning a
        // 40×60 arrow into 80×120.
        int arrowHeight = (int) (((Arrow) _components.get(INDEX_ARROW))._resource
                .getIntrinsicHeight() * scale);
        int arrowWidth = (int) (((Arrow) _components.get(INDEX_ARROW))._resource
                .getIntrinsicWidth() * scale);

        // Arrow view
        _components.get(INDEX_ARROW)._height = arrowHeight;
        _components.get(INDEX_ARROW)._width = arrowWidth;
        _components.get(INDEX_ARROW)._x = (w - arrowWidth) / 2;
        // The arrow's top sits half its height below the gauge's bottom. In the example that is
        // 178+400+40=618.
        _components.get(INDEX_ARROW)._y = _components.get(INDEX_PROGRESS)._y
                + _components.get(INDEX_PROGRESS)._height + arrowHeight / 2;

        // Text view
        _components.get(INDEX_TEXT)._x = w / 2;
        // x is set to the view centre. y is 1.8 arrow heights below the arrow's top, for example
        // 618+144=762.
        _components.get(INDEX_TEXT)._y = (int) (_components.get(INDEX_ARROW)._y + 1.8f * arrowHeight);

        // Bounds are rebuilt for every component, with argument 1, after all positions are set.
        for (int i = 0; i < _components.size(); i++) {
            _components.get(i).setBounds(1);
        }
    }

    /**
     * Draws in key order, so the gauge is painted first and the caption last, on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < _components.size(); i++) {
            _components.get(i).draw(this, canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (_lock) {
            return false;
        }
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            // Every component containing the point gets _pressed set, and _pressedIndex records
            // the last hit in key order.
            case MotionEvent.ACTION_DOWN: {
                for (int i = 0; i < _components.size(); i++) {
                    if (_components.get(i).intersect(x, y)) {
                        _pressedIndex = i;
                        _components.get(i)._pressed = true;
                        invalidate(_components.get(i));
                    }
                }
                // Returning true for every down claims the gesture, so this view receives the
                // matching up even when nothing was hit.
                return true;
            }
            // The listener fires only if the finger is still inside the pressed component, and it
            // receives null as the view. The press is then cleared and repainted.
            case MotionEvent.ACTION_UP: {
                if (_pressedIndex > -1) {
                    if (_components.get(_pressedIndex).intersect(x, y)) {
                        if (_components.get(_pressedIndex)._listener != null) {
                            _components.get(_pressedIndex)._listener.onClick(null);
                        }
                    }
                    _components.get(_pressedIndex)._pressed = false;
                    invalidate(_components.get(_pressedIndex));
                    _pressedIndex = -1;
                }
                // Check on-fluid-click event
                if (_onFluidClick != null) {
                    _onFluidClick.onClick(null);
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * On click any where inside Fluid Progress View region
     */
    public void setOnFluidClick(OnClickListener l) {
        _onFluidClick = l;
    }

    /**
     * On click on progress image
     */
    public void setOnProgressClick(OnClickListener l) {
        // The caption shares the listener, so tapping either the gauge or its text triggers it.
        _components.get(INDEX_PROGRESS)._listener = l;
        _components.get(INDEX_TEXT)._listener = l;
    }

    /**
     * Rebuilds the caption and fraction from both stored values. A total of 0 gives a fraction of
     * 0 instead of dividing by zero. For example, 2147483648 used of 4294967296 puts 2.0 and 4.0
     * in the caption and sets the fraction to 0.5.
     */
    public void setTotalRAM(long totalRAM) {
        _totalRAM = totalRAM;
        ((Progress) _components.get(INDEX_PROGRESS))._text = String.format(getContext().getString(R.string.progress),
                (_curRAM / 1024f / 1024 / 1024), (float) _totalRAM / 1024 / 1024 / 1024);
        ((Progress) _components.get(INDEX_PROGRESS))._percent = _totalRAM == 0 ? 0 : _curRAM * 1f / _totalRAM;

        if (_waterView != null) {
            _waterView.setTotalRAM(totalRAM);
        }
    }

    /**
     * Used RAM is total minus available, so setTotalRAM must come first. Otherwise _totalRAM is
     * still 0 and used becomes negative.
     */
    public void setAvaiRAM(long avaiRAM) {
        setCurrentRAM(_totalRAM - avaiRAM);
    }

    /**
     * Repeats setTotalRAM's rebuild, so the caption and fraction stay consistent whichever setter
     * runs last.
     */
    public void setCurrentRAM(long currentRAM) {
        _curRAM = currentRAM;
        ((Progress) _components.get(INDEX_PROGRESS))._text = String.format(getContext().getString(R.string.progress),
                (_curRAM / 1024f / 1024 / 1024), (float) _totalRAM / 1024 / 1024 / 1024);
        ((Progress) _components.get(INDEX_PROGRESS))._percent = _totalRAM == 0 ? 0 : _curRAM * 1f / _totalRAM;

        if (_waterView != null) {
            _waterView.setCurrentRAM(currentRAM);
        }
    }

    /**
     * Force update
     */
    public void update() {
        invalidate();
    }

    /**
     * Optional. With no water view, the RAM setters, start and the working and notification
     * transitions skip it.
     */
    public void attachWaterView(WaterView waterView) {
        _waterView = waterView;
    }

    /**
     * Start progress animation
     */
    public void start() {
        // A new fill animator with fresh listeners is built on each call, so its range and
        // duration reflect the RAM values at that moment.
        createAnimator();
        _animatorProgress.start();

        if (_waterView != null) {
            _waterView.startAnimation();
        }
    }

    /**
     * Create animation
     */
    private void createAnimator() {
        // The fraction animates from 0 to used/total, with a duration proportional to it. For
        // example, 75% used fills in 2250 ms.
        try {
            // Progress animator
            _animatorProgress = ValueAnimator.ofFloat(0, _curRAM * 1f / _totalRAM);
            _animatorProgress.setDuration((long) (_curRAM * 1f / _totalRAM * ANIMATION_DURATION));
            _animatorProgress.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Only the gauge rectangle is invalidated. The redraw runs later on the UI
                    // thread, so it sees the percent stored just below.
                    invalidate(_components.get(INDEX_PROGRESS)._x, _components.get(INDEX_PROGRESS)._y,
                            _components.get(INDEX_PROGRESS)._x + _components.get(INDEX_PROGRESS)._width,
                            _components.get(INDEX_PROGRESS)._y + _components.get(INDEX_PROGRESS)._height);

                    ((Progress) _components.get(INDEX_PROGRESS))._percent = (Float) animation
                            .getAnimatedValue();
                }
            });
            _animatorProgress.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // While the gauge fills, touches are ignored and any arrow bounce is ended.
                    _lock = true;
                    pauseArrowAnimation();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Once the fill completes, touches are accepted again and the arrow starts
                    // bouncing.
                    _lock = false;
                    startArrowAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Built once, taking the arrow's _y at that moment as the top of its range, so later size
     * changes don't move the range. It bounces down a quarter of the arrow's height and back every
     * 600 ms, forever. In the example it moves between 618 and 638.
     */
    private void startArrowAnimation() {
        if (_animatorArrow == null) {
            _animatorArrow = ValueAnimator.ofInt(_components.get(INDEX_ARROW)._y, _components.get(INDEX_ARROW)._y
                    + _components.get(INDEX_ARROW)._height / 4);
            _animatorArrow.setDuration(600);
            _animatorArrow.setRepeatCount(ValueAnimator.INFINITE);
            _animatorArrow.setRepeatMode(ValueAnimator.REVERSE);
            _animatorArrow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    _components.get(INDEX_ARROW)._y = ((Integer) animation
                            .getAnimatedValue()).intValue();
                    // setBounds copies the new _y into the drawable. The redraw rectangle spans
                    // from half an arrow height above to 1.5 heights below the top, which covers
                    // the old position too.
                    _components.get(INDEX_ARROW).setBounds(1);
                    invalidate(
                            _components.get(INDEX_ARROW)._x,
                            (int) (_components.get(INDEX_ARROW)._y - _components.get(INDEX_ARROW)._height * 0.5f),
                            _components.get(INDEX_ARROW)._x + _components.get(INDEX_ARROW)._width,
                            (int) (_components.get(INDEX_ARROW)._y + _components.get(INDEX_ARROW)._height * 1.5f));
                }
            });
        }
        _animatorArrow.start();
    }

    /**
     * Start working animation
     */
    public void startWorking() {
        startWorkingAnimation();
    }

    /**
     * Stop working animation and show notification text if any
     */
    public void stopWorking(String notification) {
        stopWorkingAnimation(notification);
    }

    private void startWorkingAnimation() {
        if (_animationProgressWorking == null) {
            // The angle runs from 0 to 360 every 1500 ms and restarts from 0 until
            // stopWorkingAnimation ends it.
            _animationProgressWorking = ValueAnimator.ofFloat(0, 360);
            _animationProgressWorking.setDuration(1500);
            _animationProgressWorking.setRepeatCount(ValueAnimator.INFINITE);
            _animationProgressWorking.setRepeatMode(ValueAnimator.RESTART);
            _animationProgressWorking.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ((Progress) _components.get(INDEX_PROGRESS))._angle = ((Float) animation
                            .getAnimatedValue()).floatValue();
                    invalidate(_components.get(INDEX_PROGRESS)._x, _components.get(INDEX_PROGRESS)._y,
                            _components.get(INDEX_PROGRESS)._x + _components.get(INDEX_PROGRESS)._width,
                            _components.get(INDEX_PROGRESS)._y + _components.get(INDEX_PROGRESS)._height);
                }
            });
            _animationProgressWorking.addListener(new ValueAnimator.AnimatorListener() {
                // Entering the working state puts the gauge into spinning mode and flags the arrow
                // and caption. Arrow.draw then draws nothing.
                @Override
                public void onAnimationStart(Animator animation) {
                    ((Progress) _components.get(INDEX_PROGRESS)).setWorkingState(true);
                    ((Arrow) _components.get(INDEX_ARROW))._progressWorking = true;
                    ((Text) _components.get(INDEX_TEXT))._progressWorking = true;
                    // Touches stay locked until backToNormal. The water view is hidden and the
                    // arrow bounce is ended.
                    _lock = true;

                    if (_waterView != null) {
                        _waterView.setVisibility(INVISIBLE);
                    }
                    if (_animatorArrow != null) {
                        _animatorArrow.end();
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
        _animationProgressWorking.start();
    }

    /**
     * Shared by both exits from the working state. It unlocks touches, clears the three working
     * flags and restarts the arrow bounce if it was ever created.
     */
    private void backToNormal() {
        _lock = false;
        ((Progress) _components.get(INDEX_PROGRESS)).setWorkingState(false);
        ((Arrow) _components.get(INDEX_ARROW))._progressWorking = false;
        ((Text) _components.get(INDEX_TEXT))._progressWorking = false;

        if (_animatorArrow != null) {
            _animatorArrow.start();
        }
    }

    /**
     * Stop working animation and show notification if any
     *
     * @param notification
     */
    private void stopWorkingAnimation(String notification) {
        // Does nothing if startWorking was never called. An empty or null message restores the
        // normal state and replays the fill at once. Otherwise the notification fades first, and
        // its end listener does the same.
        if (_animationProgressWorking != null) {
            // end() stops the endless spin. Its end listener is empty, so the state is restored
            // below.
            _animationProgressWorking.end();

            if (TextUtils.isEmpty(notification)) {
                backToNormal();

                if (_waterView != null) {
                    _waterView.setVisibility(VISIBLE);
                }
                // Restart progress animation
                start();
            } else {
                showNotification(notification);
            }
        }
    }

    private void showNotification(String notification) {
        ((Progress) _components.get(INDEX_PROGRESS))._notificationContent = notification;
        ((Progress) _components.get(INDEX_PROGRESS))._notificating = true;

        // The white text's alpha goes from 0 to 255 over 2000 ms, then reverses once, so the
        // message fades in and out over about 4 s.
        if (_animationNotification == null) {
            _animationNotification = ValueAnimator.ofInt(0, 255);
            _animationNotification.setDuration(2000);
            _animationNotification.setRepeatCount(1);
            _animationNotification.setRepeatMode(ValueAnimator.REVERSE);
            _animationNotification.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // After the fade-out, the same restoration runs as on the empty-message path,
                    // including a replay of the fill.
                    backToNormal();

                    if (_waterView != null) {
                        _waterView.setVisibility(VISIBLE);
                    }
                    // Restart progress animation
                    start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // On cancel, the state is restored and redrawn without replaying the fill.
                    backToNormal();
                    invalidate();
                }
            });
            _animationNotification.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ((Progress) _components.get(INDEX_PROGRESS))._notiColor = Color
                            .argb(((Integer) animation.getAnimatedValue()).intValue(), 255, 255, 255);
                    invalidate(_components.get(INDEX_PROGRESS)._x, _components.get(INDEX_PROGRESS)._y,
                            _components.get(INDEX_PROGRESS)._x + _components.get(INDEX_PROGRESS)._width,
                            _components.get(INDEX_PROGRESS)._y + _components.get(INDEX_PROGRESS)._height);
                }
            });
        }
        _animationNotification.start();
    }

    /**
     * Uses end() rather than cancel(). It does nothing before the arrow animator exists or while
     * it isn't started.
     */
    private void pauseArrowAnimation() {
        if (_animatorArrow != null && _animatorArrow.isStarted()) {
            _animatorArrow.end();
        }
    }

    /**
     * Redraws only the component's rectangle, taken from its _x, _y, _width and _height.
     */
    private void invalidate(Component comp) {
        invalidate(comp._x, comp._y, comp._x + comp._width, comp._y
                + comp._height);
    }
}
