/*
 * Shows a device summary. onCreate restores the JSON from the fragment arguments, and onCreateView
 * copies eight string fields of its "summary" object into the matching text views of the summary
 * layout.
 */
package app.symevio;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mellazo.starteam.R;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryFragment extends Fragment {
	View view;
	JSONObject data;

	/**
	 * The framework uses this constructor when it re-creates the fragment; onCreate then reads the
	 * data back from the arguments.
	 */
	public SummaryFragment() {
	}

	/** The JSON goes in the arguments, so that a fragment the system re-creates has it too. */
	public SummaryFragment(JSONObject data) {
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

		view = inflater.inflate(R.layout.symevio_summary, container, false);

		TextView osType = view.findViewById(R.id.osType);
		TextView officeType = view.findViewById(R.id.officeType);
		TextView emailType = view.findViewById(R.id.emailType);
		TextView defaultBrowser = view.findViewById(R.id.defaultBrowser);
		TextView antivirus = view.findViewById(R.id.antivirus);
		TextView firewall = view.findViewById(R.id.firewall);
		TextView antispyware = view.findViewById(R.id.antispyware);
		TextView updates = view.findViewById(R.id.updates);
		JSONObject summary;
		// Fields are set in order, so a missing key throws at that field and leaves it and every
		// later view with the layout's own text.
		try {
			summary = data.getJSONObject("summary");
			Log.d("appsappsapps", "" + summary.getString("operating_system"));
			// A JSON null arrives as the text "null" and is shown as is; unlike the list adapters,
			// nothing replaces it here.
			osType.setText(summary.getString("operating_system"));
			officeType.setText(summary.getString("office"));
			emailType.setText(summary.getString("default_mail_client"));
			defaultBrowser.setText(summary.getString("default_browser"));
			antivirus.setText(summary.getString("antivirus"));
			firewall.setText(summary.getString("firewall"));
			antispyware.setText(summary.getString("antispyware"));
			updates.setText(summary.getString("os_available_updates"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}

}
