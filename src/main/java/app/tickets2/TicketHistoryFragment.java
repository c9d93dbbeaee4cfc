/*
 * Shows a ticket's change history as a vertical list of entries. onCreateView reads the ticket id
 * from the arguments set by newInstance. It then creates the API service, icon font, container and
 * loading dialog, and starts loadHistory, which needs all of them. The asynchronous callback
 * decrypts the response body, parses it as JSON, and passes the history array to renderHistory.
 * renderHistory rebuilds one view per entry with relative-time text, an icon and one row per
 * changed field. Comment rows open a separate screen with the ticket and comment ids.
 */
package app.tickets2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mellazo.starteam.R;
import com.mellazo.tickets.ticket.CommentActivity;

import api.ApiClient;
import api.ApiService;

import app.util.AppUtils;
import app.util.IntentKeys;
import app.util.LoadingDialog;
import app.util.SessionStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.CryptoUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketHistoryFragment extends Fragment{

    /**
     * The host activity, held from onAttach until onDetach.
     */
    private OnFragmentInteractionListener listener;
    private static String tag = "TicketHistory";
    /**
     * Created in onCreateView and shared by every outcome of the request callback.
     */
    LoadingDialog progressDialog;
    ApiService apiService;
    private ViewGroup container;
    private View rootView = null;
    String ticketId = null;
    /**
     * Container that renderHistory clears and refills; set in onCreateView.
     */
    private LinearLayout historyLayout = null;
    /**
     * Icon font used to draw code-point glyphs in the history rows.
     */
    private Typeface iconTypeface;

    /**
     * Hides the loading dialog on every outcome.
     */
    private void loadHistory(final String ticketId) {
        // The dialog is opened before the request, so every callback branch must close it.
        this.progressDialog.toggleLoading("Loading ticket history ...",true);
        this.apiService.getTicketHistory(SessionStore.getAuthorizationHeader(),AppUtils.deviceInfo, ticketId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.toggleLoading(null,false);
                // getContext and getResources throw or return null if the fragment has been
                // detached before the callback arrives, so a detached fragment shows nothing.
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getContext() , getResources().getString(R.string.error),Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a successful 200 response is parsed; any other code shows the generic error
                // toast.
                if(response.isSuccessful() && response.code() == 200) {
                    try {
                        // the response body is encrypted
                        String decrypted = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                        decrypted = CryptoUtils.decrypt(
                                decrypted,
                                "YOUR_DECRYPTION_KEY",
                                "YOUR_DECRYPTION_IV"
                        );

                        JSONObject obj = new JSONObject(decrypted);

                        // The body must contain both "_meta.status" and "data.history", or parsing
                        // throws and the error toast appears.
                        JSONObject metaData = new JSONObject(obj.getJSONObject("_meta").toString() );
                        String status = metaData.getString("status");
                        JSONObject dataObject= new JSONObject(obj.getJSONObject("data").toString() );
                        JSONArray history = dataObject.getJSONArray("history");
                        // Closed before rendering, so a slow render does not keep the dialog open.
                        progressDialog.toggleLoading(null,false);
                        // A status other than SUCCESS renders nothing and shows no error.
                        if(status.equalsIgnoreCase("SUCCESS")) {
                            renderHistory(history);
                        }

                    } catch (Exception e) {
                        // The catch also covers decryption and rendering errors outside JSON,
                        // since it catches Exception.
                        progressDialog.toggleLoading(null,false);
                        if (isAdded()) {
                            Toast.makeText(getContext() , "TicketHistory " + getResources().getString(R.string.error),Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    // Non-200 replies show the same error as a network failure, when the fragment
                    // is still attached.
                    progressDialog.toggleLoading(null,false);
                    if (isAdded()) {
                        Toast.makeText(getContext() , getResources().getString(R.string.error),Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

    }

    /**
     * The comment id comes from the tag set on the button when the row was built.
     */
    private void openComments(TextView showButton, View v ){
        Intent intent = new Intent(getActivity(), CommentActivity.class);
        intent.putExtra(IntentKeys.ticketIdKey, this.ticketId);
        intent.putExtra(IntentKeys.commentIdKey, showButton.getTag().toString());
        startActivity(intent);
    }

    public TicketHistoryFragment() { }

    /**
     * Stores the ticket id in the arguments, which onCreateView reads back. Creating the fragment
     * any other way leaves getArguments null.
     */
    public static TicketHistoryFragment newInstance(String ticketId) {
        TicketHistoryFragment fragment = new TicketHistoryFragment();
        Bundle args = new Bundle(1);
        args.putString(IntentKeys.ticketIdKey, ticketId);
        fragment.setArguments(args);

        return fragment;
    }

    private void renderHistory(JSONArray history){

        // Clears old entries so a repeat load replaces the list instead of appending to it.
        historyLayout.removeAllViews();
        for(int i= 0; i < history.length(); i++) {
            try {
                JSONObject obj = history.getJSONObject(i);
                Log.d(this.tag, "History :: " + obj);

                String author = obj.getString("author");
                String created = obj.getString("created");
                String groupAction = obj.getString("group_action");
                String actionIconUnicode = obj.getString("action_icon_unicode");
                String iconColor = obj.getString("icon_color");
                JSONArray actions = obj.getJSONArray("actions");


                // Formats the current time and parses it back with the same pattern as "created".
                // This truncates "now" to whole seconds and puts both values in the default time
                // zone.
                Date cDate = Calendar.getInstance().getTime();
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(cDate.getTime());
                Date d1 = null;
                Date d2 = null;

                long time = 0;
                String unit = "";

                try {
                    d1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(created);
                    d2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(now);
                } catch (ParseException e) {
                    d2 = null;
                }

                // Elapsed time in milliseconds from creation to now; it picks the unit below.
                long difference = AppUtils.timeBetween(d1, d2, TimeUnit.MILLISECONDS);
                Log.d(tag, "History :: createdDate :: " + d1);
                Log.d(tag, "History :: currentDate :: " + d2);
                Log.d(tag, "History :: now :: " + now);
                Log.d(tag, "History :: dateDiff :: " + difference);

                // Thresholds are 60,000 ms, 3,600,000 ms and 86,400,000 ms. For example, 5,400,000
                // ms (90 minutes) is not under the hour threshold, so it is shown in hours.
                if (difference < 60 * 1000) {
                    time = AppUtils.timeBetween(d1, d2, TimeUnit.SECONDS);
                    unit = " seconds ";
                } else {
                    if (difference < 60 * 60 * 1000) {
                        time = AppUtils.timeBetween(d1, d2, TimeUnit.MINUTES);
                        unit = " minutes ";
                    } else {
                        if (difference < 24 * 60 * 60 * 1000) {
                            time = AppUtils.timeBetween(d1, d2, TimeUnit.HOURS);
                            unit = " hours ";
                        } else {
                            time = AppUtils.timeBetween(d1, d2, TimeUnit.DAYS);
                            unit = " days ";
                        }
                    }
                }

                String dateAndTime = "<font color='#6F7C82'>" + AppUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "MMMM dd", created) + "th</font>";
                dateAndTime += " at ";
                dateAndTime += "<font color='#6F7C82'>" + AppUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "HH:mm", created) + "</font>";


                // Each entry gets its own inflated view. Rows for its actions are added to that
                // view's updatesContent container.
                final View itemView = View.inflate(rootView.getContext(), R.layout.history_item, null);
                TextView historyIcon = (TextView) itemView.findViewById(R.id.historyIcon);
                TextView historyTitle = (TextView) itemView.findViewById(R.id.historyTitle);
                TextView tv_history_date = (TextView) itemView.findViewById(R.id.tv_history_date);
                LinearLayout details = (LinearLayout) itemView.findViewById(R.id.updatesContent);
                // The author is shown bold in a fixed colour, followed by the plain group action
                // text.
                historyTitle.setText(Html.fromHtml("<font color='#125a7d'><b>" + author + "</b></font> " + groupAction));
                tv_history_date.setText(Html.fromHtml(dateAndTime + " (<i>" + time + unit + "ago</i>)"));

                // Without an icon colour, the icon gets a white background; otherwise, the colour
                // is applied to the glyph.
                if(iconColor.equalsIgnoreCase(null) ||  iconColor.equalsIgnoreCase("null")) {
                    historyIcon.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                else
                    historyIcon.setTextColor(Color.parseColor(iconColor));

                if(!(actionIconUnicode.equalsIgnoreCase(null)) && !(actionIconUnicode.equalsIgnoreCase("null"))  ) {
                    // The icon value is a hexadecimal code point, turned into a character and
                    // drawn with the icon font.
                    String iconStr = new String(Character.toChars(Integer.parseInt(actionIconUnicode, 16)));
                    historyIcon.setText(iconStr);
                    historyIcon.setTypeface(this.iconTypeface);
                }

                // add items to details
                if(actions.length() > 0) {
                    // Each action becomes one row: a comment button, a single value, or an
                    // old-to-new pair.
                    for(int j=0;j < actions.length(); j++) {
                        JSONObject action = actions.getJSONObject(j);
                        boolean isComment = action.getBoolean("is_comment");
                        String action_name = action.getString("action_name");
                        String old_value = action.getString("old_value");
                        String new_value = action.getString("new_value");
                        JSONArray multipleValue= null;
                        // A new_value containing both "[" and "]" is re-read as an array. If that
                        // key is not a JSON array, getJSONArray throws and the whole entry is
                        // skipped by the outer catch.
                        if (new_value.toLowerCase().contains("[".toLowerCase()) && new_value.toLowerCase().contains("]".toLowerCase()))
                                multipleValue = new JSONArray(action.getJSONArray("new_value").toString());


                        View v = null;
                        TextView historyContentText = null;
                        // Comment actions show a button instead of values and recolour the entry's
                        // icon blue.
                        if(isComment) {
                            v = View.inflate(itemView.getContext(), R.layout.history_item_child_with_button, null);
                            final TextView showButton = (TextView) v.findViewById(R.id.historyShowButton);

                            historyIcon.setTextColor(Color.parseColor("#1C8CC4"));
                            // For comments, new_value holds the comment id that openComments sends
                            // on.
                            showButton.setTag(new_value);
                            showButton.setOnClickListener(clickedView -> {
                                this.openComments(showButton, clickedView);
                            });
                        }
                        else {

                            // With no old value, only the new value is shown.
                            if(old_value.equalsIgnoreCase("null") || old_value.equalsIgnoreCase(null)) {
                                v = View.inflate(itemView.getContext(), R.layout.history_item_child, null);
                                historyContentText = (TextView) v.findViewById(R.id.historyContentText);

                                if(multipleValue != null  && multipleValue.length() > 0)  {
                                    new_value = "";
                                    // Array values are joined with ", ", so ["a","b"] becomes "a,
                                    // b".
                                    for(int k=0;k < multipleValue.length(); k++){
                                        new_value = (k == 0)? new_value + multipleValue.getString(k) : new_value + ", " + multipleValue.getString(k);
                                    }
                                }

                                historyContentText.setText(new_value);
                            }
                            else {
                                // With an old value, it is shown struck through, then an icon
                                // glyph, then the new value.
                                v = View.inflate(itemView.getContext(), R.layout.history_item_child_with_old_value, null);
                                TextView oldValue = (TextView) v.findViewById(R.id.oldValue);
                                oldValue.setText(Html.fromHtml("<strike>"+old_value+"</strike>"));
                                TextView icon = v.findViewById(R.id.icon);

                                String value = "f105";

                                // The fixed hexadecimal code point is turned into a glyph in the
                                // icon font.
                                String iconStr = new String(Character.toChars(Integer.parseInt(value, 16)));
                                icon.setText(iconStr);
                                icon.setTypeface(this.iconTypeface);

                                TextView newValue = (TextView) v.findViewById(R.id.newValue);
                                newValue.setText(new_value);
                            }

                        }

                        // All three row layouts contain this title view, so it is filled after the
                        // branch for every kind of row.
                        TextView historyContentTitle = (TextView) v.findViewById(R.id.historyContentTitle);
                        historyContentTitle.setText(action_name+":");
                        details.addView(v);
                    }

                }

                // The entry is added only after all its rows are built. A JSONException part-way
                // through drops the whole entry but not the ones after it.
                this.historyLayout.addView(itemView);

            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, no view is built and no history is requested.
        if (container == null) {
            return null;
        }
        this.apiService = ApiClient.getRetrofit().create(ApiService.class);

        this.container = container;
        this.rootView  = inflater.inflate(R.layout.fragment_ticket_history, container, false);
        // Relies on the arguments set by newInstance.
        this.ticketId =  getArguments().getString(IntentKeys.ticketIdKey);

        // Loads the font before loadHistory, because renderHistory uses it for icons.
        this.iconTypeface = Typeface.createFromAsset(getActivity().getAssets(),"fonts/fontawesome-webfont.ttf");
        this.historyLayout = (LinearLayout) this.rootView.findViewById(R.id.historyLayout);
        this.progressDialog = new LoadingDialog(getActivity());

        // Runs after every field the callbacks use has been set.
        this.loadHistory(this.ticketId);
        return this.rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so a detached fragment does not keep the activity.
        this.listener = null;
    }

    public interface OnFragmentInteractionListener { }

}
