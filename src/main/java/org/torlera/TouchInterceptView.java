package org.torlera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Layout whose children lie on top of each other; every touch that passes through it is first
 * shown to the intercept listener, whose answer decides whether this view intercepts the touch.
 */
public class TouchInterceptView extends FrameLayout {
    private View.OnTouchListener mInterceptTouchListener;

    public TouchInterceptView(Context context) {
        super(context);
    }

    public TouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInterceptTouchListener(View.OnTouchListener listener) {
        mInterceptTouchListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mInterceptTouchListener != null) {
            return mInterceptTouchListener.onTouch(this, ev);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
