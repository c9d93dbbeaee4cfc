/*
 * Supplies the rows of a ListView from an in-memory list of ModuleItem. Each row shows the
 * module's title and icon glyph in its colour and fills three label/value pairs. Items are added
 * one at a time or all cleared, and each change calls notifyDataSetChanged so the list redraws.
 * The icon typeface is loaded once in the constructor and reused for every row.
 */
package v4;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mellazo.starteam.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The module chooser's list: each row shows the module's title, its three label/value pairs and
 * its glyph in the icon font, in the module's colour.
 */
public class ModuleAdapter extends BaseAdapter {
    /**
     * Runs parallel to VALUES: index i pairs a label view with its value view, and both are filled
     * from the item's arrays at that same index.
     */
    private static final int[] LABELS = {R.id.moduleLabel1, R.id.moduleLabel2, R.id.moduleLabel3};
    private static final int[] VALUES = {R.id.moduleValue1, R.id.moduleValue2, R.id.moduleValue3};

    private final Context context;
    private final Typeface iconFont;
    private final List<ModuleItem> items = new ArrayList<>();

    public ModuleAdapter(Context context) {
        this.context = context;
        // The font is loaded here rather than in getView, so there is one asset load per adapter
        // instead of one per row bound.
        this.iconFont = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addItem(ModuleItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a row slot rather than a module, and it
        // changes meaning after clear and re-adding.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused without reinflating it. Every view in it is rewritten below, so
        // nothing from its previous item is left showing.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.module_row, parent, false);
        }
        ModuleItem item = items.get(position);
        // item.color holds a colour resource id, not a colour value. It is resolved here to an
        // ARGB int and then used for both the title and the icon.
        int color = ContextCompat.getColor(context, item.color);
        TextView title = convertView.findViewById(R.id.moduleTitle);
        title.setText(item.title);
        title.setTextColor(color);
        TextView icon = convertView.findViewById(R.id.moduleIcon);
        icon.setTypeface(iconFont);
        icon.setText(item.icon);
        icon.setTextColor(color);
        // Exactly three pairs are written. ModuleItem's constructor always builds both arrays with
        // three entries, so indexes 0 to 2 stay in range.
        for (int i = 0; i < 3; i++) {
            ((TextView) convertView.findViewById(LABELS[i])).setText(item.labels[i]);
            ((TextView) convertView.findViewById(VALUES[i])).setText(item.values[i]);
        }
        return convertView;
    }
}
