package android.support.v7.widget;

import android.content.Context;

/** Stand-in for the support library's LinearLayoutManager: scrolls the RecyclerView stand-in it is set on. */
public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.firstCompletelyVisibleRow();
    }
}
