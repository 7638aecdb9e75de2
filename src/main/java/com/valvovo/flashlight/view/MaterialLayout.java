/*
 * Draws a filled circle that grows from a touch point until it covers the view, then shrinks back
 * on request, one radius step per delayed redraw. spreadAnim starts the growth. When growth ends
 * the state becomes ANIM_STATE_FALL and the listener is called; reduceAnim then runs the same
 * steps backwards from the maximum radius. Color, duration and frame rate come from XML
 * attributes. While an animation is running or waiting to shrink, the view consumes touches.
 */
package com.valvovo.flashlight.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cybeno.flashlight.R;

public class MaterialLayout extends View {


    // 默认设置的帧率
    private static final int DEFAULT_FRAME_RATE = 10;

    // 动画初始半径
    private static final int DEFAULT_RADIUS = 0;

    // 默认扩散动画时间
    private static final int DEFAULT_DURATION = 200;

    /**
     * Serves both as the delay in milliseconds between frames and as the divisor that gives the
     * frame count: 200 / 10 = 20 frames by default.
     */
    private int mFrameRate = DEFAULT_FRAME_RATE;
    private int mDuration = DEFAULT_DURATION;
    private Paint mPaint;
    private onAnimListener mAnimListener;

    private int mRadius = DEFAULT_RADIUS;
    private int mMaxRadius = 0;

    private int mWidth; //当前测量的控件宽
    private int mHeight;  //当前测量的控件高
    private int mCircleColor;
    private int mRadiusStep = 0;

    int mCenterX = 0;
    int mCenterY = 0;

    private static final float DEFAULT_SCALE = 0.8f;
    /**
     * NULL means idle, HALF means drawing (growing or shrinking), and FALL means fully grown and
     * waiting for reduceAnim.
     */
    public static final int ANIM_STATE_NULL = 0;
    public static final int ANIM_STATE_FALL = 2;
    public static final int ANIM_STATE_HALF = 1;

    private int mAnimState = ANIM_STATE_NULL;

    public MaterialLayout(Context context) {
        this(context, null);
    }

    public MaterialLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mCircleColor = Color.LTGRAY;
        init(context, attrs);
    }

    public MaterialLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint();
        mCircleColor = Color.LTGRAY;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor, no attributes or paint setup are applied.
        if (this.isInEditMode()) {
            return;
        }
        if (attrs != null) {
            initTypedArray(context, attrs);
        }
        initPaint();
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);
    }

    private void initTypedArray(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.MaterialLayout);
        // Attributes are read by their index within the MaterialLayout styleable.
        mCircleColor = typedArray.getColor(R.styleable.MaterialLayout_material_color, Color.LTGRAY);
        mDuration = typedArray.getInteger(R.styleable.MaterialLayout_material_duration, DEFAULT_DURATION);
        mFrameRate = typedArray.getInteger(R.styleable.MaterialLayout_material_frameRate, DEFAULT_FRAME_RATE);
        typedArray.recycle();
    }

    private void initPaint() {
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mCircleColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is recorded before super measures; calculateMaxRadius depends on it, so
        // spreadAnim needs a view that has been measured.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    public boolean isAnimEnd() {
        // Growth ends once the radius reaches the maximum; shrinking ends only when the radius
        // drops below zero.
        return mRadius >= mMaxRadius || mRadius < 0;

    }

    /**
     * 计算扩散动画中，需要用来确定每次绘制圆半径增加大小的值
     */
    private void calculateMaxRadius(int x, int y) {
        mCenterX = x;
        mCenterY = y;
        // Takes the view edge farthest from the touch on each axis, so the maximum radius reaches
        // the farthest corner. In a 400×300 view, a touch at (100, 50) gives x 300 and y 250, so
        // the radius is (int) sqrt(152500) = 390.
        if (x <= mWidth / 2) {
            x = mWidth - x;
        }
        if (y <= mHeight / 2) {
            y = mHeight - y;
        }
        mMaxRadius = (int) Math.sqrt(x * x + y * y);
        // Uses integer division: 200 / 10 gives 20 frames, so a maximum radius of 390 grows by 19
        // per frame. A duration shorter than the frame rate makes the divisor 0, which throws
        // ArithmeticException.
        mRadiusStep = (int) ((mMaxRadius + DEFAULT_RADIUS) / (mDuration / mFrameRate));
    }

    /**
     * 扩散动画，第一步，传入（color，x，y）三个参数
     */
    public void spreadAnim(int color, int x, int y) {
        mPaint.setColor(color);
        mAnimState = ANIM_STATE_HALF;
        calculateMaxRadius(x, y);
        invalidate();
    }

    /**
     * 缩小动画，在扩散动画结束后二调用
     */
    public void reduceAnim() {
        if (mAnimState == ANIM_STATE_FALL) {
            // Flipping the sign makes the same per-frame step shrink the circle from mMaxRadius;
            // in any other state the call does nothing.
            mRadiusStep = -mRadiusStep;
            mAnimState = ANIM_STATE_HALF;
            mRadius = mMaxRadius;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRippleIfNecessary(canvas);
    }

    public int getCurAnimState() {
        return mAnimState;
    }

    /**
     * 动画的每一帧都是通过这个方法来绘制主要方法
     */
    private void drawRippleIfNecessary(Canvas canvas) {
        // Only a running animation draws and ends; an idle draw leaves it be.
        if (mAnimState != ANIM_STATE_HALF) {
            return;
        }
        canvas.save();
        canvas.restore();
        // The radius advances before drawing, so even the first frame shows one step of growth.
        mRadius += mRadiusStep;
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);
        canvas.save();
        if (isAnimEnd()) {
            // reset sets FALL after growth, when the radius was positive, and NULL after
            // shrinking, when it went negative; the listener is called in both cases.
            reset();
            if (mAnimListener != null) {
                mAnimListener.onAnimEnd();
            }
        } else {
            invalidateDelayed();
        }
    }

    /**
     * Each frame schedules the next redraw mFrameRate milliseconds later, which keeps the
     * animation looping through onDraw.
     */
    private void invalidateDelayed() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, mFrameRate);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed whenever the state is HALF or FALL, so they are not passed on.
        return !(mAnimState == ANIM_STATE_NULL);
    }

    private void reset() {
        if (mRadius > 0) {
            mAnimState = ANIM_STATE_FALL;
        } else {
            mAnimState = ANIM_STATE_NULL;
        }
        mRadius = 0;
    }

    public void setOnAnimListener(onAnimListener listener) {
        mAnimListener = listener;

    }

    public interface onAnimListener {
        void onAnimEnd();
    }
}
