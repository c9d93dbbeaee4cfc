/*
 * Builds a ticket form at run time from form descriptions cached in preferences, checks what the
 * user enters, and sends it encrypted to the server, either to create a ticket or to change an
 * existing ticket's status. onCreate reads the intent and its prefill data, then loadFieldOptions
 * fetches per-company options and calls buildForm once they are stored. buildForm gives each input
 * a view id that submitTicket and setFieldsVisibility compute again the same way to find it, and
 * it shares spinners, item lists and selection positions with them. After a successful post or
 * update, the first picked file goes to uploadAttachment, which closes the screen.
 */
package com.mellazo.tickets;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonNull;
import com.mellazo.starteam.R;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;

import api.ApiService;

import app.util.AppUtils;
import app.util.IntentKeys;
import app.util.LoadingDialog;
import app.util.NumberRangeFilter;
import app.util.SessionStore;

import retrofit2.converter.gson.GsonConverterFactory;

import crypto.AesEncryptor;
import crypto.CryptoUtils;

import app.db.UserDao;

import com.github.angads25.filepicker.controller.DialogSelectionListener;

import com.github.angads25.filepicker.view.FilePickerDialog;

import model.Company;
import model.Office;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import widget.MultiSelectionSpinner;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one step of a ticket, whose inputs all come from JSON at run time. It implements the
 * MultiSelectionSpinner listener so the custom and device multi-selects built in buildForm can
 * report to it, but their values are read from the views at submit time, not from those callbacks.
 * Most fields below are either prefill values taken from the intent in onCreate, or state shared
 * between buildForm, the spinner listeners it installs and submitTicket, so a change to one of
 * them usually touches all three.
 */
public class TicketNextStep extends AppCompatActivity implements MultiSelectionSpinner.OnMultipleItemsSelectedListener {

    static String TAG = "TicketNextStep";
    /**
     * Id of the form scheme being shown. buildForm, submitTicket and setFieldsVisibility compare
     * it with each stored form's "ID" through Integer.parseInt, so "07" and "7" match. It starts
     * as the first entry of formIdArray and changes when the type spinner picks another workflow
     * or the status spinner picks another position, each of which then rebuilds the form.
     */
    private String formId = null;
    /**
     * Container for every generated view. buildForm calls removeAllViews on it before adding
     * labels and inputs again, and setFieldsVisibility finds labels in it by tag, so onCreate must
     * set it before the first build starts.
     */
    private LinearLayout contentLayout = null;
    /**
     * Text views for the affected items and the affected user. Both are created once in onCreate
     * and added again on every build; a click opens TicketAffected, with request code 999 for this
     * one and 99 for the user text, and onActivityResult writes the chosen names back into them.
     */
    private TextView affectedDevicesText = null;
    private TextView affectedUserText = null;
    /**
     * Spinner fields. The operation, subcategory, group and assignee spinners are created once in
     * onCreate with adapters over the matching name lists, so the listeners that buildForm
     * installs can clear and refill those lists, and the same spinner instances are added to the
     * layout again on each rebuild.
     */
    private SearchableSpinner categorySpinner = null;
    private SearchableSpinner operationSpinner = null;
    private SearchableSpinner subcategorySpinner = null;
    private SearchableSpinner groupSpinner = null;
    private SearchableSpinner assigneeSpinner = null;
    /**
     * Text view for the attachment picker; its click opens filePickerDialog, and the dialog's
     * listener writes the count of picked files into it.
     */
    private TextView attachmentsText = null;
    /**
     * Company of the ticket. It comes from the ticket data or the session in onCreate, falls back
     * to the user's first company when null or "0", and is replaced whenever the company spinner,
     * or a company spinner serving as an office parent, changes. submitTicket sends it for
     * ticket_company when the spinner sits on the extra entry added for an existing ticket.
     */
    private String companyId = null;
    private String companyName = null;
    /**
     * Office to preselect. onCreate takes it from the ticket data or from the session's estimate
     * office, and the office spinner sets officePosition to the index whose office_id matches it.
     */
    private String officeId = null;
    /**
     * Id of the ticket being changed. It is set only when the ticket data in the intent has an
     * "ID" key; submitTicket posts a new ticket while it is null and calls updateTicket otherwise,
     * and buildForm appends the ticket's own company to the company list only when it is non-null.
     */
    private String ticketId = null;
    /**
     * Workflow type of the ticket. The type spinner preselects the workflow whose ID equals it,
     * the status spinner lists the steps of that workflow only, submitTicket sends it as
     * ticket_type, and a value of "20" makes the creator the assignee of a new ticket.
     */
    private String ticketTypeId = null;
    /**
     * Current status. The status spinner offers only workflow steps whose status_from equals it;
     * picking another type sets it to "0", so the options become the steps that start from "0".
     */
    private String ticketStatusId = null;
    /**
     * Prefill values read from the ticket data in onCreate. The build compares them with option
     * ids to compute the positions below. org.json getString turns a JSON null into the text
     * "null", which is why several checks also compare these with that string.
     */
    private String priorityId = null;
    private String categoryId = null;
    private String subcategoryId = null;
    private String operationId = null;
    private String assigneeId = null;
    private String groupId = null;
    private String estimatedEffort = null;
    private String estimatedIntervention = null;
    private String extraValue = null;
    private String affectedCategory = null;
    private String affectedUserId = null;
    private String subject = null;
    private String description = null;
    private String subscriberId = null;
    private String interventionTypeId = null;
    /**
     * Devices of an existing ticket; when affected_category is 2 they fill affectedSelection as
     * {ID, name} objects, with name taken from device_name.
     */
    private JSONArray affectedDevices = null;
    /**
     * Current affected selection, a JSON array of objects with "ID" and "name". Both affected
     * pickers share it: onActivityResult replaces it with the picker's result, the affected-type
     * spinner resets it on any later change, and submitTicket reads the first entry for the
     * affected user or every ID for the affected items.
     */
    private JSONArray affectedSelection = null;
    /**
     * Files picked for upload, as file Uris. onCreate starts it empty so the size checks never
     * meet null, and each pick replaces the whole list. A non-empty list sets has_attachment to 1
     * and makes a successful post or update go on to uploadAttachment.
     */
    private List<Uri> attachmentUris = null;
    private Typeface typeface;
    private String title = null;
    /**
     * Selection positions used when spinners are built. Lists that begin with a "Nothing selected"
     * entry (subcategory, operation, group, assignee, subscriber) store index + 1; lists without
     * one (company, office, category, priority, intervention, workflow, status) store the plain
     * index. For example, the third stored group gets groupPosition 3. A value stays until it is
     * overwritten, so it carries over from one rebuild to the next.
     */
    private int companyPosition = 0;
    private int officePosition = 0;
    private int categoryPosition = 0;
    private int subcategoryPosition = 0;
    private int operationPosition = 0;
    private int groupPosition = 0;
    private int assigneePosition = 0;
    private int priorityPosition = 0;
    private int affectedSelectPosition = 0;
    private int subscriberPosition = 0;
    private int interventionPosition = 0;
    private int workflowPosition = 0;
    private int statusPosition = 0;
    /**
     * Date and time fields, each reset to 0 whenever a datetime_picker field is built.
     */
    int pickerYear = 0;
    int pickerMonth = 0;
    int pickerDay = 0;
    int pickerHour = 0;
    int pickerMinute = 0;
    /**
     * Offset for view ids of custom fields: a custom field with field_order 3 gets id 11114, while
     * a standard field uses its field_id as it stands. buildForm, submitTicket and
     * setFieldsVisibility each compute the id this way, so the three must stay in step or
     * findViewById returns another view or null.
     */
    private final int fieldIdOffset = 11111;


    private ArrayList<Company> categoryItems = new ArrayList<>();
    private List<String> companyNameList = new ArrayList<>();
    private ArrayAdapter<String> spinnerAdapter = null;

    /**
     * Options behind the list spinners. Index i of each list matches position i of its spinner,
     * and submitTicket reads getId() of the item at the selected position, so items and names must
     * always be filled in the same order and cleared together.
     */
    private ArrayList<Company> operationItems = new ArrayList<>();
    private ArrayList<Company> subcategoryItems = new ArrayList<>();
    private ArrayList<Company> groupItems = new ArrayList<>();
    private ArrayList<Company> assigneeItems = new ArrayList<>();
    private ArrayList<Company> workflowItems = new ArrayList<>();
    private ArrayList<Company> statusItems = new ArrayList<>();
    private ArrayList<Company> resolutionItems = new ArrayList<>();

    /**
     * Names shown by the spinners. An ArrayAdapter built on one of these lists shows that same
     * list object, so adding to the list and then calling notifyDataSetChanged updates the spinner
     * on screen.
     */
    private List<String> operationNames = new ArrayList<>();
    private List<String> subcategoryNames = new ArrayList<>();
    private List<String> groupNames = new ArrayList<>();
    private List<String> assigneeNames = new ArrayList<>();
    private List<String> workflowNames = new ArrayList<>();
    private List<String> statusNames = new ArrayList<>();
    private List<String> resolutionNames = new ArrayList<>();

    private ArrayAdapter<String> operationAdapter = null;
    private ArrayAdapter<String> subcategoryAdapter = null;
    private ArrayAdapter<String> groupAdapter = null;
    private ArrayAdapter<String> assigneeAdapter = null;
    /**
     * Raw JSON text from the intent, holding an existing ticket's data or the defaults for a new
     * one. onCreate reads prefill values from it, and buildForm reads affected_user and
     * affected_ticket from it again for the affected fields.
     */
    private String affectedTicketData = null;
    /**
     * True until the affected-type spinner has reported its first selection. That first callback
     * comes from the position set while building, so it keeps the prefilled affectedSelection; any
     * later callback clears it.
     */
    private boolean firstAffectedSelect = true;
    /**
     * Duration layout inflated by the last duration_picker field built. Its inputs have no
     * computed view id, so submitTicket reads the days, hours and minutes inputs through this
     * reference.
     */
    private View durationPickerView = null;
    /**
     * Local user store, opened in onCreate. getFirst() gives the user id sent as creator and
     * user_id, and the estimate company and office used as defaults for a new ticket.
     */
    private UserDao session = null;
    LoadingDialog loadingDialog;
    /**
     * Single-file picker set up in onCreate; buildForm attaches its selection listener when the
     * form has a ticket_attachments field.
     */
    private FilePickerDialog filePickerDialog = null;
    /**
     * Form scheme ids for the current step, parsed from the intent. The status spinner maps its
     * position i to formIdArray.get(i), and picking another type replaces the array with one id.
     */
    private JSONArray formIdArray = null;
    /**
     * Set when the intent carries the hide-elements key. After a matching form is built,
     * setFieldsVisibility(View.GONE) then hides its select, multiple_select, checkbox, attachment
     * and time picker fields together with their labels.
     */
    private boolean forceHideFields = false;


    /**
     * Posts the collected values as a new ticket. The JSON text is encrypted with AesEncryptor and
     * sent as a text/plain body; the reply is read as UTF-8, decrypted with CryptoUtils and
     * parsed, and its _meta.status decides the outcome. On success with no attachments the
     * activity finishes here; with attachments, uploadAttachment finishes it once the upload
     * replies.
     */
    private void postNewTicket(JSONObject dataToSendReCreateTicket) {
        Log.d(TAG, "dataToSend : createNewTicketNew : " + dataToSendReCreateTicket);
        // The dialog stays until a callback runs: onFailure and onResponse each hide it first, so
        // a non-200 reply just hides it and leaves the form open with no message.
        loadingDialog.toggleLoading("Posting ticket ...", true);
        // Callbacks run on the main thread through the main executor given to the builder, so they
        // can touch views and show Toasts directly; the endpoint path is passed per call and
        // resolved against the api_url string resource.
        Retrofit adapter = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(this))
                .build();
        ApiService service = adapter.create(ApiService.class);
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), AesEncryptor.encrypt(dataToSendReCreateTicket.toString(), "YOUR_ENCRYPTION_KEY", "YOUR_ENCRYPTION_IV"));
        Call<ResponseBody> call = service.createTicket(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, "mobile/api/easeedesk/create_ticket", requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, "results:: da" + t.getMessage());
                loadingDialog.toggleLoading(null, false);
                Toast.makeText(TicketNextStep.this, "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(TAG, "response.code() " + response.code());
                loadingDialog.toggleLoading(null, false);
                String data = null;
                // Only an HTTP 200 is read; any other code, even another 2xx, falls through with
                // nothing shown.
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        data = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                        String decryptedString = CryptoUtils.decrypt(data, "YOUR_ENCRYPTION_KEY", "YOUR_ENCRYPTION_IV");
                        // The decrypted reply holds "_meta" with the status and "data" with the
                        // result ids; a missing key throws and ends in the catch below.
                        JSONObject jResponse = new JSONObject(decryptedString);
                        JSONObject jMeta = jResponse.getJSONObject("_meta");
                        JSONObject jData = jResponse.getJSONObject("data");
                        String status = jMeta.getString("status");
                        if (status.equalsIgnoreCase("SUCCESS")) {

                            // The ids in data are passed as text to uploadAttachment, which parses
                            // ticket and service_provider with Integer.parseInt, so both must hold
                            // integer values for the upload to start.
                            if (attachmentUris.size() > 0) {
                                String ticket = jData.get("ticket") instanceof JsonNull ? "null" : jData.get("ticket").toString();
                                String serviceProvider = jData.get("service_provider") instanceof JsonNull ? "null" : jData.get("service_provider").toString();
                                String event = jData.get("event") instanceof JsonNull ? "null" : jData.get("event").toString();
                                String comment = jData.get("comment") instanceof JsonNull ? "null" : jData.get("comment").toString();

                                uploadAttachment(attachmentUris, ticket, serviceProvider, event, comment);
                            } else {
                                loadingDialog.toggleLoading(null, false);
                                finish();
                            }
                            // Both static markers in TicketAffected are set to -1 after any
                            // successful create, whether or not an upload follows.
                            TicketAffected.selectedTicketId = -1;
                            TicketAffected.clickedTicketId = -1;

                        } else {
                            // On a non-success status the message is read from the decrypted
                            // body. Brackets and quotes are stripped before the message is shown
                            // as HTML.
                            loadingDialog.toggleLoading(null, false);
                            try {
                                if (jResponse.has("error")) {
                                    JSONObject jtempE = jResponse.getJSONObject("error");
                                    String messaje = jtempE.getString("message").replace("[", "").replace("]", "").replace("\"", "");
                                    Toast.makeText(TicketNextStep.this, Html.fromHtml(messaje), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(TicketNextStep.this, "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(TicketNextStep.this, "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (Exception e) {
                        // Any failure while reading, decrypting or parsing the reply is only
                        // printed; the dialog was already hidden, so the form stays on screen with
                        // its values intact.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Gives the MIME type of a file path from its extension. uploadAttachment calls it with the
     * path of the first picked file, and the result becomes the MediaType of the file's request
     * body.
     */
    public static String getMimeType(String url) {
        // Only the text from the last dot onward is passed in. For example, "/sdcard/report.pdf"
        // gives ".pdf", then the extension "pdf", then "application/pdf". A path with no dot is
        // passed whole and has no extension; a file of no known type is sent as plain bytes.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url.substring(Math.max(url.lastIndexOf("."), 0)));
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * Applies one visibility, for example View.GONE, to fields of the current form. It walks the
     * stored form description as buildForm does and finds each label by its field_unique_id tag
     * and each input by the same computed id, so it only works after buildForm has added those
     * views. Select, multiple_select, checkbox, file_input and time_picker fields are handled;
     * other types keep their visibility. A JSONException ends the walk silently.
     */
    private void setFieldsVisibility(int viewType) {
        // The stored forms have the shape {"data": {key: form}}, each form holding an "ID" and a
        // "fields" array.
        String userTicketForms = AppUtils.getPreference("userTicketForms", TicketNextStep.this);
        try {
            JSONObject jResponse = new JSONObject(userTicketForms);
            JSONObject jData = jResponse.getJSONObject("data");
            Iterator<String> keys = jData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject singleObject = jData.getJSONObject(key);
                // Only the form whose ID equals formId as a number is used; every other stored
                // form is passed over.
                if (Integer.parseInt(singleObject.getString("ID")) == Integer.parseInt(this.formId)) {
                    JSONArray fields = singleObject.getJSONArray("fields");

                    if (fields.length() > 0) {
                        for (int i = 0; i < fields.length(); i++) {

                            // JSONObject.NULL equals null, so this skips fields stored as JSON
                            // null.
                            if (!(fields.get(i).equals(null))) {
                                JSONObject field = fields.getJSONObject(i);
                                String field_type = field.getString("field_type");
                                String field_unique_id = field.getString("field_unique_id");
                                String field_required = field.getString("field_required");
                                int custom_field = Integer.parseInt(field.getString("custom_field"));
                                String parent_field = field.getString("parent_field");
                                String field_label = field.getString("field_label");

                                int field_ID = 0;
                                // Same id rule as buildForm: field_order plus the offset for
                                // custom fields, field_id otherwise.
                                if (custom_field == 1) {
                                    field_ID = Integer.parseInt(field.getString("field_order")) + fieldIdOffset;
                                } else {
                                    field_ID = Integer.parseInt(field.getString("field_id"));
                                }
                                Log.d(TAG, "Select field_ID  ::  " + field_ID);
                                Log.d(TAG, "Select field_unique_id  ::  " + field_unique_id);
                                View viewToGo;
                                // Select and multiple_select share this branch because both have a
                                // label and one input view to change.
                                if (field_type.equalsIgnoreCase("select") || field_type.equalsIgnoreCase("multiple_select")) {
                                    if (!field_type.equalsIgnoreCase("checkbox")) {
                                        // Labels were tagged with field_unique_id in buildForm, so
                                        // the tag lookup finds the label even though it has no id.
                                        TextView text_view = contentLayout.findViewWithTag(field_unique_id);
                                        text_view.setVisibility(viewType);
                                    }
                                    if (custom_field == 1) {
                                        field_ID = Integer.parseInt(field.getString("field_order")) + fieldIdOffset;
                                    }
                                    // The affected user input is the shared text view, which has
                                    // no computed id; ticket_notifiers has no input here, so only
                                    // its label changes.
                                    if (field_unique_id.equalsIgnoreCase("ticket_affected_user")) {
                                        viewToGo = affectedUserText;
                                    } else if (field_unique_id.equalsIgnoreCase("ticket_notifiers")) {
                                        continue;
                                    } else {
                                        viewToGo = findViewById(field_ID);
                                    }
                                    viewToGo.setVisibility(viewType);

                                } else if (field_type.equalsIgnoreCase("checkbox")) {
                                    viewToGo = findViewById(field_ID);
                                    viewToGo.setVisibility(viewType);
                                } else if (field_type.equalsIgnoreCase("file_input")) {
                                    if (!field_type.equalsIgnoreCase("checkbox")) {
                                        TextView text_view = contentLayout.findViewWithTag(field_unique_id);
                                        text_view.setVisibility(viewType);
                                    }

                                    // Only ticket_attachments has an input view; for any other
                                    // file field just the label changes.
                                    if (field_unique_id.equalsIgnoreCase("ticket_attachments")) {
                                        viewToGo = attachmentsText;
                                    } else {
                                        continue;
                                    }
                                    viewToGo.setVisibility(viewType);
                                } else if (field_type.equalsIgnoreCase("time_picker")) {
                                    if (!field_type.equalsIgnoreCase("checkbox")) {
                                        TextView text_view = contentLayout.findViewWithTag(field_unique_id);
                                        text_view.setVisibility(viewType);
                                    }
                                    viewToGo = findViewById(field_ID);
                                    viewToGo.setVisibility(viewType);
                                } else {
                                    continue;
                                }

                            }
                        }
                    }
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Opens TicketAffected for the affected items. It passes the affected-type position as text (0
     * for User, 1 for Equipment in the list buildForm makes), the current selection, the user id
     * and the company, and resets the text's background from the error style. The result comes
     * back to onActivityResult under request code 999, which updates affectedDevicesText.
     */
    private void openAffectedPicker(SearchableSpinner affectedSpinner, View v) {
        Intent intent = new Intent(TicketNextStep.this, TicketAffected.class);
        intent.putExtra(IntentKeys.ticketAffectedKey, Integer.toString(affectedSpinner.getSelectedItemPosition()));
        intent.putExtra(IntentKeys.ticketAffectedItemsKey, this.affectedSelection.toString());
        intent.putExtra(IntentKeys.ticketAffectedUserIdKey, Integer.toString(session.getFirst().getUserId()));
        intent.putExtra(IntentKeys.ticketAffectedCompanyIdKey, this.companyId);
        affectedDevicesText.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.datetime_bg_style));
        startActivityForResult(intent, 999);
    }

    /**
     * Fetches the option lists for the user and one company and stores the whole decrypted reply
     * under the "userDinamicData" preference, which the group, assignee, subscriber and device
     * branches of buildForm and the subscriber check in submitTicket read. With buildAfter true,
     * as from onCreate, the form is built once the options are stored; with false, as from the
     * company spinners, only the stored data changes, and views already built keep their lists
     * until buildForm runs again.
     */
    private void loadFieldOptions(String companyId, boolean buildAfter) {
        loadingDialog.toggleLoading("Loading ticket info...", true);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(this))
                .build();
        // The user id comes from the session and the company is added as a query parameter, so
        // each company gets its own option set.
        Call<ResponseBody> call = retrofit.create(ApiService.class).getDynamicFieldOptions(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, "mobile/api/easeedesk/tickets/dynamic_field_options/" + session.getFirst().getUserId() + "?company=" + companyId);
        Log.d("URL", "URL + api/easeedesk/tickets/dynamic_field_options/" + session.getFirst().getUserId() + "?company=" + companyId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.toggleLoading(null, false);
                Toast.makeText(TicketNextStep.this, "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String data = null;
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        data = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                        String decryptedString = CryptoUtils.decrypt(data, "YOUR_ENCRYPTION_KEY", "YOUR_ENCRYPTION_IV");
                        JSONObject jResponse = new JSONObject(decryptedString);
                        JSONObject jMeta = jResponse.getJSONObject("_meta");
                        String status = jMeta.getString("status");
                        // The dialog is hidden before the status check; the success value here is
                        // "OK", not "SUCCESS" as in the post and update replies.
                        loadingDialog.toggleLoading(null, false);
                        if (status.equalsIgnoreCase("OK")) {
                            // The options are saved before buildForm runs because buildForm reads
                            // them back from preferences rather than from this reply.
                            AppUtils.setPreference("userDinamicData", jResponse.toString(), TicketNextStep.this);
                            if (buildAfter) {
                                buildForm();
                            }
                        } else {
                            Toast.makeText(TicketNextStep.this, "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // A failure to read, decrypt or parse the reply lands here, and the form
                        // is not built.
                        loadingDialog.toggleLoading(null, false);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    loadingDialog.toggleLoading(null, false);
                    Toast.makeText(TicketNextStep.this, "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Validates the current form and sends it. It walks the same stored fields as buildForm, reads
     * each input back by its computed id or through the shared spinners and text views, and puts
     * its value in dataToSend under field_unique_id. A failed check marks the view with an error
     * style or message and clears mustSend, but the walk goes on, so every failed field is marked
     * in one pass. A JSONException or NumberFormatException ends the method with only a log line,
     * and nothing is sent.
     */
    private void submitTicket() {
        JSONObject dataToSend = new JSONObject();
        String userTicketForms = AppUtils.getPreference("userTicketForms", TicketNextStep.this);
        try {
            JSONObject jResponse = new JSONObject(userTicketForms);
            JSONObject jData = jResponse.getJSONObject("data");
            Iterator<String> keys = jData.keys();
            // Starts true and is only ever set to false, so one failed field blocks sending.
            boolean mustSend = true;
            Log.d(TAG, "this.formIDFinal :: " + this.formId);
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject singleObject = jData.getJSONObject(key);
                if (Integer.parseInt(singleObject.getString("ID")) == Integer.parseInt(this.formId)) {
                    JSONArray fields = singleObject.getJSONArray("fields");

                    if (fields.length() > 0) {
                        for (int i = 0; i < fields.length(); i++) {
                            if (!(fields.get(i).equals(null))) {
                                JSONObject field = fields.getJSONObject(i);
                                String field_type = field.getString("field_type");
                                String field_unique_id = field.getString("field_unique_id");
                                String field_required = field.getString("field_required");
                                int custom_field = Integer.parseInt(field.getString("custom_field"));
                                String parent_field = field.getString("parent_field");
                                String field_label = field.getString("field_label");
                                int field_ID = 0;
                                if (custom_field == 1) {
                                    field_ID = Integer.parseInt(field.getString("field_order")) + fieldIdOffset;
                                } else {
                                    field_ID = Integer.parseInt(field.getString("field_id"));
                                }

                                // These preferences are read again for each field; each branch
                                // parses only the one it needs.
                                String userCompanies = AppUtils.getPreference("userCompanies", TicketNextStep.this);
                                String userTicketsCategories = AppUtils.getPreference("userTicketsCategories", TicketNextStep.this);

                                String userDinamicData = AppUtils.getPreference("userDinamicData", TicketNextStep.this);
                                // Most selects find their spinner by the computed id; the
                                // subcategory, operation, group and assignee branches use the
                                // shared spinner fields instead.
                                if (field_type.equalsIgnoreCase("select")) {
                                    Log.d(TAG, "SearchableSpinner  field_unique_id ::  " + field_ID);
                                    SearchableSpinner searchableSpinner = findViewById(field_ID);
                                    if (field_unique_id.equalsIgnoreCase("ticket_company")) {
                                        // A position below 0 is AdapterView.INVALID_POSITION, as
                                        // for a spinner with no items. This spinner, like the
                                        // office, category, status, priority, resolution and
                                        // intervention ones, has no placeholder entry, so any real
                                        // position counts as a choice.
                                        if (searchableSpinner.getSelectedItemPosition() < 0 && field_required.equalsIgnoreCase("1")) {
                                            searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style_error));
                                            mustSend = false;
                                        } else {
                                            JSONObject userCompaniesJson = new JSONObject(userCompanies);
                                            if (userCompaniesJson.has("userRights")) {
                                                JSONArray companies = userCompaniesJson.getJSONObject("userRights").getJSONArray("companies");
                                                Log.d(TAG, "selected company now :: intra");
                                                String ticketCompanyId;
                                                // A position past the last company is the extra
                                                // entry buildForm adds for an existing ticket whose
                                                // company is not in the user's list, so companyId is
                                                // sent. For example, with three companies, position
                                                // 3 sends companyId, while position 1 sends the
                                                // company_id of companies[1].
                                                if (searchableSpinner.getSelectedItemPosition() > companies.length() - 1) {
                                                    ticketCompanyId = companyId;
                                                    if (ticketCompanyId != null) {
                                                        dataToSend.put("ticket_company", ticketCompanyId);
                                                    }
                                                } else {
                                                    // The company spinner lists companies in stored
                                                    // order, so its position indexes the same array
                                                    // here.
                                                    JSONObject selected = companies.getJSONObject(searchableSpinner.getSelectedItemPosition());
                                                    String selectedIDString = selected.getString("company_id");
                                                    dataToSend.put("ticket_company", selectedIDString);
                                                }
                                                Log.d(TAG, "selected company now :: " + searchableSpinner.getSelectedItemPosition());
                                                Log.d(TAG, "aici ticket next step ");
                                            } else {
                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have customers assigned yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }

                                        }


                                    } else if (field_unique_id.equalsIgnoreCase("ticket_office")) {
                                        // Without a company there is no office list to index, so
                                        // the office field is left out of the request.
                                        if (companyId == null) {
                                            continue;
                                        }
                                        if (searchableSpinner.getSelectedItemPosition() < 0 && field_required.equalsIgnoreCase("1")) {
                                            searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style_error));
                                            mustSend = false;
                                        } else {
                                            JSONObject userCompaniesJson = new JSONObject(userCompanies);
                                            if (userCompaniesJson.has("userRights")) {
                                                JSONArray companies = userCompaniesJson.getJSONObject("userRights").getJSONArray("companies");

                                                // The office list used is that of the company
                                                // matching companyId, the same list buildForm put in
                                                // the office spinner.
                                                for (int d = 0; d < companies.length(); d++) {

                                                    JSONObject singlecompany = companies.getJSONObject(d);
                                                    if (companyId.equalsIgnoreCase(singlecompany.getString("company_id"))) {
                                                        JSONArray offices = singlecompany.getJSONArray("offices");
                                                        int selection = searchableSpinner.getSelectedItemPosition();
                                                        // The office spinner lists offices[0..n-1] with no
                                                        // placeholder, so the position is the office's index.
                                                        JSONObject selectedOffice = offices.getJSONObject(selection);
                                                        String officeID = selectedOffice.getString("office_id");
                                                        String officeName = selectedOffice.getString("office_name");
                                                        Log.d(TAG, "Select 00  ::  " + field_ID + "  :: " + officeName + "  :: " + officeID);
                                                        dataToSend.put("ticket_office", officeID);
                                                    }


                                                }
                                            } else {
                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have customers assigned yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        }


                                    } else if (field_unique_id.equalsIgnoreCase("ticket_category")) {
                                        // The category spinner lists the stored categories in
                                        // order with no placeholder, so the position indexes that
                                        // array directly.
                                        if (searchableSpinner.getSelectedItemPosition() < 0 && field_required.equalsIgnoreCase("1")) {
                                            searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style_error));
                                            mustSend = false;
                                        } else {
                                            JSONObject userTicketsCategoriesJson = new JSONObject(userTicketsCategories);
                                            if (userTicketsCategoriesJson.has("data")) {
                                                JSONObject userTicketsCategoriesJsonData = userTicketsCategoriesJson.getJSONObject("data");
                                                if (userTicketsCategoriesJsonData.has("categories")) {
                                                    JSONArray fData = userTicketsCategoriesJsonData.getJSONArray("categories");


                                                    int selection = searchableSpinner.getSelectedItemPosition();
                                                    JSONObject selected = fData.getJSONObject(selection);

                                                    String categoryID = selected.getString("category_id");
                                                    String categoryName = selected.getString("category_name");

                                                    Log.d(TAG, "Select  ::  " + field_ID + "  :: " + categoryName + "  :: " + categoryID);

                                                    // A category_id of 0 is sent as an empty string; any
                                                    // other id is sent as a number.
                                                    int intSubId = Integer.parseInt(categoryID);
                                                    if (intSubId == 0) {
                                                        dataToSend.put(field_unique_id, "");
                                                    } else {
                                                        dataToSend.put(field_unique_id, intSubId);
                                                    }
                                                } else {
                                                    Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have customers assigned yet.", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have customers assigned yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        }
                                    } else if (field_unique_id.equalsIgnoreCase("ticket_subcategory")) {
                                        // Position 0 is the "Nothing selected" entry the category
                                        // listener puts first, so a required subcategory needs a
                                        // position above 0. An item id of 0 calls put with null,
                                        // which in org.json removes the key, so ticket_subcategory
                                        // is left out of the request.
                                        if (subcategorySpinner.getSelectedItemPosition() == 0 && field_required.equalsIgnoreCase("1")) {
                                            subcategorySpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style_error));
                                            mustSend = false;
                                        } else {
                                            int subId = Integer.parseInt(subcategoryItems.get(subcategorySpinner.getSelectedItemPosition()).getId());
                                            if (subId == 0) {
                                                dataToSend.put(field_unique_id, null);
                                            } else {
                                                dataToSend.put(field_unique_id, subId);
                                            }
                                        }
                                    } else if (field_unique_id.equalsIgnoreCase("ticket_operation")) {
                                        // Same placeholder rule as the subcategory. An id of 0 or
                                        // below, or an empty list, calls put with null, which
                                        // removes the key from the request.
                                        if (operationSpinner.getSelectedItemPosition() == 0 && field_required.equalsIgnoreCase("1")) {
                                            operationSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style_error));
                                            mustSend = false;
                                        } else {
                                            if (operationItems.size() > 0) {
                                                int operId = Integer.parseInt(operationItems.get(operationSpinner.getSelectedItemPosition()).getId());
                                                if (operId <= 0) {
                                                    dataToSend.put(field_unique_id, null);
                                                } else {
                                                    dataToSend.put(field_unique_id, operId);
                                                }
                                            } else {
                                                dataToSend.put(field_unique_id, null);
                                            }
                                        }
                                    } else if (field_unique_id.equalsIgnoreCase("ticket_status")) {
                                        // statusItems holds the workflow steps listed when the
                                        // form was built, in the same order as the spinner; an id
                                        // of 0 is sent as an empty string.
                                        if (searchableSpinner.getSelectedItemPosition() < 0 && field_required.equalsIgnoreCase("1")) {
                                            searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style_error));
                                            mustSend = false;
                                        } else {
                                            int operId = Integer.parseInt(statusItems.get(searchableSpinner.getSelectedItemPosition()).getId());
                                            if (operId == 0) {
                                                dataToSend.put(field_unique_id, "");
                                            } else {
                                                dataToSend.put(field_unique_id, operId);
                                            }
                                        }
                                    } else if (field_unique_id.equalsIgnoreCase("ticket_type")) {
                                        // The type is not read from the spinner here: ticketTypeId
                                        // already follows the type spinner, whose listener updates
                                        // it.
                                        dataToSend.put(field_unique_id, ticketTypeId);
                                    } else if (field_unique_id.equalsIgnoreCase("ticket_priority")) {
                                        // The priority spinner lists the stored ticket_priority
                                        // entries in order with no placeholder, so its position
                                        // indexes that array; an ID of 0 is sent as an empty
                                        // string.
                                        if (searchableSpinner.getSelectedItemPosition() < 0 && field_required.equalsIgnoreCase("1")) {
                                            searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style_error));
                                            mustSend = false;
                                        } else {
                                            JSONObject userTicketsCategoriesJson = new JSONObject(userTicketsCategories);
                                            if (userTicketsCategoriesJson.has("data")) {
                                                JSONObject userTicketsCategoriesJsonData = userTicketsCategoriesJson.getJSONObject("data");
                                                if (userTicketsCategoriesJsonData.has("ticket_priority")) {
                                                    JSONArray fData = userTicketsCategoriesJsonData.getJSONArray("ticket_priority");
                                                    int selection = searchableSpinner.getSelectedItemPosition();
                                                    JSONObject selected = fData.getJSONObject(selection);

                                                    String categoryID = selected.getString("ID");
                                                    int intSubId = Integer.parseInt(categoryID);
                                                    if (intSubId == 0) {
                                                        dataToSend.put(field_unique_id, "");
                                                    } else {
                                                        dataToSend.put(field_unique_id, intSubId);
                                                    }
                                                } else {
                                                    Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have customers assigned yet.", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have customers assigned yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        }
                                    } else if (field_unique_id.equalsIgnoreCase("assigned_group")) {
                                        // Position 0 is the "Nothing selected" entry with id "0",
                                        // sent as an empty string when the group is optional.
                                        if (groupSpinner.getSelectedItemPosition() == 0 && field_required.equalsIgnoreCase("1")) {
                                            groupSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style_error));
                                            mustSend = false;
                                        } else {
                                            int assignedGroupID = Integer.parseInt(groupItems.get(groupSpinner.getSelectedItemPosition()).getId());
                                            if (assignedGroupID == 0) {
                                                dataToSend.put(field_unique_id, "");
                                            } else {
                                                dataToSend.put(field_unique_id, assignedGroupID);
                                            }
                                        }
                                    } else if (field_unique_id.equalsIgnoreCase("assignee")) {
                                        // Sends the assignee when a real entry is chosen or the
                                        // field is optional, and marks the spinner otherwise. With
                                        // the placeholder chosen on an optional field, the id is 0
                                        // and an empty string is sent.
                                        if (assigneeSpinner.getSelectedItemPosition() != 0 || !field_required.equalsIgnoreCase("1")) {
                                            int assigneeID = Integer.parseInt(assigneeItems.get(assigneeSpinner.getSelectedItemPosition()).getId());
                                            Log.d(TAG, "SelectSelectSelectSelectSelect ::  " + assigneeID);

                                            if (assigneeID == 0) {
                                                dataToSend.put(field_unique_id, "");
                                            } else {
                                                dataToSend.put(field_unique_id, assigneeID);
                                            }
                                        } else {
                                            assigneeSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style_error));
                                            mustSend = false;
                                        }
                                    } else if (field_unique_id.equalsIgnoreCase("resolution_type")) {
                                        // resolutionItems has no placeholder, so the position
                                        // indexes it directly.
                                        if (searchableSpinner.getSelectedItemPosition() < 0 && field_required.equalsIgnoreCase("1")) {
                                            searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style_error));
                                            mustSend = false;
                                        } else {
                                            int operId = Integer.parseInt(resolutionItems.get(searchableSpinner.getSelectedItemPosition()).getId());
                                            if (operId == 0) {
                                                dataToSend.put(field_unique_id, "");
                                            } else {
                                                dataToSend.put(field_unique_id, operId);
                                            }
                                        }
                                    } else if (field_unique_id.equalsIgnoreCase("intervention_type")) {
                                        // The value sent is the position plus one, not the ID of
                                        // the stored intervention type: the third entry, position
                                        // 2, sends 3.
                                        if (searchableSpinner.getSelectedItemPosition() < 0 && field_required.equalsIgnoreCase("1")) {
                                            searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style_error));
                                            mustSend = false;
                                        } else {
                                            if (searchableSpinner.getSelectedItemPosition() < 0) {
                                                dataToSend.put(field_unique_id, "");
                                            } else {
                                                dataToSend.put(field_unique_id, searchableSpinner.getSelectedItemPosition() + 1);
                                            }
                                        }
                                    } else if (field_unique_id.equalsIgnoreCase("ticket_affected_user")) {
                                        // The affected user is the first entry of
                                        // affectedSelection, so when the picker returns several
                                        // only the first ID is sent; with no entry on an optional
                                        // field, put with null leaves the key out.
                                        if (affectedSelection.length() == 0 && field_required.equalsIgnoreCase("1")) {
                                            affectedUserText.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.datetime_bg_style_error));
                                            mustSend = false;
                                        } else {
                                            if (affectedSelection.length() > 0) {
                                                JSONObject thisSelectedObject = affectedSelection.getJSONObject(0);
                                                int thisUserID = Integer.parseInt(thisSelectedObject.getString("ID"));
                                                dataToSend.put(field_unique_id, thisUserID);
                                                Log.d(TAG, "dataToSend x :: " + dataToSend);
                                            } else {
                                                dataToSend.put(field_unique_id, null);
                                            }
                                        }
                                    } else {
                                        // Custom selects and any other select land here. Position
                                        // 0 is the entry buildForm renamed "Nothing selected",
                                        // sent as an empty string; any other choice sends the
                                        // shown name, not its stored value.
                                        Log.d(TAG, "Select  field_unique_id ::  " + field_unique_id);
                                        Log.d(TAG, "Select  field_unique_id ::  " + searchableSpinner.getAdapter().getCount());
                                        if (searchableSpinner.getSelectedItemPosition() == 0 && field_required.equalsIgnoreCase("1")) {
                                            searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style_error));
                                            mustSend = false;
                                        } else {
                                            if (searchableSpinner.getSelectedItemPosition() == 0) {
                                                dataToSend.put(field_unique_id, "");
                                            } else {
                                                String result = searchableSpinner.getSelectedItem().toString();
                                                dataToSend.put(field_unique_id, result);
                                            }
                                        }
                                    }
                                } else if (field_type.equalsIgnoreCase("multiple_select")) {
                                    // Custom multi-selects are matched by custom_field before any
                                    // unique id, and an empty result from getSelectedItemsAsString
                                    // counts as no choice.
                                    if (custom_field == 1) {
                                        MultiSelectionSpinner multiSelect = findViewById(field_ID);

                                        if (multiSelect.getSelectedItemsAsString().length() == 0 && field_required.equalsIgnoreCase("1")) {
                                            multiSelect.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style_error));
                                            mustSend = false;
                                        } else {
                                            if (multiSelect.getSelectedItemsAsString().length() > 0) {
                                                dataToSend.put(field_unique_id, multiSelect.getSelectedItemsAsString());
                                            } else {
                                                dataToSend.put(field_unique_id, null);
                                            }
                                        }
                                    } else if (field_unique_id.equalsIgnoreCase("ticket_subscribers")) {
                                        // Subscribers use a single-choice spinner whose entries
                                        // follow a "Nothing selected" entry, so position p maps to
                                        // assignee p - 1 in the stored options. For example,
                                        // position 2 sends a one-element array with the ID of
                                        // assignee[1]; position 0 leaves the key out.
                                        SearchableSpinner searchableSpinner = findViewById(field_ID);
                                        Log.d(TAG, "Select  ::  333" + searchableSpinner.getSelectedItemPosition());
                                        if (searchableSpinner.getSelectedItemPosition() == 0 && field_required.equalsIgnoreCase("1")) {
                                            searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style_error));
                                            mustSend = false;
                                        } else {
                                            JSONObject userDinamicDataJson = new JSONObject(userDinamicData);
                                            if (userDinamicDataJson.has("data")) {
                                                JSONObject userDinamicJsonData = userDinamicDataJson.getJSONObject("data");
                                                if (userDinamicJsonData.has("assignee")) {
                                                    JSONArray fDataAssignee = userDinamicJsonData.getJSONArray("assignee");

                                                    if (searchableSpinner.getSelectedItemPosition() > 0) {
                                                        JSONObject selectedAssignee = fDataAssignee.getJSONObject(searchableSpinner.getSelectedItemPosition() - 1);

                                                        int assigneeId = Integer.parseInt(selectedAssignee.getString("ID"));


                                                        JSONArray assignArray = new JSONArray();
                                                        assignArray.put(assigneeId);

                                                        if (assignArray.length() != 0) {
                                                            dataToSend.put(field_unique_id, assignArray);
                                                        } else {
                                                            dataToSend.put(field_unique_id, null);
                                                        }
                                                    } else {
                                                        dataToSend.put(field_unique_id, null);
                                                    }
                                                } else {
                                                    Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        }
                                    } else if (field_unique_id.equalsIgnoreCase("ticket_affected_devices")) {
                                        MultiSelectionSpinner multiSelect = findViewById(field_ID);
                                        if (multiSelect.getSelectedItemsAsString().length() == 0 && field_required.equalsIgnoreCase("1")) {
                                            multiSelect.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style_error));
                                            mustSend = false;
                                        } else {
                                            if (multiSelect.getSelectedItemsAsString().length() > 0) {
                                                dataToSend.put(field_unique_id, multiSelect.getSelectedItemsAsString());
                                            } else {
                                                dataToSend.put(field_unique_id, null);
                                            }
                                        }
                                    } else {
                                        continue;
                                    }

                                } else if (field_type.equalsIgnoreCase("affected_select")) {
                                    // An affected choice is demanded whether field_required is "0"
                                    // or "1"; only another value lets an empty selection pass
                                    // without the error style.
                                    if (field_unique_id.equalsIgnoreCase("ticket_affected")) {
                                        if (affectedSelection.length() == 0 && (field_required.equalsIgnoreCase("0") || field_required.equalsIgnoreCase("1"))) {
                                            affectedDevicesText.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.datetime_bg_style_error));
                                            mustSend = false;
                                        } else {
                                            SearchableSpinner affectedTypeList = findViewById(field_ID);
                                            Log.d(TAG, "dataToSend :: ticket_affected " + affectedTypeList.getSelectedItemPosition());
                                            // affected_type is the lower-cased label, "user" or
                                            // "equipment". User (position 0) sends the first ID as
                                            // a single number, Equipment sends every ID as an
                                            // array: picking items with IDs 4 and 9 as Equipment
                                            // sends "equipment" and [4, 9].
                                            if (affectedTypeList.getSelectedItemPosition() > -1 && affectedSelection.length() > 0) {
                                                JSONArray multipleAffected = new JSONArray();
                                                for (int a = 0; a < affectedSelection.length(); a++) {
                                                    multipleAffected.put(Integer.parseInt(affectedSelection.getJSONObject(a).getString("ID")));
                                                }
                                                dataToSend.put("affected_type", affectedTypeList.getSelectedItem().toString().toLowerCase());
                                                if (affectedTypeList.getSelectedItemPosition() == 0) {
                                                    dataToSend.put(field_unique_id, Integer.parseInt(affectedSelection.getJSONObject(0).getString("ID")));
                                                } else {
                                                    dataToSend.put(field_unique_id, multipleAffected);
                                                }
                                            }

                                        }
                                    } else {
                                        continue;
                                    }
                                } else if (field_type.equalsIgnoreCase("checkbox")) {

                                    // The checkbox is sent as "on" or "off"; a required one must
                                    // be ticked, and an unticked one gets an error message
                                    // instead.
                                    CheckBox checkBox = findViewById(field_ID);
                                    if (!checkBox.isChecked() && field_required.equalsIgnoreCase("1")) {
                                        checkBox.setError("Please complete this field");
                                        mustSend = false;
                                    } else {
                                        String chboxVal = checkBox.isChecked() ? "on" : "off";
                                        dataToSend.put(field_unique_id, chboxVal);
                                    }
                                } else if (field_type.equalsIgnoreCase("file_input")) {
                                    if (attachmentUris.size() == 0 && field_required.equalsIgnoreCase("1")) {
                                        attachmentsText.setError("Please upload a file.");
                                    }
                                } else if (field_type.equalsIgnoreCase("time_picker")) {
                                    // A time needs at least five characters, the length of text
                                    // such as "01:30".
                                    TextView textView = findViewById(field_ID);
                                    if (textView.getText().toString().length() < 5) {
                                        textView.setError("Please complete this field");
                                        mustSend = false;
                                    } else {
                                        dataToSend.put(field_unique_id, textView.getText().toString());
                                    }
                                } else if (field_type.equalsIgnoreCase("date_picker")) {
                                    // A date needs at least eight characters; the text written by
                                    // the date branch of buildForm, with a four-digit year and
                                    // both separators, always reaches that.
                                    TextView textView = findViewById(field_ID);
                                    if (textView.getText().toString().length() < 8) {
                                        textView.setError("Please complete this field");
                                        mustSend = false;
                                    } else {
                                        dataToSend.put(field_unique_id, textView.getText().toString());
                                    }
                                } else if (field_type.equalsIgnoreCase("datetime_picker")) {
                                    // A date and time needs at least sixteen characters, and ":00"
                                    // is appended to the text before it is sent.
                                    TextView textView = findViewById(field_ID);
                                    if (textView.getText().toString().length() < 16) {
                                        textView.setError("Please complete this field");
                                        mustSend = false;
                                    } else {
                                        String dateString = textView.getText().toString() + ":00";
                                        dataToSend.put(field_unique_id, dateString);
                                    }
                                } else if (field_type.equalsIgnoreCase("duration_picker")) {
                                    // Days, hours and minutes are summed into seconds: 1 day, 2
                                    // hours and 30 minutes gives 86400 + 7200 + 1800 = 95400. All
                                    // three at 0 fails the check and marks each input.
                                    EditText editText_days = durationPickerView.findViewById(R.id.days);
                                    EditText editText_hours = durationPickerView.findViewById(R.id.hours);
                                    EditText editText_minutes = durationPickerView.findViewById(R.id.minutes);

                                    // The duration inputs must hold digits. Empty text makes
                                    // Integer.parseInt throw NumberFormatException, which ends
                                    // the submit in the handler below, as a JSONException does.
                                    int days = Integer.parseInt(editText_days.getText().toString());
                                    int hours = Integer.parseInt(editText_hours.getText().toString());
                                    int minutes = Integer.parseInt(editText_minutes.getText().toString());
                                    // If the inputs stay within the bounds given to their filters
                                    // in buildForm, the largest total is 863913600 + 82800 + 3540
                                    // = 863999940 seconds, which fits in an int.
                                    int totSeconds = (days * 24 * 60 * 60) + (hours * 60 * 60) + (minutes * 60);
                                    if (days == 0 && hours == 0 && minutes == 0) {
                                        editText_days.setError("Please enter a value greater than or equal to " + 1);
                                        editText_hours.setError("Please enter a value greater than or equal to " + 1);
                                        editText_minutes.setError("Please enter a value greater than or equal to " + 1);
                                        mustSend = false;
                                    } else {
                                        dataToSend.put(field_unique_id, totSeconds);
                                    }
                                } else if (field_type.equalsIgnoreCase("text_input")) {
                                    // A required single-line text needs four or more characters;
                                    // an optional one is sent as typed, even when empty.
                                    EditText text = findViewById(field_ID);

                                    if (field_required.equalsIgnoreCase("1") && text.getText().toString().length() < 4) {
                                        text.setError("Text is too short.");
                                        mustSend = false;
                                    } else {
                                        dataToSend.put(field_unique_id, text.getText().toString());
                                    }

                                } else if (field_type.equalsIgnoreCase("number_input")) {
                                    // A required number must not be empty; the value is sent as
                                    // text, not as a number.
                                    EditText text = findViewById(field_ID);

                                    if (field_required.equalsIgnoreCase("1") && text.getText().toString().length() == 0) {
                                        text.setError("Text is too short.");
                                        mustSend = false;
                                    } else {
                                        dataToSend.put(field_unique_id, text.getText().toString());
                                    }
                                } else if (field_type.equalsIgnoreCase("textarea")) {
                                    // A textarea needs four or more characters whether or not
                                    // field_required is set.
                                    EditText text = findViewById(field_ID);
                                    if (text.getText().length() < 4) {
                                        text.setError("Text is too short.");
                                        mustSend = false;
                                    } else {
                                        dataToSend.put(field_unique_id, text.getText().toString());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Log.d(TAG, "selectedTicketStatus :: " + ticketStatusId);
            Log.d(TAG, "mustSend :: " + mustSend);
            Log.d(TAG, "dataToSend :: " + dataToSend);
            // Only a fully valid form is sent; otherwise the marked fields stay on screen for the
            // user to correct.
            if (mustSend) {
                // No ticket id means a new ticket: creator is the session user, and the flat field
                // map goes to postNewTicket.
                if (ticketId == null) {

                    dataToSend.put("creator", session.getFirst().getUserId());
                    // For type "20" the session user replaces any assignee taken from the form,
                    // since put overwrites the key.
                    if (ticketTypeId.equalsIgnoreCase("20")) {
                        dataToSend.put("assignee", session.getFirst().getUserId());
                    }

                    // has_attachment is always present, 1 when files were picked and 0 otherwise,
                    // so the server can tell whether an upload follows.
                    dataToSend.put("has_attachment", 0);
                    if (attachmentUris.size() > 0) {
                        dataToSend.put("has_attachment", 1);
                    }
                    postNewTicket(dataToSend);
                } else {
                    // For an existing ticket the fields are wrapped as {"user_id": id, "fields":
                    // {...}} and sent with updateTicket.
                    JSONObject dataToUpdate = new JSONObject();
                    dataToUpdate.put("user_id", session.getFirst().getUserId());
                    dataToSend.put("has_attachment", 0);
                    if (attachmentUris.size() > 0) {
                        dataToSend.put("has_attachment", 1);
                    }
                    dataToUpdate.put("fields", dataToSend);
                    Log.d(TAG, "dataToUpdate :: " + dataToUpdate);
                    updateTicket(dataToUpdate);
                }
            }
        } catch (JSONException | NumberFormatException e) {
            // A bad stored value or an empty duration input ends here; nothing is sent and the
            // user sees no message.
            Log.d(TAG, " error xx " + e.getMessage());
        }
    }

    /**
     * Rebuilds the whole form for formId. It clears contentLayout, finds the stored form whose ID
     * matches, and for each field adds a label tagged with field_unique_id (checkboxes excepted),
     * then the input with the computed id. Options come from cached preferences and positions from
     * the fields above. The type and status spinner listeners change formId and call this method
     * again, so every view, listener and prefill is set up anew on each change. A JSONException
     * stops the build, leaving the views added so far.
     */
    private void buildForm() {
        Log.d(TAG, "this.formIDFinal " + this.formId);

        contentLayout.removeAllViews();
        String userTicketForms = AppUtils.getPreference("userTicketForms", TicketNextStep.this);

        try {
            JSONObject jResponse = new JSONObject(userTicketForms);
            JSONObject jData = jResponse.getJSONObject("data");
            Iterator<String> keys = jData.keys();
            // Labels use these parameters with no margins; inputs use layoutParams below with a
            // 20-pixel bottom margin, since setMargins takes pixels.
            ViewGroup.MarginLayoutParams layoutParamsText = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParamsText.setMargins(0, 0, 0, 0);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(0, 0, 0, 20);
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject singleObject = jData.getJSONObject(key);
                // Only the stored form whose ID matches formId is built; the others are passed
                // over.
                if (Integer.parseInt(singleObject.getString("ID")) == Integer.parseInt(this.formId)) {
                    JSONArray fields = singleObject.getJSONArray("fields");

                    if (fields.length() > 0) {

                        for (int i = 0; i < fields.length(); i++) {

                            Log.d(TAG, "USER_FORMS_SHARED fields :: " + fields);

                            JSONObject field = fields.getJSONObject(i);

                            if (!(fields.get(i).equals(null))) {

                                String field_type = field.getString("field_type");
                                String field_unique_id = field.getString("field_unique_id");

                                String parent_field = field.getString("parent_field");
                                String field_label = field.getString("field_label");
                                int custom_field = Integer.parseInt(field.getString("custom_field"));
                                int field_ID = 0;
                                if (custom_field == 1) {
                                    field_ID = Integer.parseInt(field.getString("field_order")) + fieldIdOffset;
                                } else {
                                    field_ID = Integer.parseInt(field.getString("field_id"));
                                }

                                Log.d(TAG, "field_type" + field_type);
                                Log.d(TAG, "field_unique_id" + field_unique_id);
                                Log.d(TAG, "parent_field" + parent_field);
                                Log.d(TAG, "field_label" + field_label);
                                Log.d(TAG, "custom_field" + custom_field);
                                Log.d(TAG, "Select field_ID 1  ::  " + field_ID);
                                // Checkboxes carry their label as their own text, so they get no
                                // separate label view.
                                if (!field_type.equalsIgnoreCase("checkbox")) {
                                    TextView text = new TextView(this);
                                    text.setLayoutParams(layoutParamsText);
                                    text.setText(field.getString("field_label"));
                                    text.setTextSize(16);
                                    text.setTag(field_unique_id);

                                    contentLayout.addView(text);
                                }
                                if (field_type.equalsIgnoreCase("select")) {
                                    ArrayList<Company> fakeItems = new ArrayList<>();
                                    List<String> fakeItemNames = new ArrayList<>();
                                    Log.d(TAG, "Select field_ID 1xxxx  ::  " + field_ID);
                                    // Custom selects take their options from the
                                    // "userTicketsDinamicDatas" preference under the field's
                                    // unique id. The first option's name is replaced by "Nothing
                                    // selected", so position 0 works as the empty choice that
                                    // submitTicket checks for.
                                    if (custom_field == 1) {

                                        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fakeItemNames);
                                        String userTicketsDinamicDatas = AppUtils.getPreference("userTicketsDinamicDatas", TicketNextStep.this);

                                        JSONObject userTicketsDinamicDatasData = new JSONObject(userTicketsDinamicDatas);
                                        if (userTicketsDinamicDatasData.has("data")) {
                                            JSONObject jDinamicData = userTicketsDinamicDatasData.getJSONObject("data");


                                            if (jDinamicData.has(field_unique_id)) {

                                                JSONArray fData = jDinamicData.getJSONArray(field_unique_id);
                                                // Each option keeps its stored value but the spinner
                                                // shows only the names; submitTicket later sends the
                                                // shown name.
                                                for (int f = 0; f < fData.length(); f++) {
                                                    JSONObject singlefake = fData.getJSONObject(f);


                                                    String fValue = singlefake.getString("value");
                                                    String fName = singlefake.getString("name");
                                                    if (f == 0) {
                                                        fName = "Nothing selected";
                                                    }
                                                    fakeItems.add(new Company(fValue, fName, new JSONArray()));
                                                    fakeItemNames.add(fName);
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have resolution types assigned yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        } else {
                                            Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have resolution types assigned yet.", Toast.LENGTH_SHORT);
                                            toast.show();
                                        }
                                        categoryAdapter.notifyDataSetChanged();

                                        SearchableSpinner categoryNewSpinner = new SearchableSpinner(this);
                                        categoryNewSpinner.setAdapter(categoryAdapter);
                                        categoryNewSpinner.setLayoutParams(layoutParams);
                                        // Same id as field_ID for a custom field: field_order plus
                                        // the offset.
                                        categoryNewSpinner.setId(Integer.parseInt(field.getString("field_order")) + fieldIdOffset);
                                        categoryNewSpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                        categoryNewSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                        categoryNewSpinner.setPadding(7, 7, 7, 7);


                                        contentLayout.addView(categoryNewSpinner);
                                    } else {
                                        // The type spinner lists every stored workflow by
                                        // type_name and preselects the one whose ID equals
                                        // ticketTypeId.
                                        if (field_unique_id.equalsIgnoreCase("ticket_type")) {
                                            ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, workflowNames);
                                            workflowItems.clear();
                                            workflowNames.clear();
                                            typeAdapter.clear();


                                            String userWorkFlow = AppUtils.getPreference("userWorkFlow", TicketNextStep.this);
                                            JSONObject jsonObjectWorkFlow = new JSONObject(userWorkFlow);

                                            // The "userWorkFlow" preference holds "workflows",
                                            // each with ID, type_name and "steps", and
                                            // "formEntities" that link a type and status to a form
                                            // scheme.
                                            JSONArray workFlows = jsonObjectWorkFlow.getJSONArray("workflows");
                                            for (int r = 0; r < workFlows.length(); r++) {
                                                JSONObject singleWorkFlow = workFlows.getJSONObject(r);
                                                String formTypeId = singleWorkFlow.getString("ID");
                                                String formTypeName = singleWorkFlow.getString("type_name");


                                                workflowItems.add(new Company(formTypeId, formTypeName, null));
                                                workflowNames.add(formTypeName);
                                                // If no workflow matches, workflowPosition keeps its
                                                // earlier value, which starts at 0.
                                                if (formTypeId.equalsIgnoreCase(ticketTypeId)) {
                                                    workflowPosition = r;
                                                }
                                            }
                                            typeAdapter.notifyDataSetChanged();

                                            SearchableSpinner searchableSpinner = new SearchableSpinner(this);
                                            searchableSpinner.setAdapter(typeAdapter);
                                            searchableSpinner.setLayoutParams(layoutParams);
                                            searchableSpinner.setId(field_ID);
                                            searchableSpinner.setTag(field.getString("field_unique_id"));
                                            searchableSpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                            searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                            searchableSpinner.setPadding(7, 7, 7, 7);
                                            searchableSpinner.setSelection(workflowPosition);

                                            contentLayout.addView(searchableSpinner);
                                            searchableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                    Log.d(TAG, "formIDFinal :: tempPosss :: " + workflowPosition);
                                                    Log.d(TAG, "formIDFinal :: position :: " + i);

                                                    // A callback at the position already held is
                                                    // ignored, so the selection made while building does
                                                    // not start another rebuild.
                                                    if (workflowPosition != i) {
                                                        ticketTypeId = workflowItems.get(i).getId();
                                                        workflowPosition = i;

                                                        try {
                                                            String userWorkFlow = AppUtils.getPreference("userWorkFlow", TicketNextStep.this);
                                                            JSONObject jsonObjectWorkFlow = new JSONObject(userWorkFlow);
                                                            JSONArray workFlows = jsonObjectWorkFlow.getJSONArray("workflows");
                                                            JSONArray formEntities = jsonObjectWorkFlow.getJSONArray("formEntities");

                                                            // The new form is the form entity whose status
                                                            // equals the first step's status_to of the chosen
                                                            // workflow and whose type equals the new type; the
                                                            // last match wins. With no match the index stays -1,
                                                            // getJSONObject throws, and the form is not rebuilt,
                                                            // though ticketTypeId and workflowPosition have
                                                            // already changed.
                                                            String selectedStatusTo = workFlows.getJSONObject(i).getJSONArray("steps").getJSONObject(0).getString("status_to");

                                                            int selectedFormIndex = -1;

                                                            for (int f = 0; f < formEntities.length(); f++) {
                                                                JSONObject singleFormEntity = formEntities.getJSONObject(f);
                                                                String ticket_status_id = singleFormEntity.getString("ticket_status_id");
                                                                String ticket_type_id = singleFormEntity.getString("ticket_type_id");
                                                                if (ticket_status_id.equalsIgnoreCase(selectedStatusTo) && ticket_type_id.equalsIgnoreCase(ticketTypeId)) {
                                                                    selectedFormIndex = f;
                                                                }
                                                            }
                                                            formId = formEntities.getJSONObject(selectedFormIndex).getString("form_scheme_id");
                                                            // The new form id becomes the only entry of
                                                            // formIdArray, and the status goes back to "0", so
                                                            // the status spinner lists the steps that start
                                                            // there.
                                                            formIdArray = new JSONArray();
                                                            formIdArray.put(formId);
                                                            ticketStatusId = "0";

                                                            buildForm();
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            Log.d("URL", "error here " + e.getMessage());
                                                        }
                                                    }

                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> adapterView) {

                                                }
                                            });

                                        } else if (field_unique_id.equalsIgnoreCase("ticket_company")) {
                                            // The company spinner lists the user's companies in
                                            // stored order, each with its offices as children, and
                                            // preselects the one matching companyId. For an
                                            // existing ticket whose company is missing from that
                                            // list, the ticket's own company is appended with no
                                            // offices and preselected: with two companies it sits
                                            // at position 2.
                                            String userCompanies = AppUtils.getPreference("userCompanies", TicketNextStep.this);
                                            JSONObject userCompaniesJson = new JSONObject(userCompanies);
                                            if (userCompaniesJson.has("userRights")) {
                                                JSONArray companies = userCompaniesJson.getJSONObject("userRights").getJSONArray("companies");
                                                boolean isThere = false;
                                                for (int d = 0; d < companies.length(); d++) {
                                                    JSONObject singlecompany = companies.getJSONObject(d);
                                                    if (companyId != null && companyId.equalsIgnoreCase(singlecompany.getString("company_id"))) {
                                                        companyPosition = d;
                                                        isThere = true;
                                                    }
                                                    JSONArray offices = singlecompany.getJSONArray("offices");
                                                    fakeItems.add(new Company(singlecompany.getString("company_id"), singlecompany.getString("company_name"), offices));
                                                    fakeItemNames.add(singlecompany.getString("company_name"));
                                                }
                                                if (!isThere && ticketId != null) {
                                                    fakeItems.add(new Company(companyId, companyName, null));
                                                    fakeItemNames.add(companyName);
                                                    companyPosition = companies.length();
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have customers assigned yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }

                                            ArrayAdapter<String> companyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fakeItemNames);
                                            SearchableSpinner searchableSpinner = new SearchableSpinner(this);
                                            searchableSpinner.setAdapter(companyAdapter);
                                            searchableSpinner.setLayoutParams(layoutParams);
                                            searchableSpinner.setId(field_ID);
                                            searchableSpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                            searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                            searchableSpinner.setPadding(7, 7, 7, 7);
                                            // Preselecting here, before the listener is attached,
                                            // still reaches the listener once the spinner is laid
                                            // out.
                                            searchableSpinner.setSelection(companyPosition);

                                            contentLayout.addView(searchableSpinner);
                                            searchableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                    // On a change of company the affected texts are
                                                    // cleared, though affectedSelection itself is kept.
                                                    // Options are then fetched again for the selected
                                                    // company without a rebuild; this also runs for the
                                                    // first callback after the build.
                                                    String companyIdNew = fakeItems.get(i).getId();
                                                    if (!companyId.equals(companyIdNew)) {
                                                        affectedUserText.setText("");
                                                        affectedUserText.setHint("Nothing selected");

                                                        affectedDevicesText.setText("");
                                                        affectedDevicesText.setHint("Nothing selected");

                                                    }
                                                    companyId = companyIdNew;

                                                    Log.d("URL", "pe aici 22" + companyId);
                                                    loadFieldOptions(companyId, false);
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> adapterView) {

                                                }
                                            });

                                        } else if (field_unique_id.equalsIgnoreCase("ticket_office")) {
                                            // fakeItems here holds the companies in the same order
                                            // as the company spinner, so a position reported by
                                            // the parent spinner picks the same company and its
                                            // offices.
                                            String userCompanies = AppUtils.getPreference("userCompanies", TicketNextStep.this);
                                            JSONObject userCompaniesJson = new JSONObject(userCompanies);
                                            if (userCompaniesJson.has("userRights")) {

                                                JSONArray companies = userCompaniesJson.getJSONObject("userRights").getJSONArray("companies");
                                                for (int d = 0; d < companies.length(); d++) {
                                                    JSONObject singlecompany = companies.getJSONObject(d);
                                                    JSONArray offices = singlecompany.getJSONArray("offices");

                                                    fakeItems.add(new Company(singlecompany.getString("company_id"), singlecompany.getString("company_name"), offices));
                                                    fakeItemNames.add(singlecompany.getString("company_name"));
                                                }
                                                Log.d("parentArray", fakeItems.toString());
                                                Log.d("parentArraySpinner", fakeItemNames.toString());
                                            } else {
                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have customers assigned yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }

                                            // An office spinner is built only when the field names
                                            // a parent; parent_field is parsed as the view id of
                                            // that parent spinner.
                                            if (!parent_field.equalsIgnoreCase("0")) {
                                                SearchableSpinner searchableSpinner = new SearchableSpinner(this);
                                                searchableSpinner.setLayoutParams(layoutParams);
                                                searchableSpinner.setId(field_ID);
                                                searchableSpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                                searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                                searchableSpinner.setPadding(7, 7, 7, 7);

                                                contentLayout.addView(searchableSpinner);
                                                searchableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                    @Override
                                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                        // Choosing an office clears the error style and the
                                                        // affected item text.
                                                        searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));

                                                        affectedDevicesText.setText("");
                                                        affectedDevicesText.setHint("Nothing selected");
                                                        Log.d("URL", "pe aici 2123");
                                                    }

                                                    @Override
                                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                                    }
                                                });
                                                // If the parent spinner was built earlier in this
                                                // pass it is found here, and
                                                // setOnItemSelectedListener replaces the listener it
                                                // got in the ticket_company branch. From then on a
                                                // company change sets companyId and refills the
                                                // offices, but does not clear the affected user or
                                                // fetch options again.
                                                SearchableSpinner parentSearcgableSpinner = findViewById(Integer.parseInt(parent_field));
                                                if (parentSearcgableSpinner != null) {
                                                    parentSearcgableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                        @Override
                                                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                            Log.d("URL", "pe aici 212");
                                                            // The offices of the chosen company are listed, and
                                                            // officePosition points at the one matching
                                                            // officeId, or stays 0.
                                                            JSONArray fData = fakeItems.get(i).getChildren();
                                                            companyId = fakeItems.get(i).getId();

                                                            Log.d("URL", "pe aici 21" + companyId);
                                                            officePosition = 0;
                                                            ArrayList<Office> fakeItemsX = new ArrayList<>();
                                                            List<String> fakeItemNamesX = new ArrayList<>();
                                                            try {
                                                                for (int x = 0; x < fData.length(); x++) {
                                                                    // Each office becomes an Office with parsed
                                                                    // coordinates, and its name is listed in the same
                                                                    // order, so a spinner position maps to the same
                                                                    // office submitTicket reads.
                                                                    JSONObject comTemp = fData.getJSONObject(x);

                                                                    String lat = comTemp.getString("latitude");
                                                                    String lon = comTemp.getString("longitude");
                                                                    if (lat == null || lat.equals("null")) {
                                                                        lat = "0";
                                                                    }
                                                                    if (lon == null || lon.equals("null")) {
                                                                        lon = "0";
                                                                    }
                                                                    fakeItemsX.add(new Office(comTemp.getString("office_id"), comTemp.getString("office_name"), Double.parseDouble(lat), Double.parseDouble(lon)));
                                                                    fakeItemNamesX.add(comTemp.getString("office_name"));

                                                                    String officeIdX = comTemp.getString("office_id");
                                                                    if (officeId != null && officeId.equalsIgnoreCase(officeIdX)) {
                                                                        officePosition = x;
                                                                    }

                                                                    Log.d(TAG, "office :: " + comTemp);
                                                                }


                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                            ArrayAdapter<String> officeAdapter = new ArrayAdapter<>(TicketNextStep.this, android.R.layout.simple_spinner_item, fakeItemNamesX);
                                                            searchableSpinner.setAdapter(officeAdapter);
                                                            searchableSpinner.setSelection(officePosition);
                                                        }

                                                        @Override
                                                        public void onNothingSelected(AdapterView<?> adapterView) {

                                                        }
                                                    });
                                                } else {

                                                    // With no parent spinner on screen, the offices are
                                                    // filled once from companyId, the matching office is
                                                    // preselected, and options are fetched for that
                                                    // company.
                                                    officePosition = 0;
                                                    if (companyId != null) {
                                                        if (userCompaniesJson.has("userRights")) {
                                                            JSONArray companies = userCompaniesJson.getJSONObject("userRights").getJSONArray("companies");
                                                            for (int d = 0; d < companies.length(); d++) {
                                                                JSONObject singlecompany = companies.getJSONObject(d);

                                                                String companyIdNew = singlecompany.getString("company_id");
                                                                if (companyId.equalsIgnoreCase(companyIdNew)) {
                                                                    Log.d("URL", "pe aici 31" + companyIdNew);
                                                                    // fakeItems and companies share their order, so
                                                                    // index d gives the same company's offices.
                                                                    JSONArray fData = fakeItems.get(d).getChildren();

                                                                    ArrayList<Office> fakeItemsX = new ArrayList<>();
                                                                    List<String> fakeItemNamesX = new ArrayList<>();
                                                                    for (int x = 0; x < fData.length(); x++) {
                                                                        JSONObject comTemp = fData.getJSONObject(x);
                                                                        String offiID = comTemp.getString("office_id");
                                                                        // Missing coordinates arrive as the string "null" and are read as 0.
                                                                        String lat = comTemp.getString("latitude").equals("null") ? "0" : comTemp.getString("latitude");
                                                                        String lon = comTemp.getString("longitude").equals("null") ? "0" : comTemp.getString("longitude");
                                                                        fakeItemsX.add(new Office(offiID, comTemp.getString("office_name"), Double.parseDouble(lat), Double.parseDouble(lon)));
                                                                        fakeItemNamesX.add(comTemp.getString("office_name"));

                                                                        if (officeId != null && officeId.equalsIgnoreCase(offiID)) {
                                                                            officePosition = x;
                                                                        }

                                                                        Log.d(TAG, "office :: " + comTemp);
                                                                        Log.d(TAG, "office :: tempOffice :: " + officePosition);

                                                                    }

                                                                    ArrayAdapter<String> officeAdapter = new ArrayAdapter<>(TicketNextStep.this, android.R.layout.simple_spinner_item, fakeItemNamesX);
                                                                    searchableSpinner.setAdapter(officeAdapter);
                                                                    searchableSpinner.setSelection(officePosition);
                                                                    Log.d("URL", "pe aici 32" + companyIdNew);
                                                                    loadFieldOptions(companyIdNew, false);
                                                                }


                                                            }

                                                        } else {
                                                            Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have customers assigned yet.", Toast.LENGTH_SHORT);
                                                            toast.show();
                                                        }


                                                    }


                                                }

                                            }

                                        } else if (field_unique_id.equalsIgnoreCase("ticket_category")) {
                                            // Categories are listed in stored order with their
                                            // subcategories as children; categoryPosition is the
                                            // index whose category_id matches categoryId.
                                            String userTicketsCategories = AppUtils.getPreference("userTicketsCategories", TicketNextStep.this);

                                            JSONObject userTicketsCategoriesJson = new JSONObject(userTicketsCategories);
                                            if (userTicketsCategoriesJson.has("data")) {
                                                JSONObject userTicketsCategoriesJsonData = userTicketsCategoriesJson.getJSONObject("data");
                                                if (userTicketsCategoriesJsonData.has("categories")) {
                                                    JSONArray fData = userTicketsCategoriesJsonData.getJSONArray("categories");


                                                    for (int f = 0; f < fData.length(); f++) {
                                                        JSONObject catTemp = fData.getJSONObject(f);
                                                        JSONArray subcategories = catTemp.getJSONArray("subcategories");
                                                        String catId = catTemp.getString("category_id");
                                                        if (categoryId != null && categoryId.equalsIgnoreCase(catId)) {
                                                            categoryPosition = f;
                                                        }
                                                        fakeItems.add(new Company(catId, catTemp.getString("category_name"), subcategories));
                                                        fakeItemNames.add(catTemp.getString("category_name"));
                                                    }
                                                } else {
                                                    Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have customers assigned yet.", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                }

                                            } else {
                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have customers assigned yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }


                                            ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fakeItemNames);
                                            SearchableSpinner categoryNewSpinner = new SearchableSpinner(this);
                                            categoryNewSpinner.setAdapter(categoryAdapter);
                                            categoryNewSpinner.setLayoutParams(layoutParams);
                                            categoryNewSpinner.setId(field_ID);
                                            categoryNewSpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                            categoryNewSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                            categoryNewSpinner.setPadding(7, 7, 7, 7);
                                            categoryNewSpinner.setSelection(categoryPosition);
                                            contentLayout.addView(categoryNewSpinner);

                                            // Choosing a category refills the shared subcategory
                                            // and operation lists, each starting with a "Nothing
                                            // selected" entry with id "0". Without a preset
                                            // subcategory, the operations of the first subcategory
                                            // are listed; with one, the matching subcategory and
                                            // operation are found and their positions stored as
                                            // index + 1. For example, if the preset subcategory is
                                            // the second one, subcategoryPosition is 2.
                                            categoryNewSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                    categoryNewSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                                    JSONArray fData = fakeItems.get(i).getChildren();
                                                    subcategoryItems.clear();
                                                    subcategoryNames.clear();
                                                    operationItems.clear();
                                                    operationNames.clear();
                                                    subcategoryAdapter.clear();
                                                    operationAdapter.clear();
                                                    categoryItems.clear();

                                                    subcategoryItems.add(new Company("0", "Nothing selected", new JSONArray()));
                                                    operationItems.add(new Company("0", "Nothing selected", new JSONArray()));

                                                    subcategoryNames.add("Nothing selected");
                                                    operationNames.add("Nothing selected");

                                                    for (int m = 0; m < fData.length(); m++) {
                                                        try {
                                                            JSONObject subTemp = fData.getJSONObject(m);
                                                            JSONArray operations = subTemp.getJSONArray("operations");
                                                            String subId = subTemp.getString("subcategory_id");

                                                            subcategoryItems.add(new Company(subId, subTemp.getString("subcategory_name"), operations));
                                                            subcategoryNames.add(subTemp.getString("subcategory_name"));

                                                            if (subcategoryId == null) {
                                                                if (m == 0) {
                                                                    for (int o = 0; o < operations.length(); o++) {
                                                                        JSONObject operTemp = operations.getJSONObject(o);
                                                                        operationItems.add(new Company(operTemp.getString("operation_id"), operTemp.getString("operation_name"), new JSONArray()));
                                                                        operationNames.add(operTemp.getString("operation_name"));
                                                                    }
                                                                }
                                                            } else {
                                                                Log.d(TAG, "selectedSubcategory :: + " + subcategoryId + ":::" + subId);

                                                                // Only the matching subcategory contributes
                                                                // operations, so the operation list always belongs
                                                                // to the preset subcategory.
                                                                if (subcategoryId.equalsIgnoreCase(subId)) {
                                                                    subcategoryPosition = m + 1;

                                                                    for (int o = 0; o < operations.length(); o++) {
                                                                        JSONObject operTemp = operations.getJSONObject(o);
                                                                        String operIdTemp = operTemp.getString("operation_id");
                                                                        Log.d(TAG, "selectedSubcategory :: + " + operationId + ":::" + operIdTemp);

                                                                        // The stored operationId is matched against each
                                                                        // operation of that subcategory; its position is
                                                                        // index + 1 because of the placeholder.
                                                                        if (operationId.equalsIgnoreCase(operIdTemp)) {
                                                                            Log.d(TAG, "selectedSubcategory :: + " + (o + 1));

                                                                            operationPosition = o + 1;
                                                                        }
                                                                        operationItems.add(new Company(operIdTemp, operTemp.getString("operation_name"), new JSONArray()));
                                                                        operationNames.add(operTemp.getString("operation_name"));
                                                                    }
                                                                }
                                                            }

                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    // The shared spinners get their positions whether or
                                                    // not the form shows them.
                                                    subcategorySpinner.setSelection(subcategoryPosition);
                                                    operationSpinner.setSelection(operationPosition);

                                                    subcategoryAdapter.notifyDataSetChanged();
                                                    operationAdapter.notifyDataSetChanged();
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> adapterView) {

                                                }
                                            });

                                        } else if (field_unique_id.equalsIgnoreCase("ticket_subcategory")) {
                                            // The shared subcategory spinner is added only when
                                            // the field has a parent. Choosing a subcategory lists
                                            // its operations after a "Nothing selected" entry, and
                                            // operationPosition becomes index + 1 of the operation
                                            // matching operationId.
                                            if (!parent_field.equalsIgnoreCase("0")) {
                                                subcategorySpinner.setLayoutParams(layoutParams);
                                                subcategorySpinner.setId(field_ID);
                                                subcategorySpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                                subcategorySpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                                subcategorySpinner.setPadding(7, 7, 7, 7);

                                                contentLayout.addView(subcategorySpinner);
                                                subcategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                    @Override
                                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                        subcategorySpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                                        operationItems.clear();
                                                        operationNames.clear();
                                                        operationAdapter.clear();

                                                        operationItems.add(new Company("0", "Nothing selected", new JSONArray()));
                                                        operationNames.add("Nothing selected");
                                                        try {
                                                            JSONArray fData = subcategoryItems.get(i).getChildren();
                                                            Log.d(TAG, "operations" + fData);
                                                            for (int d = 0; d < fData.length(); d++) {
                                                                JSONObject singleData = fData.getJSONObject(d);
                                                                String operationID = singleData.getString("operation_id");
                                                                if (operationId != null && operationId.equalsIgnoreCase(operationID)) {
                                                                    operationPosition = d + 1;
                                                                }
                                                                operationItems.add(new Company(operationID, singleData.getString("operation_name"), new JSONArray()));
                                                                operationNames.add(singleData.getString("operation_name"));
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                        operationSpinner.setSelection(operationPosition);
                                                        operationAdapter.notifyDataSetChanged();
                                                    }

                                                    @Override
                                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                                    }
                                                });

                                            }

                                        } else if (field_unique_id.equalsIgnoreCase("ticket_operation")) {
                                            // The shared operation spinner is added only when the
                                            // field has a parent; its options come from the
                                            // category and subcategory listeners.
                                            if (!parent_field.equalsIgnoreCase("0")) {
                                                operationSpinner.setLayoutParams(layoutParams);
                                                operationSpinner.setId(field_ID);
                                                operationSpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                                operationSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                                operationSpinner.setPadding(7, 7, 7, 7);

                                                contentLayout.addView(operationSpinner);
                                                operationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                    @Override
                                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                        operationSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                                    }

                                                    @Override
                                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                                    }
                                                });

                                            }
                                        } else if (field_unique_id.equalsIgnoreCase("ticket_priority")) {
                                            // Priorities are listed in stored order; a priorityId
                                            // of "null", read from a JSON null, matches nothing,
                                            // so the spinner keeps priorityPosition, which starts
                                            // at 0.
                                            String userTicketsCategories = AppUtils.getPreference("userTicketsCategories", TicketNextStep.this);

                                            JSONObject userTicketsCategoriesJson = new JSONObject(userTicketsCategories);
                                            if (userTicketsCategoriesJson.has("data")) {
                                                JSONObject userTicketsCategoriesJsonData = userTicketsCategoriesJson.getJSONObject("data");
                                                if (userTicketsCategoriesJsonData.has("ticket_priority")) {
                                                    JSONArray fData = userTicketsCategoriesJsonData.getJSONArray("ticket_priority");
                                                    for (int f = 0; f < fData.length(); f++) {
                                                        JSONObject catTemp = fData.getJSONObject(f);
                                                        String catId = catTemp.getString("ID");
                                                        if (priorityId != null && !priorityId.equalsIgnoreCase("null") && priorityId.equalsIgnoreCase(catId)) {
                                                            priorityPosition = f;
                                                        }
                                                        fakeItems.add(new Company(catId, catTemp.getString("priority_name"), new JSONArray()));
                                                        fakeItemNames.add(catTemp.getString("priority_name"));
                                                    }
                                                } else {
                                                    Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have customers assigned yet.", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                }

                                            } else {
                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have customers assigned yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }

                                            ArrayAdapter<String> priorityAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fakeItemNames);
                                            SearchableSpinner searchableSpinner = new SearchableSpinner(this);
                                            searchableSpinner.setAdapter(priorityAdapter);
                                            searchableSpinner.setLayoutParams(layoutParams);
                                            searchableSpinner.setId(field_ID);
                                            searchableSpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                            searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                            searchableSpinner.setPadding(7, 7, 7, 7);
                                            searchableSpinner.setSelection(priorityPosition);
                                            contentLayout.addView(searchableSpinner);
                                            searchableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                    searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> adapterView) {

                                                }
                                            });
                                        } else if (field_unique_id.equalsIgnoreCase("assigned_group")) {
                                            // The shared group list is rebuilt from the stored
                                            // options with a "Nothing selected" entry first, and
                                            // groupPosition is index + 1 of the group matching
                                            // groupId.
                                            groupItems.clear();
                                            groupNames.clear();
                                            groupAdapter.clear();
                                            groupItems.add(new Company("0", "Nothing selected", new JSONArray()));
                                            groupNames.add("Nothing selected");

                                            String userDinamicData = AppUtils.getPreference("userDinamicData", TicketNextStep.this);
                                            Log.d(TAG, "results :: + " + userDinamicData);

                                            JSONObject userDinamicDataJson = new JSONObject(userDinamicData);
                                            if (userDinamicDataJson.has("data")) {
                                                JSONObject userDinamicJsonData = userDinamicDataJson.getJSONObject("data");


                                                if (userDinamicJsonData.has("groups")) {


                                                    JSONArray fDataGroups = userDinamicJsonData.getJSONArray("groups");
                                                    for (int f = 0; f < fDataGroups.length(); f++) {
                                                        JSONObject singeGroupTemp = fDataGroups.getJSONObject(f);
                                                        String groupIdTemp = singeGroupTemp.getString("ID");
                                                        // For example, if groupId matches the first stored
                                                        // group, groupPosition is 1, right after the
                                                        // placeholder.
                                                        if (groupId != null && groupId.equalsIgnoreCase(groupIdTemp)) {
                                                            groupPosition = f + 1;
                                                        }

                                                        groupItems.add(new Company(groupIdTemp, singeGroupTemp.getString("group_name"), new JSONArray()));
                                                        groupNames.add(singeGroupTemp.getString("group_name"));
                                                    }

                                                } else {
                                                    Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have groups assigned yet.", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have groups assigned yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }

                                            // The preselection uses the position computed above,
                                            // and the adapter is told its list changed so the new
                                            // entries appear.
                                            groupSpinner.setSelection(groupPosition);
                                            groupAdapter.notifyDataSetChanged();
                                            groupSpinner.setLayoutParams(layoutParams);
                                            groupSpinner.setId(field_ID);
                                            groupSpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                            groupSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                            groupSpinner.setPadding(7, 7, 7, 7);

                                            contentLayout.addView(groupSpinner);
                                            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                    // Choosing a group refills the shared assignee list.
                                                    // A real group lists only assignees whose group_id
                                                    // matches, and assigneePosition counts among those:
                                                    // with assignees A in group 1 and B and C in group
                                                    // 2, choosing group 2 lists the placeholder, B and
                                                    // C, and an assigneeId equal to C's gives position
                                                    // 2. The placeholder group lists every assignee.
                                                    groupSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                                    assigneeItems.clear();
                                                    assigneeNames.clear();
                                                    assigneeAdapter.clear();
                                                    assigneeItems.add(new Company("0", "Nothing selected", new JSONArray()));
                                                    assigneeNames.add("Nothing selected");

                                                    try {
                                                        String selectGroupid = groupItems.get(i).getId();
                                                        // The option data used here is the object parsed
                                                        // when the form was built and captured by this
                                                        // listener, not a fresh read of the preference.
                                                        int groupValue = Integer.parseInt(selectGroupid);
                                                        if (groupValue > 0) {

                                                            Log.d(TAG, "assignedGroupID" + selectGroupid);
                                                            if (userDinamicDataJson.has("data")) {
                                                                JSONObject userDinamicJsonData = userDinamicDataJson.getJSONObject("data");
                                                                if (userDinamicJsonData.has("assignee")) {
                                                                    JSONArray fDataAssignee = userDinamicJsonData.getJSONArray("assignee");
                                                                    int assignedUserCOunt = 0;
                                                                    for (int d = 0; d < fDataAssignee.length(); d++) {
                                                                        JSONObject selectedAssignee = fDataAssignee.getJSONObject(d);
                                                                        if (selectGroupid.equalsIgnoreCase(selectedAssignee.getString("group_id"))) {
                                                                            assignedUserCOunt++;
                                                                            String assigneeIdTemp = selectedAssignee.getString("ID");
                                                                            if (assigneeId != null && assigneeId.equalsIgnoreCase(assigneeIdTemp)) {
                                                                                assigneePosition = assignedUserCOunt;
                                                                            }

                                                                            assigneeItems.add(new Company(assigneeIdTemp, selectedAssignee.getString("fullname"), new JSONArray()));
                                                                            assigneeNames.add(selectedAssignee.getString("fullname"));
                                                                        }
                                                                    }
                                                                } else {
                                                                    Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT);
                                                                    toast.show();
                                                                }
                                                            } else {
                                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT);
                                                                toast.show();
                                                            }
                                                        } else {
                                                            // With the placeholder group, every assignee is
                                                            // listed and assigneePosition is left as it was.
                                                            if (userDinamicDataJson.has("data")) {
                                                                JSONObject userDinamicJsonData = userDinamicDataJson.getJSONObject("data");
                                                                if (userDinamicJsonData.has("assignee")) {
                                                                    JSONArray fDataAssignee = userDinamicJsonData.getJSONArray("assignee");

                                                                    for (int d = 0; d < fDataAssignee.length(); d++) {
                                                                        JSONObject selectedAssignee = fDataAssignee.getJSONObject(d);
                                                                        String assigneeIdTemp = selectedAssignee.getString("ID");
                                                                        assigneeItems.add(new Company(assigneeIdTemp, selectedAssignee.getString("fullname"), new JSONArray()));
                                                                        assigneeNames.add(selectedAssignee.getString("fullname"));
                                                                    }
                                                                } else {
                                                                    Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT);
                                                                    toast.show();
                                                                }
                                                            } else {
                                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT);
                                                                toast.show();
                                                            }


                                                        }

                                                    } catch (JSONException e) {

                                                    }
                                                    assigneeSpinner.setSelection(assigneePosition);
                                                    assigneeAdapter.notifyDataSetChanged();
                                                }


                                                @Override
                                                public void onNothingSelected(AdapterView<?> adapterView) {

                                                }

                                            });
                                        } else if (field_unique_id.equalsIgnoreCase("assignee")) {
                                            // The assignee list starts with every stored assignee;
                                            // assigneePosition is index + 1 of the one matching
                                            // assigneeId. A later group choice may replace this
                                            // list with the group's members.
                                            assigneeItems.clear();
                                            assigneeNames.clear();
                                            assigneeAdapter.clear();
                                            assigneeItems.add(new Company("0", "Nothing selected", new JSONArray()));
                                            assigneeNames.add("Nothing selected");
                                            String userDinamicData = AppUtils.getPreference("userDinamicData", TicketNextStep.this);
                                            JSONObject userDinamicDataJson = new JSONObject(userDinamicData);
                                            if (userDinamicDataJson.has("data")) {
                                                JSONObject userDinamicJsonData = userDinamicDataJson.getJSONObject("data");
                                                if (userDinamicJsonData.has("assignee")) {

                                                    JSONArray fDataAssignee = userDinamicJsonData.getJSONArray("assignee");
                                                    for (int d = 0; d < fDataAssignee.length(); d++) {
                                                        JSONObject selectedAssignee = fDataAssignee.getJSONObject(d);
                                                        String assigneeIdTemp = selectedAssignee.getString("ID");
                                                        if (assigneeId != null && assigneeId.equalsIgnoreCase(assigneeIdTemp)) {
                                                            assigneePosition = d + 1;
                                                        }

                                                        assigneeItems.add(new Company(assigneeIdTemp, selectedAssignee.getString("fullname"), new JSONArray()));
                                                        assigneeNames.add(selectedAssignee.getString("fullname"));
                                                    }

                                                } else {
                                                    Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                }
                                            } else {

                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                            assigneeAdapter.notifyDataSetChanged();

                                            assigneeSpinner.setLayoutParams(layoutParams);
                                            assigneeSpinner.setId(field_ID);
                                            assigneeSpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                            assigneeSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                            assigneeSpinner.setPadding(7, 7, 7, 7);
                                            assigneeSpinner.setSelection(0);
                                            assigneeSpinner.setSelection(assigneePosition);
                                            contentLayout.addView(assigneeSpinner);
                                            assigneeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                    assigneeSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> adapterView) {

                                                }
                                            });
                                        } else if (field_unique_id.equalsIgnoreCase("intervention_type")) {
                                            // Intervention types are listed in stored order;
                                            // submitTicket sends the position plus one rather than
                                            // an ID, so this order matters.
                                            String userTicketsCategories = AppUtils.getPreference("userTicketsCategories", TicketNextStep.this);

                                            JSONObject userTicketsCategoriesJson = new JSONObject(userTicketsCategories);
                                            if (userTicketsCategoriesJson.has("data")) {
                                                JSONObject userTicketsCategoriesJsonData = userTicketsCategoriesJson.getJSONObject("data");
                                                if (userTicketsCategoriesJsonData.has("intervention_type")) {
                                                    JSONArray fData = userTicketsCategoriesJsonData.getJSONArray("intervention_type");
                                                    for (int f = 0; f < fData.length(); f++) {
                                                        JSONObject catTemp = fData.getJSONObject(f);
                                                        // A stored id of "null", read from a JSON null,
                                                        // matches nothing and leaves interventionPosition as
                                                        // it was.
                                                        if (interventionTypeId != null && !interventionTypeId.equalsIgnoreCase("null") && interventionTypeId.equalsIgnoreCase(catTemp.getString("ID"))) {
                                                            interventionPosition = f;
                                                        }
                                                        fakeItems.add(new Company(catTemp.getString("ID"), catTemp.getString("intervention_name"), new JSONArray()));
                                                        fakeItemNames.add(catTemp.getString("intervention_name"));
                                                    }
                                                } else {
                                                    Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have interventions type assigned yet.", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have interventions type assigned yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }

                                            ArrayAdapter<String> interventionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fakeItemNames);
                                            SearchableSpinner searchableSpinner = new SearchableSpinner(this);
                                            searchableSpinner.setAdapter(interventionAdapter);
                                            searchableSpinner.setLayoutParams(layoutParams);
                                            searchableSpinner.setId(field_ID);
                                            searchableSpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                            searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                            searchableSpinner.setPadding(7, 7, 7, 7);
                                            searchableSpinner.setSelection(interventionPosition);
                                            contentLayout.addView(searchableSpinner);
                                            searchableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                    searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> adapterView) {

                                                }
                                            });
                                        } else if (field_unique_id.equalsIgnoreCase("ticket_status")) {
                                            // The status options are the steps of the current
                                            // workflow whose status_from equals ticketStatusId,
                                            // each showing its status_to_name. The spinner
                                            // preselects statusPosition, which only this listener
                                            // changes.
                                            ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, statusNames);
                                            statusItems.clear();
                                            statusNames.clear();
                                            statusAdapter.clear();

                                            String userWorkFlow = AppUtils.getPreference("userWorkFlow", TicketNextStep.this);

                                            JSONObject jsonObjectWorkFlow = new JSONObject(userWorkFlow);

                                            JSONArray workFlows = jsonObjectWorkFlow.getJSONArray("workflows");
                                            for (int r = 0; r < workFlows.length(); r++) {
                                                JSONObject singleWorkFlow = workFlows.getJSONObject(r);
                                                String formTypeId = singleWorkFlow.getString("ID");

                                                if (formTypeId.equalsIgnoreCase(ticketTypeId)) {
                                                    JSONArray steps = singleWorkFlow.getJSONArray("steps");
                                                    for (int s = 0; s < steps.length(); s++) {
                                                        JSONObject singleStep = steps.getJSONObject(s);
                                                        String statusFromString = singleStep.getString("status_from");
                                                        String statusToStringName = singleStep.getString("status_to_name");
                                                        String statusToStringId = singleStep.getString("status_to");
                                                        if (statusFromString.equalsIgnoreCase(ticketStatusId)) {
                                                            statusItems.add(new Company(statusToStringId, statusToStringName, new JSONArray()));
                                                            statusNames.add(statusToStringName);
                                                        }
                                                    }
                                                }
                                            }
                                            statusAdapter.notifyDataSetChanged();

                                            SearchableSpinner searchableSpinner = new SearchableSpinner(this);
                                            searchableSpinner.setAdapter(statusAdapter);
                                            searchableSpinner.setLayoutParams(layoutParams);
                                            searchableSpinner.setId(field_ID);
                                            searchableSpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                            searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                            searchableSpinner.setPadding(7, 7, 7, 7);
                                            searchableSpinner.setSelection(statusPosition);

                                            contentLayout.addView(searchableSpinner);
                                            searchableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                                                    try {
                                                        Log.d(TAG, "formIDFinalArray :: " + formIdArray);


                                                        // The status position picks the form id at the same
                                                        // index of formIdArray; a position the array does
                                                        // not have throws, leaving formId as it was.
                                                        formId = formIdArray.get(i).toString();


                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    Log.d(TAG, "formIDFinal :: " + formId);
                                                    Log.d(TAG, "formIDFinal :: tempPosss :: " + statusPosition);
                                                    Log.d(TAG, "formIDFinal :: position :: " + i);

                                                    if (statusPosition != i) {
                                                        // A change of position rebuilds the form for the
                                                        // chosen form id; the same position, as from the
                                                        // build's own selection, does not.
                                                        statusPosition = i;
                                                        buildForm();
                                                    }
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> adapterView) {

                                                }
                                            });
                                        } else if (field_unique_id.equalsIgnoreCase("resolution_type")) {
                                            // Resolution types are listed in stored order with no
                                            // placeholder and no preselection, so the spinner
                                            // shows the first one.
                                            ArrayAdapter<String> resolutionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, resolutionNames);
                                            resolutionItems.clear();
                                            resolutionNames.clear();
                                            resolutionAdapter.clear();

                                            String userTicketsCategories = AppUtils.getPreference("userTicketsCategories", TicketNextStep.this);
                                            JSONObject userTicketsCategoriesJson = new JSONObject(userTicketsCategories);
                                            if (userTicketsCategoriesJson.has("data")) {
                                                JSONObject fData = userTicketsCategoriesJson.getJSONObject("data");
                                                if (fData.has("resolution_type")) {
                                                    JSONArray singleResolutionType = fData.getJSONArray("resolution_type");
                                                    for (int j = 0; j < singleResolutionType.length(); j++) {
                                                        JSONObject singleResolutionTypeTemp = singleResolutionType.getJSONObject(j);
                                                        String resTypeId = singleResolutionTypeTemp.getString("ID");
                                                        String resTypeName = singleResolutionTypeTemp.getString("resolution_name");

                                                        resolutionItems.add(new Company(resTypeId, resTypeName, new JSONArray()));
                                                        resolutionNames.add(resTypeName);

                                                    }

                                                } else {
                                                    Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have resolution types assigned yet.", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have resolution types assigned yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }

                                            resolutionAdapter.notifyDataSetChanged();
                                            SearchableSpinner searchableSpinner = new SearchableSpinner(this);
                                            searchableSpinner.setAdapter(resolutionAdapter);
                                            searchableSpinner.setLayoutParams(layoutParams);
                                            searchableSpinner.setId(field_ID);
                                            searchableSpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                            searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                            searchableSpinner.setPadding(7, 7, 7, 7);
                                            contentLayout.addView(searchableSpinner);

                                        } else if (field_unique_id.equalsIgnoreCase("ticket_affected_user")) {
                                            // For an existing ticket with an affected user, that
                                            // user is added to affectedSelection as {ID, name} and
                                            // shown in the text.
                                            if (affectedTicketData != null) {
                                                JSONObject affectedTicketDataJ = new JSONObject(affectedTicketData);
                                                String affectedUserTemp = affectedTicketDataJ.optString("affected_ticket", "null");
                                                if (!affectedUserTemp.equalsIgnoreCase("null")) {
                                                    JSONObject thisObject = new JSONObject();
                                                    thisObject.put("ID", affectedTicketDataJ.getString("affected_user"));
                                                    thisObject.put("name", affectedTicketDataJ.getString("affected_ticket"));
                                                    affectedSelection.put(thisObject);
                                                    affectedUserText.setText(affectedUserTemp);
                                                }
                                            }

                                            affectedUserText.setLayoutParams(layoutParams);
                                            affectedUserText.setTextSize(16);
                                            affectedUserText.setHint("Nothing selected");
                                            affectedUserText.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.datetime_bg_style));
                                            affectedUserText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
                                            affectedUserText.setPadding(20, 11, 20, 11);
                                            contentLayout.addView(affectedUserText);
                                            affectedUserText.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    // The affected user picker always starts at position
                                                    // 0 and returns under request code 99, which
                                                    // onActivityResult writes into affectedUserText.
                                                    Intent intent = new Intent(TicketNextStep.this, TicketAffected.class);
                                                    intent.putExtra(IntentKeys.ticketAffectedKey, Integer.toString(0));
                                                    intent.putExtra(IntentKeys.ticketAffectedItemsKey, affectedSelection.toString());
                                                    intent.putExtra(IntentKeys.ticketAffectedUserIdKey, Integer.toString(session.getFirst().getUserId()));
                                                    intent.putExtra(IntentKeys.ticketAffectedCompanyIdKey, companyId);

                                                    affectedUserText.setLayoutParams(layoutParams);
                                                    affectedUserText.setTextSize(16);
                                                    affectedUserText.setHint("Nothing selected");

                                                    affectedUserText.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.datetime_bg_style));
                                                    affectedUserText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
                                                    affectedUserText.setPadding(20, 11, 20, 11);
                                                    startActivityForResult(intent, 99);
                                                }
                                            });
                                        } else {
                                            continue;
                                        }
                                    }
                                } else if (field_type.equalsIgnoreCase("multiple_select")) {
                                    // Custom multi-selects read their options like custom selects,
                                    // with the first name replaced by "Nothing selected", and
                                    // start with nothing selected.
                                    ArrayList<Company> fakeItems1 = new ArrayList<>();
                                    List<String> fakeItemNames1 = new ArrayList<>();
                                    Log.d(TAG, "custom_field custom_field : " + custom_field);
                                    if (custom_field == 1) {

                                        ArrayAdapter<String> categoryAdapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fakeItemNames1);
                                        String userTicketsDinamicDatas = AppUtils.getPreference("userTicketsDinamicDatas", TicketNextStep.this);

                                        JSONObject userTicketsDinamicDatasData = new JSONObject(userTicketsDinamicDatas);
                                        if (userTicketsDinamicDatasData.has("data")) {
                                            JSONObject jDinamicData1 = userTicketsDinamicDatasData.getJSONObject("data");
                                            if (jDinamicData1.has(field_unique_id)) {

                                                JSONArray fData1 = jDinamicData1.getJSONArray(field_unique_id);
                                                for (int f = 0; f < fData1.length(); f++) {
                                                    JSONObject singlefake1 = fData1.getJSONObject(f);


                                                    String fValue1 = singlefake1.getString("value");
                                                    String fName1 = singlefake1.getString("name");
                                                    if (f == 0) {
                                                        fName1 = "Nothing selected";
                                                    }
                                                    fakeItems1.add(new Company(fValue1, fName1, new JSONArray()));
                                                    fakeItemNames1.add(fName1);
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have resolution types assigned yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        } else {
                                            Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have resolution types assigned yet.", Toast.LENGTH_SHORT);
                                            toast.show();
                                        }

                                        categoryAdapter1.notifyDataSetChanged();


                                        MultiSelectionSpinner customMultiSelectCategory = new MultiSelectionSpinner(this);
                                        customMultiSelectCategory.setItems(fakeItemNames1);
                                        customMultiSelectCategory.setSelection(new int[]{});
                                        customMultiSelectCategory.setListener(TicketNextStep.this);
                                        customMultiSelectCategory.setLayoutParams(layoutParams);
                                        customMultiSelectCategory.setId(Integer.parseInt(field.getString("field_order")) + fieldIdOffset);
                                        customMultiSelectCategory.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                        customMultiSelectCategory.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                        customMultiSelectCategory.setPadding(7, 7, 7, 7);

                                        contentLayout.addView(customMultiSelectCategory);
                                    } else if (field_unique_id.equalsIgnoreCase("ticket_subscribers")) {

                                        // Subscribers are shown in a single-choice spinner:
                                        // "Nothing selected" first, then every assignee in stored
                                        // order.
                                        ArrayAdapter<String> categoryAdapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fakeItemNames1);
                                        fakeItems1.clear();
                                        fakeItemNames1.clear();
                                        categoryAdapter1.clear();
                                        fakeItems1.add(new Company("0", "Nothing selected", new JSONArray()));
                                        fakeItemNames1.add("Nothing selected");

                                        String userDinamicData = AppUtils.getPreference("userDinamicData", TicketNextStep.this);

                                        JSONObject userDinamicDataJson = new JSONObject(userDinamicData);
                                        if (userDinamicDataJson.has("data")) {
                                            JSONObject userDinamicJsonData = userDinamicDataJson.getJSONObject("data");
                                            if (userDinamicJsonData.has("assignee")) {

                                                JSONArray fDataAssignee = userDinamicJsonData.getJSONArray("assignee");
                                                for (int d = 0; d < fDataAssignee.length(); d++) {
                                                    JSONObject selectedAssignee = fDataAssignee.getJSONObject(d);
                                                    String assigneeIdTemp = selectedAssignee.getString("ID");


                                                    fakeItems1.add(new Company(assigneeIdTemp, selectedAssignee.getString("fullname"), new JSONArray()));
                                                    fakeItemNames1.add(selectedAssignee.getString("fullname"));


                                                    // The subscriber matching subscriberId is
                                                    // preselected at index + 1, counting the
                                                    // placeholder.
                                                    if (subscriberId != null && assigneeIdTemp.equalsIgnoreCase(subscriberId)) {
                                                        subscriberPosition = d + 1;
                                                    }
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        } else {
                                            Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT);
                                            toast.show();
                                        }

                                        SearchableSpinner searchableSpinner = new SearchableSpinner(this);
                                        searchableSpinner.setAdapter(categoryAdapter1);
                                        searchableSpinner.setLayoutParams(layoutParams);
                                        searchableSpinner.setId(field_ID);
                                        searchableSpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                        searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                        searchableSpinner.setPadding(7, 7, 7, 7);
                                        searchableSpinner.setSelection(subscriberPosition);
                                        contentLayout.addView(searchableSpinner);
                                    } else if (field_unique_id.equalsIgnoreCase("ticket_affected_devices")) {

                                        // The device multi-select lists a "Nothing selected" entry
                                        // and then every stored device by device_name, starting
                                        // with nothing selected.
                                        ArrayAdapter<String> categoryAdapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fakeItemNames1);
                                        fakeItems1.clear();
                                        fakeItemNames1.clear();
                                        categoryAdapter1.clear();
                                        fakeItems1.add(new Company("0", "Nothing selected", new JSONArray()));
                                        fakeItemNames1.add("Nothing selected");

                                        String userDinamicData = AppUtils.getPreference("userDinamicData", TicketNextStep.this);

                                        JSONObject userDinamicDataJson = new JSONObject(userDinamicData);
                                        if (userDinamicDataJson.has("data")) {
                                            JSONObject userDinamicJsonData = userDinamicDataJson.getJSONObject("data");
                                            if (userDinamicJsonData.has("devices")) {

                                                JSONArray fDataDevices = userDinamicJsonData.getJSONArray("devices");
                                                for (int d = 0; d < fDataDevices.length(); d++) {
                                                    JSONObject selectedAssignee = fDataDevices.getJSONObject(d);
                                                    String assigneeIdTemp = selectedAssignee.getString("ID");
                                                    fakeItems1.add(new Company(assigneeIdTemp, selectedAssignee.getString("device_name"), new JSONArray()));
                                                    fakeItemNames1.add(selectedAssignee.getString("device_name"));
                                                }
                                            } else {
                                                Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        } else {

                                            Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have assigned users yet.", Toast.LENGTH_SHORT);
                                            toast.show();
                                        }

                                        MultiSelectionSpinner customMultiSelectDevices = new MultiSelectionSpinner(this);
                                        customMultiSelectDevices.setItems(fakeItemNames1);
                                        customMultiSelectDevices.setLayoutParams(layoutParams);
                                        int customFieldId = Integer.parseInt(field.getString("field_order"));
                                        customMultiSelectDevices.setId(field_ID);
                                        customMultiSelectDevices.setSelection(new int[]{});
                                        customMultiSelectDevices.setListener(TicketNextStep.this);
                                        customMultiSelectDevices.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                        customMultiSelectDevices.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                        customMultiSelectDevices.setPadding(7, 7, 7, 7);
                                        contentLayout.addView(customMultiSelectDevices);
                                    } else {
                                        continue;
                                    }
                                } else if (field_type.equalsIgnoreCase("affected_select")) {
                                    // The affected type offers two fixed entries, and the label
                                    // text is also what submitTicket sends in lower case as
                                    // affected_type.
                                    List<String> list = new ArrayList<>();
                                    list.add("User");
                                    list.add("Equipment");

                                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
                                    // affected_category counts from 1, so 1 gives position 0
                                    // (User) and 2 gives position 1 (Equipment).
                                    if (affectedCategory != null && !affectedCategory.equalsIgnoreCase("null")) {
                                        affectedSelectPosition = Integer.parseInt(affectedCategory) - 1;
                                        if (affectedSelectPosition == 0) {

                                            // For category 1 the stored affected user becomes the
                                            // selection and its name the text.
                                            if (affectedTicketData != null) {
                                                JSONObject affectedTicketDataJ = new JSONObject(affectedTicketData);
                                                String affectedUserTemp = affectedTicketDataJ.getString("affected_ticket");
                                                if (!affectedUserTemp.equalsIgnoreCase("null")) {
                                                    JSONObject thisObject = new JSONObject();
                                                    thisObject.put("ID", affectedTicketDataJ.getString("affected_user"));
                                                    thisObject.put("name", affectedTicketDataJ.getString("affected_ticket"));
                                                    affectedSelection.put(thisObject);
                                                    affectedDevicesText.setText(affectedUserTemp);
                                                }
                                            }
                                        } else if (affectedSelectPosition == 1) {
                                            // For category 2 every stored device becomes a
                                            // selection entry; the text shows the single device
                                            // name or a count, so three devices read "3 items
                                            // selected".
                                            if (affectedDevices.length() > 0) {
                                                for (int d = 0; d < affectedDevices.length(); d++) {
                                                    JSONObject singleAffected = affectedDevices.getJSONObject(d);
                                                    JSONObject thisObject = new JSONObject();
                                                    thisObject.put("ID", singleAffected.getString("ID"));
                                                    thisObject.put("name", singleAffected.getString("device_name"));
                                                    affectedSelection.put(thisObject);
                                                }
                                                if (affectedSelection.length() == 1) {
                                                    JSONObject singleAffected = affectedDevices.getJSONObject(0);
                                                    affectedDevicesText.setText(singleAffected.getString("device_name"));
                                                } else {
                                                    affectedDevicesText.setText(affectedSelection.length() + " items selected");
                                                }
                                            }
                                        } else if (affectedSelectPosition == 2) {
                                            if (affectedTicketData != null) {
                                                JSONObject affectedTicketDataJ = new JSONObject(affectedTicketData);
                                                String affectedUserTemp = affectedTicketDataJ.getString("affected_ticket");
                                                if (!affectedUserTemp.equalsIgnoreCase("null")) {
                                                    JSONObject thisObject = new JSONObject();
                                                    thisObject.put("ID", affectedTicketDataJ.getString("affected_user"));
                                                    thisObject.put("name", affectedTicketDataJ.getString("affected_ticket"));
                                                    affectedSelection.put(thisObject);
                                                    affectedDevicesText.setText(affectedUserTemp);
                                                }
                                            }
                                        }
                                    }
                                    SearchableSpinner searchableSpinner = new SearchableSpinner(this);
                                    searchableSpinner.setAdapter(dataAdapter);
                                    searchableSpinner.setLayoutParams(layoutParams);
                                    searchableSpinner.setId(field_ID);
                                    searchableSpinner.setScrollBarStyle(android.R.style.Widget_Spinner_DropDown);
                                    searchableSpinner.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.spinner_bg_style));
                                    searchableSpinner.setPadding(7, 7, 7, 7);

                                    // The stored type is applied before the listener below is
                                    // attached; its first callback is then passed over by
                                    // firstAffectedSelect.
                                    searchableSpinner.setSelection(affectedSelectPosition);
                                    contentLayout.addView(searchableSpinner);
                                    searchableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                        @Override
                                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                            // The first callback comes from the selection made
                                            // while building and keeps the prefilled choice; any
                                            // later change of type clears the selection and its
                                            // text.
                                            if (!firstAffectedSelect) {
                                                affectedSelection = new JSONArray();
                                                affectedDevicesText.setText("");
                                            }
                                            firstAffectedSelect = false;
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> adapterView) {

                                        }
                                    });

                                    affectedDevicesText.setLayoutParams(layoutParams);
                                    affectedDevicesText.setTextSize(16);
                                    affectedDevicesText.setHint("Nothing selected");
                                    affectedDevicesText.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.datetime_bg_style));
                                    affectedDevicesText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
                                    affectedDevicesText.setPadding(20, 11, 20, 11);
                                    contentLayout.addView(affectedDevicesText);

                                    // Clicking the affected text opens the picker with the current
                                    // type position.
                                    affectedDevicesText.setOnClickListener(v -> openAffectedPicker(searchableSpinner, v));

                                } else if (field_type.equalsIgnoreCase("checkbox")) {

                                    CheckBox checkBox = new CheckBox(this);
                                    checkBox.setLayoutParams(layoutParams);
                                    checkBox.setId(field_ID);
                                    checkBox.setText(field.getString("field_label"));
                                    checkBox.setTextSize(16);
                                    checkBox.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.bsp_dark_gray));

                                    contentLayout.addView(checkBox);
                                } else if (field_type.equalsIgnoreCase("file_input")) {
                                    // Only the ticket_attachments field gets an input: the shared
                                    // text view opens the file picker, and each pick replaces
                                    // attachmentUris with file Uris for the chosen paths.
                                    if (field_unique_id.equalsIgnoreCase("ticket_attachments")) {

                                        attachmentsText.setLayoutParams(layoutParams);
                                        attachmentsText.setId(field_ID);

                                        attachmentsText.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.datetime_bg_style));
                                        attachmentsText.setTextSize(16);
                                        attachmentsText.setHint("Upload files here");
                                        attachmentsText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
                                        attachmentsText.setPadding(20, 11, 20, 11);
                                        contentLayout.addView(attachmentsText);

                                        filePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
                                            @Override
                                            public void onSelectedFilePaths(String[] files) {
                                                Log.d(TAG, "selected files : " + files);
                                                // The count is shown as picked, such as "1 files
                                                // selected".
                                                attachmentsText.setText(files.length + " files selected");
                                                attachmentUris = new ArrayList<>();
                                                for (int v = 0; v < files.length; v++) {
                                                    Log.d(TAG, "selected files : " + files[v]);
                                                    attachmentUris.add(Uri.fromFile(new File(files[v])));
                                                }
                                            }
                                        });
                                        attachmentsText.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                filePickerDialog.show();
                                            }
                                        });
                                    } else {
                                        continue;
                                    }
                                } else if (field_type.equalsIgnoreCase("time_picker")) {
                                    TextView text = new TextView(this);
                                    text.setLayoutParams(layoutParams);
                                    text.setId(field_ID);
                                    text.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.datetime_bg_style));
                                    text.setTextSize(16);
                                    text.setHint("Nothing selected");
                                    // The default is "01:30".
                                    text.setText("01:30");
                                    text.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
                                    text.setPadding(20, 11, 20, 11);

                                    // An existing ticket's estimated effort or intervention
                                    // replaces the default, unless it is null or the text "null".
                                    if (estimatedEffort != null && !estimatedEffort.equalsIgnoreCase("null") && field_unique_id.equalsIgnoreCase("estimated_effort")) {
                                        text.setText(estimatedEffort);
                                    }

                                    if (estimatedIntervention != null && !estimatedIntervention.equalsIgnoreCase("null") && field_unique_id.equalsIgnoreCase("estimated_intervention")) {
                                        text.setText(estimatedIntervention);
                                    }

                                    text.setOnClickListener(new TimePickerClickListener(this, text));
                                    contentLayout.addView(text);

                                } else if (field_type.equalsIgnoreCase("datetime_picker")) {
                                    // The date and time text starts empty, so submitTicket fails
                                    // it until a value is picked; the click listener gets the
                                    // current date and time as its starting values.
                                    pickerYear = 0;
                                    pickerMonth = 0;
                                    pickerDay = 0;
                                    pickerHour = 0;
                                    pickerMinute = 0;
                                    // Get Current Date
                                    final Calendar c = Calendar.getInstance();
                                    int mYear = c.get(Calendar.YEAR);
                                    int mMonth = c.get(Calendar.MONTH);
                                    int mDay = c.get(Calendar.DAY_OF_MONTH);
                                    int mHour = c.get(Calendar.HOUR_OF_DAY);
                                    int mMinute = c.get(Calendar.MINUTE);

                                    TextView text = new TextView(this);
                                    text.setLayoutParams(layoutParams);
                                    text.setId(field_ID);
                                    text.setHint("Nothing selected");
                                    text.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.datetime_bg_style));
                                    text.setTextSize(16);
                                    text.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
                                    text.setPadding(20, 11, 20, 11);
                                    text.setOnClickListener(new DatePickerClickListener(this, text, mHour, mMinute, mYear, mMonth, mDay));


                                    contentLayout.addView(text);
                                } else if (field_type.equalsIgnoreCase("date_picker")) {
                                    // Get Current Date
                                    final Calendar c = Calendar.getInstance();
                                    int mYear = c.get(Calendar.YEAR);
                                    int mMonth = c.get(Calendar.MONTH);
                                    int mDay = c.get(Calendar.DAY_OF_MONTH);
                                    TextView text = new TextView(this);
                                    text.setLayoutParams(layoutParams);
                                    text.setId(field_ID);

                                    text.setBackground(ContextCompat.getDrawable(TicketNextStep.this, R.drawable.datetime_bg_style));
                                    text.setTextSize(16);
                                    text.setHint("Nothing selected");
                                    // Calendar and DatePicker count months from 0, hence the + 1.
                                    // The first text is year-month-day, while a picked date is
                                    // written day-month-year.
                                    text.setText(mYear + "-" + (mMonth + 1) + "-" + mDay);
                                    text.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
                                    text.setPadding(20, 11, 20, 11);
                                    text.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            DatePickerDialog datePickerDialog = new DatePickerDialog(TicketNextStep.this,
                                                    new DatePickerDialog.OnDateSetListener() {

                                                        @Override
                                                        public void onDateSet(DatePicker view, int year,
                                                                              int monthOfYear, int dayOfMonth) {

                                                            // The picked month gets the same + 1 before it is
                                                            // shown.
                                                            text.setText(dayOfMonth
                                                                    + "-" + (monthOfYear + 1) + "-" + year);

                                                        }
                                                    }, mYear, mMonth, mDay);
                                            datePickerDialog.show();
                                        }
                                    });


                                    contentLayout.addView(text);
                                } else if (field_type.equalsIgnoreCase("duration_picker")) {
                                    // The duration inputs get no computed id; submitTicket reads
                                    // them through durationPickerView. Their filters are given the
                                    // text ranges 0 to 9999 days, 0 to 23 hours and 0 to 59
                                    // minutes.
                                    durationPickerView = getLayoutInflater().inflate(R.layout.duration_picker, null);
                                    EditText editText_days = durationPickerView.findViewById(R.id.days);
                                    editText_days.setFilters(new InputFilter[]{new NumberRangeFilter("0", "9999")});

                                    EditText editText_hours = durationPickerView.findViewById(R.id.hours);
                                    editText_hours.setFilters(new InputFilter[]{new NumberRangeFilter("0", "23")});

                                    EditText editText_minutes = durationPickerView.findViewById(R.id.minutes);
                                    editText_minutes.setFilters(new InputFilter[]{new NumberRangeFilter("0", "59")});

                                    contentLayout.addView(durationPickerView);
                                } else if (field_type.equalsIgnoreCase("text_input")) {
                                    EditText editText = new EditText(this);
                                    editText.setLayoutParams(layoutParams);
                                    editText.setId(field_ID);
                                    editText.setSingleLine(true);
                                    contentLayout.addView(editText);

                                    // The subject of an existing ticket is put back in its field.
                                    if (field_unique_id.equalsIgnoreCase("subject") && subject != null) {
                                        editText.setText(subject);
                                    }
                                } else if (field_type.equalsIgnoreCase("number_input")) {
                                    EditText editText = new EditText(this);
                                    editText.setLayoutParams(layoutParams);
                                    editText.setId(field_ID);
                                    editText.setSingleLine(true);
                                    editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                    contentLayout.addView(editText);

                                    if (field_unique_id.equalsIgnoreCase("subject") && subject != null) {
                                        editText.setText(subject);
                                    }
                                } else if (field_type.equalsIgnoreCase("textarea")) {
                                    EditText editText = new EditText(this);
                                    editText.setLayoutParams(layoutParams);
                                    editText.setMaxLines(4);
                                    editText.setId(field_ID);

                                    contentLayout.addView(editText);

                                    // The description of an existing ticket is put back in its
                                    // field.
                                    if (field_unique_id.equalsIgnoreCase("description") && description != null) {
                                        editText.setText(description);
                                    }
                                } else {
                                    continue;
                                }
                            }
                        }
                    }

                    // Hiding runs after all fields of the form exist, since setFieldsVisibility
                    // finds them by id and tag.
                    if (this.forceHideFields) {
                        setFieldsVisibility(View.GONE);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the wrapped field values as a status change of ticketId, encrypted like a new ticket
     * and with 60-second connect, read and write timeouts. On a SUCCESS reply it uploads the first
     * attachment with the returned ticket and service_provider, or finishes when there is none. A
     * network failure only hides the dialog and logs, so the form stays open.
     */
    private void updateTicket(JSONObject dataToUpdate) {
        Log.d(TAG, "dataToUpdate :: " + dataToUpdate);
        loadingDialog.toggleLoading("Updating ticket ....", true);

        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        Retrofit adapter = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_url))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(this))
                .build();
        ApiService service = adapter.create(ApiService.class);
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), AesEncryptor.encrypt(dataToUpdate.toString(), "YOUR_ENCRYPTION_KEY", "YOUR_ENCRYPTION_IV"));
        // The ticket id is part of the path, so this call needs ticketId set, which submitTicket
        // ensures before choosing this route.
        Call<ResponseBody> call = service.changeTicketStatus(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, "mobile/api/easeedesk/change_ticket_status/" + ticketId, requestBody);
        Log.e("dataToSendBodyError", dataToUpdate.toString());
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.toggleLoading(null, false);
                Log.d(TAG, "Retrofit error " + t.getMessage());
                t.printStackTrace();
                call.cancel();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                loadingDialog.toggleLoading(null, false);
                String data = null;
                // Only an HTTP 200 reply is read; otherwise the dialog is hidden and nothing else
                // happens.
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        data = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                        String decryptedString = CryptoUtils.decrypt(data, "YOUR_ENCRYPTION_KEY", "YOUR_ENCRYPTION_IV");
                        JSONObject jResponse = new JSONObject(decryptedString);
                        JSONObject jMeta = jResponse.getJSONObject("_meta");
                        JSONObject jData = jResponse.getJSONObject("data");
                        String status = jMeta.getString("status");
                        if (status.equalsIgnoreCase("SUCCESS")) {
                            // With attachments the activity is closed by uploadAttachment once it
                            // replies, not here.
                            if (attachmentUris.size() > 0) {
                                String ticket = jData.get("ticket") instanceof JsonNull ? "null" : jData.get("ticket").toString();
                                String serviceProvider = jData.get("service_provider") instanceof JsonNull ? "null" : jData.get("service_provider").toString();
                               uploadAttachment(attachmentUris, ticket, serviceProvider, null, null);
                            } else {
                                loadingDialog.toggleLoading(null, false);
                                finish();
                            }
                        } else {
                            String dataString = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                            String decryptedStringr2 = CryptoUtils.decrypt(data, "YOUR_ENCRYPTION_KEY", "YOUR_ENCRYPTION_IV");
                            JSONObject jResponser2 = new JSONObject(decryptedString);
                            loadingDialog.toggleLoading(null, false);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Uploads only the first Uri in filesToUpload as a multipart part named "file[0]", with its
     * file name and a MIME type from getMimeType. ticket and serviceProvider are parsed with
     * Integer.parseInt before the request is made, so text such as "null" throws back to the
     * caller.
     */
    public void uploadAttachment(List<Uri> filesToUpload, String ticket, String serviceProvider, String event, String comment) {
        loadingDialog.toggleLoading("Updating ticket ...", true);
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        Retrofit adapter = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_url))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(this))
                .build();
        ApiService service = adapter.create(ApiService.class);

        // The Uri came from Uri.fromFile, so getPath gives back the file path that is read and
        // named.
        RequestBody requestFile = RequestBody.create(MediaType.parse(getMimeType(Uri.parse(filesToUpload.get(0).toString()).getPath())), new File(Uri.parse(filesToUpload.get(0).toString()).getPath()));
        MultipartBody.Part body = MultipartBody.Part.createFormData("file[0]", new File(Uri.parse(filesToUpload.get(0).toString()).getPath()).getName(), requestFile);

        // The upload address comes from the web_url_secure_upload string resource, with the ticket
        // and service provider as integer arguments.
        Call<ResponseBody> call = service.uploadFile(AppUtils.deviceInfo, getString(R.string.web_url_secure_upload), Integer.parseInt(ticket), Integer.parseInt(serviceProvider), body);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                loadingDialog.toggleLoading(null, false);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200 && response.isSuccessful()) {
                    loadingDialog.toggleLoading(null, false);
                } else {
                    loadingDialog.toggleLoading(null, false);
                    Toast.makeText(getApplicationContext(), "There was an error attaching your file.", Toast.LENGTH_SHORT).show();
                }
                // The screen closes after any HTTP reply, success or not; only a network failure
                // leaves it open.
                finish();
            }
        });
    }



    /**
     * No action on index callbacks; multi-select values are read from the views in submitTicket.
     */
    @Override
    public void selectedIndices(List<Integer> selectedIndices) {

    }

    /**
     * Only logs the chosen names.
     */
    @Override
    public void selectedStrings(List<String> selectedStrings) {
        Log.d(TAG, "selectedStrings :: " + selectedStrings);
    }

    /**
     * Receives TicketAffected results: request code 999 updates the affected item text and 99 the
     * affected user text, and both replace the shared affectedSelection with the returned "result"
     * JSON array. More than one entry shows a count, such as "2 items selected", and one entry
     * shows its name. An empty array throws at getJSONObject(0), which is caught, leaving the
     * selection empty and the text unchanged. Other codes and cancelled results change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "results:: da" + requestCode + " :: " + resultCode + " :: " + data);

        if (requestCode == 999) {
            if (resultCode == Activity.RESULT_OK) {

                String result = data.getStringExtra("result");
                try {
                    // The result replaces the whole selection, so entries from the other picker
                    // are dropped.
                    affectedSelection = new JSONArray(result);
                    if (affectedSelection.length() > 1) {
                        affectedDevicesText.setText(affectedSelection.length() + " items selected");
                    } else {
                        JSONObject checkThis = affectedSelection.getJSONObject(0);
                        affectedDevicesText.setText(checkThis.getString("name"));
                    }
                    Log.d(TAG, "results:: " + result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else if (requestCode == 99) {
            if (resultCode == Activity.RESULT_OK) {

                String result = data.getStringExtra("result");
                try {
                    affectedSelection = new JSONArray(result);
                    if (affectedSelection.length() > 1) {
                        affectedUserText.setText(affectedSelection.length() + " items selected");
                    } else {
                        JSONObject checkThis = affectedSelection.getJSONObject(0);
                        affectedUserText.setText(checkThis.getString("name"));
                    }
                    Log.d(TAG, "results:: " + result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Sets up the screen in the order the build relies on: intent extras and prefill values first,
     * then the shared views and spinners, then loadFieldOptions, whose reply triggers the first
     * buildForm. Without stored ticket forms the screen closes at once. The floating button
     * submits the form through submitTicket.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_next_step);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        Intent i = getIntent();
        String formTableId = i.getStringExtra(IntentKeys.ticketFormIdKey);
        title = i.getStringExtra(IntentKeys.ticketTypeNameKey);
        actionBar.setTitle(title);
        Log.d(TAG, "formIDFinal :: " + formTableId);
        try {
            // The form extra is a JSON array of form ids; the first is shown first. If it does not
            // parse, formId stays null.
            formIdArray = new JSONArray(formTableId);
            this.formId = formIdArray.get(0).toString();
            Log.d(TAG, "this.formIDFinal :: " + this.formId);
        } catch (JSONException e) {

        }
        ticketTypeId = i.getStringExtra(IntentKeys.ticketTypeIdKey);
        this.affectedTicketData = i.getStringExtra(IntentKeys.ticketFormSelectedDatasKey);

        ticketStatusId = i.getStringExtra(IntentKeys.ticketStatusIdKey);
        session = new UserDao(this);

        try {
            session.open();
        } catch (SQLException ignored) {
        }
        this.attachmentUris = new ArrayList<Uri>();
        DialogProperties properties = new DialogProperties();
        // The picker allows one file at a time, starting at external storage.
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = Environment.getExternalStorageDirectory();
        properties.error_dir = new File("/mnt");
        properties.offset = new File("/mnt");
        properties.extensions = null;

        this.filePickerDialog = new FilePickerDialog(TicketNextStep.this, properties);
        this.filePickerDialog.setTitle("Select a File");
        if (this.affectedTicketData != null) {
            Log.d(TAG, "formDatas ::: " + this.affectedTicketData);
            try {
                JSONObject affectedTicketDataJ = new JSONObject(affectedTicketData);
                // Ticket data with an "ID" is an existing ticket and prefills every field; without
                // it, the session user becomes the assignee and the estimate office the office.
                if (affectedTicketDataJ.has("ID")) {
                    ticketId = affectedTicketDataJ.getString("ID");
                    subject = affectedTicketDataJ.getString("subject");
                    description = affectedTicketDataJ.getString("description");

                    ticketTypeId = affectedTicketDataJ.getString("ticket_type");
                    // The status read here is what the status spinner starts from, and the type is
                    // what the type spinner preselects.
                    ticketStatusId = affectedTicketDataJ.getString("ticket_status");
                    officeId = affectedTicketDataJ.getString("office_id");

                    categoryId = affectedTicketDataJ.getString("ticket_category");
                    subcategoryId = affectedTicketDataJ.getString("ticket_subcategory");
                    operationId = affectedTicketDataJ.getString("ticket_operation");

                    groupId = affectedTicketDataJ.getString("assigned_group");
                    assigneeId = affectedTicketDataJ.getString("assignee");

                    estimatedEffort = affectedTicketDataJ.getString("estimated_effort");
                    estimatedIntervention = affectedTicketDataJ.getString("estimated_intervention");

                    priorityId = affectedTicketDataJ.getString("ticket_priority");
                    affectedUserId = affectedTicketDataJ.getString("affected_user");

                    interventionTypeId = affectedTicketDataJ.getString("intervention_type");

                    // Only the first subscriber is kept for prefill.
                    JSONArray subscribersjArr = affectedTicketDataJ.getJSONArray("subscribers");
                    if (subscribersjArr.length() > 0) {
                        JSONObject subscritionj = subscribersjArr.getJSONObject(0);
                        subscriberId = subscritionj.getString("ID");
                    }
                } else {
                    // A new ticket defaults to the session user as assignee and the estimate
                    // office as office.
                    assigneeId = Integer.toString(session.getFirst().getUserId());
                    officeId = Integer.toString(session.getFirst().getEstimateOfficeId());
                }
                // The company and affected fields are read in both cases. A missing company leaves
                // companyId null; another missing key skips the rest of these reads.
                companyId = affectedTicketDataJ.optString("company_id", null);
                companyName = affectedTicketDataJ.optString("company_name", null);
                // affected_category decides which affected type is preselected and how the
                // selection is prefilled in buildForm.
                affectedCategory = affectedTicketDataJ.getString("affected_category");
                if (affectedTicketDataJ.has("affected_devices")) {
                    affectedDevices = affectedTicketDataJ.getJSONArray("affected_devices");
                }

            } catch (JSONException ignored) {
            }
        } else {
            // With no ticket data at all, company, office and assignee come from the session
            // user's estimates and id.
            companyId = Integer.toString(session.getFirst().getEstimateCompanyId());
            officeId = Integer.toString(session.getFirst().getEstimateOfficeId());
            assigneeId = Integer.toString(session.getFirst().getUserId());
        }
        Log.d(TAG, "SELECTED OFFICE " + officeId);

        // An assigned group in the intent overrides the group and clears the assignee, so no
        // assignee is preselected.
        if (i.hasExtra(IntentKeys.ticketAssignedGroupKey)) {
            groupId = i.getStringExtra(IntentKeys.ticketAssignedGroupKey);
            assigneeId = null;
        }

        if (i.hasExtra(IntentKeys.ticketHideElementsKey)) {
            forceHideFields = true;
        }

        contentLayout = findViewById(R.id.ticketNextStepContent);
        // The shared spinners are created here once, because buildForm and its listeners refer to
        // these same instances and their adapters on every build.
        operationSpinner = new SearchableSpinner(this);
        operationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, operationNames);
        operationSpinner.setAdapter(operationAdapter);

        subcategorySpinner = new SearchableSpinner(this);
        subcategoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, subcategoryNames);
        subcategorySpinner.setAdapter(subcategoryAdapter);

        groupSpinner = new SearchableSpinner(this);
        groupAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, groupNames);
        groupSpinner.setAdapter(groupAdapter);

        assigneeSpinner = new SearchableSpinner(this);
        assigneeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, assigneeNames);
        assigneeSpinner.setAdapter(assigneeAdapter);

        attachmentsText = new TextView(this);
        affectedDevicesText = new TextView(this);
        affectedUserText = new TextView(this);
        // The shared views must exist before the first build, which the loadFieldOptions reply
        // starts.
        affectedSelection = new JSONArray();
        loadingDialog = new LoadingDialog(this);
        typeface = Typeface.createFromAsset(getAssets(),
                "fonts/fontawesome-webfont.ttf");
        String userTicketForms = AppUtils.getPreference("userTicketForms", TicketNextStep.this);
        if (userTicketForms == null) {
            finish();
        } else {
            String userCompanies = AppUtils.getPreference("userCompanies", TicketNextStep.this);
            try {
                JSONObject userCompaniesJson = new JSONObject(userCompanies);
                if (userCompaniesJson.has("userRights")) {
                    JSONArray companies = userCompaniesJson.getJSONObject("userRights").getJSONArray("companies");
                    JSONObject selectedCompany = companies.getJSONObject(0);
                    Log.d(TAG, "selectedCompany selectedCompany" + companyId);
                    // A company id of null or "0", such as a session estimate of 0, falls back to
                    // the first company of the user; an empty company list throws and shows the
                    // error Toast.
                    if (companyId == null || companyId.equalsIgnoreCase("0")) {
                        companyId = selectedCompany.getString("company_id");
                    }
                    Log.d("URL", "pe aici 1" + companyId);

                    // buildAfter is true here, so the form is built only once the options have
                    // been stored.
                    loadFieldOptions(companyId, true);
                } else {
                    Toast toast = Toast.makeText(TicketNextStep.this, "Sorry! You don't have customers assigned yet.", Toast.LENGTH_SHORT);
                    toast.show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
            }

        }


        // The floating action button submits the form
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitTicket();
            }
        });
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Pressing right on a D-pad moves focus to the submit button; the key is still passed on.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            findViewById(R.id.fab).requestFocus();
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The toolbar's up arrow acts as back.
        if (i == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 112, a granted first permission opens the file picker; a denial shows a
        // Toast.
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (this.filePickerDialog != null) {
                    this.filePickerDialog.show();
                }
            } else {
                Toast.makeText(this, "Permission is Required for getting list of files", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
