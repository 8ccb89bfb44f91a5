// Stand-in for the maker's shared library: an ArrayAdapter over the caller's own list.
package android.liqucn.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class BaseAdapter<T> extends ArrayAdapter<T> {

    /** The very list the caller passed in; callers change it in place and notify. */
    protected List<T> mItems;

    public BaseAdapter(Context context, List<T> items) {
        super(context, 0, items);
        mItems = items;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);
}
