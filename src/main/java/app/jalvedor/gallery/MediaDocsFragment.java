/*
 * Shows a paged, searchable list of documents for the event whose id arrives in the host
 * activity's intent, and lets permitted users upload one document. initViews wires the views,
 * listeners, API service and local user database. onResume, search text changes, swipe refresh and
 * reaching the bottom of the scroll view all call loadDocuments, which fetches ten records per
 * offset, decrypts the JSON reply and adds DocItem rows to the docs list shared with the adapter.
 * The add button launches the document picker registered in onCreate, whose result feeds
 * uploadFiles, and the upload callbacks reload the first page with the current query. The offset
 * and query fields carry paging and filter state between these calls.
 */
package app.jalvedor.gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SearchView;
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
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.SessionStore;

import crypto.CryptoUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MediaDocsFragment extends Fragment {

    Intent intent;
    private UserDao db = null;
    /**
     * Offset of the next page to request. It is reset to 0 by onResume, search, swipe refresh and
     * uploadFiles, and raised by 10, the page size in the request URL, each time the scroll
     * reaches the bottom.
     */
    int offset;
    /**
     * Both are read from the host activity's intent in initViews and stay null when it has no
     * jalvedorId extra. jalvedorId is parsed as an int for uploads, and uploadsAllowed must equal
     * "1" for the add button to appear.
     */
    String jalvedorId, uploadsAllowed;
    /**
     * Backing list handed to the adapter at construction. Loads and uploads modify this same
     * instance and then call notifyDataSetChanged, so it must not be replaced.
     */
    ArrayList<DocItem> docs;
    DocsAdapter adapter;
    DocsAdapter.ItemClickListener itemClickListener;
    RecyclerView recyclerView;
    LinearLayout placeholder;
    TextView totalText;
    ExtendedFloatingActionButton addButton;
    ApiService apiService;
    private LoadingDialog loadingDialog;
    ActivityResultLauncher<Intent> filePicker;
    /**
     * Rebuilt for each picker result and holds a single entry, because the picker intent disallows
     * multiple selection.
     */
    List<Uri> selectedUris;
    NestedScrollView scrollView;
    SearchView searchView;
    /**
     * The last search text, reused by paging, refresh and post-upload reloads so they keep the
     * same filename filter. It starts empty, so the first load sends an empty filename term.
     */
    String query = "";
    SwipeRefreshLayout swipeRefresh;

    /**
     * Builds an ACTION_OPEN_DOCUMENT request for a single openable file. The catch-all type is set
     * so that EXTRA_MIME_TYPES can restrict the picker to the listed types.
     */
    public static Intent createOpenDocumentIntent(String... mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is registered in onCreate because registerForActivityResult may only be
        // called before the fragment is started. Registering it later throws.
        filePicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A cancelled pick does nothing. On success, the content URI is converted
                        // to a file path and wrapped back into a Uri so that createFilePart can
                        // build a File from its path. The MIME type is read from the original
                        // content URI.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            selectedUris = new ArrayList<>();
                            Uri uri = result.getData().getData();
                            String path = FileUtils.getFilePath(getContext(), uri);
                            String mimeType = getActivity().getContentResolver().getType(uri);
                            selectedUris.add(Uri.parse(path));
                            uploadFiles(selectedUris, mimeType);
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_docs, container, false);
        initViews(view);
        return view;
    }

    public void openFilePicker(){
        // Offers Word, PDF, plain text and Excel documents only, wrapped in a system chooser
        // titled "Select files".
        Intent pickIntent = createOpenDocumentIntent(
                "application/msword",
                "application/pdf",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "text/plain",
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        filePicker.launch(Intent.createChooser(pickIntent, "Select files"));
    }
    /**
     * Requests one page of type 2 records for the event, filtered by filename, using limit 10 and
     * the given offset; for example, offset 20 sends limit=10&offset=20. With isSearch true, the
     * list is cleared before the page is added, so searches and first loads replace the rows. With
     * isSearch false, the page is appended.
     */
    private void loadDocuments(int offset, String query, boolean isSearch) {
        // The query text is concatenated directly into the q parameter. The user id comes from the
        // first stored user in the database opened in initViews.
        String url = getResources().getString(R.string.api_url) + "mobile/jalvedor/gallery/images/" + jalvedorId + "/" + db.getFirst().getUserId()
                + "/search?q=(event_id:" + jalvedorId + ",type:2,filename:" + query + ")"
                + "&fields=(id,filename,thumbnail,filesize,published_at,published_by,fullname,avatar)&limit=10&offset="+offset;
        Call<ResponseBody> callRecord = apiService.getByUrl(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, url);

        callRecord.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Replies that arrive after the fragment is detached are dropped, because
                // getResources and the views need an attached fragment.
                if (!isAdded()) return;
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        // The body is read as text and decrypted before parsing. The decrypted
                        // JSON carries the status under _meta and the page under data.
                        String encryptedResponse = CryptoUtils.readStream(response.body().byteStream(),"UTF-8");
                        String decryptedResponse = CryptoUtils.decrypt(encryptedResponse, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
                        final JSONObject jResult = new JSONObject(decryptedResponse);
                        String status = jResult.getJSONObject("_meta").getString("status");
                        if (status.equals("SUCCESS")) {
                            JSONObject jData = jResult.getJSONObject("data");
                            final String total = jData.getString("total");
                            // Shows the server-reported total rather than the number of rows
                            // loaded so far.
                            totalText.setText("Files uploaded (" + total + ")");
                            // The list is cleared only after a successful reply, so a failed
                            // search keeps the previous rows on screen.
                            if (isSearch) {
                                docs.clear();
                                adapter.notifyDataSetChanged();
                            }
                            JSONArray jDocs = jData.getJSONArray("records");
                            // Rows and visibility are updated only when the page has records. An
                            // empty search page still leaves the list cleared by the step above.
                            if(jDocs.length() > 0){
                                for(int i=0; i<jDocs.length(); i++){
                                    JSONObject jDoc = jDocs.getJSONObject(i);
                                    String id = jDoc.getString("id");
                                    String fileName = jDoc.getString("filename");
                                    String thumbnail = jDoc.getString("thumbnail");
                                    String fileSize = jDoc.getString("filesize");
                                    String publishedAt = jDoc.getString("published_at");
                                    String publishedBy = jDoc.getString("published_by");
                                    String fullName = jDoc.getString("fullname");
                                    // The download link is built from a configured base, the fixed
                                    // segment 59, the event id and the filename. openDocument
                                    // later opens exactly this string.
                                    String url = getResources().getString(R.string.url_jalvedor_gallery_download) + "59/" + jalvedorId + "/" + fileName;
                                    String avatar = getResources().getString(R.string.url_jalvedor_avatar) + publishedBy;
                                    DocItem docItem = new DocItem(id, fileName, thumbnail, fileSize, publishedAt, publishedBy, fullName, avatar, url);
                                    docs.add(docItem);
                                }

                                adapter.notifyDataSetChanged();
                                if (docs.size() != 0) {
                                    placeholder.setVisibility(View.GONE);
                                    searchView.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                } else {
                                    placeholder.setVisibility(View.VISIBLE);
                                    searchView.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.GONE);
                                }
                            }
                            // The add button is shown only when the intent allowed uploads and the
                            // reply's top-level confirmed value is "1". For example,
                            // uploadsAllowed "1" with confirmed "0" hides it.
                            String confirmed = jResult.getString("confirmed");
                            if(uploadsAllowed.equals("1")){
                                if(confirmed.equals("1")){
                                    addButton.setVisibility(View.VISIBLE);
                                }else{
                                    addButton.setVisibility(View.GONE);
                                }
                            }else{
                                addButton.setVisibility(View.GONE);
                            }
                        } else if (status.equals("ERROR")) {
                            // An ERROR status shows the server message and leaves the list
                            // unchanged.
                            String errorMessage = jResult.getString("message");
                            Toast.makeText(getContext(), errorMessage.toString(), Toast.LENGTH_LONG).show();
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }else {
                    Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void openDocument(View view, int position) {
        // Opens the download URL stored in the tapped row with whichever app handles ACTION_VIEW.
        Uri uri = Uri.parse(docs.get(position).getUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
    private void setupAddButton(){
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });
    }

    /**
     * Expects a Uri whose path is a local file path, as built in the picker callback. The file
     * becomes the part body, named after the file and typed with the picked MIME type.
     */
    private MultipartBody.Part createFilePart(String partName, Uri fileUri, String mimeType) {
        File file = new File(fileUri.getPath());
        RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), file);
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    private void initItemClickListener() {
        itemClickListener = (view, position) -> {
            openDocument(view, position);
        };
    }

    /**
     * Shows the loading dialog, empties the list, then posts every file as a multipart part along
     * with the fixed value 59, the event id, the user id and category "2". The failure, non-200,
     * ERROR, SUCCESS and exception branches each close the dialog and reload the first page with
     * the current query.
     */
    private void uploadFiles(List<Uri> fileUris, String mime) {
        loadingDialog.toggleLoading("Uploading files ...", true);
        offset = 0;
        // The list is emptied up front; the reload with isSearch true after the upload refills it.
        docs.clear();
        adapter.notifyDataSetChanged();
        List<MultipartBody.Part> fileParts = new ArrayList<>();
        for (int i = 0; i < fileUris.size(); i++) {
            Uri fileUri = fileUris.get(i);
            // Parts are indexed by position; a single picked file is sent as file[0].
            String partName = "file[" + i + "]"; // Dynamically generate part names
            fileParts.add(createFilePart(partName, fileUri, mime));
        }
        Call<ResponseBody> call = apiService.uploadGalleryMedia(
                SessionStore.getAuthorizationHeader(),
                AppUtils.deviceInfo,
                59,
                Integer.parseInt(jalvedorId),
                db.getFirst().getUserId(),
                "2", // docs
                fileParts);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A detached fragment cannot show toasts or reload, so the callback stops here.
                if (!isAdded()) return;
                Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                loadingDialog.toggleLoading(null, false);
                loadDocuments(0, query, true);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        String encryptedResponse = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                        String decryptedResponse = CryptoUtils.decrypt(encryptedResponse, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
                        final JSONObject jResult = new JSONObject(decryptedResponse);
                        // Unlike the search reply, the upload reply carries its status at the top
                        // level, not under _meta.
                        String status = jResult.getString("status");
                        if (status.equals("SUCCESS")) {
                            Toast.makeText(getContext(), "File uploaded successfully!", Toast.LENGTH_LONG).show();
                            loadDocuments(0, query, true);
                            loadingDialog.toggleLoading(null, false);
                        } else if (status.equals("ERROR")) {
                            String errorMessage = jResult.getString("message");
                            Toast.makeText(getContext(), errorMessage.toString(), Toast.LENGTH_LONG).show();
                            loadingDialog.toggleLoading(null, false);
                            loadDocuments(0, query, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        loadingDialog.toggleLoading(null, false);
                        loadDocuments(0, query, true);
                    }
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    loadingDialog.toggleLoading(null, false);
                    loadDocuments(0, query, true);
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Reloads the first page on every resume, including the first display and the return from
        // the file picker, and replaces the current rows.
        super.onResume();
        offset = 0;
        loadDocuments(0, query, true);
    }

    /**
     * Must run before any load, because it creates the list, adapter, API service and database
     * that loadDocuments and uploadFiles use.
     */
    public void initViews(View view){

        loadingDialog = new LoadingDialog(getContext());
        intent = getActivity().getIntent();

        offset = 0;
        if(intent.hasExtra("jalvedorId")){
            jalvedorId = intent.getStringExtra("jalvedorId");
            uploadsAllowed = intent.getStringExtra("jalvedorUserUploads");
        }

        // The click listener must exist before the adapter, which receives it at construction.
        initItemClickListener();

        addButton = view.findViewById(R.id.fab_mediaDocs_addDoc);
        docs = new ArrayList<>();
        adapter = new DocsAdapter(docs, itemClickListener,getContext());
        swipeRefresh = view.findViewById(R.id.swipe_refreshLayout_mediaDocs);
        recyclerView = view.findViewById(R.id.rv_jalvedorDocs_docs);
        scrollView = view.findViewById(R.id.scrollView_docs);
        placeholder = view.findViewById(R.id.ll_mediaDocs_placeholder);
        totalText = view.findViewById(R.id.tv_mediaDocFragment_total);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        searchView = view.findViewById(R.id.searchView_docs);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke restarts at offset 0 and replaces the rows. Returning false
                // leaves the SearchView's default handling in place.
                query = s;
                offset = 0;
                loadDocuments(0, s, true);
                return false;
            }
        });

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                View view = v.getChildAt(0);
                // The maximum scrollY equals the child height minus the viewport height. For
                // example, 2400 px of content in a 1600 px viewport triggers at 800, which
                // advances the offset by 10 and appends the next page.
                if (scrollY == (view.getMeasuredHeight() - v.getMeasuredHeight())) {
                    offset += 10;
                    loadDocuments(offset, query, false);
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the rows, then loads offset 0 with isSearch false, so the fresh page is
                // appended to the emptied list. The spinner is stopped at once rather than when
                // the reply arrives.
                offset = 0;
                docs.clear();
                loadDocuments(offset, query, false);
                swipeRefresh.setRefreshing(false);
            }
        });

        // The API service and database only need to exist before the first load, which happens in
        // onResume. A failure to open the database is reported by toast only.
        apiService = ApiClient.getRetrofit().create(ApiService.class);
        db = new UserDao(getContext());
        try {
            db.open();
        } catch (SQLException e) {
            Toast.makeText(getActivity(), "Can't open database.", Toast.LENGTH_SHORT).show();
        }

        setupAddButton();

    }
}
