/*
 * A ScrollView that tells a listener whenever content below the visible area appears or
 * disappears. It checks this on every draw.
 */
package com.norvatix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.norvatix.util.Util;

public class FilterScrollView extends ScrollView {
    private final static String TAG = Util.generateTAG(FilterScrollView.class);
    private ScrollListener listener;
    private boolean scrollAvailable = false;
    public FilterScrollView( Context context ) {
        this( context, null );
    }

    public FilterScrollView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );

    }

    public FilterScrollView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );

    }
    
    public boolean isScrollAvailable() {
        // Measures the remaining scroll downward. With range 1000, height 400 and scrollY 500, 100
        // remains, so the result is true; at scrollY 600 it is 0, so false. Content above the view
        // is not counted.
        int scroll = computeVerticalScrollRange() - ( getHeight() + getScrollY() );
        if (scroll > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );
        // Only changes are reported. Because the flag starts false, the first callback comes when
        // content first extends below the view, and a null listener skips the callback.
        if ( scrollAvailable != isScrollAvailable() ) {
            scrollAvailable = ! scrollAvailable;
            if (listener!=null) listener.scrollAvailable(scrollAvailable);
        }
    }

    public void setScrollListener(ScrollListener listener) {
        this.listener = listener;
    }

    public interface ScrollListener {
        void scrollAvailable(boolean isAvl);
    }
}
