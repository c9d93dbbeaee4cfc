/*
 * Holds a reference to the polls fragment as the adapter's PollAdapterListener: a completed poll's
 * results icon opens its results.
 */
package app.jalvedor.polls;

import android.content.Intent;

import com.mellazo.jalvedor.poll.PollResultsActivity;

public final class PollsHostListener implements PollsAdapter.PollAdapterListener {
    public final PollsFragment fragment;

    public PollsHostListener(PollsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResultsClicked(String pollId) {
        fragment.startActivity(new Intent(fragment.getContext(), PollResultsActivity.class)
                .putExtra("eventId", fragment.jalvedorId).putExtra("pollId", pollId));
    }
}
