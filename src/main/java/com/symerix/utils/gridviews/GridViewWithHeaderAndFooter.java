package com.symerix.utils.gridviews;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * GridView that, like ListView, takes header and footer views. Each header or footer fills a whole
 * row: its view sits in the first cell, stretched to the grid's width, and the other cells of the
 * row are empty placeholders of the same height. Headers and footers must be added before
 * setAdapter. Item positions seen by listeners count the header cells
 * (getHeaderViewCount() * getNumColumns()) first.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    private final ArrayList<View> headerViews = new ArrayList<>();
    private final ArrayList<View> footerViews = new ArrayList<>();

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view) {
        headerViews.add(view);
    }

    public void addFooterView(View view) {
        footerViews.add(view);
    }

    public int getHeaderViewCount() {
        return headerViews.size();
    }

    public int getFooterViewCount() {
        return footerViews.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter != null && (headerViews.size() > 0 || footerViews.size() > 0)) {
            super.setAdapter(new HeaderFooterAdapter(adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    /**
     * Columns in use; AUTO_FIT is resolved by GridView only after layout, so 1 is assumed until
     * then.
     */
    int columns() {
        int columns = getNumColumns();
        return columns > 0 ? columns : 1;
    }

    /**
     * Holds a header or footer view and measures it with the grid's full inner width.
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
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Empty cell beside a full-width view, as tall as that view.
     */
    private static class PlaceholderView extends View {

        View reference;

        PlaceholderView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = reference != null ? reference.getMeasuredHeight() : 0;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Lays out header rows, the wrapped items (the last row padded with empty cells), then footer
     * rows.
     */
    private class HeaderFooterAdapter extends BaseAdapter implements WrapperListAdapter {

        private final ListAdapter adapter;

        HeaderFooterAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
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

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        private int headerCells() {
            return headerViews.size() * columns();
        }

        /**
         * Item cells rounded up to whole rows.
         */
        private int itemCells() {
            int columns = columns();
            return (adapter.getCount() + columns - 1) / columns * columns;
        }

        @Override
        public int getCount() {
            return headerCells() + itemCells() + footerViews.size() * columns();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int item = position - headerCells();
            return item >= 0 && item < adapter.getCount() && adapter.isEnabled(item);
        }

        @Override
        public Object getItem(int position) {
            int item = position - headerCells();
            return item >= 0 && item < adapter.getCount() ? adapter.getItem(item) : null;
        }

        @Override
        public long getItemId(int position) {
            int item = position - headerCells();
            return item >= 0 && item < adapter.getCount() ? adapter.getItemId(item) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            // The wrapped types, plus full-width cells and placeholders.
            return adapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            View fixed = fixedViewAt(position);
            int item = position - headerCells();
            if (fixed != null) {
                return position % columns() == 0 ? adapter.getViewTypeCount() : adapter.getViewTypeCount() + 1;
            } else if (item < adapter.getCount()) {
                return adapter.getItemViewType(item);
            }
            return adapter.getViewTypeCount() + 1;
        }

        /**
         * The header or footer whose row holds position, or null inside the items.
         */
        private View fixedViewAt(int position) {
            int columns = columns();
            if (position < headerCells()) {
                return headerViews.get(position / columns);
            }
            int footerPosition = position - headerCells() - itemCells();
            if (footerPosition >= 0) {
                return footerViews.get(footerPosition / columns);
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View fixed = fixedViewAt(position);
            int item = position - headerCells();
            if (fixed != null && position % columns() == 0) {
                FullWidthLayout holder = new FullWidthLayout(parent.getContext());
                if (fixed.getParent() instanceof ViewGroup) {
                    ((ViewGroup) fixed.getParent()).removeView(fixed);
                }
                holder.addView(fixed);
                return holder;
            } else if (fixed == null && item < adapter.getCount()) {
                return adapter.getView(item, convertView, parent);
            }
            PlaceholderView placeholder = convertView instanceof PlaceholderView
                    ? (PlaceholderView) convertView : new PlaceholderView(parent.getContext());
            // Beside a header or footer it copies that view's height; after the last item it
            // copies the first item of the row.
            placeholder.reference = fixed != null ? fixed : parent.getChildAt(
                    (position - position % columns()) - GridViewWithHeaderAndFooter.this.getFirstVisiblePosition());
            placeholder.setVisibility(View.INVISIBLE);
            return placeholder;
        }
    }
}
