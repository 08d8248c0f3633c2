/*
 * Passes each scroll position change on to one optional listener, after ScrollView's own handling
 * has run.
 */
package dalrilix.goles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll changes to its ScrollViewListener.
 */
public class ObservableScrollView extends ScrollView {

    private ScrollViewListener scrollViewListener = null;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, it scrolls as a plain ScrollView does.
        if (scrollViewListener != null) scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
    }
}
