/*
 * Draws seven numbered bitmaps: one at the center and six on a circle around it. The stones are
 * built once at construction. onMeasure places them from the view size, and onDraw draws each one
 * and records its hit rectangle. An ACTION_DOWN inside a stone's rectangle reports that stone's
 * index and center to the click listener.
 */
package com.valvovo.flashlight.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.cybeno.flashlight.R;

public class RoundSpinView extends View {

    private static final int STONE_COUNT = 7;

    /**
     * Holds one item: its draw-order index, its angle in degrees, its computed center, its
     * decorated bitmap, its label, its action, and the rectangle it was last drawn in.
     */
    class BigStone {
        int index;
        int angle;
        float x;
        float y;
        Bitmap bitmap;
        String content;
        ActionEvent action;

        Rect rect;
    }


    private BigStone[] mStones;

    private int mPointX = 0;

    private int mPointY = 0;
    private int mRadius = 0;

    private int mDegreeDelta;

    private int mBitmapSize = 0;

    private OnClickItemListener mClickItemListener;


    private boolean isAllowed = false;

    public RoundSpinView(Context context) {
        super(context);
        init(context);
    }


    public RoundSpinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoundSpinView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        setupStones();
    }

    private void setupStones() {

        mStones = new BigStone[STONE_COUNT];
        // Six outer stones spaced 60 degrees apart from 90 sit at 90, 150, 210, 270, 330 and 390
        // degrees (the last equals 30), covering a full turn evenly.
        mDegreeDelta = 60;
        BigStone mainStone = new BigStone();
        mainStone.index = 0;
        int textContent = 0;
        mainStone.content =  textContent + "";
        mainStone.angle = 0;
        mainStone.bitmap = drawNumAtBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.lamp4), textContent);

        mainStone.action = new ActionEvent() {
            @Override
            public void action(BigStone stone) {
                Toast.makeText(getContext(), "you touch me" + stone.content, Toast.LENGTH_SHORT).show();
            }
        };
        // Only the center stone gets a default action; outer stones keep a null action until
        // setItemKeyDown assigns one.
        mStones[0] = mainStone;

        int angle = 90;
        for (int i = 1; i < STONE_COUNT; i++) {
            BigStone stone = new BigStone();
            stone.index = i;
            stone.content =  i + "";
            stone.angle = angle;
            stone.bitmap = drawNumAtBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher), i);
            angle += mDegreeDelta;
            mStones[i] = stone;
        }
    }

    /**
     * Assigns actions by position. The array needs at least seven entries or indexing throws
     * ArrayIndexOutOfBoundsException; any extra entries are ignored.
     */
    public void setItemKeyDown(ActionEvent[] actionEvents) {
        for (int i = 0; i < mStones.length; i++) {
            mStones[i].action = actionEvents[i];
        }
    }


    private void computeCoordinates() {
        mStones[0].x = (float) mPointX;
        mStones[0].y = (float) mPointY;

        for (int i = 1; i < mStones.length; i++) {
            // Angles are converted to radians. Screen y grows downward, so 90 degrees places the
            // first outer stone directly below the center.
            mStones[i].x = mPointX + (float) (mRadius * Math.cos(mStones[i].angle * Math.PI / 180));
            mStones[i].y = mPointY + (float) (mRadius * Math.sin(mStones[i].angle * Math.PI / 180));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Every stone whose rectangle contains the point is reported, so overlapping stones
            // each fire. A stone's rect is null until its first draw, so touches before then match
            // nothing.
            for (BigStone small : mStones) {
                if (isInRect(small, x, y)) {
                    if (mClickItemListener != null) {
                        mClickItemListener.onItemClicked(small.index, small.x, small.y);
                    }
                }
            }
        }
        // Returning true for every event keeps the gesture coming to this view even when no stone
        // is hit.
        return true;
    }

    private boolean isInRect(BigStone small, int x, int y) {
        if (small.rect != null) {
            return small.rect.contains(x, y);
        }
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draws stones in index order, so a stone with a higher index is painted over a lower one
        // where they overlap.
        for (int i = 0; i < STONE_COUNT; i++) {
            for (BigStone small : mStones) {
                if (small.index == i) {
                    drawInCenter(canvas, small);
                    break;
                }
            }
        }
    }

    void drawInCenter(Canvas canvas, BigStone stone) {
        // Hit rect is the bitmap square centred on the stone; the bitmap is scaled into it.
        stone.rect = new Rect((int) (stone.x - mBitmapSize / 2),
                (int) (stone.y - mBitmapSize / 2),
                (int) (stone.x + mBitmapSize / 2),
                (int) (stone.y + mBitmapSize / 2));
        canvas.drawBitmap(stone.bitmap, null, stone.rect, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int high = MeasureSpec.getSize(heightMeasureSpec);
        mPointX = width / 2;
        mPointY = high / 2;

        // A 600×800 view gives center (300, 400), radius 150 and bitmap size 100, so the outer
        // stones sit 150 px from the center.
        mRadius = Math.min(width, high) / 4;
        mBitmapSize = mRadius * 2 / 3;

        computeCoordinates();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    public void setOnClickItemListener(OnClickItemListener listener) {
        mClickItemListener = listener;
    }

    public static Bitmap drawNumAtBitmap(Bitmap bitmap, int num) {
        // Copies the source into a new ARGB_8888 bitmap, paints the number in red at size 20, and
        // then recycles the source, so the bitmap passed in must not be used afterwards.
        Bitmap bmp1 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp1);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);
        paint.setColor(Color.RED);
        paint.setTextSize(20);
        // Two-digit numbers start at x 9 instead of 15, shifting them left to fit on the icon.
        if (num >= 10) {
            canvas.drawText(num + "", 9, 25, paint);
        } else {
            canvas.drawText(num + "", 15, 25, paint);
        }
        canvas.save();
        canvas.restore();
        bitmap.recycle();
        return bmp1;
    }

    public interface OnClickItemListener {
        void onItemClicked(int which, float x, float y);
    }

    public interface ActionEvent {
        public void action(BigStone stone);
    }
}
