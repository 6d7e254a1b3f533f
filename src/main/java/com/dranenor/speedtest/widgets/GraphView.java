package com.dranenor.speedtest.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Date;

/**
 * Plots average speed against test progress. Path x is progress (0..1) and path y is pixels before
 * mYScale; onDraw stretches x by the view width and y by mYScale.
 */
public class GraphView extends View {
    
    public static final String LOGTAG = "GraphView";
    // Reading (bytes per second) that fills the whole height of the view at a y scale of 1
    private static final float READING_REF = (float)3000000;

    private Path mPath = null;
    private Paint mPaint;
    private boolean mFirstPath = false;
    private float mCurrentProgress = 0;     // Current x on the graph
    private int mMaxValue = 0;              // max value so we know how big the height will be
    private int mCurrentValue = 0;          // Arbitrary values used to "scroll" the graph
    private int mCurrentSpeed = 0;
    private float mCurrentHeight = 0;       // Current height we are at before scaling
    private float mYScale = 1;              // calc'ed yscale
    private double mUpdateTime = 0;     // last time we "updated"
    private float mUpdateRate;          // minimum progress step between updates
    

    private int mHeight = 0;
    private int mWidth = 0;
    private Shader mShader = null;
    private boolean mChanged = false; // do we have a path that has changed
    
    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        clearPath();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);  // Antialias style
        mPaint.setColor(Color.WHITE);
    }

    public GraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public GraphView(Context context) {
        this(context, null);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        
        super.onDraw(canvas);
        // Nothing is drawn until setReading has started the path with its first point.
        if (mFirstPath) {
            return;
        }
        mChanged = false;
        
        // Flip the canvas position to build the correct path
        canvas.translate(0, mHeight);  
        // Together with the translate, this puts y = 0 at the bottom and makes y grow upward. Each
        // x unit (one full progress) spans the whole width.
        canvas.scale((mWidth), -mYScale);
                
        Path fillPath = new Path(mPath);
        // The fill shape drops to just below the baseline at the current x, then runs back to x =
        // 0, so only the area under the line is filled.
        fillPath.lineTo(mCurrentProgress , -1);
        fillPath.lineTo(0 , -1);
        
        mPaint.setShader(mShader);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(fillPath, mPaint);
        
        mPaint.setShader(null);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(mPath, mPaint);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        if (h != mHeight) {
            mHeight = h;
        }
        if (w != mWidth) {
            mWidth = w;
        }
    }


    public void setReading(int currentread, float downloadProgress) {
        
        double currentTime = 0;
        boolean force = false;
        // Nothing has been plotted yet, or progress is at or beyond either end, so this point is
        // added regardless of the update rate.
        if (mCurrentProgress == 0 || downloadProgress <=0 || downloadProgress >= 1) {
            // always draw the first data points
            force = true;
        }
        
        // Update once progress has advanced by the update rate, or when we force it
        if (force || downloadProgress >= (mCurrentProgress + mUpdateRate)) {
             // Getting current time in seconds for us to calc speed
            currentTime = new Date().getTime() / 1000.0;
    
            // seperate the logic processing from the rendering
    
            // what are the instantaneous reading
            double deltaTime = Math.max(0.050, currentTime - mUpdateTime);
            // Readings are cumulative, so speed is the growth since the last update divided by the
            // elapsed time. The elapsed time is floored at 0.05 s. Example: 150000 more over 0.5 s
            // gives 300000.
            int deltaValue = currentread - mCurrentValue;
            int curSpeed = (int)((float)deltaValue / deltaTime); 
            // Smooths by averaging with the previous instantaneous speed: 200000 and 400000 give
            // 300000.
            int avgSpeed = (mCurrentSpeed + curSpeed) / 2;

            mCurrentProgress = downloadProgress;
            mCurrentValue = currentread;
            mUpdateTime = currentTime;
            
            mCurrentSpeed = curSpeed;
            // Example: 1500000 on a 400 px view gives 200, before mYScale is applied.
            mCurrentHeight = ((float)avgSpeed/READING_REF) * (float)mHeight;  // set the "normal"height, scaling happens later
            
            // The first point only starts the path. It is never compared with mMaxValue, so it
            // cannot set the scale.
            if (mFirstPath) {
                mPath.moveTo(downloadProgress , mCurrentHeight);
                mFirstPath = false;
            } else {
                
                mPath.lineTo(downloadProgress , mCurrentHeight);
                if (avgSpeed > mMaxValue) {
                    mMaxValue = avgSpeed;
                    // Makes the highest average so far reach 85% of the view height:
                    // (max/REF·h)·(REF/max·0.85) = 0.85·h. For max 1000000 the scale is 2.55.
                    // mMaxValue is above zero here, so there is no division by zero.
                    mYScale = ((READING_REF / mMaxValue)) * 0.85f; // graph grows to 85% of max value
                    // The gradient spans mHeight/mYScale path units, which is the full view height
                    // once scaled. It is rebuilt every time the scale changes.
                    mShader = new LinearGradient(0, 0, 0, mHeight/mYScale, 0x102CB8D2, 0xFF2CB8D2, Shader.TileMode.REPEAT);
                }
            }
            mChanged = true;
        }
    }
    
    /**
     * Starts an empty graph. mHeight and mShader are kept.
     */
    public void clearPath() {
        mPath = new Path();
        mFirstPath = true;

        mMaxValue = 0;          // max value so we know how big the height will be
        mYScale = 1;

        mCurrentProgress = 0;  // Current x on the graph
        mCurrentValue = 0;     // Arbitrary values used to "scroll" the graph
        mCurrentSpeed = 0;
        mUpdateTime = 0;
        
        invalidate();   // force it to redraw!
    }
    
    /**
     * A fraction of progress (0..1). For example, 0.01 allows about 100 points over a full test.
     */
    public void setUpdateRate(float percent) {
        mUpdateRate = percent;
    }

}
