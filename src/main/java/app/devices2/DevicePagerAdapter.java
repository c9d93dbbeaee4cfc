/*
 * Supplies three detail tabs for one device to a view pager. getPageTitle names each position, and
 * getItem builds the matching fragment, handing each one the same JSON object that was given to
 * the constructor.
 */
package app.devices2;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.json.JSONObject;

/**
 * Three fixed tabs, each built from the same device JSON.
 */
public class DevicePagerAdapter extends FragmentPagerAdapter {
    JSONObject deviceJson;
    public DevicePagerAdapter(FragmentManager fm, JSONObject deviceJson) {
        super(fm);
        this.deviceJson = deviceJson;
    }
    @Override public int getCount() {
        // Must match the positions handled in getPageTitle and getItem.
        return 3;
    }
    @Override public CharSequence getPageTitle(int position) {
        String tabTitle = null;
        switch (position) {
            case 0: tabTitle = "Summary"; break;
            case 1: tabTitle = "Configuration"; break;
            case 2: tabTitle = "Device pictures"; break;
        }
        return tabTitle;
    }
    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 2 returns this empty Fragment, and getPageTitle returns null for
        // it.
        Fragment fragment = new Fragment();
        Log.d("TicketID", "position: " + position);
        switch (position) {
            case 0 : fragment = new DeviceDetailsFragment(deviceJson); break;
            case 1 : fragment = new DeviceConfigurationFragment(deviceJson); break;
            case 2 : fragment = new DevicePicturesFragment(deviceJson); break;
        }
        return fragment;
    }
}
