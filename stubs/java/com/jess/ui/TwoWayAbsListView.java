// Stand-in for com.jess.ui.TwoWayAbsListView (the TwoWayGridView library by Jess Anders), written
// from the app's calls (ProductDetailActivity sets TwoWayAbsListView.LayoutParams on its cells).
// The list-view base of TwoWayGridView, adapting a ListAdapter, and the layout params of its cells.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public abstract class TwoWayAbsListView extends TwoWayAdapterView<ListAdapter> {

    public TwoWayAbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A cell's width and height in the grid. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
