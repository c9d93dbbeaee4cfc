/*
 * Adapts grouped device components to an ExpandableListView: each group is a component type name,
 * and each child is a component JSON object whose "specifications" array is expanded into
 * name/value rows. Group positions come from the order of groupNames, and children are found by
 * looking that name up in childrenByGroup, so every listed name needs a map entry. Group headers
 * show the capitalized name and its child count. Headers and spec rows use one font loaded once
 * from assets, and the child icon uses a second asset font.
 */
package app.devices2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellazo.starteam.R;

import app.util.AppUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfigurationAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Group position order; this is the list passed in by the caller, not a copy.
     */
    private List<String> groupNames;
    /**
     * Children per group name; a name repeated in groupNames resolves to the same single list.
     */
    private HashMap<String, List<JSONObject>> childrenByGroup;
    private Typeface regularTypeface;
    private Typeface iconTypeface;

    public DeviceConfigurationAdapter(Context context, List<String> groupNames,
                                      HashMap<String, List<JSONObject>> childrenByGroup) {
        this.context = context;
        this.groupNames = groupNames;
        this.childrenByGroup = childrenByGroup;
        // Both typefaces are created once here rather than for every row.
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/SEGOEUI.TTF");
        iconTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
    }

    @Override
    public JSONObject getChild(int groupPosition, int childPosition) {
        // Resolves the position to a group name and then to that name's list, so a group needs a
        // map entry to supply children.
        return childrenByGroup.get(groupNames.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final JSONObject component = getChild(groupPosition, childPosition);
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call instead of reusing convertView, so the spec rows
        // added below always go into an empty topData container rather than piling onto a recycled
        // one.
        convertView = inflater.inflate(R.layout.inventoree_device_configuration_list_item, parent, false);

        TextView icon = (TextView) convertView.findViewById(R.id.childIcon);

        TextView txtListChild = null;
        TextView txtListChildValue = null;
        LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.topData);

        // One try wraps the whole loop: a missing key or an unparsable byte count stops the loop,
        // keeping the rows already added and dropping that spec and every later one of this
        // component.
        try {
            JSONArray jsonArray = component.getJSONArray("specifications");

            for ( int i = 0; i < jsonArray.length(); i++ ) {
                View itemView = inflater.inflate(R.layout.inventoree_device_configuration_list_item_content, null);
                txtListChild = (TextView) itemView.findViewById(R.id.childItem);
                txtListChildValue = (TextView) itemView.findViewById(R.id.childItemValue);
                JSONObject obj = jsonArray.getJSONObject(i);
                // Upper-cases the first character and keeps the rest, so "adapter RAM" becomes
                // "Adapter RAM" and then matches the byte-count check below; this needs a
                // non-empty name.
                String capitalizedName = obj.getString("name").substring(0, 1).toUpperCase() + obj.getString("name").substring(1);
                // JSON null comes out of getString as the text "null", so both it and empty values
                // show as "n/a".
                String displayValue = DeviceDetailsFragment.orNotAvailable(obj.getString("value"));

                txtListChild.setText(capitalizedName);

                // Byte-count fields are shown in readable units; a value that does not parse as a
                // long ends the row like a JSON error.
                if (capitalizedName.equalsIgnoreCase("Capacity") || capitalizedName.equalsIgnoreCase("Size") || capitalizedName.equalsIgnoreCase("Adapter RAM")) {
                    long capacity = Long.parseLong(obj.getString("value"));
                    displayValue = AppUtils.humanReadableByteCount(capacity, false);
                }

                txtListChildValue.setText(displayValue);

                txtListChild.setTypeface(regularTypeface);
                txtListChildValue.setTypeface(regularTypeface);

                linearLayout.addView(itemView);
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

        // The icon text comes from the layout; only its font is set here.
        icon.setTypeface(iconTypeface);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The same size is shown as the counter in the group header.
        return childrenByGroup.get(groupNames.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupTitle = (String) getGroup(groupPosition);
        // Group headers reuse convertView when one is given, because both fields are overwritten
        // on each call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.inventoree_device_configuration_list_group, null);
        }
        TextView listHeader = (TextView) convertView.findViewById(R.id.listHeader);
        TextView listCounter = (TextView) convertView.findViewById(R.id.listCounter);
        // For example, "monitor" shows as "Monitor", and the counter shows "3" for a group of
        // three components.
        String capitalizedName = groupTitle.substring(0, 1).toUpperCase() + groupTitle.substring(1);
        listHeader.setText(capitalizedName);
        listCounter.setText(Integer.toString(getChildrenCount(groupPosition)));

        listHeader.setTypeface(regularTypeface);
        listCounter.setTypeface(regularTypeface);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift when the data changes, so they are reported as not
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
