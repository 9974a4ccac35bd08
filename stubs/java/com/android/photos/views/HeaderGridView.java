// Stand-in for com.android.photos.views.HeaderGridView (the AOSP Gallery's grid with header rows),
// written from the app's calls (ProductGridFragment, layout fragment_product_grid). A GridView
// whose first rows are header views: each header takes a whole row, i.e. numColumns adapter
// positions. The first position of the row shows the header stretched over the row's width, the
// other positions of the row are empty placeholders of the header's height. The app's adapter is
// wrapped in HeaderViewGridAdapter, so its item i sits at position (headers * numColumns) + i.
package com.android.photos.views;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

public class HeaderGridView extends GridView {
    // The view type AbsListView keeps out of its recycler, as for ListView's headers and footers.
    private static final int VIEW_TYPE_HEADER = AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;

    private final ArrayList<View> _headers = new ArrayList<View>();
    private final ArrayList<View> _headerCells = new ArrayList<View>();
    private final ArrayList<View> _placeholders = new ArrayList<View>();
    private HeaderViewGridAdapter _headerAdapter;
    // Adapter positions taken by each header row; follows the grid's measured column count.
    private int _columns = 1;

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view) {
        _headers.add(view);
        _headerCells.add(new HeaderCell(getContext(), view));
        if (_headerAdapter != null) {
            _headerAdapter.notifyDataSetChanged();
        }
    }

    public int getHeaderViewCount() {
        return _headers.size();
    }

    /** The first header view added, or null when there is none. */
    public View getHeaderView() {
        return _headers.isEmpty() ? null : _headers.get(0);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        _headerAdapter = adapter != null ? new HeaderViewGridAdapter(adapter) : null;
        super.setAdapter(_headerAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is known only once the grid has measured itself (auto_fit).
        int columns = Math.max(1, getNumColumns());
        if (columns != _columns) {
            _columns = columns;
            if (_headerAdapter != null) {
                _headerAdapter.notifyDataSetChanged();
            }
        }
    }

    private int headerPositions() {
        return _headers.size() * _columns;
    }

    private View placeholder(int index) {
        while (_placeholders.size() <= index) {
            _placeholders.add(new Placeholder(getContext()));
        }
        return _placeholders.get(index);
    }

    /** Holds a header and measures it over the grid's full inner width instead of one column. */
    private class HeaderCell extends FrameLayout {
        HeaderCell(Context context, View header) {
            super(context);
            setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            addView(header, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** Fills the rest of a header row: invisible, as tall as the row's header. */
    private class Placeholder extends View {
        private int _row;

        Placeholder(Context context) {
            super(context);
            setVisibility(INVISIBLE);
            setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    _headerCells.get(_row).getMeasuredHeight());
        }
    }

    public class HeaderViewGridAdapter implements WrapperListAdapter {
        private final ListAdapter _adapter;
        private final DataSetObservable _observable = new DataSetObservable();

        public HeaderViewGridAdapter(ListAdapter adapter) {
            _adapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return _adapter;
        }

        void notifyDataSetChanged() {
            _observable.notifyChanged();
        }

        @Override
        public int getCount() {
            return headerPositions() + _adapter.getCount();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public Object getItem(int position) {
            int headers = headerPositions();
            return position < headers ? null : _adapter.getItem(position - headers);
        }

        @Override
        public long getItemId(int position) {
            int headers = headerPositions();
            return position < headers ? -1 : _adapter.getItemId(position - headers);
        }

        @Override
        public boolean hasStableIds() {
            return _adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headers = headerPositions();
            if (position >= headers) {
                return _adapter.getView(position - headers, convertView, parent);
            }
            int row = position / _columns;
            if (position % _columns == 0) {
                return _headerCells.get(row);
            }
            Placeholder placeholder = (Placeholder) placeholder(position - row - 1);
            placeholder._row = row;
            return placeholder;
        }

        @Override
        public int getItemViewType(int position) {
            int headers = headerPositions();
            return position < headers
                    ? VIEW_TYPE_HEADER : _adapter.getItemViewType(position - headers);
        }

        @Override
        public int getViewTypeCount() {
            return _adapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return _headers.isEmpty() && _adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int headers = headerPositions();
            return position >= headers && _adapter.isEnabled(position - headers);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            _observable.registerObserver(observer);
            _adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            _observable.unregisterObserver(observer);
            _adapter.unregisterDataSetObserver(observer);
        }
    }
}
