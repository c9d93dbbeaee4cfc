/*
 * Lists a device's general details as labelled rows built by hand into a LinearLayout, reading
 * fields from the "details" object of the device JSON kept in the fragment arguments. onCreateView
 * loads the icon font and finds the container before any rows are added, because each row uses
 * both. Values pass through orNotAvailable, so empty or null fields read "n/a" and are shown in
 * italics. Three optional fields are left out entirely under their own conditions.
 */
package app.devices2;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mellazo.starteam.R;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDetailsFragment extends Fragment {

    View view;
    Dialog dialog = null;
    JSONObject deviceJson = null;
    private LinearLayout container = null;
    private Typeface iconTypeface;

    public DeviceDetailsFragment() {
    }

    /** The JSON goes in the arguments, so that a fragment the system re-creates has it too. */
    public DeviceDetailsFragment(JSONObject jsonResponse) {
        setArguments(AppUtils.jsonArguments(jsonResponse));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceJson = AppUtils.jsonArgument(this);
    }

    /**
     * Maps the text "null" (the form JSON null takes from getString) and the empty string, in any
     * case, to "n/a"; any other value is returned unchanged, so " " stays " ". The argument must
     * not be null. DeviceConfigurationAdapter also uses this.
     */
    public static final String orNotAvailable(String value) {
        if (value.equalsIgnoreCase("null") || value.equalsIgnoreCase(""))
            return "n/a";
        else
            return value;
    }

    private void addDetailRows(LayoutInflater inflater) {
        try {
            // An absent "details" object or any missing key throws, which stops adding rows at
            // that point; rows already added stay.
            JSONObject details = deviceJson.getJSONObject("details");
            String deviceOwnerName = "";
            if (container != null) {
                deviceOwnerName = details.getString("Prenume") + " " + details.getString("Nume");
                // Owner becomes "n/a" if either part is the text "null"; for example, parts "A"
                // and "null" give "n/a", not "A null".
                deviceOwnerName =  details.getString("Prenume").equalsIgnoreCase("null") || details.getString("Nume").equalsIgnoreCase("null")? "n/a" : deviceOwnerName;

                addDetailRow(inflater, "Name", orNotAvailable(details.getString("Denumire")), "");
                addDetailRow(inflater, "Type", orNotAvailable(details.getString("device_type")), "");
                addDetailRow(inflater, "Owner", orNotAvailable(deviceOwnerName), "\uf007");
                addDetailRow(inflater, "Parent", orNotAvailable(details.getString("company_name")), "\uf1ad");
                // SediuID "0" shows "Main Office" whatever "office" holds; any other id shows the
                // office text or "n/a".
                addDetailRow(inflater, "Office", details.getString("SediuID").equalsIgnoreCase("0")? "Main Office" : orNotAvailable(details.getString("office")), "\uf041");
                addDetailRow(inflater, "Department", orNotAvailable(details.getString("department")), "");
                addDetailRow(inflater, "Group", orNotAvailable(details.getString("DeviceGroup")), "\uf0c0");
                addDetailRow(inflater, "Brand", orNotAvailable(details.getString("brand_name")), "");
                addDetailRow(inflater, "Model", orNotAvailable(details.getString("Model")), "");
                addDetailRow(inflater, "Serial", orNotAvailable(details.getString("Serial")), "");
                // Imei is hidden only when it is the text "null", so an empty imei still shows as
                // "n/a". Mac and classified info below work the other way: they are hidden only
                // when empty, and "null" shows as "n/a".
                if (!details.getString("imei").equalsIgnoreCase("null")) {
                    addDetailRow(inflater, "Imei", orNotAvailable(details.getString("imei")), "");
                }
                if (!details.getString("Mac").equalsIgnoreCase("")) {
                    addDetailRow(inflater, "Mac", orNotAvailable(details.getString("Mac")), "");
                }
                if (!details.getString("classified_info").equalsIgnoreCase("")) {
                    addDetailRow(inflater, "Classified info", orNotAvailable(details.getString("classified_info")), "");
                }
                addDetailRow(inflater, "Acquisition date", orNotAvailable(details.getString("acquisition_date")), "\uf274");
                addDetailRow(inflater, "Warranty expiry date", orNotAvailable(details.getString("warranty_expiry_date")), "\uf273");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates one row, fills in the label, value and icon text, and appends the row to container,
     * so container must already be set. A non-empty icon gets a right margin of 5; an empty one
     * leaves the margin as the layout set it.
     */
    private void addDetailRow(LayoutInflater inflater, String itemName, String itemValue, String icon) {
        View detailRow = inflater.inflate(R.layout.inventoree_device_details_row, null);

        TextView itemNameTextView = (TextView) detailRow.findViewById(R.id.itemName);
        TextView itemValueTextView = (TextView) detailRow.findViewById(R.id.itemValue);
        TextView itemValueIconTextView = (TextView) detailRow.findViewById(R.id.itemValueIcon);

        if (!icon.equalsIgnoreCase("")) {
            ViewGroup.MarginLayoutParams iconLayoutParams = (ViewGroup.MarginLayoutParams) itemValueIconTextView.getLayoutParams();
            iconLayoutParams.rightMargin = 5;
        }

        // Matches the placeholder from orNotAvailable case-insensitively, so a real value spelled
        // "N/A" also turns italic.
        if (itemValue.equalsIgnoreCase("n/a")) {
            itemValueTextView.setTypeface(null, Typeface.ITALIC);
        }

        itemValueIconTextView.setText(icon);
        itemValueIconTextView.setTypeface(iconTypeface);

        itemNameTextView.setText(itemName);
        itemValueTextView.setText(itemValue);
        container.addView(detailRow);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.inventoree_device_details, container, false);

        // Created here, before addDetailRows, because each row sets this font on its icon.
        iconTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fontawesome-webfont.ttf");

        this.container = (LinearLayout) view.findViewById(R.id.container);
        this.addDetailRows(inflater);
        return view;
    }
}
