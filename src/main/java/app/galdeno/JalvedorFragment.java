/*
 * Shows a pull-to-refresh list of events fetched from the server. onCreateView sets up the toolbar
 * and menu, creates the click listener and then calls initViews, which finds views, builds the API
 * service, opens the local user database and attaches an adapter sharing the events list before
 * starting the first load. loadEvents sends the authorization header, device info and a stored
 * user id, decrypts the response, turns each JSON event into a Jalvedor with a computed
 * past/active status and a full cover URL, sorts and redraws. Tapping a card opens
 * JalvedorActivity with that event's id, check-in and upload values.
 */
package app.galdeno;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.ApiClient;
import api.ApiService;

import app.db.UserDao;
import app.util.AppUtils;
import app.util.LoadingDialog;
import app.util.SessionStore;

import com.mellazo.jalvedor.JalvedorActivity;
import com.mellazo.starteam.MainActivity;
import com.mellazo.starteam.R;

import crypto.CryptoUtils;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class JalvedorFragment extends Fragment implements Serializable {
    private RecyclerView eventsList;
    ApiService jalvedorService;
    LinearLayout placeholder;
    /**
     * Filled in place by loadEvents and shared with the adapter, which reads the same object.
     */
    private ArrayList<Jalvedor> events;
    private JalvedorAdapter adapter;
    private JalvedorAdapter.OnItemClickListener itemClickListener;
    private LoadingDialog progressDialog;
    private UserDao database = null;
    SwipeRefreshLayout swipeRefresh;

    private void loadEvents() {
        progressDialog.toggleLoading("Loading events ...", true);
        // Relies on initViews having opened database; the user id comes from the record returned
        // by getFirst.
        Call<ResponseBody> loadMyEventClient = jalvedorService.getActiveEvents(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, String.valueOf(database.getFirst().getUserId()));

        loadMyEventClient.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                // A network failure only hides the dialog and shows a generic error; the list
                // keeps its previous contents.
                progressDialog.toggleLoading(null, false);
                Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any other response skips the list update entirely, but the dialog is still
                // closed at the end.
                if (response.isSuccessful() && response.code() == 200) {

                    try {

                        // The body is read as UTF-8 text and decrypted before it can be parsed as
                        // JSON.
                        String responseRaw = CryptoUtils.decrypt(
                                CryptoUtils.readStream(response.body().byteStream(),"UTF-8"),
                                "YOUR_AES_KEY",
                                "YOUR_AES_IV"
                        );

                        JSONObject returnData = new JSONObject(responseRaw);

                        // If status is anything but SUCCESS, no views are toggled, yet the
                        // existing list is still sorted and redrawn below.
                        if (returnData.getString("status").equals("SUCCESS")) {
                            JSONArray eventsReceived = returnData.getJSONArray("events");

                            // With an empty array only the visibility switches to the placeholder;
                            // entries from an earlier load stay in events.
                            if (eventsReceived.length() > 0) {
                                swipeRefresh.setVisibility(View.VISIBLE);
                                eventsList.setVisibility(View.VISIBLE);
                                placeholder.setVisibility(View.GONE);
                                // Cleared only after a non-empty array has arrived, so failed or
                                // empty responses leave the old entries.
                                events.clear();
                                for (int i = 0; i < eventsReceived.length(); i++) {
                                    JSONObject eventReceived = eventsReceived.getJSONObject(i);
                                    String id = eventReceived.get("id").toString();
                                    String title = eventReceived.get("event_name").toString();
                                    String description = eventReceived.get("id").toString();
                                    String eventStart = eventReceived.get("event_start").toString();
                                    String eventEnd = eventReceived.get("event_end").toString();
                                    String type = eventReceived.get("event_type").toString();
                                    String photo = eventReceived.getString("event_cover");
                                    String location = eventReceived.get("event_location").toString();
                                    String eventMap = eventReceived.get("event_location_map").toString();
                                    String confirmed = eventReceived.get("confirmed").toString();
                                    String checked_in = eventReceived.get("checked_in").toString();

                                    String userUploads;

                                    // org.json treats both a missing key and a JSON null as null
                                    // here, and either case is stored as "1".
                                    if (eventReceived.isNull("user_uploads")) {
                                        userUploads = "1";
                                    } else {
                                        userUploads = eventReceived.get("user_uploads").toString();
                                    }

                                    // For id "12" and cover "a.jpg" the result is the string
                                    // resource prefix followed by "59/12/a.jpg".
                                    photo = getResources().getString(R.string.url_jalvedor_cover) + "59/" + id + "/" + photo;


                                    // A parse failure throws out of the loop into the catch,
                                    // leaving events partly filled and skipping the sort and
                                    // redraw.
                                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                    Date parsedJalvedorEndDate = dateFormat.parse(eventEnd);
                                    String status;
                                    Date currentTime = new Date();

                                    // An event counts as past only once now is strictly after its
                                    // end; at the exact end moment it is still active.
                                    if (currentTime.after(parsedJalvedorEndDate)) {
                                        status = "past";
                                    } else {
                                        status = "active";
                                    }

                                    Jalvedor jalvedor = new Jalvedor(id, title, description, eventStart, eventEnd, location, type, photo, "1", confirmed, checked_in, eventMap, status, userUploads);
                                    events.add(jalvedor);
                                }
                            } else {
                                placeholder.setVisibility(View.VISIBLE);
                                eventsList.setVisibility(View.GONE);
                                swipeRefresh.setVisibility(View.GONE);
                            }
                        }
                        // Collections.sort is stable, so all active events come first and events
                        // with equal status keep the server's order.
                        Collections.sort(events, Jalvedor.statusComparator);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                progressDialog.toggleLoading(null, false);
            }
        });
    }

    private void initViews(View view) {
        progressDialog = new LoadingDialog(getActivity());
        eventsList = view.findViewById(R.id.rv_jalvedor_events);
        eventsList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        placeholder = view.findViewById(R.id.ll_jalvedorFragment_placeholder);
        swipeRefresh = view.findViewById(R.id.swipe_refreshLayout_jalvedorList);

        Retrofit retrofit = ApiClient.getRetrofit();
        jalvedorService = retrofit.create(ApiService.class);

        database = new UserDao(getContext());

        // If opening fails the fragment carries on, and loadEvents still reads from database.
        try {
            database.open();
        } catch (SQLException e) {
            Toast.makeText(getActivity(), "Can't open database.", Toast.LENGTH_SHORT).show();
        }

        events = new ArrayList<>();
        // Receives whatever itemClickListener holds at this moment, so it must already be set.
        adapter = new JalvedorAdapter(events, itemClickListener, getContext());
        eventsList.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadEvents();
                // loadEvents returns once the call is queued, so the pull spinner stops at once
                // and the loading dialog shows progress instead.
                swipeRefresh.setRefreshing(false);
            }
        });

        loadEvents();
    }

    private void openEvent(View view, int position) {
        Intent intent = new Intent(getContext(), JalvedorActivity.class);
        intent.putExtra("jalvedorCheckin", events.get(position).getCheckedIn());
        intent.putExtra("jalvedorUserUploads", events.get(position).getUserUploads());
        intent.putExtra("jalvedorId", events.get(position).getId());

        startActivity(intent);
    }

    private void setupItemClickListener() {
        itemClickListener = (view, position) -> {
            openEvent(view, position);
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ((MainActivity) getActivity()).configureToolbar(getResources().getString(R.string.title_jalvedor), null, 0, R.color.easeedesk);
        final View view = inflater.inflate(R.layout.fragment_jalvedor, container, false);
        setHasOptionsMenu(true);
        // Must run before initViews, which hands itemClickListener to the adapter; reversed, the
        // adapter would hold null.
        setupItemClickListener();
        initViews(view);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is prepared, the filters item is hidden and the notifications item
        // shown.
        menu.findItem(R.id.action_filters).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }
}
