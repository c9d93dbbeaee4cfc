/*
 * Shows a paged list of shared links for the event whose id comes from the host activity's intent,
 * and lets the user reorder them by date or author. initViews builds the list, adapter, spinner,
 * listeners, API service and local user database. onResume, swipe refresh and reaching the bottom
 * of the scroll view call loadLinks, which fetches ten type 3 records per offset, decrypts the
 * JSON reply and appends LinkItem rows to the links list shared with the adapter. The spinner
 * sorts that list in place, and tapping a row hands its URL to another app.
 */
package app.jalvedor.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.mellazo.starteam.R;

import api.ApiClient;
import api.ApiService;

import app.db.UserDao;
import app.util.AppUtils;
import app.util.LoadingDialog;
import app.util.SessionStore;

import crypto.CryptoUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MediaLinksFragment extends Fragment {

    Intent intent;
    private UserDao db = null;
    /**
     * Offset of the next page to request. It is reset to 0 by onResume and swipe refresh and
     * raised by 10 at each scroll to the bottom.
     */
    int offset;
    /**
     * Read from the intent in initViews and left null when the extra is absent.
     */
    String jalvedorId;
    /**
     * Backing list shared with the adapter. Loads append to it and the spinner sorts it in place,
     * so the instance must stay the same.
     */
    ArrayList<LinkItem> links;
    LinksAdapter adapter;
    LinksAdapter.ItemClickListener itemClickListener;
    RecyclerView recyclerView;
    LinearLayout placeholder;
    TextView totalText;
    ExtendedFloatingActionButton addButton;
    ApiService apiService;
    private LoadingDialog loadingDialog;
    SwipeRefreshLayout swipeRefresh;
    NestedScrollView scrollView;
    Spinner filterSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_links, container, false);
        initViews(view);
        return view;
    }

    /**
     * Always appends the fetched page. There is no search flag, so callers that want a fresh list
     * clear links first, as onResume and swipe refresh do. For example, offset 10 sends
     * limit=10&offset=10 for the second page.
     */
    private void loadLinks(int offset) {
        String url = getResources().getString(R.string.api_url) + "mobile/jalvedor/gallery/images/" + jalvedorId + "/" + db.getFirst().getUserId()
                + "/search?q=(event_id:" + jalvedorId + ",type:3)"
                + "&fields=(id,filename,thumbnail,filesize,published_at,published_by,fullname,avatar)&limit=10&offset="+offset;
        Call<ResponseBody> callRecord = apiService.getByUrl(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, url);

        callRecord.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Replies arriving after detachment are ignored, because resources and views need
                // an attached fragment.
                if (!isAdded()) return;
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        String encryptedResponse = CryptoUtils.readStream(response.body().byteStream(),"UTF-8");
                        String decryptedResponse = CryptoUtils.decrypt(encryptedResponse, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
                        final JSONObject jResult = new JSONObject(decryptedResponse);
                        // The decrypted reply carries its status under _meta, like the documents
                        // search.
                        String status = jResult.getJSONObject("_meta").getString("status");
                        if (status.equals("SUCCESS")) {
                            JSONObject jData = jResult.getJSONObject("data");
                            final String total = jData.getString("total");
                            // Shows the server's total count, not the number of rows loaded so
                            // far.
                            totalText.setText("Links shared (" + total + ")");
                            JSONArray jlinks = jData.getJSONArray("records");
                            // Only a non-empty page adds rows and switches the placeholder and
                            // list visibility.
                            if(jlinks.length() > 0){
                                for(int i=0; i<jlinks.length(); i++){
                                    JSONObject jLink = jlinks.getJSONObject(i);
                                    String id = jLink.getString("id");
                                    String fileName = jLink.getString("filename");
                                    String thumbnail = jLink.getString("thumbnail");
                                    String fileSize = jLink.getString("filesize");
                                    String publishedAt = jLink.getString("published_at");
                                    String publishedBy = jLink.getString("published_by");
                                    String fullName = jLink.getString("fullname");
                                    // The avatar URL is the configured base followed by the
                                    // publisher id.
                                    String avatar = getResources().getString(R.string.url_jalvedor_avatar) + publishedBy;
                                    LinkItem linkItem = new LinkItem(id, fileName, thumbnail, fileSize, publishedAt, publishedBy, fullName, avatar);
                                    links.add(linkItem);
                                }
                                adapter.notifyDataSetChanged();
                                if (links.size() != 0) {
                                    placeholder.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                } else {
                                    placeholder.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                }
                            }
                            // A reply without a confirmed field throws here. The exception is
                            // caught below, after the rows have already been added.
                            jResult.getString("confirmed");
                        } else if (status.equals("ERROR")) {
                            String errorMessage = jResult.getString("message");
                            Toast.makeText(getContext(), errorMessage.toString(), Toast.LENGTH_LONG).show();
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }else {
                    Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                // Runs after every handled response, including errors, so the list always redraws.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void openLink(View view, int position) {
        // Opens the URL stored on the tapped row through openUrl.
        String url = links.get(position).getUrl();
        openUrl(url);
    }

    private void setupAddButton(){
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private void initItemClickListener() {
        itemClickListener = (view, position) -> {
            openLink(view, position);
        };
    }

    /**
     * Fills the spinner from a string array resource. Position 0 sorts links newest first by date,
     * and position 1 sorts by author, using comparators on LinkItem. An empty list is left
     * untouched.
     */
    private void setupFilterSpinner() {
        ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(getContext(), R.array.jalvedor_image_filter_array, android.R.layout.simple_spinner_item);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(filterAdapter);
        filterAdapter.notifyDataSetChanged();
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Positions other than 0 and 1 leave the order unchanged.
                switch (position) {
                    case 0:
                        if(links.size() == 0) return;
                        Collections.sort(links, LinkItem.byDateDescending);
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        if(links.size() == 0) return;
                        Collections.sort(links, LinkItem.byAuthor);
                        adapter.notifyDataSetChanged();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(links.size() > 0){
            links.clear();
        }
        offset = 0;
        loadLinks(0);
    }

    /**
     * Must run before loadLinks, because it creates the list, adapter, API service and database
     * that loading uses.
     */
    public void initViews(View view){

        loadingDialog = new LoadingDialog(getContext());
        intent = getActivity().getIntent();

        offset = 0;
        if(intent.hasExtra("jalvedorId")){
            jalvedorId = intent.getStringExtra("jalvedorId");
        }

        // The click listener must exist before the adapter, which receives it at construction.
        initItemClickListener();

        addButton = view.findViewById(R.id.fab_mediaLinks_addLink);
        links = new ArrayList<>();
        adapter = new LinksAdapter(links, itemClickListener,getContext());
        filterSpinner = view.findViewById(R.id.spn_jalvedor_links_filter_array);
        swipeRefresh = view.findViewById(R.id.swipe_refreshLayout_mediaLinks);
        recyclerView = view.findViewById(R.id.rv_jalvedorLinks_links);
        scrollView = view.findViewById(R.id.scrollView_links);
        placeholder = view.findViewById(R.id.ll_mediaLinks_placeholder);
        totalText = view.findViewById(R.id.tv_mediaLinkFragment_total);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                View view = v.getChildAt(0);
                // The maximum scrollY equals the child height minus the viewport height. For
                // example, 3000 px of content in a 1800 px viewport triggers at 1200 and appends
                // the next ten.
                if (scrollY == (view.getMeasuredHeight() - v.getMeasuredHeight())) {
                    offset += 10;
                    loadLinks(offset);
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Empties the rows and reloads offset 0. The refresh spinner is stopped
                // immediately rather than when the reply arrives.
                offset = 0;
                links.clear();
                loadLinks(offset);
                swipeRefresh.setRefreshing(false);
            }
        });

        // A failure to open the database is only reported by toast.
        apiService = ApiClient.getRetrofit().create(ApiService.class);
        db = new UserDao(getContext());
        try {
            db.open();
        } catch (SQLException e) {
            Toast.makeText(getActivity(), "Can't open database.", Toast.LENGTH_SHORT).show();
        }

        setupAddButton();
        setupFilterSpinner();
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it.
     */
    public void openUrl(String url){
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
