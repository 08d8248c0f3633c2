/*
 * Callback that gets an ObservableScrollView's new and previous scroll coordinates.
 */
package dalrilix.goles;

public interface ScrollViewListener {
        void onScrollChanged(ObservableScrollView view, int l, int t, int oldl, int oldt);
    }
