/*
 * Turns AppInfo items into list rows. addItem appends to the ArrayAdapter's own list, and getView
 * inflates a row or reuses a recycled one, then fills its name, version, category and status text
 * views.
 */
package app.symevio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mellazo.starteam.R;

/**
 * Shows the applications of a device in the list.
 */

public class AppListAdapter extends ArrayAdapter<AppInfo> {
	public AppListAdapter(Context context) {
		// Layout id 0 is never used for inflation, since getView inflates its own row layout.
		super(context, 0);
	}

	public void addItem(AppInfo item) {
		add(item);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AppInfo item = getItem(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.symevio_applications_item, null);
		}

		TextView name = convertView.findViewById(R.id.name);
		TextView version = convertView.findViewById(R.id.version);
		TextView category = convertView.findViewById(R.id.category);
		TextView status = convertView.findViewById(R.id.status);

		name.setText(item.name);
		version.setText(item.version);

		// The replacement text is written back into the item, so later calls for this row see it
		// instead of "null".
		if (item.status.equalsIgnoreCase("null")){
			item.status = "no license";
		}

		if (item.category.equalsIgnoreCase("null")){
			item.category = "n/a";
		}

		category.setText(item.category);
		status.setText(item.status);

		return convertView;
	}

}
