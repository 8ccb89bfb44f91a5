// Stand-in for the maker's shared library: a BaseAdapter that puts a title row before each section.
package android.liqucn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are the items with a header row before every change of section; the caller keeps the items
 * sorted by section. Row positions count the headers.
 */
public abstract class BaseSectionAdapter<T> extends BaseAdapter<T> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /** For each row: the item index, or -(section + 1) for a header. */
    private final List<Integer> mRows = new ArrayList<Integer>();
    private boolean mRowsDirty = true;

    public BaseSectionAdapter(Context context, List<T> items) {
        super(context, items);
    }

    /** Sections are numbers >= 0. */
    protected abstract int getSectionForItem(T item);

    protected abstract String getSectionTitle(int section);

    /** position is the row position (headers included). */
    public abstract View getItemView(int position, T item, View convertView, ViewGroup parent);

    private List<Integer> rows() {
        if (mRowsDirty) {
            buildRows();
            mRowsDirty = false;
        }
        return mRows;
    }

    private void buildRows() {
        mRows.clear();
        boolean first = true;
        int lastSection = 0;
        for (int i = 0; i < mItems.size(); i++) {
            int section = getSectionForItem(mItems.get(i));
            if (first || section != lastSection) {
                mRows.add(-(section + 1));
                lastSection = section;
                first = false;
            }
            mRows.add(i);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        mRowsDirty = true;
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        mRowsDirty = true;
        super.notifyDataSetInvalidated();
    }

    public boolean isHeader(int position) {
        return rows().get(position) < 0;
    }

    @Override
    public int getCount() {
        return rows().size();
    }

    /** The item on this row, or null on a header row. */
    @Override
    public T getItem(int position) {
        int row = rows().get(position);
        return row < 0 ? null : mItems.get(row);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int row = rows().get(position);
        if (row < 0) {
            return getHeaderView(-row - 1, convertView, parent);
        }
        return getItemView(position, mItems.get(row), convertView, parent);
    }

    /** A plain title row; subclasses may give their own. */
    protected View getHeaderView(int section, View convertView, ViewGroup parent) {
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = new TextView(getContext());
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    getContext().getResources().getDisplayMetrics());
            textView.setPadding(padding * 2, padding, padding * 2, padding);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setTextColor(Color.DKGRAY);
            textView.setBackgroundColor(0xFFEDEDED);
        }
        textView.setText(getSectionTitle(section));
        return textView;
    }
}
