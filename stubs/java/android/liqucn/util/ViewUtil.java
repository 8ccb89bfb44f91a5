// Stand-in for the maker's shared utility library: view setters that ignore a null view.
package android.liqucn.util;

import android.view.View;
import android.widget.TextView;

public final class ViewUtil {

    private ViewUtil() {
    }

    public static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    public static void setText(TextView view, int resId) {
        if (view != null) {
            view.setText(resId);
        }
    }

    public static void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
