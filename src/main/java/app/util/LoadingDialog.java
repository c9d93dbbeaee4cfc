/*
 * Shows and hides a modal loading dialog built from the dialog_loader layout. A show call builds a
 * new non-cancelable dialog with a transparent window each time and keeps it in the dialog field.
 * A hide call dismisses the dialog kept last, so it must come after a show call, or dialog is
 * still null.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.mellazo.starteam.R;

public class LoadingDialog {
    Context context;
    Dialog dialog;

    public LoadingDialog(Context context) {
        this.context = context;
    }

    public void toggleLoading(String title, boolean showLoading){
        if(showLoading){
            dialog = new Dialog(context);
            dialog.setContentView(R.layout.dialog_loader);
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView dialog_title = dialog.findViewById(R.id.dialog_title);
            // A null title leaves the layout's own text in place.
            if(title != null) dialog_title.setText(title);

            dialog.create();
            dialog.show();
        } else {
            dialog.dismiss();
        }
    }
}
