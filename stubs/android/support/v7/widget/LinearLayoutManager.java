/*
 * Stands in for the Android support library's LinearLayoutManager, which no registry serves.
 * A small replacement holding only the members this app calls, for the vertical list of
 * RecyclerView.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
    RecyclerView recyclerView;
    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls so the row is at the top, now if laid out, otherwise at the next layout. */
    public void scrollToPosition(int position) {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.isLaidOut() && !recyclerView.isLayoutRequested()
                && position >= 0 && position < recyclerView.getRowCount()) {
            // Always puts the row at the top; the support library scrolls only as far as needed.
            recyclerView.scrollTo(0, recyclerView.getRowTop(position));
        } else {
            pendingPosition = position;
            recyclerView.requestLayout();
        }
    }

    /** The first row shown whole, or NO_POSITION when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int position = 0; position < recyclerView.getRowCount(); position++) {
            if (recyclerView.getRowTop(position) >= top && recyclerView.getRowBottom(position) <= bottom) {
                return position;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    void onLayoutCompleted() {
        if (pendingPosition >= 0 && pendingPosition < recyclerView.getRowCount()) {
            recyclerView.scrollTo(0, recyclerView.getRowTop(pendingPosition));
            pendingPosition = RecyclerView.NO_POSITION;
        }
    }
}
