/*
 * Turns UninstallInfo objects into list rows. It reuses recycled views and writes display text for
 * a "null" status or category back into the items.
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
 * Shows the applications that can be uninstalled from a device in the list.
 */

public class UninstallListAdapter extends ArrayAdapter<UninstallInfo> {
	public UninstallListAdapter(Context context) {
		// Layout id 0 is never inflated; getView supplies the row layout.
		super(context, 0);
	}

	public void addItem(UninstallInfo item) {
		add(item);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		UninstallInfo item = getItem(position);

		// Only a null convertView is inflated; otherwise the recycled row's text views are
		// overwritten.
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

		// Status "null" becomes "no license"; category "null" becomes an empty string, not "n/a"
		// as in the install list.
		if (item.status.equalsIgnoreCase("null")){
			item.status = "no license";
		}

		if (item.category.equalsIgnoreCase("null")){
			item.category = "";
		}

		category.setText(item.category);
		status.setText(item.status);

		return convertView;
	}

}
