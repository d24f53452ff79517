// Stands in for the unserved two-way grid view library: the base of its adapter views.
package global.smartalbum.NewSplash;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public abstract class AdapterView2<T extends Adapter> extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(AdapterView2<?> parent, View view, int position, long id);
    }

    private OnItemClickListener onItemClickListener;

    public AdapterView2(Context context) {
        super(context);
    }

    public AdapterView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setAdapter(T adapter);

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** Hands a tap on an item's view to the listener; false when there is none. */
    public boolean performItemClick(View view, int position, long id) {
        if (onItemClickListener == null)
            return false;
        onItemClickListener.onItemClick(this, view, position, id);
        return true;
    }
}
