/*
 * Holds a reference to the polls fragment as the adapter's PollAdapterListener.
 */
package app.jalvedor.polls;

public final class PollsHostListener implements PollsAdapter.PollAdapterListener {
    public final PollsFragment fragment;

    public PollsHostListener(PollsFragment fragment) {
        this.fragment = fragment;
    }
}
