/*
 * Turns InstallItem objects into list rows. It reuses recycled views and writes display text for a
 * "null" status or category back into the items.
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
 * Shows the applications that can be installed on a device in the list.
 */

public class InstallListAdapter extends ArrayAdapter<InstallItem> {
	public InstallListAdapter(Context context) {
		// Layout id 0 is not used; getView inflates the row layout itself.
		super(context, 0);
	}

	public void addItem(InstallItem item) {
		add(item);
	}

	@Override
	public long getItemId(int position) {
		// The row id is its position, so the id passed to item-click listeners equals the index
		// into the backing list.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		InstallItem item = getItem(position);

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

		// Status "null" becomes "no license" and category "null" becomes "n/a"; both are stored
		// back into the item.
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
