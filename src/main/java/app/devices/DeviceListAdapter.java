/*
 * Shows each Device of the list as one row holding its name, and reuses rows that the list
 * recycles.
 */
package app.devices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mellazo.starteam.R;

import java.util.List;

/**
 * Rows of a ticket's affected devices, by name, for the device picker.
 */
public class DeviceListAdapter extends ArrayAdapter<Device> {
    /**
     * Layout for each row; it must contain a TextView with id tv_device_name, or getView fails.
     */
    private final int layoutRes;
    private final LayoutInflater inflater;

    public DeviceListAdapter(Context context, int layoutRes, List<Device> devices, LayoutInflater inflater) {
        super(context, layoutRes, devices);
        this.layoutRes = layoutRes;
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled convertView instead of inflating again. attachToRoot is false so that
        // the ListView adds the row itself.
        View row = convertView != null ? convertView : inflater.inflate(layoutRes, parent, false);
        ((TextView) row.findViewById(R.id.tv_device_name)).setText(getItem(position).getName());
        return row;
    }
}
