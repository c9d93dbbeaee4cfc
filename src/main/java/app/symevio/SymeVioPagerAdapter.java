/*
 * Supplies four tabs built from one shared JSON object. getPageTitle names the tabs, and getItem
 * creates the matching fragment, passing the same data to each.
 */
package app.symevio;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.json.JSONObject;

public class SymeVioPagerAdapter extends FragmentPagerAdapter {

		JSONObject data;
        public SymeVioPagerAdapter(FragmentManager fm, JSONObject data) {

            super(fm);
			this.data = data;
        }

        @Override

        public int getCount() {

            // Must stay equal to the number of cases in getPageTitle and getItem.
            return 4;

        }
        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {

                case 0:

					return "Summary";

                case 1:
                    				
					return "Applications";

				case 2:
					return "Install apps";

				case 3:
					return "Uninstall apps";

            }
            // Positions outside 0 to 3 have no title.
            return null;
        }
        @Override
        public Fragment getItem(int position) {

            // A blank fragment is returned for any position without a case, so getItem never
            // returns null. FragmentPagerAdapter calls getItem only when no fragment exists yet
            // for that position.
            Fragment fragment = new Fragment();

            Log.d("TicketID", "position: "+position);

            switch (position) {

                case 0:
                	fragment = new SummaryFragment(data);
                	break;
				case 1:
                	fragment = new AppsFragment(data);
					break;
				case 2:
					fragment = new InstallAppsFragment(data);
					break;
				case 3:
					fragment = new UninstallAppsFragment(data);
					break;
            }
            return fragment;

        }
    }
