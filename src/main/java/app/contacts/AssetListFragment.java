/*
 * Shows the assets of an office picked through two spinners: first company, then office. Both
 * lists come from a JSON string stored in the "USER" shared preferences. Choosing an office posts
 * to list_asset, and the reply fills a ListView that a search field filters. A tap on an item
 * either opens ODModules for that device or, when an action was passed in, asks the server for the
 * device's QR state, confirms with the user and posts qrCode to setDeviceQR. The loadingDialog
 * field is shared by all these steps: showLoading replaces it, and the reply handlers,
 * showCompanies and showOffices dismiss whichever dialog it holds at that moment.
 */
package app.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.AppUtils;
import app.util.IntentKeys;

import app.asset.Asset;
import app.asset.AssetAdapter;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.mellazo.starteam.MainActivity;
import com.mellazo.starteam.ODModules;
import com.mellazo.starteam.R;

import model.Company;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetListFragment extends Fragment {

    private Typeface regularFont;
    /**
     * Loaded in onCreateView and applied to the three icon TextViews next to the spinners and the
     * search field.
     */
    private Typeface iconFont;

    View rootView;
    /**
     * Must be non-null before any reply handler, showCompanies or showOffices runs, since each of
     * them calls dismiss on it without a check.
     */
    Dialog loadingDialog = null;
    private ArrayAdapter<String> idAdapter = null;
    /**
     * Null unless the two-argument constructor supplied one; the item click handler checks only
     * whether it is null, never its value.
     */
    private String action = null;
    private String qrCode = null;
    private EditText searchField = null;
    private LinearLayout searchLayout = null;

    /**
     * Filled in the same loop as the company spinner's names, so a spinner position is also an
     * index into this list.
     */
    private ArrayList<Company> companies = null;
    /**
     * Parallel, position for position, to the office spinner's entries, and rebuilt each time a
     * company is selected.
     */
    private ArrayList<Company> offices = null;
    private Spinner companySpinner = null;

    public AssetListFragment() {

    }

    /**
     * A non-null action switches item taps from opening the device to assigning qrCode, which is
     * the value sent by setDeviceQr. Both go in the arguments, so that a fragment the system
     * re-creates has them too.
     */
    public AssetListFragment(String action, String qrCode) {
        Bundle args = new Bundle();
        args.putString("action", action);
        args.putString("qrCode", qrCode);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-argument constructor sets no arguments, so action stays null and taps open the
        // device.
        if (getArguments() != null) {
            action = getArguments().getString("action");
            qrCode = getArguments().getString("qrCode");
        }
    }

    /**
     * Sends a GET to check_device_qr/ followed by the id. If the reply's status is OK, its message
     * goes to confirmDeviceQr. Any other status, or a network error, shows a toast instead. The
     * caller opens the loading dialog first.
     */
    private void checkDeviceQr(final String deviceId) {
        final String url = getString(R.string.web_url)+"check_device_qr/" + deviceId;
        Request<JSONObject> jsonObjRequest = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // The dialog is dismissed before parsing, so it also closes when the JSON is
                // missing "status" or "message". A reply after the fragment detaches goes no further.
                loadingDialog.dismiss();
                if (getActivity() == null) return;
                try {
                    Log.d("CODSCANAT", "status::::" + response.getString("status"));
                    String status = response.getString("status");
                    if (status.equalsIgnoreCase("OK")) {
                        String qr_status = response.getString("message");
                        confirmDeviceQr(qr_status, deviceId);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null) Toast.makeText(getActivity().getApplicationContext(), "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
            }
        });
        // Volley's DefaultRetryPolicy adds timeout times multiplier after each failed attempt, so
        // a multiplier of 1 doubles the timeout: 4000, 8000, then 16000 ms. That allows about 28
        // seconds over three attempts before the error listener runs.
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                2000 * 2,
                2,
                1f));
        // getActivity must be non-null here, because a request queue is built from it on every
        // call.
        Volley.newRequestQueue(getActivity()).add(jsonObjRequest);
    }

    /**
     * The dialog is full-screen and translucent. Because setCancelable(false) stops the back
     * button from closing it, only a dismiss call in code can remove it.
     */
    private void showLoading() {
        loadingDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(R.layout.loading_simple);
        loadingDialog.show();
    }

    /**
     * Posts a JSON body holding DeviceID and the qrCode from the arguments. If qrCode is null,
     * org.json's put removes the key rather than storing null, so DeviceQR is left out of the
     * body.
     */
    private void setDeviceQr(final String deviceId) {
        JSONObject body = new JSONObject();
        Log.d("Loggs", deviceId + ":::" + qrCode);
        try {
            body.put("DeviceID", deviceId);
            body.put("DeviceQR", qrCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = getString(R.string.web_url)+"setDeviceQR";
        Request<JSONObject> jsonObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, body, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("Loggs", "" + response);
                // Dismissed before the detach check, so the dialog closes even when the fragment
                // has already left its activity.
                loadingDialog.dismiss();
                if (getActivity() == null) return;
                try {
                    String status = response.getString("status");
                    if (status.equalsIgnoreCase("OK")) {
                        Toast.makeText(getActivity().getApplicationContext(), "QR Code was succesfully set!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null) Toast.makeText(getActivity().getApplicationContext(), "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
            }
        });
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                2000 * 2,
                2,
                1f));
        Volley.newRequestQueue(getActivity()).add(jsonObjRequest);
    }

    /**
     * The wording depends on qr_status: "update", in any case, gives the update question, and
     * every other value gives the set question. Only YES sends the request; NO just closes the
     * dialog.
     */
    private void confirmDeviceQr(String qr_status, final String deviceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Alert");
        builder.setMessage(qr_status.equalsIgnoreCase("update") ? "Are you sure you want to update device QR code?" : "Are you sure you want to set device QR code?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setDeviceQr(deviceId);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Posts form fields naming the office, the company and TOATE set to "1". The reply goes to
     * showAssets, which dismisses the dialog. When the fragment is detached, the dialog is
     * dismissed here instead.
     */
    private void loadAssets(final String company, final String office) {
        showLoading();
        final String url = getString(R.string.web_url)+"list_asset";
        Request<String> stringRequest = new StringRequest(
                Request.Method.POST, url, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("Gallevan", response);
                        // Without an activity, showAssets could not build adapters, so the reply
                        // is dropped once the dialog is closed.
                        if (getActivity() == null) {
                            loadingDialog.dismiss();
                            return;
                        }
                        showAssets(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Log.d("Gallevan", String.valueOf(error.getMessage()));
                loadingDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("ID_SEDIU", office);
                params.put("ID_CLIENT", company);
                params.put("TOATE", "1");
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                2000 * 2,
                2,
                1f));

        Volley.newRequestQueue(getActivity()).add(stringRequest);
    }

    /**
     * Returns null when the key is absent from the private "USER" preferences file.
     */
    private String readPreference(String key) {
        SharedPreferences sp = getActivity().getSharedPreferences("USER", getActivity().MODE_PRIVATE);
        return sp.getString(key, null);
    }

    /**
     * Expects a JSON array. Each element needs ID, Echipament, UserLogat, User and UltimaAccesare,
     * and it also needs Tickete whenever Alerte is present. For example, Alerte 2 and Tickete 1
     * give the text "2 alerte si 1 tickete".
     */
    public void showAssets(String response) {
        Log.d("AcmeLogCat", "Assets: " + response);
        loadingDialog.dismiss();
        idAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ArrayList<Asset> results = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString("ID");
                idAdapter.add(id);
                Asset asset = new Asset();
                asset.setId(jsonObject.getString("ID"));
                asset.setEquipment(jsonObject.getString("Echipament"));
                asset.setLoggedUser(jsonObject.getString("UserLogat"));
                asset.setUser(jsonObject.getString("User"));
                asset.setLastAccess(jsonObject.getString("UltimaAccesare"));

                // Alerte is optional, and without it setAlerts is never called for that asset.
                if (jsonObject.has("Alerte")) {
                    asset.setAlerts(jsonObject.getString("Alerte") + " alerte si " + jsonObject.getString("Tickete") + " tickete");
                }
                results.add(asset);
            }
        } catch (JSONException e) {

        }
        // A new AssetAdapter is set on every call, so each office selection replaces the whole
        // list rather than adding to it.
        final ListView listView = (ListView) rootView.findViewById(R.id.listView1);
        final AssetAdapter adapter = new AssetAdapter(getActivity(), results);

        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() /*ACTIONS ON TOUCH LIST**/ {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the item from the adapter, so it is the asset at that row even after the
                // list has been filtered, assuming AssetAdapter returns filtered items.
                Asset obj = (Asset) listView.getItemAtPosition(position);
                // The ID must be numeric for this path, since Integer.parseInt throws
                // NumberFormatException on anything else.
                if (action == null)
                    openDevice(Integer.parseInt(obj.getId()), obj.getEquipment(), obj.getLoggedUser());
                else {
                    // This opens the dialog that checkDeviceQr's reply handlers dismiss.
                    showLoading();
                    checkDeviceQr(obj.getId());
                }
            }
        });

        // The search row stays hidden until the first asset list arrives.
        searchLayout.setVisibility(View.VISIBLE);
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The text is lowercased with the default locale before it reaches the adapter, so
                // typing "PC" and "pc" filter the same way.
                String text = searchField.getText().toString().toLowerCase(Locale.getDefault());
                adapter.filter(text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Together with afterTextChanged, this means each edit filters the list twice with
                // the same text.
                String text = searchField.getText().toString().toLowerCase(Locale.getDefault());
                adapter.filter(text);
            }
        });
    }

    /**
     * Expects an object whose userRights.companies array holds company_id, company_name and an
     * offices array. With no userRights key the spinner gets no entries. A malformed element stops
     * the loop, but the companies parsed before it stay in the list.
     */
    public void showCompanies(String response) {
        companies = new ArrayList<Company>();
        ArrayList<String> companiesNames = new ArrayList<String>();

        try {
            JSONObject object = new JSONObject(response);
            if (object.has("userRights")) {
                JSONObject userRights = object.getJSONObject("userRights");
                JSONArray companiesJson = userRights.getJSONArray("companies");
                for (int i = 0; i < companiesJson.length(); i++) {
                    JSONObject companyObj = companiesJson.getJSONObject(i);
                    JSONArray offices = companyObj.getJSONArray("offices");
                    companies.add(new Company(companyObj.getString("company_id"), companyObj.getString("company_name"), offices));
                    companiesNames.add(companyObj.getString("company_name"));
                }
            }
        } catch (JSONException | NullPointerException e) {

        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, companiesNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting an adapter lets the spinner select its first entry. The listener below turns a
        // selection into showOffices, which then leads on to loadAssets.
        companySpinner.setAdapter(dataAdapter);
        // This closes the dialog opened in onCreateView, even when the parse found nothing.
        loadingDialog.dismiss();
        companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Works because companies and the spinner's names were filled in the same order.
                JSONArray offices = companies.get(position).getChildren();
                showOffices(offices);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views found below belong to this inflated layout. showAssets and showOffices also
        // look up their lists and spinners through rootView.
        rootView = inflater.inflate(R.layout.list_assets, container, false);
        AppUtils.splashTag="assets";

        regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/SEGOEUI.TTF");
        iconFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fontawesome-webfont.ttf");

        searchField = (EditText) rootView.findViewById(R.id.search);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.searchLayout);

        companySpinner = (Spinner) rootView.findViewById(R.id.spinnerCompanii);
        TextView spinnerCompaniiIcon = (TextView) rootView.findViewById(R.id.spinnerCompaniiIcon);
        TextView spinnerSediiIcon = (TextView) rootView.findViewById(R.id.spinnerSediiIcon);
        TextView searchIcon = (TextView) rootView.findViewById(R.id.searchLayoutIcon);

        spinnerCompaniiIcon.setTypeface(iconFont);
        spinnerSediiIcon.setTypeface(iconFont);
        searchIcon.setTypeface(iconFont);

        // The host must be a MainActivity, otherwise this cast throws ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        activity.configureToolbar(getString(R.string.LiveInfo), null, 0, R.color.colorSecondary);
        // Opened before showCompanies, which dismisses it once the spinner is filled.
        showLoading();

        // A null preference makes the JSONObject constructor throw a NullPointerException, which
        // showCompanies catches, and it ends with an empty spinner.
        String companies = readPreference("userCompanies");
        showCompanies(companies);
        return rootView;
    }

    /**
     * Each office is stored as a Company with an empty child array, so it can reuse the same id
     * and name accessors. The office spinner becomes visible only when this runs.
     */
    public void showOffices(JSONArray officesJson) {
        offices = new ArrayList<Company>();
        ArrayList<String> officesNames = new ArrayList<String>();

        try {
            for (int i = 0; i < officesJson.length(); i++) {
                JSONObject office = officesJson.getJSONObject(i);
                offices.add(new Company(office.getString("office_id"), office.getString("office_name"), new JSONArray()));
                officesNames.add(office.getString("office_name"));
            }
        } catch (JSONException e) {

        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, officesNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinnerSedii = (Spinner) rootView.findViewById(R.id.spinnerSedii);
        spinnerSedii.setAdapter(dataAdapter);
        spinnerSedii.setVisibility(View.VISIBLE);
        // No dialog is open here from this method, so this dismisses whichever one the field still
        // holds.
        loadingDialog.dismiss();
        spinnerSedii.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Pairs the company currently selected in the first spinner with the chosen
                // office. Each new office selection sends another list_asset request.
                loadAssets(companies.get(companySpinner.getSelectedItemPosition()).getId(), offices.get(position).getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * The device's id, name and user travel as extras. The company id is read from the spinner's
     * selection at tap time, so it matches the company whose assets are shown only while that
     * selection is unchanged.
     */
    public void openDevice(int deviceId, String deviceName, String userName) {
        Intent i = new Intent(getActivity(), ODModules.class);
        i.putExtra(IntentKeys.deviceIdKey, deviceId);
        i.putExtra(IntentKeys.deviceNameKey, deviceName);
        i.putExtra(IntentKeys.deviceUserKey, userName);
        i.putExtra(IntentKeys.deviceCompanyIdKey, companies.get(companySpinner.getSelectedItemPosition()).getId());
        startActivity(i);
    }
}
