/*
 * Adapts a list of AppInfo items for an AdapterView such as a grid. getView builds a fresh
 * vertical item on every call: an icon sized in density pixels and loaded by the shared
 * ImageLoader, above a single-line name.
 */
package global.smartalbum.NewSplash;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The home screen's promo grid: an icon and a name per app.
 */
public class SplashAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<AppInfo> apps;

    public SplashAdapter(Context context, ArrayList<AppInfo> apps) {
        this.context = context;
        // A null list is replaced by an empty one, so getCount returns 0 instead of throwing.
        this.apps = apps != null ? apps : new ArrayList<AppInfo>();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so they stay stable only while the list does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppInfo app = apps.get(position);
        // 56 dp in pixels: at density 2.0 this is 112.
        int iconSize = (int) (56 * context.getResources().getDisplayMetrics().density);

        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        item.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        // Uses the global ImageLoader, which must be initialised before the grid is shown.
        ImageLoader.getInstance().displayImage(app.getIconUrl(), icon);

        TextView name = new TextView(context);
        name.setText(app.getName());
        name.setGravity(Gravity.CENTER);
        name.setSingleLine(true);
        item.addView(name);
        return item;
    }
}
