/*
 * Builds the pages of the escalation pager from a JSON array of escalation types, one
 * EscalationItemFragment per type, each sharing the same ticket id. The page count is the count
 * passed in, not the array's length, so the caller must keep it no larger than the array.
 */
package escalation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.json.JSONArray;
import org.json.JSONException;

/** One page per escalation type of the ticket, each with that type's form; the tab shows the type's name. */
public class EscalationPagerAdapter extends FragmentPagerAdapter {
    private final JSONArray escalationTypes;
    private final String ticketId;
    private final int count;

    public EscalationPagerAdapter(FragmentManager fm, JSONArray escalationTypes, String ticketId, int count) {
        // With this behavior only the page on screen reaches the resumed state; the pages beside
        // it stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.escalationTypes = escalationTypes;
        this.ticketId = ticketId;
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            return new EscalationItemFragment(escalationTypes.getJSONObject(position), ticketId);
        } catch (JSONException e) {
            // A position with no object in the array cannot produce a page, so the checked
            // JSONException is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // optString gives an empty title when the type has no "name".
        return escalationTypes.optJSONObject(position).optString("name");
    }
}
