package com.philliphsu.bottomsheetpickers.time.numberpad;

import com.philliphsu.bottomsheetpickers.time.BottomSheetTimePickerDialog;

/**
 * Stand-in for BottomSheetPickers' number pad time picker (com.philliphsu:bottomsheetpickers), which
 * no registry serves: the platform's time picker in a dialog fragment.
 */
public class NumberPadTimePickerDialog extends BottomSheetTimePickerDialog {
}
