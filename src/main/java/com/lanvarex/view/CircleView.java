/*
 * Draws a stroked circle that fits the view, plus short tick arcs on its rim showing the current
 * feeding kind, and hit-tests touches against the same circle. The constructor loads theme
 * colours, then overrides colour, stroke size and radius cap from XML attributes, then prepares
 * the paint and reads screen density. onDraw and withinCircle use the same centre and radius
 * formula, so a touch counts only if it lands inside the drawn shape. setKindOf and setColorMode
 * change state and trigger a redraw. Only the accent colour counts as active.
 */
package com.lanvarex.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanvarex.feedtimer.R;
import com.lanvarex.feedtimer.model.FeedingEvent;
import com.lanvarex.util.ColorHelper;

import trikita.log.Log;

public class CircleView extends View {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private int mActiveColor, mInactiveColor;
    private int mColor;
    private final Paint mPaint = new Paint();
    private final RectF mArcRect = new RectF();
    /**
     * Stroke width in raw pixels, also subtracted from the radius in onDraw so the stroke stays
     * inside the view bounds.
     */
    private float mStrokeSize = 4;
    private float mScreenDensity;
    /**
     * Zero means no cap: getRadius applies it only when it is positive.
     */
    private float mMaxRadius;
    private boolean mVirtualButtonPressed = false;
    private FeedingEvent.KindOf mKindOf = FeedingEvent.KindOf.UNKNOWN;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run before the attributes are read, because mInactiveColor is the fallback for
        // circleColor.
        setDefaultColors(context);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CircleView,
                0, 0);
        try {
            mColor = a.getColor(R.styleable.CircleView_circleColor, mInactiveColor);
            mStrokeSize = a.getFloat(R.styleable.CircleView_strokeSize, mStrokeSize);
            mMaxRadius = a.getDimension(R.styleable.CircleView_maxRadius, 0);
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading an attribute
            // throws.
            a.recycle();
        }
        init(context);
    }

    public int getColor() {
        return mColor;
    }

    private void setColor(int color) {
        mColor = color;
        invalidate();
        requestLayout();
    }

    public void setVirtualButtonPressed(boolean b) {
        mVirtualButtonPressed = b;
    }

    public boolean isVirtualButtonPressed() {
        return mVirtualButtonPressed;
    }

    public void setKindOf(FeedingEvent.KindOf kindOf) {
        if (mKindOf != kindOf) {
            // Whether the view is active depends only on mColor, so it is read here to pick the
            // redraw path. An active view keeps the accent colour and just redraws its ticks. An
            // inactive one also requests layout.
            boolean active = isActive();
            Log.i(TAG, "setKindOf: mKindof=" + mKindOf + ", set to:" + kindOf);
            mKindOf = kindOf;
            if (active) {
                setColorMode(true);
                invalidate();
            } else {
                invalidate();
                requestLayout();
            }
        }
    }

    private void setDefaultColors(Context context) {
        int colors[] = ColorHelper.getInstance().getAttrColors(context, new int[]{R.attr.colorAccent,
                R.attr.colorControlNormal});
        mActiveColor = colors[0];
        mInactiveColor = colors[1];
    }

    private void init(Context context) {
        mContext = context;
        Resources res = context.getResources();

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);

        mScreenDensity = res.getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The +1 on x is repeated in withinCircle; change both together or hit tests drift from
        // the drawing.
        int xCenter = getWidth() / 2 + 1;
        int yCenter = getHeight() / 2;
        mPaint.setColor(mColor);
        mPaint.setStrokeWidth(mStrokeSize);
        // Example: in a 200x100 view, xCenter is 101 and yCenter is 50. The smaller gives 50, and
        // with stroke 4, r is 46.
        float r = getRadius(xCenter, yCenter) - mStrokeSize;
        Log.i(TAG, "onDraw: x/yCenter=" + xCenter + "/" + yCenter + ", r=" + r);
        canvas.drawCircle(xCenter, yCenter, r, mPaint);
        drawTick(canvas, xCenter, yCenter, r);
    }

    private void drawTick(Canvas canvas, int xCenter, int yCenter, float r) {
        if (mKindOf != FeedingEvent.KindOf.UNKNOWN) {
            if (r > 0) {
                float sweepWidth = 12f;
                // Moves the tick ring outward. With r 46 and stroke 4, the ring radius is 46 + 12
                // - 4 - 2 = 52.
                r += sweepWidth - mStrokeSize - 2;
                mArcRect.top = yCenter - r;
                mArcRect.bottom = yCenter + r;
                mArcRect.left = xCenter - r;
                mArcRect.right = xCenter + r;

                mPaint.setStrokeWidth(sweepWidth);

                // Offsets are degrees added to 270, the top of the circle, since Android angles
                // run clockwise from 3 o'clock. LEFT_BREAST gives one arc at 240, RIGHT_BREAST one
                // at 300, BOTH_BREASTS arcs at 300 and 240, and any other kind a single arc at
                // 270.
                float xOfs = -30f, xOfsR = 30f;
                if (mKindOf == FeedingEvent.KindOf.LEFT_BREAST) {
                    xOfs = -30f;
                    xOfsR = -30f;
                } else if (mKindOf == FeedingEvent.KindOf.RIGHT_BREAST) {
                    xOfs = 30f;
                    xOfsR = 30f;
                } else if (mKindOf == FeedingEvent.KindOf.BOTH_BREASTS) {
                    xOfs = 30f;
                    xOfsR = -30f;
                } else {
                    xOfs = 0;
                    xOfsR = 0;
                }
                // main arc
                canvas.drawArc(mArcRect, 270f + xOfsR, (float) (540 / (Math.PI * r)) * mScreenDensity, false, mPaint);
                // The second arc is drawn only when the offsets differ, which happens only for
                // BOTH_BREASTS. Each arc sweeps 540/(πr)·density degrees, which works out to an
                // arc length of 3·density pixels whatever the radius. For example, r 52 at density
                // 2 sweeps about 6.6 degrees.
                if (xOfs != xOfsR) {
                    canvas.drawArc(mArcRect, 270f + xOfs, (float) (540 / (Math.PI * r)) * mScreenDensity, false, mPaint);
                }
            }
        }
    }

    private float getRadius(int xCenter, int yCenter) {

        // The half-width and half-height bound the circle, so the smaller one keeps it inside the
        // view.
        float result = Math.min(xCenter, yCenter);
        if (mMaxRadius > 0) {
            result = Math.min(result, mMaxRadius);
        }
        return result;
    }

    public boolean withinCircle(float x, float y) {
        int xCenter = getWidth() / 2 + 1;
        int yCenter = getHeight() / 2;
        float radius = getRadius(xCenter, yCenter);
        double dist = Math.sqrt(Math.pow(xCenter - x, 2) + Math.pow(yCenter - y, 2));
        Log.v(TAG, "withinCircle: x=" + x + ", y=" + y + ", dist=" + dist + ", r=" + radius);
        // Compares against the full radius, not the radius minus the stroke as in onDraw, so the
        // touch area reaches slightly past the drawn stroke.
        return dist < radius;
    }

    private boolean isActive() {
        // Compares colours, so a circleColor attribute equal to the accent also makes the view
        // count as active.
        return mColor == getActiveColor();
    }

    public void setColorMode(boolean isActive) {
        int newColor = mInactiveColor;

        if (isActive) {
            newColor = getActiveColor();
        }
        Log.v(TAG, "setColorMode: new=" + newColor + "(active=" + mActiveColor + ", inact=" + mInactiveColor + ") " + isActive);
        // Skips setColor when nothing changes, so no redundant invalidate or layout request is
        // made.
        if (newColor != mColor) {
            setColor(newColor);
        }
    }

    public int getActiveColor() {
        return mActiveColor;
    }
}
