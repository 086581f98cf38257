/*
 * Stands in for the Android support library's RecyclerView, which no registry serves.
 * A small replacement holding only the members this app calls: a vertical scrolling list
 * that creates and binds one view holder per item, with no recycling.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private Adapter<?> adapter;
    private LinearLayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Rebuilds every row of the attached list; does nothing when not attached. */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rebuilds and binds at once; the support library waits for the next layout.
                recyclerView.rebuildRows();
            }
        }

        private void createRows(LinearLayout parent, ArrayList<ViewHolder> holders) {
            int count = getItemCount();
            for (int position = 0; position < count; position++) {
                VH holder = onCreateViewHolder(parent, getItemViewType(position));
                holder.position = position;
                onBindViewHolder(holder, position);
                holders.add(holder);
                parent.addView(holder.itemView);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The position this holder was bound at, or NO_POSITION when it is not bound. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            // The adapter tracks only its latest list; the support library notifies every list
            // using it.
            adapter.recyclerView = this;
        }
        rebuildRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // Throws on null, which the support library accepts.
        layoutManager.recyclerView = this;
    }

    /** Only a hint to the real list; every row is built here anyway. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    private void rebuildRows() {
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        rows.removeAllViews();
        if (adapter != null) {
            adapter.createRows(rows, holders);
        }
    }

    int getRowCount() {
        return rows.getChildCount();
    }

    /** Top of the row within the scrolled content. */
    int getRowTop(int position) {
        return rows.getTop() + rows.getChildAt(position).getTop();
    }

    int getRowBottom(int position) {
        return rows.getTop() + rows.getChildAt(position).getBottom();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layoutManager != null) {
            layoutManager.onLayoutCompleted();
        }
    }
}
