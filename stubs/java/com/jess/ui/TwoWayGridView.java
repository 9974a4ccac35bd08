// Stand-in for com.jess.ui.TwoWayGridView (the TwoWayGridView library by Jess Anders), written from
// the app's calls (ProductDetailActivity, layout view_product_detail_footer). A grid of one row
// that scrolls sideways: a horizontal row of the adapter's cells, rebuilt whenever the adapter's
// data changes; tapping a cell reports its position to the OnItemClickListener.
package com.jess.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class TwoWayGridView extends TwoWayAbsListView {
    private final LinearLayout _row;
    private ListAdapter _adapter;

    private final DataSetObserver _observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRow();
        }

        @Override
        public void onInvalidated() {
            fillRow();
        }
    };

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _row = new LinearLayout(context);
        _row.setOrientation(LinearLayout.HORIZONTAL);
        addView(_row, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return _adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (_adapter != null) {
            _adapter.unregisterDataSetObserver(_observer);
        }
        _adapter = adapter;
        if (_adapter != null) {
            _adapter.registerDataSetObserver(_observer);
        }
        fillRow();
    }

    private void fillRow() {
        _row.removeAllViews();
        if (_adapter == null) {
            return;
        }
        for (int i = 0; i < _adapter.getCount(); i++) {
            final int position = i;
            final View cell = _adapter.getView(position, null, _row);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(cell, position, _adapter.getItemId(position));
                }
            });
            _row.addView(cell);
        }
    }
}
