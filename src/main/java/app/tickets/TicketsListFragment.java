/*
 * Shows a paged list of tickets loaded from the ticket API. The query text, page size,
 * loading-dialog flag and optional toolbar title come from the arguments that newInstance sets.
 * Each load sends the query plus the filter suffixes held in IntentKeys, then limit and offset;
 * the reply body is decrypted and parsed as JSON, and every record is added to a TicketListAdapter
 * as strings. offset and hasMore hold the paging state: reaching the last row fetches the next
 * page, while a pull down, onResume and being shown again clear the list and start at offset zero.
 * Filter choices returned by another activity rewrite the shared suffixes, save them in
 * preferences and rebuild the fragment's views.
 */
package app.tickets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonNull;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellazo.starteam.MainActivity;
import com.mellazo.starteam.R;
import com.mellazo.tickets.TicketActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import crypto.CryptoUtils;
import app.network.HttpClientProvider;

import app.db.UserDao;
import app.tickets2.ApiService;
import app.util.AppUtils;
import app.util.IntentKeys;
import app.util.LoadingDialog;
import app.util.SessionStore;

import java.net.HttpURLConnection;
import java.sql.SQLException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketsListFragment extends Fragment
{
    LoadingDialog loadingDialog;
    private final String logTag = "TicketsList";
    /**
     * When true, every load also opens loadingDialog and closes it when the reply or failure
     * arrives.
     */
    private boolean showProgress = false;
    private PullToRefreshListView ticketListView = null;
    private TextView emptyView = null;
    /**
     * Index of the first ticket of the page being requested. It grows by pageSize per page and
     * returns to 0 on each full reload.
     */
    private int offset = 0;
    private String query;
    private int pageSize;
    private TicketListAdapter adapter = null;
    /**
     * Cleared once a page reaches the server's total count; after that, scrolling to the end
     * requests no more pages.
     */
    private boolean hasMore = true;
    private UserDao  databaseHelper = null;

    View rootView;
    /**
     * Shown instead of the list when the first page comes back empty.
     */
    LinearLayout placeholderLayout;

    public TicketsListFragment(){}

    /**
     * Appends one page to the adapter and never clears it, so callers that want a fresh list clear
     * the adapter and set offset to 0 first.
     */
    private void loadTickets(String query){
        emptyView.setText("Loading tickets ...");
        if(showProgress)
            loadingDialog.toggleLoading("Loading tickets ...",true);

        // The main-thread executor makes both callbacks run on the UI thread, so they can touch
        // views and the adapter directly. A new Retrofit instance is built for every load.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getActivity().getString(R.string.api_url))
                .client(HttpClientProvider.client())
                .callbackExecutor(ContextCompat.getMainExecutor(getActivity()))
                .build();

        ApiService api = retrofit.create(ApiService.class);
        // The filter's terms, then the limit and offset are appended to the query string, so query
        // must end inside its filter, where further terms can follow.
        Call<ResponseBody> call = api.getTickets(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, query+IntentKeys.statusTypeSuffix+IntentKeys.ticketTypeSuffix+"&limit="+this.pageSize+"&offset="+this.offset);


        // Example: with pageSize 20 and offset 40, the query string ends with the status and type
        // suffixes, then "&limit=20&offset=40". enqueue returns at once, and the reply arrives in
        // one of the two callbacks below.
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any non-200 reply shows the error in place of the list and closes the loading
                // dialog.
                if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_OK) {
                    try
                    {
                        String encryptedString="",decryptedString = "";
                        // The whole body is read as text and decrypted with the given key and IV
                        // before it can be parsed; a read or decrypt error lands in the catch
                        // below.
                        encryptedString = CryptoUtils.readStream(response.body().byteStream(),"UTF-8");
                        decryptedString = CryptoUtils.decrypt(encryptedString,"SECRET_KEY_PLACEHOLDER","SECRET_IV_PLACEHOLDER");
                        Log.d("requestBodyDecrypted", decryptedString);
                        JSONObject ticketsList = new JSONObject(decryptedString);
                        if(showProgress)
                            loadingDialog.toggleLoading(null,false);
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            // The reply is expected to hold _meta.status and data.count, plus
                            // data.records. count is read before status is checked, so a reply
                            // without it also ends in the catch with the error text.
                            JSONObject responseMeta = ticketsList.getJSONObject("_meta");
                            String responseStatus = responseMeta.getString("status");
                            JSONObject ticketsData = ticketsList.getJSONObject("data");
                            int ticketsCount = ticketsData.getInt("count");
                            if (responseStatus.equalsIgnoreCase("SUCCESS")) {

                                JSONArray ticketsRecords = ticketsData.getJSONArray("records");
                                if (ticketsRecords.length() > 0) {
                                    placeholderLayout.setVisibility(View.GONE);
                                    for (int i = 0; i < ticketsRecords.length(); ++i) {
                                        JSONObject rec = ticketsRecords.getJSONObject(i);
                                        // For a JSON null, org.json returns JSONObject.NULL, and
                                        // String.valueOf of that is "null", the text the adapter
                                        // treats as no value. For a missing key, get throws, which
                                        // sends the rest of the page into the catch while keeping
                                        // the tickets already added.
                                        String sTicketId = ((rec.get("ID") instanceof JsonNull) ? "null" : String.valueOf(rec.get("ID")));
                                        String sSubject = ((rec.get("subject") instanceof JsonNull) ? "null" : String.valueOf(rec.get("subject")));
                                        String sCreator = ((rec.get("ticket_creator") instanceof JsonNull) ? "null" : String.valueOf(rec.get("ticket_creator")));
                                        String sTicketStatus = ((rec.get("ticket_status_name") instanceof JsonNull) ? "null" : String.valueOf(rec.get("ticket_status_name")));
                                        String sTicketStatusColor = ((rec.get("ticket_status_color") instanceof JsonNull) ? "null" : String.valueOf(rec.get("ticket_status_color")));
                                        String sSLAStatus = ((rec.get("ticket_priority_name") instanceof JsonNull) ? "null" : String.valueOf(rec.get("ticket_priority_name")));
                                        String sSLAStatusColor = ((rec.get("ticket_priority_color") instanceof JsonNull) ? "null" : String.valueOf(rec.get("ticket_priority_color")));
                                        String sCompany = ((rec.get("company_name") instanceof JsonNull) ? "null" : String.valueOf(rec.get("company_name")));
                                        String sTicketTypeColor = ((rec.get("ticket_type_color") instanceof JsonNull) ? "null" : String.valueOf(rec.get("ticket_type_color")));
                                        String sTicketType = ((rec.get("ticket_type_short_name") instanceof JsonNull) ? "null" : String.valueOf(rec.get("ticket_type_short_name")));
                                        String sResponsible = ((rec.get("assignee_name") instanceof JsonNull) ? "null" : String.valueOf(rec.get("assignee_name")));
                                        String sCreated = ((rec.get("created") instanceof JsonNull) ? "null" : String.valueOf(rec.get("created")));
                                        String sEscalatedType = ((rec.get("escalation_type") instanceof JsonNull) ? "null" : String.valueOf(rec.get("escalation_type")));
                                        String sEscalatedColor = ((rec.get("escalation_color") instanceof JsonNull) ? "null" : String.valueOf(rec.get("escalation_color")));
                                        String sEscalatedResponsible = ((rec.get("escalation_responsible") instanceof JsonNull) ? "null" : String.valueOf(rec.get("escalation_responsible")));
                                        adapter.addTicket(sTicketId,sSubject,sCreator,sTicketStatus,sTicketStatusColor,
                                                sSLAStatus,sSLAStatusColor,sCompany,sTicketTypeColor,sTicketType,sResponsible,
                                                sCreated,sEscalatedType,sEscalatedColor,sEscalatedResponsible);
                                    }

                                    // One redraw after the whole page has been added.
                                    adapter.notifyDataSetChanged();
                                    // count is the number of tickets over all pages; the page
                                    // that reaches it is the last.
                                    if(offset + ticketsRecords.length() >= ticketsCount) {
                                        // Example: count 45 and pageSize 20; the page at offset 40
                                        // returns 5 records, 40 + 5 = 45 reaches count, so
                                        // scrolling to the end stops loading.
                                        hasMore = false;
                                    }
                                }
                                else{
                                    // An empty first page means there are no tickets at all, so
                                    // the list is cleared and the placeholder shown; an empty
                                    // later page keeps the tickets already loaded and the
                                    // placeholder hidden.
                                    if(offset==0)
                                    {
                                        adapter.clear();
                                        placeholderLayout.setVisibility(View.VISIBLE);
                                    }
                                    else
                                        placeholderLayout.setVisibility(View.GONE);
                                }
                            }
                            else
                                emptyView.setText("There is an error on loading tickets.");
                            // Ends the pull-to-refresh indicator.
                            ticketListView.onRefreshComplete();
                        }
                    }
                    catch(Exception ex){
                        // Read, decrypt and parse errors show the error text and still close the
                        // dialog and the refresh indicator, so the list does not stay in its
                        // loading state.
                        ex.printStackTrace();
                        emptyView.setText("There is an error on loading tickets.");
                        if(showProgress)
                            loadingDialog.toggleLoading(null,false);
                        ticketListView.onRefreshComplete();
                    }

                }
                else {
                    emptyView.setText("There is an error on loading tickets.");
                    if(showProgress)
                        loadingDialog.toggleLoading(null,false);
                    ticketListView.onRefreshComplete();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network or transport failure gets the same cleanup as an error reply.
                emptyView.setText("There is an error on loading tickets.");
                if(showProgress)
                    loadingDialog.toggleLoading(null,false);
                ticketListView.onRefreshComplete();
                Log.d(logTag, "error new request "+call);
                Log.d(logTag,"error new request "+t.toString());
            }
        });

        // Set on every load; each call replaces the previous listener, so only one is active.
        ticketListView.setOnItemClickListener((parent, view, position, id) -> onTicketClick(parent, view, position, id));

    }

    private void onTicketClick(AdapterView<?> parent, View view, int position, long id)
    {
            Bundle bundle = new Bundle();
            // The clicked position is lowered by one before indexing the adapter, so the code
            // expects the list to show one row ahead of the first ticket.
            bundle.putString(IntentKeys.ticketIdKey, adapter.getItem(position - 1).getId());
            Intent i = new Intent(getActivity(), TicketActivity.class);
            i.putExtras(bundle);
            startActivity(i);
    }

    public static TicketsListFragment newInstance(String query, int pageSize, boolean showProgress, String fragmentName) {
        // Stores the arguments that onCreateView reads. Bundle(3) is only a size hint, so the
        // optional fragmentName can still be added as a fourth entry.
        TicketsListFragment fragmentDemo = new TicketsListFragment();
        Bundle args = new Bundle(3);
        args.putString(IntentKeys.urlKey, query);
        args.putInt(IntentKeys.loadKey, pageSize);
        args.putBoolean(IntentKeys.showLoadingKey, showProgress);
        if(fragmentName != null)
            args.putString("fragmentName", fragmentName);
        fragmentDemo.setArguments(args);
        return fragmentDemo;
    }

    public void savePreference(String key, String data){
        // Writes to the "USER" preferences with commit, which writes synchronously on the calling
        // thread.
        SharedPreferences settings = getActivity().getSharedPreferences("USER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, data);
        editor.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Only a RESULT_OK reply to the filters request changes anything, and both extras are
        // expected to be non-null strings.
        if (requestCode == IntentKeys.filtersRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                String ticketStatus = result.getExtras().getString("ticket_status");
                String ticketType = result.getExtras().getString("ticket_type");

                // An empty status falls back to status_type:1, and an empty type drops the type
                // term. The suffixes are static in IntentKeys, so the next load of every
                // TicketsListFragment uses them.
                IntentKeys.statusTypeSuffix = (ticketStatus.equalsIgnoreCase("") ? ",status_type:1" : ",ticket_status:"+ticketStatus);
                if(ticketType.equalsIgnoreCase(""))
                    IntentKeys.ticketTypeSuffix = "";
                else {
                    IntentKeys.ticketTypeSuffix = ",ticket_type:"+ticketType;

                }

                savePreference("userFilterTicketStatusQuery",IntentKeys.statusTypeSuffix);
                savePreference("userFilterTicketTypeQuery",IntentKeys.ticketTypeSuffix);

                // Detaches and reattaches the fragment tagged "ddddd" so its views are rebuilt
                // with the new filter; in one transaction the two cancel out, so each has its own.
                TicketsListFragment fragment = (TicketsListFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ddddd");
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.detach(fragment);
                fragmentTransaction.commitNow();
                fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.attach(fragment);
                fragmentTransaction.commitNow();

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reads the arguments on every view build, so a rebuild after detach and attach keeps the
        // same query and page size. No load starts here; the first load comes from onResume.
        rootView = inflater.inflate(R.layout.dashboard_tickets_list, container, false);
        placeholderLayout = rootView.findViewById(R.id.ll_ticketsList_placeholder);
        this.query = getArguments().getString(IntentKeys.urlKey);
        this.pageSize = getArguments().getInt(IntentKeys.loadKey);
        this.showProgress = getArguments().getBoolean(IntentKeys.showLoadingKey);
        // The empty view is built in code; the list shows it with the loading or error text
        // whenever the adapter has no rows.
        emptyView = new TextView(getActivity());
        emptyView.setText("Loading tickets ...");
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setGravity(Gravity.CENTER);
        ticketListView = (PullToRefreshListView) rootView.findViewById(R.id.newTicketList);
        // Each view build makes a new adapter, so a rebuilt view starts empty.
        adapter = new TicketListAdapter(getContext());

        ticketListView.setAdapter(adapter);
        ticketListView.setEmptyView(emptyView);
        loadingDialog = new LoadingDialog(getActivity());
        databaseHelper = new UserDao(getContext());
        try {
            // A failure to open the database is only logged, and the view is still set up and
            // returned.
            databaseHelper.open();

        } catch (SQLException e) {
            e.printStackTrace();
        }



        ticketListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull from the bottom requests the page at the current offset, without moving
                // offset or clearing the list.
                loadTickets(query);
            }
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull down reloads from the first page.
                adapter.clear();
                hasMore = true;
                adapter.notifyDataSetChanged();
                offset = 0;
                loadTickets(query);
            }
        });
        ticketListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {

                // Reaching the last row moves offset one page forward before loading; for example,
                // pageSize 20 turns offset 0 into 20. Once hasMore is false, nothing more is
                // requested.
                if(hasMore) {
                    offset += pageSize;
                    loadTickets(query);
                }
            }
        });

        if (getArguments().getString("fragmentName") != null)
            ((MainActivity) getActivity()).configureToolbar(getArguments().getString("fragmentName"), null, 0, R.color.easeedesk);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Reloads from the first page with an empty list when the fragment is shown again.
        if(!hidden) {
            adapter.clear();
            hasMore = true;
            adapter.notifyDataSetChanged();
            offset = 0;
            loadTickets(query);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both items must exist in the menu, since findItem returns null for an id it lacks.
        menu.findItem(R.id.action_filters).setVisible(false);
        menu.findItem(R.id.action_notifications).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Runs on every return to the foreground, the first start included, so the first page
        // loads here; each time the list is emptied and loading restarts at offset 0.
        super.onResume();
        adapter.clear();
        hasMore = true;
        adapter.notifyDataSetChanged();
        offset = 0;
        loadTickets(query);
    }
}
