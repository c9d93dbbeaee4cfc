package adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.gallevan.AlarmsFragment;
import app.gallevan.HardwareFragment;

/**
 * Gallevan's pager: one page per part of the device summary that the server sent, the alarms
 * ("alarms") and the hardware ("cpus", "hdds"). prepare() must run before the pager reads it.
 */
public class GallevanPagerAdapter extends FragmentPagerAdapter {

	JSONObject summary;
	List<String> titles = new ArrayList<String>();

	public GallevanPagerAdapter(FragmentManager fm, JSONObject summary) {
		super(fm);
		this.summary = summary;
	}

	/**
	 * Picks the pages from the summary's keys.
	 */
	public void prepare() {
		titles.clear();
		if (summary.has("alarms"))
			titles.add("Alarms");
		if (summary.has("cpus") || summary.has("hdds"))
			titles.add("Hardware");
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

	@Override
	public Fragment getItem(int position) {
		if (titles.get(position).equals("Alarms"))
			return new AlarmsFragment(summary);
		return new HardwareFragment(summary);
	}
}
