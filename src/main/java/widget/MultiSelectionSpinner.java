/*
 * Turns a Spinner into a multi-choice picker. The spinner's own adapter only ever holds one
 * string, the chosen names joined with ", ", while the actual state lives in two parallel arrays
 * of names and checked flags. setItems resets every flag, setSelection replaces them, and
 * performClick opens a check-box dialog that edits the flags, redrawing the summary and notifying
 * the listener on each toggle. setItems must come before setSelection, because the flags array is
 * sized from the current items.
 */
package widget;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner that lets several of its items be chosen: a tap opens a list with check boxes, and the
 * spinner shows the chosen names joined by commas.
 */
public class MultiSelectionSpinner extends Spinner {

    public interface OnMultipleItemsSelectedListener {
        void selectedIndices(List<Integer> indices);

        void selectedStrings(List<String> strings);
    }

    private final ArrayAdapter<String> adapter;
    /**
     * Both arrays start empty rather than null, so a click or a summary request before setItems
     * sees no items.
     */
    private String[] items = new String[0];
    private boolean[] selected = new boolean[0];
    private OnMultipleItemsSelectedListener listener;

    public MultiSelectionSpinner(Context context) {
        super(context, MODE_DROPDOWN);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(adapter);
    }

    public void setItems(List<String> items) {
        this.items = items.toArray(new String[0]);
        // Loading a new list clears all earlier choices, even for names that are still in it.
        selected = new boolean[this.items.length];
        show();
    }

    public void setSelection(int[] indices) {
        selected = new boolean[items.length];
        // Each index must lie in 0 to items.length - 1, and one outside that range throws
        // ArrayIndexOutOfBoundsException. A duplicate just sets the same flag again.
        for (int index : indices) {
            selected[index] = true;
        }
        show();
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        this.listener = listener;
    }

    public String getSelectedItemsAsString() {
        return String.join(", ", selectedStrings());
    }

    @Override
    public boolean performClick() {
        // Each toggle writes its flag at once, so the summary and the listener update while the
        // dialog is still open. The OK button has no handler because the choices are already
        // applied, and closing the dialog does not undo them.
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, selected, (dialog, which, isChecked) -> {
                    selected[which] = isChecked;
                    show();
                    if (listener != null) {
                        listener.selectedIndices(selectedIndices());
                        listener.selectedStrings(selectedStrings());
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    private List<Integer> selectedIndices() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (selected[i]) {
                indices.add(i);
            }
        }
        return indices;
    }

    private List<String> selectedStrings() {
        List<String> strings = new ArrayList<>();
        // Goes through selectedIndices, so the names keep the item order rather than the order
        // they were ticked: with items A, B, C, ticking C and then A gives "A, C".
        for (int i : selectedIndices()) {
            strings.add(items[i]);
        }
        return strings;
    }

    /**
     * The single adapter entry is replaced with the current summary; when nothing is chosen the
     * spinner shows a blank entry.
     */
    private void show() {
        adapter.clear();
        adapter.add(getSelectedItemsAsString());
    }
}
