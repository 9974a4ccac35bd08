// Stand-in for com.jess.ui.TwoWayAdapterView (the TwoWayGridView library by Jess Anders), written
// from the app's calls (ProductDetailActivity). The adapter-backed view base: it keeps the item
// click listener and reports a tapped item to it.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

public abstract class TwoWayAdapterView<T extends Adapter> extends HorizontalScrollView {

    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    private OnItemClickListener _onItemClickListener;

    public TwoWayAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public void setOnItemClickListener(OnItemClickListener listener) {
        _onItemClickListener = listener;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return _onItemClickListener;
    }

    /** Reports a tap on the item at position; false when no listener is set. */
    public boolean performItemClick(View view, int position, long id) {
        if (_onItemClickListener == null) {
            return false;
        }
        _onItemClickListener.onItemClick(this, view, position, id);
        return true;
    }
}
