/*
 * Builds a registration form for one event from a server description, lets the user fill it in and
 * submits the answers. init reads eventId from the intent, opens the user database, wires the
 * confirm button and calls loadRegisterForm. That method decrypts the reply into FormField
 * objects, and renderFormFields adds views for them into contentLayout, each input view's id set
 * to its field id. Confirm runs collectFormValues, which walks contentLayout's children by view
 * type into answersJson through addFieldValue; submitRegistration then checks the required fields
 * and posts an encrypted payload. formFields, formId and answersJson carry state between these
 * steps.
 */
package com.mellazo.jalvedor.confirm;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.mellazo.starteam.R;

import app.db.UserDao;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.AesEncryptor;
import crypto.CryptoUtils;

import app.util.LoadingDialog;
import app.util.SessionStore;
import app.util.AppUtils;

import api.ApiClient;
import api.ApiService;

import app.model.FormField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmationFormActivity extends AppCompatActivity {

    Intent intent;
    /**
     * Holds every form view; collectFormValues reads only its direct children, so field views must
     * be added straight to it.
     */
    LinearLayout contentLayout;
    /**
     * Reassigned by each addMultipleSelect call, so it refers to the last multiple-select group
     * built.
     */
    LinearLayout multiSelectLayout;
    Button confirmButton;
    /**
     * Opened in init; submitRegistration takes user_id from its first user record.
     */
    private UserDao dbHelper = null;
    String eventId;
    ApiService apiService;
    /**
     * Filled by loadRegisterForm and read again in submitRegistration to find which answers are
     * required.
     */
    ArrayList<FormField> formFields;
    ArrayList<String> options;
    /**
     * Set from the form reply; submitRegistration parses it as an integer.
     */
    String formId;
    /**
     * Rebuilt from scratch on each confirm press, so answers from earlier attempts don't carry
     * over.
     */
    JSONArray answersJson;
    private LoadingDialog loadingDialog;

    /**
     * Uses the layout's toolbar as the action bar with a fixed title and an up arrow;
     * onSupportNavigateUp handles the arrow by finishing.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_confirmationForm_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(Color.parseColor("#125a7d"));
        getSupportActionBar().setTitle("Register event");
        ActionBar ab = getSupportActionBar();
        Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Records one answer in answersJson as {field_id, field_value}. If an entry with the same
     * field_id already exists, the new value is appended to that entry's text after a space
     * instead of adding a second entry. A datetime_picker field, whose date and time pickers share
     * one id, therefore ends up as a single value such as "Y-MM-D H:M". A merged value becomes a
     * string even when its parts were a boolean or a JSON array.
     */
    private void addFieldValue(String fieldId, Object fieldValue) {
        JSONObject fieldValues = new JSONObject();
        boolean added = false;
        try {
            fieldValues.put("field_id", fieldId);
            fieldValues.put("field_value", fieldValue);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        // Every entry is checked, not only the first match.
        for(int i = 0;i < answersJson.length(); i++)
        {
            try {
                if (fieldId.equals(answersJson.getJSONObject(i).getString("field_id"))) {
                    String newValue = answersJson.getJSONObject(i).getString("field_value") + " " + fieldValues.getString("field_value");
                    answersJson.getJSONObject(i).put("field_value", newValue);
                    added = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(!added)
        {
            answersJson.put(fieldValues);
        }
    }

    /**
     * Both flags are cleared so the button neither looks active nor reacts; this is called
     * whenever the form can't be loaded or has no fields.
     */
    public void disableConfirmButton()
    {
        confirmButton.setClickable(false);
        confirmButton.setEnabled(false);

    }

    /**
     * Takes a fresh value from View.generateViewId, which stays within 1 to 0x00FFFFFF, and
     * offsets it by 0x40000000 so the result lies outside that generator range.
     */
    public int generateId(String fieldId)
    {
        // A new id for each option, none the same as another option's or a field's (the field id)
        return View.generateViewId() + 0x40000000;
    }

    /**
     * Shows the loading dialog, then requests the form for eventId. A SUCCESS reply sets formId,
     * turns each form_fields entry into a FormField appended to formFields, and renders them all.
     * An empty form, an ERROR status, a non-200 reply, a network failure or any exception disables
     * confirm instead.
     */
    public void loadRegisterForm()
    {
        loadingDialog.toggleLoading("Loading register form ...", true);
        apiService.getRegisterForm(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, eventId)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable exception) {
                        disableConfirmButton();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                        loadingDialog.toggleLoading(null, false);
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if(response.isSuccessful() && response.code() == 200)
                        {
                            try {
                                InputStream responseStream = response.body().byteStream();
                                String responseString = CryptoUtils.readStream(responseStream, "UTF-8");
                                // The reply body is an encrypted string that is decrypted to JSON
                                // text before parsing.
                                String registerFormDecrypted = CryptoUtils.decrypt(responseString, "YOUR_AES_KEY", "YOUR_AES_IV");

                                JSONObject json = new JSONObject(registerFormDecrypted);

                                String status = json.getString("status");

                                if(status.equals("SUCCESS"))
                                {
                                    formId = json.getString("form_id");
                                    JSONArray formFieldsJSONArray = json.getJSONArray("form_fields");

                                    if(formFieldsJSONArray.length() > 0)
                                    {
                                        for(int i=0; i<formFieldsJSONArray.length(); i++)
                                        {
                                            // A fresh list for each field, so every FormField
                                            // keeps its own options even though the same field
                                            // name is reused.
                                            options = new ArrayList<>();
                                            JSONObject obj = formFieldsJSONArray.getJSONObject(i);

                                            String fieldId = obj.getString("id");
                                            String fieldType = obj.getString("field_type");
                                            String fieldUnique = obj.getString("field_unique");
                                            String fieldLabel = obj.getString("field_label");
                                            String fieldInfo = obj.getString("field_info");
                                            String fieldRequired = obj.getString("field_required");
                                            String fieldOrder = obj.getString("field_order");

                                            // An entry without an "options" key throws here, which
                                            // ends parsing through the catch and disables confirm.
                                            JSONArray fieldOptions = obj.getJSONArray("options");

                                            if(fieldOptions.length() > 0)
                                            {
                                                for(int j=0; j<fieldOptions.length(); j++)
                                                {
                                                    String option = fieldOptions.getString(j);
                                                    options.add(option);
                                                }
                                            }

                                            FormField field = new FormField(fieldId, fieldType, fieldUnique, fieldLabel, fieldInfo, fieldRequired, fieldOrder, options);
                                            formFields.add(field);
                                        }
                                        Log.d("confirmationFormFieldList", formFields.toString());
                                        // Rendering runs inside the try, so a field id that isn't
                                        // a valid int (it is parsed when views get their ids) is
                                        // caught below; the views already added stay and confirm
                                        // is disabled.
                                        renderFormFields(formFields);

                                    }
                                    else if(formFieldsJSONArray.length() == 0)
                                    {
                                        // A SUCCESS reply with no fields leaves nothing to submit,
                                        // so confirm is disabled.
                                        disableConfirmButton();
                                    }
                                }
                                else if(status.equals("ERROR")) {
                                    String message = json.getString("message");
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                    disableConfirmButton();
                                }
                            } catch (Exception exception) {
                                disableConfirmButton();
                                exception.printStackTrace();
                            }

                        }
                        else {
                            disableConfirmButton();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                        }
                        // Runs after every branch above, including the catch, so the dialog closes
                        // however the reply was handled.
                        loadingDialog.toggleLoading(null, false);
                    }
                });
    }

    /**
     * Walks only the direct children of layout and turns each input view into an answer keyed by
     * its view id, which renderFormFields set from the field id. An EditText gives its text, a
     * RadioGroup a one-item JSON array with the checked option, and a plain LinearLayout a JSON
     * array of its checked boxes' texts. A standalone CheckBox gives a boolean, a DatePicker
     * "year-MM-day" and a TimePicker "hour:minute". Label TextViews and divider Views match no
     * branch and are skipped.
     */
    public void collectFormValues(LinearLayout layout)
    {
        answersJson = new JSONArray();

        for(int i=0; i<layout.getChildCount(); i++)
        {
            View v = layout.getChildAt(i);

            if(v instanceof EditText)
            {
                EditText editText = (EditText)v;
                // The id goes from int to string, so it matches FormField.getId() in
                // submitRegistration only when the server id is written in plain decimal: "12"
                // matches, while "012" comes back as "12".
                addFieldValue(String.valueOf(editText.getId()), editText.getText().toString());
            }

            if(v instanceof RadioGroup)
            {
                RadioGroup radioGroup = (RadioGroup)v;
                // addRadioGroup checks the first option, so a group built with options has a
                // checked button to look up.
                RadioButton checkedRadioButton = findViewById(radioGroup.getCheckedRadioButtonId());
                String radioGroupId = String.valueOf(radioGroup.getId());

                if(checkedRadioButton.isChecked())
                {
                    JSONArray jsonValue = new JSONArray();
                    jsonValue.put(checkedRadioButton.getText().toString());
                    addFieldValue(radioGroupId, jsonValue);
                }
            }

            // RadioGroup is a LinearLayout too, so it is excluded from the multiple-select branch
            if(v instanceof LinearLayout && !(v instanceof RadioGroup))
            {
                LinearLayout checkboxLayout = (LinearLayout)v;
                String checkboxLayoutId = String.valueOf(checkboxLayout.getId());
                JSONArray checkedBoxes = new JSONArray();

                for(int j=0; j<checkboxLayout.getChildCount(); j++)
                {
                    View childView = checkboxLayout.getChildAt(j);

                    if(childView instanceof CheckBox)
                    {
                        CheckBox checkBox = (CheckBox)childView;
                        if(checkBox.isChecked())
                        {
                            checkedBoxes.put(checkBox.getText().toString());
                        }
                    }
                }

                // Added even when nothing is checked, as an empty array "[]", which
                // submitRegistration treats as unanswered for a required field.
                addFieldValue(checkboxLayoutId, checkedBoxes);
                Log.d("arrayListCheckedSize", String.valueOf(checkedBoxes.length()));
            }

            if(v instanceof CheckBox)
            {
                CheckBox checkbox = (CheckBox)v;
                // Stored as a JSON boolean; an unchecked box reads as "false", which counts as
                // unanswered when the field is required.
                addFieldValue(String.valueOf(checkbox.getId()), checkbox.isChecked());
            }

            if(v instanceof DatePicker)
            {
                DatePicker datePicker = (DatePicker)v;

                String datePickerId = String.valueOf(datePicker.getId());
                int day = datePicker.getDayOfMonth();
                // DatePicker months count from 0, so the increment and the padding turn month
                // index 2 into "03"; day 5 of that month in year Y gives "Y-03-5".
                int month = datePicker.getMonth();
                month++;
                int year = datePicker.getYear();

                String monthText = String.valueOf(month);

                if(monthText.length() == 1)
                {
                    monthText = "0" + monthText;
                }

                String value = String.valueOf(year) + "-" + monthText + "-" + String.valueOf(day);

                addFieldValue(datePickerId, value);

            }

            if(v instanceof TimePicker)
            {
                TimePicker timePicker = (TimePicker) v;

                String timePickerId = String.valueOf(timePicker.getId());

                int hour = timePicker.getHour();
                int minute = timePicker.getMinute();

                // Hour 9 and minute 5 give "9:5".
                String value = String.valueOf(hour) + ":" + String.valueOf(minute);

                addFieldValue(timePickerId, value);
            }
        }

        // Validation and sending both happen in submitRegistration, which runs after every confirm
        // press once collection ends.
        submitRegistration(answersJson);
        Log.d("jsonArrayFields", answersJson.toString());

    }

    /**
     * Adds views for each field in list order, switching on the field type. i counts every field,
     * including any whose type matches no case and adds no view, so label numbers follow the
     * position in the list. A field with an empty label gets no label view.
     */
    public void renderFormFields(ArrayList<FormField> fields)
    {
        int i=0;

        for(FormField field : fields)
        {
            i++;
            String fieldId = field.getId();
            String fieldRequired = field.getRequired();
            String fieldInfo = field.getInfo();
            String fieldType = field.getType();

            switch(fieldType)
            {
                case "textarea":
                {
                    if(field.getLabel().length() > 0)
                    {
                        addLabel(i, field.getLabel(), fieldRequired, fieldInfo);
                    }
                    addTextArea(InputType.TYPE_CLASS_TEXT, fieldId);
                    break;
                }
                case "number_input":
                {
                    if(field.getLabel().length() > 0)
                    {
                        addLabel(i, field.getLabel(), fieldRequired, fieldInfo);
                    }
                    addEditText(InputType.TYPE_CLASS_NUMBER, fieldId, fieldRequired);
                    break;
                }
                case "text_input":
                {
                    if(field.getLabel().length() > 0)
                    {
                        addLabel(i, field.getLabel(), fieldRequired, fieldInfo);
                    }
                    addEditText(InputType.TYPE_CLASS_TEXT, fieldId, fieldRequired);
                    break;
                }
                case "radio":
                {
                    if(field.getLabel().length() > 0)
                    {
                        addLabel(i, field.getLabel(), fieldRequired, fieldInfo);
                    }
                    addRadioGroup(field.getOptions(), fieldId);
                    break;
                }
                // With an empty label this case adds no view at all, so no answer is collected for
                // that field.
                case "checkbox":
                {
                    if(field.getLabel().length() > 0)
                    {
                        // The label line shows a fixed prompt, while the field's own label becomes
                        // the checkbox text.
                        addLabel(i, "Bifeaza pentru confirmare", fieldRequired, fieldInfo);
                        addCheckbox(field.getLabel(), fieldId);
                    }
                    break;
                }
                case "multiple_select":
                {
                    if(field.getLabel().length() > 0)
                    {
                        addLabel(i, field.getLabel(), fieldRequired, fieldInfo);
                    }
                    addMultipleSelect(field.getOptions(), fieldId);
                    break;
                }
                // "select" is rendered exactly like "radio", as a single-choice radio group.
                case "select":
                {
                    if(field.getLabel().length() > 0)
                    {
                        addLabel(i, field.getLabel(), fieldRequired, fieldInfo);
                    }
                    addRadioGroup(field.getOptions(), fieldId);
                    break;
                }
                case "time_picker":
                {
                    if(field.getLabel().length() > 0)
                    {
                        addLabel(i, field.getLabel(), fieldRequired, fieldInfo);
                    }
                    addTimePicker(fieldId);
                    break;
                }
                case "date_picker":
                {
                    if(field.getLabel().length() > 0)
                    {
                        addLabel(i, field.getLabel(), fieldRequired, fieldInfo);
                    }
                    addDatePicker(fieldId);
                    break;
                }
                // Both pickers get the same id, and addFieldValue later merges their two values
                // into one answer.
                case "datetime_picker":
                {
                    if(field.getLabel().length() > 0)
                    {
                        addLabel(i, field.getLabel(), fieldRequired, fieldInfo);
                    }
                    addDatePicker(fieldId);
                    addTimePicker(fieldId);
                    break;
                }
            }
        }
    }

    /**
     * Adds one full-width EditText whose view id is the field id parsed as an int; a non-numeric
     * id throws NumberFormatException here.
     */
    public void addTextArea(int inputType, String id)
    {
        final EditText editText = new EditText(getApplicationContext());
        LinearLayout.LayoutParams textAreaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editText.setId(Integer.parseInt(id));
        editText.setInputType(inputType);
        editText.setLayoutParams(textAreaParams);
        contentLayout.addView(editText);
    }

    /**
     * Adds the checkbox, with the field id as its view id, and then a 1-pixel grey divider below
     * it; the divider is a plain View that collectFormValues ignores.
     */
    public void addCheckbox(String value, String id)
    {
        final View v = new View(getApplicationContext());
        v.setBackgroundColor(Color.parseColor("#615858"));
        final LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        v.setLayoutParams(viewParams);

        final CheckBox checkBox = new CheckBox(getApplicationContext());
        checkBox.setId(Integer.parseInt(id));
        checkBox.setTypeface(Typeface.DEFAULT_BOLD);
        checkBox.setText(value);

        contentLayout.addView(checkBox);
        contentLayout.addView(v);
    }

    /**
     * Wraps the options in a vertical LinearLayout carrying the field id, which collectFormValues
     * reads as one multiple-select answer. Each CheckBox inside gets a generated id, so none of
     * them reuses a field id.
     */
    public void addMultipleSelect(ArrayList<String> options, String multipleSelectLayoutId)
    {
        multiSelectLayout = new LinearLayout(getApplicationContext());
        multiSelectLayout.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        multiSelectLayout.setLayoutParams(linearLayoutParams);
        multiSelectLayout.setId(Integer.parseInt(multipleSelectLayoutId));

        for(String option : options)
        {
            CheckBox checkBox = new CheckBox(getApplicationContext());
            checkBox.setId(generateId(multipleSelectLayoutId));
            checkBox.setText(option);

            multiSelectLayout.addView(checkBox);
        }

        contentLayout.addView(multiSelectLayout);
    }
    /**
     * Only the first option starts checked, so a default answer exists as soon as the form is
     * shown.
     */
    public void addRadioGroup(ArrayList<String> options, String radioGroupId)
    {
        boolean first = true;
        RadioGroup radioGroup = new RadioGroup(getApplicationContext());
        radioGroup.setId(Integer.parseInt(radioGroupId));
        radioGroup.setOrientation(LinearLayout.VERTICAL);

        for(String option : options)
        {
            int id = generateId(radioGroupId);
            RadioButton radioButton = new RadioButton(getApplicationContext());
            radioButton.setId(id);
            radioButton.setText(option);
            radioButton.setChecked(first);
            first = false;

            radioGroup.addView(radioButton);
        }

        contentLayout.addView(radioGroup);

    }
    /**
     * Adds one full-width input of the given type, with the field id parsed as an int for its view
     * id.
     */
    public void addEditText(int inputType, String id, String required)
    {
        final EditText editText = new EditText(getApplicationContext());
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editText.setId(Integer.parseInt(id));
        editText.setInputType(inputType);
        editText.setLayoutParams(editTextParams);
        contentLayout.addView(editText);



    }
    /**
     * The picker's view id is the field id, which is how collectFormValues maps its value back to
     * the field.
     */
    public void addTimePicker(String id)
    {
        final TimePicker timePicker = new TimePicker(getApplicationContext());
        LinearLayout.LayoutParams timePickerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timePicker.setId(Integer.parseInt(id));
        timePicker.setLayoutParams(timePickerParams);
        contentLayout.addView(timePicker);
    }

    /**
     * The picker's view id is the field id; for datetime_picker the time picker added next shares
     * it.
     */
    public void addDatePicker(String id)
    {
        final DatePicker datePicker = new DatePicker(getApplicationContext());
        LinearLayout.LayoutParams datePickerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        datePicker.setId(Integer.parseInt(id));
        datePicker.setLayoutParams(datePickerParams);
        contentLayout.addView(datePicker);
    }


    /**
     * For example, order 3, label "Name" and required "1" give "3. Name*". The grey info line is
     * added under the label only when info isn't empty.
     */
    public void addLabel(int order, String label, String required, String info)
    {
        TextView textView = new TextView(getApplicationContext());
        if(required.equals("1"))
        {
            label = label+"*";
        }
        textView.setText(String.valueOf(order)+". "+label);
        textView.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_medium));
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(18);
        final LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.setMargins(0, 16, 0, 16);
        textView.setLayoutParams(textViewParams);
        contentLayout.addView(textView);

        if(!info.equals(""))
        {
            TextView infoTextView = new TextView(getApplicationContext());
            infoTextView.setText(info);
            infoTextView.setTypeface(ResourcesCompat.getFont(this, R.font.roboto));
            infoTextView.setTextColor(Color.GRAY);
            infoTextView.setTextSize(14);
            final LinearLayout.LayoutParams infoViewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            infoViewParams.setMargins(0, 0, 0, 16);
            infoTextView.setLayoutParams(infoViewParams);

            contentLayout.addView(infoTextView);

        }

    }

    /**
     * Builds {event_id, form_id, user_id, fields}, with the event and form ids parsed as ints,
     * then checks each required FormField against its answer. An answer counts as empty when its
     * text is empty, "[]" (no box checked) or "false" (an unchecked checkbox). Each such field
     * shows a toast and increments hasErrors, and nothing is sent unless the count stays 0.
     */
    public void submitRegistration(JSONArray fieldValues)
    {
        JSONObject fields = new JSONObject();
        try {
            fields.put("event_id", Integer.parseInt(eventId));
            fields.put("form_id", Integer.parseInt(formId));
            fields.put("user_id", dbHelper.getFirst().getUserId());
            fields.put("fields", fieldValues);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int hasErrors = 0;
        for(FormField field : this.formFields)
        {
            for(int i=0;i<fieldValues.length();i++)
            {
                try {
                    // getString returns booleans and arrays in their text form, which is why the
                    // checks below compare against "false" and "[]".
                    if(field.getId().equals(fieldValues.getJSONObject(i).getString("field_id")))
                    {
                        Log.d("idValueJson", "id: " + fieldValues.getJSONObject(i).getString("field_id") + " length: " + String.valueOf(fieldValues.getJSONObject(i).getString("field_value").length()));
                        if(field.getRequired().equals("1")) {
                            if(fieldValues.getJSONObject(i).getString("field_value").length() < 1 || fieldValues.getJSONObject(i).getString("field_value").equals("[]") || fieldValues.getJSONObject(i).getString("field_value").equals("false"))
                            {
                                Toast.makeText(getApplicationContext(), "Please complete all required fields", Toast.LENGTH_LONG).show();
                                hasErrors++;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if(hasErrors == 0)
        {
            loadingDialog.toggleLoading("Sending register form...", true);
            String payload = fields.toString();
            // The JSON text is encrypted and sent as a plain-text body; the reply is decrypted the
            // same way as the form reply.
            String encrypted = AesEncryptor.encrypt(payload, "YOUR_AES_KEY", "YOUR_AES_IV");
            RequestBody body = RequestBody.create(MediaType.parse("text/plain"), encrypted);
            apiService.postRegisterForm(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, body)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable exception) {
                            loadingDialog.toggleLoading(null, false);
                        }

                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // The HTTP status isn't checked here; a reply without a body makes the
                            // read throw, and the catch hides the dialog.
                            try {
                                InputStream responseStream = response.body().byteStream();
                                String responseString = CryptoUtils.readStream(responseStream, "UTF-8");
                                String registrationFormDecrypted = CryptoUtils.decrypt(responseString, "YOUR_AES_KEY", "YOUR_AES_IV");

                                JSONObject json = new JSONObject(registrationFormDecrypted);

                                String status = json.getString("status");

                                if(status.equals("SUCCESS"))
                                {
                                    // RESULT_OK tells the caller that registration succeeded; the
                                    // topic calls switch this event's subscriptions from
                                    // "published" to "registered" and "all" before the screen
                                    // closes.
                                    setResult(RESULT_OK);
                                    AppUtils.unsubscribeTopic("event", eventId, "published");
                                    AppUtils.subscribeTopic("event", eventId, "registered");
                                    AppUtils.subscribeTopic("event", eventId, "all");

                                    Toast.makeText(getApplicationContext(), "Your registration has been successfull", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                                else if(status.equals("ERROR"))
                                {
                                    String message = json.getString("message");
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                }

                                loadingDialog.toggleLoading(null, false);

                            } catch (Exception exception) {
                                exception.printStackTrace();
                                loadingDialog.toggleLoading(null, false);
                            }
                        }
                    });


        }
    }

    /**
     * Order matters: the views, loadingDialog, apiService and formFields must all exist before
     * loadRegisterForm uses them. Without an eventId extra, eventId stays null when the form is
     * requested.
     */
    public void init()
    {
        intent = getIntent();
        setupToolbar();

        if(intent.hasExtra("eventId"))
        {
            eventId = intent.getStringExtra("eventId");
        }

        try {
            // A SQLException on open is only logged; dbHelper stays assigned and
            // submitRegistration still reads from it.
            dbHelper = new UserDao(this);
            dbHelper.open();

        } catch (SQLException e) {
            e.printStackTrace();

        }

        contentLayout = findViewById(R.id.ll_confirmationForm_content);
        confirmButton = findViewById(R.id.btn_confirmationFormActivity_confirm);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press collects every answer again from the current views.
                collectFormValues(contentLayout);
            }
        });

        loadingDialog = new LoadingDialog(this);

        apiService = ApiClient.getRetrofit().create(ApiService.class);

        formFields = new ArrayList<>();


        loadRegisterForm();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView comes before init because init looks up views in this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation_form);
        init();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
