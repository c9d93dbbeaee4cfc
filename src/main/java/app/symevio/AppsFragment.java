/*
 * Shows a device's installed applications from JSON handed in at construction. onCreate restores
 * the object from the fragment arguments, and onCreateView turns each element of its "apps" array
 * into one AppListAdapter row.
 */
package app.symevio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.mellazo.starteam.R;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsFragment extends Fragment {
	View view;
	JSONObject data;

	AppListAdapter adapter;
	private ListView listView;
	/**
	 * The framework uses this constructor when it re-creates the fragment; onCreate then reads the
	 * data from the arguments.
	 */
	public AppsFragment() {
	}

	/** The JSON goes in the arguments, so that a fragment the system re-creates has it too. */
	public AppsFragment(JSONObject data) {
		setArguments(AppUtils.jsonArguments(data));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = AppUtils.jsonArgument(this);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.symevio_applications, container, false);

		listView = view.findViewById(R.id.pull_refresh_list);
		adapter = new AppListAdapter(getActivity());
		JSONObject apps = null;
		try {
			// A missing key or a bad element throws JSONException and ends the loop, so rows added
			// before it remain and the rest are skipped.
			JSONArray resultArray = data.getJSONArray("apps");
			for (int i = 0; i < resultArray.length(); i++){
				apps = resultArray.getJSONObject(i);
				// The platform is shown with a prefix, so a platform value of "2" is displayed as
				// "Platform 2".
				AppInfo app = new AppInfo(apps.getString("short_name"), apps.getString("version"), "Platform "+apps.getString("platform"), "", "");
				adapter.addItem(app);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();

		listView.setAdapter(adapter);

		return view;
	}

}
