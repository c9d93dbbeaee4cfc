/*
 * Supplies three tabs to a ViewPager. The details and comments tabs get the ticket records
 * serialized to text, and the history tab gets only the ticket id. getItem reads the same records
 * object it was given at construction, so fragments it builds after refresh see any changes the
 * caller made to that object.
 */
package app.tickets2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.json.JSONObject;

/**
 * The tabs of one ticket: its details, its history and its comments, each made from the ticket's
 * records as the server last sent them.
 */
public class FormsPagerAdapter extends FragmentStatePagerAdapter {
    private static final String[] TITLES = {"Details", "History", "Comments"};
    private final JSONObject records;
    private final String ticketId;

    public FormsPagerAdapter(FragmentManager fm, JSONObject records, String ticketId) {
        // Only the visible tab's fragment is moved to resumed; the others stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.records = records;
        this.ticketId = ticketId;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return TicketDetailsFragment.newInstance(records.toString(), ticketId);
            case 1:
                return TicketHistoryFragment.newInstance(ticketId);
            // Every position other than 0 and 1 lands here; that is only 2, since getCount returns
            // 3.
            default:
                return CommentsFragment.newInstance(records.toString(), ticketId);
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
