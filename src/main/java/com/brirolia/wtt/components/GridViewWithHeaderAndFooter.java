package com.brirolia.wtt.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView whose header views each take a whole row above the cells. The adapter is wrapped so
 * that every header fills one row: the header sits in the row's first cell, measured to the full
 * width of the grid, and the other cells of that row are empty. Positions given to the
 * OnItemClickListener do not count the header cells.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    private ArrayList<FullWidthLayout> mHeaderViews = new ArrayList<>();
    private HeaderViewGridAdapter mAdapter;
    private OnItemClickListener mOnItemClickListener;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds a view shown as a full-width row above the grid's cells.
     */
    public void addHeaderView(View v) {
        FullWidthLayout container = new FullWidthLayout(getContext());
        if (v.getLayoutParams() == null) {
            container.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            container.addView(v);
        }
        mHeaderViews.add(container);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter == null) {
            mAdapter = null;
            super.setAdapter(null);
            return;
        }
        mAdapter = new HeaderViewGridAdapter(adapter);
        mAdapter.setNumColumns(getNumColumns());
        super.setAdapter(mAdapter);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int headerCells = mAdapter != null ? mAdapter.getHeaderCellCount() : 0;
                if (position >= headerCells && mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(parent, view, position - headerCells, id);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is known only once the grid has measured itself; when it changes, the
        // header rows take a different number of cells, so measure again with the new count.
        if (mAdapter != null && mAdapter.setNumColumns(getNumColumns())) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Holds a header view and measures it to the grid's inner width instead of one column.
     */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
                    - GridViewWithHeaderAndFooter.this.getPaddingLeft()
                    - GridViewWithHeaderAndFooter.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Empty cell after a header in its row. It takes the header's height, since the grid places
     * the next row below the last cell of a row.
     */
    private class PlaceholderView extends View {
        private View mHeader;

        PlaceholderView(Context context, View header) {
            super(context);
            mHeader = header;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeader.getMeasuredHeight());
        }
    }

    /**
     * Puts the header rows before the cells of the wrapped adapter.
     */
    private class HeaderViewGridAdapter extends BaseAdapter {
        private final ListAdapter mWrapped;
        private int mNumColumns = 1;

        HeaderViewGridAdapter(ListAdapter adapter) {
            mWrapped = adapter;
            mWrapped.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        /**
         * Returns true when the count changed, which changes the number of header cells.
         */
        boolean setNumColumns(int numColumns) {
            if (numColumns < 1 || numColumns == mNumColumns) {
                return false;
            }
            mNumColumns = numColumns;
            notifyDataSetChanged();
            return true;
        }

        int getHeaderCellCount() {
            return mHeaderViews.size() * mNumColumns;
        }

        @Override
        public int getCount() {
            return getHeaderCellCount() + mWrapped.getCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mHeaderViews.isEmpty() && mWrapped.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int headerCells = getHeaderCellCount();
            return position >= headerCells && mWrapped.isEnabled(position - headerCells);
        }

        @Override
        public Object getItem(int position) {
            int headerCells = getHeaderCellCount();
            return position < headerCells ? null : mWrapped.getItem(position - headerCells);
        }

        @Override
        public long getItemId(int position) {
            int headerCells = getHeaderCellCount();
            return position < headerCells ? -1 : mWrapped.getItemId(position - headerCells);
        }

        @Override
        public boolean hasStableIds() {
            return mWrapped.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            int headerCells = getHeaderCellCount();
            // Header cells are never recycled into the wrapped adapter's views.
            return position < headerCells ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
                    : mWrapped.getItemViewType(position - headerCells);
        }

        @Override
        public int getViewTypeCount() {
            return mWrapped.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells) {
                FullWidthLayout header = mHeaderViews.get(position / mNumColumns);
                if (position % mNumColumns == 0) {
                    return header;
                }
                return new PlaceholderView(parent.getContext(), header);
            }
            return mWrapped.getView(position - headerCells, convertView, parent);
        }
    }
}
