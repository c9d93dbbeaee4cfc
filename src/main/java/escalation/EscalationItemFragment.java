/*
 * Shows an escalation form for a ticket, builds its inputs from a JSON field list, and sends the
 * values encrypted to the server. Creating the view requests the user's external providers; only a
 * reply with status OK is stored and triggers the build, so any other outcome leaves no form
 * fields. Group and user options come from the stored "userDinamicData" preference, and each group
 * choice refills the shared user spinner. The floating button runs submitForm, which reads each
 * view back by its field_id, marks missing required values and sends only if all pass; a SUCCESS
 * reply closes the host activity.
 */
package escalation;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mellazo.starteam.R;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import api.ApiClient;
import api.ApiService;

import app.db.UserDao;
import crypto.AesEncryptor;
import crypto.CryptoUtils;
import app.util.AppUtils;
import app.util.LoadingDialog;
import app.util.SessionStore;

import model.Company;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EscalationItemFragment extends Fragment {
    final private String logTag = "EscalationItem";
    /**
     * Form definition parsed from the arguments; it must hold a "forms" object with "ID" and a
     * "fields" array, or no fields are built and nothing is sent.
     */
    private JSONObject formData;
    private String ticketId;
    /**
     * Kept so submitForm can find each generated input by its field_id.
     */
    View rootView;
    /**
     * Container that receives every generated label and input, in field order.
     */
    private LinearLayout formLayout = null;
    private Typeface iconFont;
    /**
     * One group spinner and one user spinner are created per view and reused by the form; their
     * adapters read groupNames and userNames.
     */
    private SearchableSpinner groupSpinner = null, userSpinner = null;
    ApiService apiService;
    LoadingDialog progressDialog;
    /**
     * Filled in step with groupNames, so a spinner position picks the same entry in both lists;
     * index 0 is the "Nothing selected" entry with ID "0".
     */
    private ArrayList<Company> groupItems = new ArrayList<Company>();
    /**
     * Same pairing as groupItems, for the user spinner's names.
     */
    private ArrayList<Company> userItems = new ArrayList<Company>();
    private List<String> groupNames = new ArrayList<String>();
    private List<String> userNames = new ArrayList<String>();
    private ArrayAdapter<String> groupAdapter = null, userAdapter = null;
    /**
     * Local user store opened in onCreateView; its first row supplies the user id sent with each
     * request.
     */
    private UserDao session = null;

    /**
     * Used when the system re-creates the fragment; the arguments saved from the first instance
     * then supply the form and ticket.
     */
    public EscalationItemFragment() {
    }

    /** The form and ticket go in the arguments, so that a fragment the system re-creates has them too. */
    public EscalationItemFragment(JSONObject data, String ticketId) {
        Bundle arguments = new Bundle();
        // The JSON is stored as text because a Bundle cannot hold a JSONObject; onCreate parses it
        // back.
        arguments.putString("formData", data.toString());
        arguments.putString("ticketId", ticketId);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A malformed stored form falls back to an empty object, so the later lookups of "forms"
        // fail inside their own catch blocks rather than here.
        try {
            // requireArguments throws IllegalStateException when no arguments were set, so the
            // form cannot start without them.
            formData = new JSONObject(requireArguments().getString("formData"));
        } catch (JSONException e) {
            formData = new JSONObject();
        }
        ticketId = requireArguments().getString("ticketId");
    }

    /**
     * Encrypts the payload, posts it as a plain-text body and handles the encrypted reply; the
     * loading dialog shown here is hidden on every callback path that passes the isAdded check.
     */
    private void sendData(JSONObject dataToSend) {
        Log.d(logTag, "dataToSend :: "+ dataToSend);
        progressDialog.toggleLoading("Sending data ...", true);

        String text_key = "YOUR_AES_KEY";
        String iv_key = "YOUR_AES_IV";
        // The JSON text is encrypted with the key and IV strings above; the reply is decrypted
        // with the same pair in onResponse.
        String body = AesEncryptor.encrypt(dataToSend.toString(), text_key, iv_key);

        // Sent as text/plain because the body is the encrypted string, not JSON.
        RequestBody dataEncrypted = RequestBody.create(MediaType.parse("text/plain"), body);

        // Runs asynchronously; Retrofit delivers the callbacks on the main thread, so they may
        // touch views and show toasts.
        apiService.escalateTicket(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, dataEncrypted)
                .enqueue(new Callback<ResponseBody>() {

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // The reply can arrive after the fragment is detached, when getResources
                        // would throw and getContext return null, so it is dropped.
                        if (!isAdded()) return;
                        progressDialog.toggleLoading(null, false);
                        // Network or conversion failure: only the generic error string is shown.
                        Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (!isAdded()) return;
                        // Only HTTP 200 counts; any other code, including other 2xx codes, shows
                        // the generic error.
                        if (response.isSuccessful() && response.code() == 200) {
                            try {
                                // A null body, a decryption failure, bad JSON or a missing
                                // "status" all land in the catch below and show the generic error.
                                String full_response = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                                String text_key = "YOUR_AES_KEY";
                                String iv_key = "YOUR_AES_IV";
                                full_response = CryptoUtils.decrypt(full_response, text_key, iv_key);

                                JSONObject jsonObj = new JSONObject(full_response);
                                String status = jsonObj.getString("status");

                                // Compared ignoring case, so "success" also counts; finishing the
                                // host activity leaves the form after the escalation is accepted.
                                if (status.equalsIgnoreCase("SUCCESS")) {
                                    progressDialog.toggleLoading(null, false);
                                    getActivity().finish();
                                } else {
                                    // Any other status must carry a "message", which is shown as
                                    // sent; without it the catch shows the generic error.
                                    String message = jsonObj.getString("message");
                                    progressDialog.toggleLoading(null, false);
                                    Toast.makeText(getContext(), message.toString(), Toast.LENGTH_LONG).show();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                progressDialog.toggleLoading(null, false);
                                Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // A non-200 reply also hides the loading dialog, after the toast.
                            Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                            progressDialog.toggleLoading(null, false);
                        }
                    }// END OF onResponse()
                });
    }

    /**
     * Fetches the current user's external providers and, on an OK reply, stores the decrypted JSON
     * under "userDinamicProviders" and builds the form. It must run after session, apiService,
     * progressDialog and the shared spinners exist, because it and buildFormFields use them all.
     */
    private void loadDynamicData(){
        progressDialog.toggleLoading("Loading datas ...", true);
        // The id of the first stored user selects whose providers are returned.
        int userId = session.getFirst().getUserId();

        Call call = apiService.getExternalProviders(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, userId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
                progressDialog.toggleLoading(null, false);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!isAdded()) return;
                // Loading is hidden first, so a non-200 reply or an exception ends with no toast
                // and no form.
                progressDialog.toggleLoading(null, false);

                if (response.isSuccessful() && response.code() == 200) {
                    progressDialog.toggleLoading(null, false);

                    try {
                        String full_response = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");

                        // Same key and IV as sendData uses for the escalation request.
                        String text_key = "YOUR_AES_KEY";
                        String iv_key = "YOUR_AES_IV";
                        full_response = CryptoUtils.decrypt(full_response, text_key, iv_key);

                        JSONObject jsonObj = new JSONObject(full_response);
                        String status = jsonObj.getString("status");

                        // Only status OK builds the form; the whole reply, not just its data
                        // array, is stored, and buildFormFields reads it back from the preference.
                        if (status.equalsIgnoreCase("OK")) {
                            AppUtils.setPreference("userDinamicProviders", jsonObj.toString(), getContext());
                            buildFormFields();
                        } else {
                            progressDialog.toggleLoading(null, false);
                            Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        // Only logged; the loading dialog is already hidden and the form stays
                        // unbuilt.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Adds a label and, by field_type, one input per entry of forms.fields, in order. Each input's
     * view id is its field_id so submitForm can find it again; the group and user inputs are the
     * shared spinners. Types other than select, datetime_picker and textarea get only a label. A
     * JSONException stops the loop, keeping the views already added.
     */
    private void buildFormFields() {
        try {
            /* LAYOUT PARAMS */
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            ViewGroup.MarginLayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.setMargins(0, 0, 0, 20);

            // A form without "forms" or "fields" throws here and builds nothing.
            JSONObject form = formData.getJSONObject("forms");
            JSONArray fields = form.getJSONArray("fields");

            if (fields.length() > 0) {
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject field = fields.getJSONObject(i);
                    Log.d(logTag, "field :: "+ field);
                    String fieldType = field.getString("field_type");
                    String fieldUniqueId = field.getString("field_unique_id");
                    String fieldLabel = field.getString("field_label");
                    // The value is discarded, but getInt still throws when parent_field is missing
                    // or not a number, which ends the build at this field.
                    field.getInt("parent_field");
                    int fieldId = field.getInt("field_id");

                    // Every field, whatever its type, gets a label first.
                    TextView label = new TextView(getActivity());
                    label.setLayoutParams(params);
                    label.setText(fieldLabel);
                    label.setTextSize(16);
                    // The label is tagged with the field's unique id; view ids are left for the
                    // inputs.
                    label.setTag(fieldUniqueId);
                    formLayout.addView(label);

                    if (fieldType.equalsIgnoreCase("select")) {
                        ArrayList<Company> items = new ArrayList<Company>();
                        List<String> names = new ArrayList<String>();

                        // External providers get a fresh spinner per field with no placeholder, so
                        // position 0 is the first provider and each position matches the same
                        // index of the stored data array, which submitForm relies on.
                        if (fieldUniqueId.equalsIgnoreCase("external_provider")) {
                            // Read back from the preference that loadDynamicData wrote just before
                            // calling this method.
                            String json = AppUtils.getPreference("userDinamicProviders", getContext());
                            JSONObject psJson = new JSONObject(json);

                            if(psJson.has("data")){
                                JSONArray JResults = psJson.getJSONArray("data");
                                for(int x = 0; x < JResults.length(); x++){
                                    JSONObject resultObjects = JResults.getJSONObject(x);

                                    items.add(new Company(resultObjects.getString("ID"), resultObjects.getString("name"), new JSONArray()));
                                    names.add(resultObjects.getString("name"));
                                }
                            }else{
                                // Without "data" the spinner is still added, with no entries.
                                Toast.makeText(getContext(), "Sorry! You don't have providers assigned yet.", Toast.LENGTH_SHORT).show();
                            }

                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, names);
                            SearchableSpinner sp = new SearchableSpinner(getContext());

                            sp.setAdapter(dataAdapter);
                            sp.setLayoutParams(params2);
                            // The field_id becomes the view id for the lookup in submitForm.
                            sp.setId(fieldId);
                            sp.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                            sp.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.spinner_bg_style));
                            sp.setPadding(7, 7, 7, 7);
                            sp.setSelection(0);

                            formLayout.addView(sp);
                        }else if(fieldUniqueId.equalsIgnoreCase("group")){
                            // The shared lists are reset because the group spinner is reused;
                            // groupNames is the list the adapter was given in onCreateView, so
                            // names added here appear after notifyDataSetChanged.
                            groupItems.clear();
                            groupNames.clear();
                            groupAdapter.clear();
                            // Placeholder at index 0 with ID "0": submitForm treats position 0 as
                            // no choice, and the selection listener lists every assignee for it.
                            groupItems.add(new Company("0", "Nothing selected", new JSONArray()));
                            groupNames.add("Nothing selected");

                            // Groups and assignees come from "userDinamicData", not from the
                            // provider reply; its "data" object holds "groups" and "assignee"
                            // arrays.
                            String json = AppUtils.getPreference("userDinamicData", getContext());
                            Log.d(logTag, "results :: + "+ json);

                            // Final so the selection listener below can reuse this parse whenever
                            // the group changes.
                            final JSONObject psJson = new JSONObject(json);

                            if(psJson.has("data")){
                                JSONObject JResults = psJson.getJSONObject("data");

                                if(JResults.has("groups")){
                                    JSONArray groups = JResults.getJSONArray("groups");

                                    for(int x = 0; x < groups.length(); x++) {
                                        JSONObject group = groups.getJSONObject(x);

                                        final String groupId = group.getString("ID");
                                        groupItems.add(new Company(groupId, group.getString("group_name"), new JSONArray()));
                                        groupNames.add(group.getString("group_name"));
                                    }
                                }else{
                                    Toast.makeText(getContext(), "Sorry! You don't have groups assigned yet.", Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(getContext(), "Sorry! You don't have groups assigned yet.", Toast.LENGTH_SHORT).show();
                            }

                            // Makes the spinner redraw from the refilled list.
                            groupAdapter.notifyDataSetChanged();

                            // Its id becomes the field_id, though submitForm reads this spinner
                            // through the field rather than by id.
                            groupSpinner.setLayoutParams(params2);
                            groupSpinner.setId(fieldId);
                            groupSpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                            groupSpinner.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.spinner_bg_style));
                            groupSpinner.setPadding(7, 7, 7, 7);
                            formLayout.addView(groupSpinner);


                            // Each group choice rebuilds the user spinner's list. Spinners also
                            // report their first selection once laid out, so position 0 fills the
                            // user list with every assignee before any tap.
                            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                    // Restores the normal background, clearing the error style
                                    // submitForm sets for a required group left unchosen.
                                    groupSpinner.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.spinner_bg_style));

                                    userItems.clear();
                                    userNames.clear();
                                    userAdapter.clear();
                                    userItems.add(new Company("0", "Nothing selected", new JSONArray()));
                                    userNames.add("Nothing selected");

                                    try{
                                        // groupItems lines up with the spinner positions, so this
                                        // is the chosen group's ID, or "0" for the placeholder.
                                        final String assignedGroupID = groupItems.get(position).getId();

                                        // The ID is read as an integer; the placeholder and any ID
                                        // of 0 or less list every assignee.
                                        if(Integer.parseInt(assignedGroupID) > 0){
                                            Log.d(logTag, "assignedGroupID"+assignedGroupID);

                                            if(psJson.has("data")){
                                                JSONObject JResults = psJson.getJSONObject("data");

                                                if(JResults.has("assignee")){
                                                    JSONArray assignees = JResults.getJSONArray("assignee");

                                                    for(int x = 0; x < assignees.length(); x++) {
                                                        JSONObject assignee = assignees.getJSONObject(x);

                                                        String groupId = assignee.getString("group_id");

                                                        // Matching is by string with case ignored: a group
                                                        // ID "4" keeps only assignees whose group_id is "4".
                                                        if(assignedGroupID.equalsIgnoreCase(groupId)){
                                                            final String assigneeId = assignee.getString("ID");
                                                            userItems.add(new Company(assigneeId, assignee.getString("fullname"), new JSONArray()));
                                                            userNames.add(assignee.getString("fullname"));
                                                        }
                                                    }
                                                }else{
                                                    Toast.makeText(getContext(), "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT).show();
                                                }
                                            }else{
                                                Toast.makeText(getContext(), "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT).show();
                                            }
                                        }else{
                                            //no group selected, so every assignee is listed
                                            if(psJson.has("data")){
                                                JSONObject JResults = psJson.getJSONObject("data");

                                                if(JResults.has("assignee")){
                                                    JSONArray assignees = JResults.getJSONArray("assignee");

                                                    for(int x = 0; x < assignees.length(); x++) {
                                                        JSONObject assignee = assignees.getJSONObject(x);
                                                        final String assigneeId = assignee.getString("ID");
                                                        userItems.add(new Company(assigneeId, assignee.getString("fullname"), new JSONArray()));
                                                        userNames.add(assignee.getString("fullname"));
                                                    }
                                                }else{
                                                    Toast.makeText(getContext(), "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT).show();
                                                }
                                            }else{
                                                Toast.makeText(getContext(), "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }catch(JSONException e){}

                                    // The user choice returns to "Nothing selected" whenever the
                                    // group changes, so a user from the previous group is not
                                    // kept.
                                    userSpinner.setSelection(0);
                                    userAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parentView) {
                                }
                            });
                        }else if(fieldUniqueId.equalsIgnoreCase("user") || fieldUniqueId.equalsIgnoreCase("customer")){
                            // The same user spinner serves both ids: "customer" fills it from
                            // "owners", "user" from "assignee".
                            userItems.clear();
                            userNames.clear();
                            userAdapter.clear();
                            // Index 0 is again the placeholder with ID "0", which submitForm
                            // treats as no choice.
                            userItems.add(new Company("0", "Nothing selected", new JSONArray()));
                            userNames.add("Nothing selected");

                            String json = AppUtils.getPreference("userDinamicData", getContext());
                            final JSONObject psJson = new JSONObject(json);

                            if(psJson.has("data")){
                                JSONObject JResults = psJson.getJSONObject("data");

                                if(fieldUniqueId.equalsIgnoreCase("customer")){
                                    if(JResults.has("owners")){
                                        JSONArray owners = JResults.getJSONArray("owners");
                                        for(int x = 0; x < owners.length(); x++) {
                                            JSONObject owner = owners.getJSONObject(x);
                                            final String ownerId = owner.getString("ID");
                                            userItems.add(new Company(ownerId, owner.getString("fullname"), new JSONArray()));
                                            userNames.add(owner.getString("fullname"));
                                        }
                                    }else{
                                        Toast.makeText(getContext(), "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT).show();
                                    }
                                }else{
                                    if(JResults.has("assignee")){
                                        JSONArray assignees = JResults.getJSONArray("assignee");
                                        for(int x = 0; x < assignees.length(); x++) {
                                            JSONObject assignee = assignees.getJSONObject(x);
                                            final String assigneeId = assignee.getString("ID");
                                            userItems.add(new Company(assigneeId, assignee.getString("fullname"), new JSONArray()));
                                            userNames.add(assignee.getString("fullname"));
                                        }
                                    }else{
                                        Toast.makeText(getContext(), "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }else{
                                Toast.makeText(getContext(), "Sorry! You don't have assigned datas yet.", Toast.LENGTH_SHORT).show();
                            }

                            // Makes the user spinner redraw from the refilled list.
                            userAdapter.notifyDataSetChanged();

                            userSpinner.setLayoutParams(params2);
                            userSpinner.setId(fieldId);
                            userSpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                            userSpinner.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.spinner_bg_style));
                            userSpinner.setPadding(7, 7, 7, 7);
                            userSpinner.setSelection(0);
                            formLayout.addView(userSpinner);

                            userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int i, long l) {
                                    // Choosing any entry restores the normal background after a
                                    // validation error.
                                    userSpinner.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.spinner_bg_style));
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parentView) {
                                }
                            });
                        }
                    } else if (fieldType.equalsIgnoreCase("datetime_picker")) {
                        // The date-time field is a plain TextView that opens the pickers through
                        // DateTimePickerClickListener; it is not typed into.
                        TextView textViewDatePicker = new TextView(getActivity());
                        textViewDatePicker.setLayoutParams(params2);
                        textViewDatePicker.setId(Integer.parseInt(field.getString("field_id")));
                        textViewDatePicker.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.datetime_bg_style));
                        textViewDatePicker.setTextSize(16);
                        textViewDatePicker.setHint("Nothing selected");
                        textViewDatePicker.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
                        textViewDatePicker.setPadding(20, 11, 20, 11);

                        // initialDate is both the earliest date offered and the seed for the clock
                        // dialog; pickedDate receives the user's choice. Both start at the moment
                        // the field is built.
                        final Calendar initialDate = Calendar.getInstance();
                        final Calendar pickedDate = Calendar.getInstance();
                        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Prefilled with that moment in the pattern that submitForm sends
                        // unchanged, so the field starts non-empty.
                        textViewDatePicker.setText(dateFormat.format(pickedDate.getTime()));

                        // Here this is the fragment; the listener uses it for its context,
                        // resources and fragment manager.
                        textViewDatePicker.setOnClickListener(new DateTimePickerClickListener(this, initialDate, pickedDate, textViewDatePicker, dateFormat));

                        formLayout.addView(textViewDatePicker);
                    }else if (fieldType.equalsIgnoreCase("textarea")){
                        EditText editTextArea = new EditText(getActivity());
                        editTextArea.setLayoutParams(params2);
                        // Shows up to four lines; longer text scrolls inside the field.
                        editTextArea.setMaxLines(4);
                        editTextArea.setId(fieldId);
                        // Its id lets submitForm read the typed text back.
                        formLayout.addView(editTextArea);
                    }
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the escalation payload from the form definition and the generated views, then calls
     * sendData only if every required field has a value and no JSON error occurred. Validation
     * does not stop at the first miss, so each empty required field is marked at once.
     */
    private void submitForm(){
        boolean readyToSend = true;
        JSONObject dataToSend = new JSONObject();

        try{
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentParams.setMargins(0, 0, 0, 0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 20);

            JSONObject form = formData.getJSONObject("forms");
            // Besides the field values, each payload carries the current user's id as "assignee",
            // the ticket id, and the form's ID as "escalation_type".
            dataToSend.put("assignee", session.getFirst().getUserId());
            dataToSend.put("ticket_id", ticketId);
            // getInt throws when the form ID is missing or not numeric, which blocks sending.
            dataToSend.put("escalation_type", form.getInt("ID"));

            JSONArray fields = form.getJSONArray("fields");

            if (fields.length() > 0) {
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject field = fields.getJSONObject(i);
                    Log.d(logTag, "field :: "+ field);
                    String fieldType = field.getString("field_type");
                    String fieldUniqueId = field.getString("field_unique_id");
                    field.getString("field_label");
                    field.getInt("parent_field");
                    int fieldId = field.getInt("field_id");
                    // field_required must be present; 1 means required, any other number optional,
                    // and a missing key throws and blocks sending.
                    int required = field.getInt("field_required");

                    if (fieldType.equalsIgnoreCase("select")) {
                        if (fieldUniqueId.equalsIgnoreCase("external_provider")) {
                            // Found by field_id, the id given to it in buildFormFields.
                            SearchableSpinner sp = (SearchableSpinner) rootView.findViewById(fieldId);
                            String json =  AppUtils.getPreference("userDinamicProviders", getContext());
                            JSONObject psJson = new JSONObject(json);

                            if(psJson.has("data")){
                                JSONArray JResults = psJson.getJSONArray("data");
                                // The selected position indexes the stored providers array; with
                                // no providers the position is -1, getJSONObject throws, and the
                                // catch blocks sending.
                                Object selectedTag = JResults.getJSONObject(sp.getSelectedItemPosition()).getString("ID");
                                dataToSend.put(fieldUniqueId, selectedTag);
                            }else{
                                Toast.makeText(getContext(), "Sorry! You don't have providers assigned yet.", Toast.LENGTH_SHORT).show();
                            }
                        }else if(fieldUniqueId.equalsIgnoreCase("group")){
                            // Position 0 is the placeholder, so a required group left at "Nothing
                            // selected" gets the error background.
                            if((groupSpinner.getSelectedItemPosition() == 0) && (required == 1)){
                                groupSpinner.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.spinner_bg_style_error));
                                readyToSend = false;
                            }else{
                                Object selectedTag = Integer.parseInt(groupItems.get(groupSpinner.getSelectedItemPosition()).getId());

                                // An optional group left at the placeholder has ID 0 and is sent
                                // as the string "null"; otherwise the ID goes as a number, e.g. 4.
                                if (Integer.parseInt(selectedTag.toString()) == 0){
                                    dataToSend.put(fieldUniqueId, "null");
                                }else{
                                    dataToSend.put(fieldUniqueId, selectedTag);
                                }
                            }
                        }else if(fieldUniqueId.equalsIgnoreCase("user") || fieldUniqueId.equalsIgnoreCase("customer")){
                            if((userSpinner.getSelectedItemPosition() == 0 ) && (required == 1)){
                                userSpinner.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.spinner_bg_style_error));
                                readyToSend = false;
                            }else{
                                Object selectedTag = Integer.parseInt(userItems.get(userSpinner.getSelectedItemPosition()).getId());

                                if (Integer.parseInt(selectedTag.toString()) == 0){
                                    // Putting null into an Android JSONObject removes the key, so
                                    // an optional unchosen user or customer is left out, unlike
                                    // the group's "null" string.
                                    dataToSend.put(fieldUniqueId, null);
                                }else{
                                    dataToSend.put(fieldUniqueId, selectedTag);
                                }
                             }
                        }
                    } else if (fieldType.equalsIgnoreCase("datetime_picker")) {
                        // Looked up by field_id, matching the TextView built for this field.
                        TextView textViewDatePicker = (TextView) rootView.findViewById(fieldId);

                        // The check is for empty text; the field is prefilled with a time, so it
                        // passes unless that text is gone.
                        if ((required == 1) && (textViewDatePicker.getText().length() == 0)) {
                            textViewDatePicker.setError("Please complete this field");
                            readyToSend = false;
                        }else{
                            String dateSelected = textViewDatePicker.getText().toString();
                            // Sent exactly as displayed, in the yyyy-MM-dd HH:mm:ss pattern.
                            dataToSend.put(fieldUniqueId, dateSelected);
                        }
                    }else if (fieldType.equalsIgnoreCase("textarea")){
                        EditText editTextArea = (EditText) rootView.findViewById(fieldId);

                        if((required == 1) && (editTextArea.getText().toString().length() < 1)){
                            editTextArea.setError("Please complete this field");
                            readyToSend = false;
                        }else{
                            // An optional empty textarea is sent as the string "null".
                            if(editTextArea.getText().toString().length() == 0){
                                dataToSend.put(fieldUniqueId, "null");
                            }else{
                               String textAreaText = editTextArea.getText().toString();
                               dataToSend.put(fieldUniqueId, textAreaText);
                            }
                        }
                    }
                }
            }

        }catch(JSONException e){
            // A missing key or bad index ends collection and blocks sending; fields checked before
            // it may already be marked.
            e.printStackTrace();
            readyToSend = false;
        }

        Log.d(logTag, "dataToSend ::: "+ dataToSend);
        // Any failed required check or JSON error leaves readyToSend false, and nothing is posted.
        if(readyToSend)
            sendData(dataToSend);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // rootView is kept for submitForm's findViewById lookups.
        rootView = inflater.inflate(R.layout.escalation_item, container, false);
        formLayout = (LinearLayout) rootView.findViewById(R.id.escalationLayout);
        iconFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fontawesome-webfont.ttf");
        // Created before any request, because loadDynamicData and sendData both show it.
        progressDialog = new LoadingDialog(getContext());

        // The shared spinners and their adapters are made once per view, over the name lists,
        // before any data arrives.
        groupSpinner = new SearchableSpinner(getActivity());
        groupAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, groupNames);
        groupSpinner.setAdapter(groupAdapter);

        userSpinner = new SearchableSpinner(getActivity());
        userAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, userNames);
        userSpinner.setAdapter(userAdapter);

        apiService = ApiClient.getRetrofit().create(ApiService.class);
        session = new UserDao(getContext());

        try {
            // A failed open is ignored; session.getFirst is still called later for the user id.
            session.open();
        }catch(SQLException e){}

        Log.d(logTag, "data :: "+ formData);
        // Comes last among the setup steps, because its reply builds the form with the spinners,
        // adapters, session and dialog created above.
        loadDynamicData();

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // Each tap runs the full validation; only a complete form is sent.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //set fields style errors if some field is empty
                submitForm();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
