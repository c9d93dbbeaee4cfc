/*
 * Builds a daily activity report screen: it loads the tickets the signed-in agent resolved, lets
 * the user pick To and Cc recipients from a server-side contact search, and posts an encrypted
 * report at most once per day. onCreateView wires the views, then restores recipients saved from
 * the last send, then requests resolved tickets. Token listeners keep the toEmails and ccEmails
 * arrays in step with the chip fields, and both fields share one suggestion adapter that
 * searchOwners fills. sendReport checks the shared "reportSavedData" preferences to refuse a
 * second send on the same day, saves the recipients, and records today's date there on a SUCCESS
 * reply.
 */
package app.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mellazo.starteam.MainActivity;
import com.mellazo.starteam.R;
import com.mellazo.tools.ContactsCompletionView;
import com.tokenautocomplete.TokenCompleteTextView;

import api.ApiClient;
import api.ApiService;

import app.db.UserDao;
import app.tickets2.Ticket;
import app.tickets2.TicketAdapter;
import app.util.AppUtils;
import app.util.IntentKeys;
import app.util.LoadingDialog;
import app.util.SessionStore;

import model.Contact;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.AesEncryptor;
import crypto.CryptoUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportFragment extends Fragment {
    private UserDao database = null;
    ContactsCompletionView toField;
    ContactsCompletionView ccField;
    private ArrayAdapter<Contact> contactAdapter;
    private Contact[] contacts;
    Button sendButton;
    TextView ticketCountView;
    ListView ticketList;
    TicketAdapter ticketAdapter;
    List<Ticket> tickets;
    /**
     * Ticket count from the last loadResolvedTickets reply; it goes into the report message and
     * the count label, and stays 0 until that reply is handled.
     */
    int resolvedCount = 0;
    LinearLayout placeholder;
    /**
     * Addresses of the current To and Cc tokens, filled by the token listeners and by
     * restoreSavedEmails; sendReport needs at least one To address.
     */
    private JSONArray toEmails = null;
    private JSONArray ccEmails = null;
    /**
     * Address arrays read back from preferences by restoreSavedEmails.
     */
    JSONArray ccValues;
    JSONArray toValues;
    LoadingDialog progressDialog;
    SharedPreferences reportPrefs;
    SharedPreferences adminPrefs;
    /**
     * Date of the last successful send, in getTodayDate's format; its initial text equals the
     * preferences default, so it cannot match a real date string until a send succeeds.
     */
    String lastSentDate="savedDate";
    ApiService apiService;

    /**
     * Writes both recipient arrays as Gson JSON under "toEmails" and "ccEmails", replacing the
     * previous pair; restoreSavedEmails reads them back on the next visit.
     */
    private void saveEmails(){
        reportPrefs = getActivity().getApplicationContext().getSharedPreferences("reportSavedData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = reportPrefs.edit();
        Gson gson = new Gson();
        String toArray = gson.toJson(toEmails);
        String ccArray = gson.toJson(ccEmails);
        editor.putString("toEmails",toArray);
        editor.putString("ccEmails",ccArray);
        editor.apply();
    }
    /**
     * Sends the report only when no successful send is recorded for today and at least one To
     * address is chosen; every branch, including both network callbacks, hides the loading dialog
     * shown on the first line.
     */
    private void sendReport(){
        progressDialog.toggleLoading("Sending report...",true);
        reportPrefs = getActivity().getApplicationContext().getSharedPreferences("reportSavedData", Context.MODE_PRIVATE);
        // The stored date string is compared with today's string, so the guard resets when
        // getTodayDate starts returning a different value.
        lastSentDate = reportPrefs.getString("savedDate","savedDate");
        if(!getTodayDate().equals(lastSentDate)) {
            if (toEmails.length() > 0) {
                // Recipients are saved before the request, so they are remembered even if the send
                // fails.
                saveEmails();
                adminPrefs = getActivity().getSharedPreferences("sharedPrefDataAdmin", Context.MODE_PRIVATE);
                String adminName = adminPrefs.getString("fullName", "ErrorName");
                Gson gson = new Gson();
                // Tickets are serialised with Gson and re-parsed as a JSONArray so they can be
                // nested inside the org.json payload.
                String json = gson.toJson(tickets, new TypeToken<ArrayList<Ticket>>(){}.getType());
                JSONObject postData = new JSONObject();
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    postData.put("subject", adminName+" Activitate "+getTodayDate());
                    // The message text carries only the resolved count; the ticket details travel
                    // in the "tickets" array.
                    postData.put("message", resolvedCount + " Tichete rezolvate azi: ");
                    postData.put("to_address", toEmails);
                    postData.put("cc_address", ccEmails);
                    postData.put("tickets", jsonArray);
                } catch (JSONException e) {
                    // If a put fails, the payload is still sent with whatever fields were added
                    // before the exception.
                    e.printStackTrace();
                }
                MediaType mediaType            = MediaType.parse("text/plain");
                // The whole JSON payload is AES-encrypted into a string and sent as a text/plain
                // body, together with the session's authorization header and the device-info user
                // agent.
                String    body                 = AesEncryptor.encrypt(postData.toString(), "YOUR_AES_KEY","YOUR_AES_IV");
                RequestBody report_body = RequestBody.create(mediaType, body);
                String user_agent = AppUtils.deviceInfo;
                String auth_token = SessionStore.getAuthorizationHeader();
                Call<ResponseBody> call = apiService.postDailyReport(auth_token,user_agent,report_body);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // When the fragment is detached, only the dialog is closed, since
                        // getContext would return null for the toast.
                        if (!isAdded()) {
                            progressDialog.toggleLoading(null,false);
                            return;
                        }
                        Toast.makeText(getContext(), "There was an error. Please try again", Toast.LENGTH_LONG).show();
                        progressDialog.toggleLoading(null,false);
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Once the user has left the screen only the loading dialog is closed.
                        if (!isAdded()) {
                            progressDialog.toggleLoading(null,false);
                            return;
                        }
                        // The reply body is itself encrypted: it is read as UTF-8 text, decrypted
                        // with the same key and IV, and its "_meta.status" decides success.
                        if(response.isSuccessful() && response.code() == 200) {
                            try {
                                String enc_data = CryptoUtils.readStream(response.body().byteStream(),"UTF-8");
                                String json = CryptoUtils.decrypt(enc_data, "YOUR_AES_KEY", "YOUR_AES_IV");
                                JSONObject raw = new JSONObject(json);
                                JSONObject meta = raw.getJSONObject("_meta");
                                String status = meta.getString("status");
                                if(status.equalsIgnoreCase("SUCCESS")){
                                    // Storing today's date here is what blocks a second send until
                                    // the date string changes.
                                    lastSentDate = getTodayDate();
                                    reportPrefs = getActivity().getApplicationContext().getSharedPreferences("reportSavedData", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = reportPrefs.edit();
                                    editor.putString("savedDate",lastSentDate);
                                    editor.apply();
                                    Toast.makeText(getContext(), "Daily report was sent successfully", Toast.LENGTH_LONG).show();
                                }
                                progressDialog.toggleLoading(null,false);
                            }
                            catch (Exception e){
                                // Any read, decrypt or parse error closes the dialog and shows the
                                // generic error string.
                                e.printStackTrace();
                                progressDialog.toggleLoading(null,false);
                                Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                            }

                        }
                        // Also reached for non-200 replies, which close the dialog without any
                        // message.
                        progressDialog.toggleLoading(null,false);
                    }
                });
            }
        else{
            // Reached when no To address is selected.
            progressDialog.toggleLoading(null,false);
            Toast.makeText(getContext(), "Please complete all fields", Toast.LENGTH_LONG).show();
        }
        }else{
            // Reached when today's date is already recorded as sent.
            progressDialog.toggleLoading(null,false);
            Toast.makeText(getContext(), "You have already sent the daily report", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Attaches text watchers that start a contact search as the user types in either field, and
     * token listeners that mirror chip additions and removals into toEmails and ccEmails.
     */
    private void setupListeners() {
        toField.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Commas and spaces are stripped before the length check, so a search runs only
                // with three or more other characters; for example "ab, c" becomes "abc" (length
                // 3) and searches, while "ab, " becomes "ab" and does not.
                String filterLabel = s.toString().replace(",", "").replace(" ","");
                if(filterLabel.length() > 2){
                    searchOwners(filterLabel);
                }
            }

        });

        ccField.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Same rule as the To field; results go to the shared adapter, so suggestions
                // change in both fields together.
                String filterLabel = s.toString().replace(",", "").replace(" ","");
                if(filterLabel.length() > 2){
                    searchOwners(filterLabel);
                }
            }

        });
        toField.setTokenListener(new TokenCompleteTextView.TokenListener<Contact>() {
            @Override
            public void onTokenAdded(Contact contact) {
                // Each added token appends its email, without checking whether it is already
                // present.
                toEmails.put(contact.getEmail());
            }
            @Override
            public void onTokenRemoved(Contact contact) {
                // Removal compares addresses case-insensitively against the removed contact's
                // email.
                if(toEmails.length() > 0){
                    try {
                        for (int i = 0; i < toEmails.length(); i++) {
                            if (toEmails.getString(i).toString().equalsIgnoreCase(contact.getEmail())) {
                                toEmails.remove(i);
                            }
                        }
                    } catch (JSONException e) {
                    }
                }

            }
        });
        ccField.setTokenListener(new TokenCompleteTextView.TokenListener<Contact>() {
            @Override
            public void onTokenAdded(Contact contact) {
                ccEmails.put(contact.getEmail());
            }
            @Override
            public void onTokenRemoved(Contact contact) {
                // Same case-insensitive removal as the To listener, applied to the Cc array.
                if(ccEmails.length() > 0) {
                    try {
                        for (int i = 0; i < ccEmails.length(); i++) {
                            if (ccEmails.getString(i).toString().equalsIgnoreCase(contact.getEmail())) {
                                ccEmails.remove(i);
                            }

                        }
                    } catch (JSONException e) {
                    }
                }
            }
        });
    }
    private void clearEmailFocus() {
        toField.clearFocus();
        ccField.clearFocus();
    }
    /**
     * Builds today's date in the device time zone as day-month-year with no zero padding;
     * Time.month is zero-based, so 1 is added, e.g. monthDay 7 and month 0 give "7-1-" followed by
     * the year. This one string is the label text, the subject suffix and the once-per-day key.
     */
    private String getTodayDate(){
        Time t = new Time(Time.getCurrentTimezone());
        t.setToNow();
        return t.monthDay+"-"+(t.month+1)+"-"+t.year;
    }
    private void onSendClicked(View view) {
        clearEmailFocus();
        sendReport();
    }
    /**
     * Creates the fragment with the given URL stored in its arguments under IntentKeys.urlKey.
     */
    public static ReportFragment newInstance(String url) {
        ReportFragment fragment = new ReportFragment();
        Bundle args = new Bundle(1);
        args.putString(IntentKeys.urlKey, url);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Queries the server for contacts matching the text and fills the shared suggestion adapter
     * with one Contact per "owners" entry, built from "fullname" and "email"; both callbacks
     * return early once the fragment is detached.
     */
    private void searchOwners(String search){
        String auth_token = SessionStore.getAuthorizationHeader();
        String user_agent = AppUtils.deviceInfo;
        Call<ResponseBody> call = apiService.getConversationOwners(auth_token,user_agent,search);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!isAdded()) return;
                if(response.isSuccessful() && response.code() == 200) {
                    try {
                        String enc_data = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                        String json = CryptoUtils.decrypt(enc_data, "YOUR_AES_KEY", "YOUR_AES_IV");
                        JSONObject raw = new JSONObject(json);
                        JSONArray owners = raw.getJSONArray("owners");
                        // Old suggestions are dropped first, so each successful reply replaces the
                        // list rather than adding to it.
                        contactAdapter.clear();
                        for (int i = 0; i < owners.length(); i++) {
                            JSONObject item = owners.getJSONObject(i);
                            contactAdapter.add(new Contact(item.getString("fullname"), item.getString("email")));
                        }
                        contactAdapter.notifyDataSetChanged();
                    }
                    catch (Exception e){
                        Toast.makeText(getContext(), "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    /**
     * Reads the arrays written by saveEmails and recreates a token for each address, using the
     * fixed display name "Name" because only addresses are stored. Each saved string is parsed as
     * an object whose "values" array holds the addresses. Cc addresses are restored only when To
     * addresses were saved, since that block sits inside the To check.
     */
    private void restoreSavedEmails(){
        reportPrefs = getActivity().getApplicationContext().getSharedPreferences("reportSavedData", Context.MODE_PRIVATE);
        String savedToEmails = reportPrefs.getString("toEmails","ToEmailsNotSaved");
        String savedCcEmails = reportPrefs.getString("ccEmails","CcEmailsNotSaved");
        if(!savedToEmails.equals("ToEmailsNotSaved")){
            try {
                JSONObject toObject = new JSONObject(savedToEmails);
                toValues = toObject.getJSONArray("values");
                if(toValues.length() > 0) {
                    for (int i = 0; i < toValues.length(); i++) {
                        Contact contact = new Contact("Name", toValues.get(i).toString());
                        toField.addObject(contact);
                        for (int j = 0; j < toEmails.length(); j++) {
                            if (!toEmails.get(j).toString().equals(toValues.get(i).toString())) {
                                toEmails.put(toValues.get(i).toString());
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(!savedCcEmails.equals("CcEmailsNotSaved")){
                try {
                    JSONObject ccObject = new JSONObject(savedCcEmails);
                    ccValues = ccObject.getJSONArray("values");
                    if(ccValues.length() > 0) {
                        for (int i = 0; i < ccValues.length(); i++) {
                            Contact contact = new Contact("Name", ccValues.get(i).toString());
                            ccField.addObject(contact);
                            for(int j=0;j<ccEmails.length();j++){
                                if(!ccEmails.get(j).toString().equals(ccValues.get(i).toString()))
                                {
                                    ccEmails.put(ccValues.get(i).toString());
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            contactAdapter.notifyDataSetChanged();
        }



    }
    /**
     * Requests the tickets resolved by the first user in the local database and fills the list,
     * placeholder and count label from the decrypted reply; network failures are ignored with no
     * message.
     */
    private void loadResolvedTickets(){
        String auth_token = SessionStore.getAuthorizationHeader();
        String user_agent = AppUtils.deviceInfo;
        String userID = String.valueOf(database.getFirst().getUserId());
        Call<ResponseBody> call = apiService.getAgentResolved(auth_token,user_agent,userID);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful() && response.code() == 200) {
                    try {
                        String enc_data = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                        String json = CryptoUtils.decrypt(enc_data, "YOUR_AES_KEY", "YOUR_AES_IV");
                        JSONObject meta = new JSONObject(json).getJSONObject("_meta");
                        String status = meta.getString("status");
                        JSONObject data = meta.getJSONObject("data");
                        // The count is read from "_meta.data.count" before the status check, so it
                        // is set, and the adapter rebuilt, even when status is not SUCCESS.
                        resolvedCount = data.getInt("count");
                        if(status.equalsIgnoreCase("SUCCESS")){
                            JSONArray values = data.getJSONArray("total");
                            // The placeholder view is hidden when tickets exist and shown when the
                            // array is empty.
                            if(values.length()>0) {
                                placeholder.setVisibility(View.GONE);
                                for (int i = 0; i < values.length(); i++) {
                                    JSONObject item = values.getJSONObject(i);
                                    String id = item.getString("ID");
                                    String subject = item.getString("subject");
                                    String description = item.getString("description");
                                    String statusName = item.getString("status_name");
                                    String resolved = item.getString("resolved");
                                    Ticket ticket = new Ticket(id, subject, description, statusName, resolved);
                                    // Tickets are appended to the same list that sendReport
                                    // serialises into the payload.
                                    tickets.add(ticket);
                                }
                            }
                            else{
                                placeholder.setVisibility(View.VISIBLE);
                            }
                        }
                        // A new adapter is created over the tickets list each time a reply is
                        // handled.
                        ticketAdapter = new TicketAdapter(getContext(), R.layout.adapter_ticket_resolved,tickets, getLayoutInflater());
                        ticketList.setAdapter(ticketAdapter);
                        ticketCountView.setText(String.valueOf(resolvedCount));
                        ticketAdapter.notifyDataSetChanged();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_report, container, false);
        ((MainActivity)getActivity()).configureToolbar(getResources().getString(R.string.title_report),null,0,R.color.easeedesk);
        setHasOptionsMenu(true);
        TextView dataIntervalView = view.findViewById(R.id.tv_reportFragment_today);
        sendButton = view.findViewById(R.id.btn_reportFragment_send);
        ticketCountView = view.findViewById(R.id.tv_reportFragment_nrTicketResolved);
        ticketList = view.findViewById(R.id.lv_reportFragment_tickets);
        placeholder = view.findViewById(R.id.ll_reportFragment_placeholder);
        progressDialog = new LoadingDialog(getActivity());
        apiService = ApiClient.getRetrofit().create(ApiService.class);
        database = new UserDao(getContext());
        try {
            // If the database cannot be opened, a toast is shown and setup continues;
            // loadResolvedTickets still reads from it below.
            database.open();
        } catch (SQLException e) {
            Toast.makeText(getActivity(), "Can't open database.", Toast.LENGTH_SHORT).show();
        }
        toField = view.findViewById(R.id.tv_reportFragment_emails_to);
        ccField = view.findViewById(R.id.tv_reportFragment_emails_cc);
        // These collections must exist before setupListeners, restoreSavedEmails and
        // loadResolvedTickets run below, since all three write to them.
        tickets = new ArrayList<>();
        contacts = new Contact[]{};
        toEmails = new JSONArray();
        ccEmails = new JSONArray();
        ccValues = new JSONArray();
        toValues = new JSONArray();
        // One adapter, initially empty, serves both recipient fields.
        contactAdapter =
                new ArrayAdapter<Contact>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList(contacts)));
        dataIntervalView.setText(getTodayDate());
        toField.setAdapter(contactAdapter);
        ccField.setAdapter(contactAdapter);
        setupListeners();
        // Runs after setupListeners, so the token listeners are already attached when restored
        // tokens are added.
        restoreSavedEmails();
        loadResolvedTickets();
        sendButton.setOnClickListener(v -> onSendClicked(v));

        return view;
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the filters action and shows the notifications action while this screen is active.
        menu.findItem(R.id.action_filters).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }
}
