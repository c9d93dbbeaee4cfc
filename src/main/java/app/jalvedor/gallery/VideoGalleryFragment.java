/*
 * Lists the videos for the jalvedorId taken from the activity's intent in a two-column grid, with
 * paged loading and an mp4 upload for permitted users. onCreate registers the picker launcher;
 * onCreateView runs initViews, which reads the extras, builds the adapter, wires scrolling,
 * refresh and the add button, and opens the user database. onResume, pull-to-refresh and each
 * finished upload reset the list and load from offset 0. Reaching the bottom loads the next 10.
 * Both network callbacks decrypt the body, parse it as JSON and act only while the fragment is
 * added.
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
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.mellazo.jalvedor.media.VideoViewActivity;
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

public class VideoGalleryFragment extends Fragment {
    RecyclerView videoRecyclerView;
    ArrayList<VideoItem> videos;
    VideoAdapter videoAdapter;
    String jalvedorId;
    Intent intent;
    /**
     * Index of the first record to request. It grows by 10 per page, matching limit=10 in the
     * request URL, and returns to 0 on resume, refresh and upload.
     */
    int offset;
    ApiService apiService;
    ActivityResultLauncher<Intent> pickVideoLauncher;
    private UserDao database = null;
    private LoadingDialog loadingDialog;
    LinearLayout placeholderLayout;
    NestedScrollView scrollView;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView totalText;
    ExtendedFloatingActionButton addVideoButton;
    /**
     * Raw "jalvedorUserUploads" extra. When it is "1", loadVideos shows the add button if the
     * server also reports confirmed as "1".
     */
    String userUploads;
    /**
     * Filled by the picker callback with at most one entry: the file path wrapped by Uri.parse.
     */
    List<Uri> selectedVideos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here, before the fragment is started, as the Activity Result API requires;
        // registering later, such as inside a click handler, throws IllegalStateException.
        pickVideoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    selectedVideos = new ArrayList<>();
                    Uri selectedUri = result.getData().getData();
                    // Converts the content Uri to a filesystem path, because the size check and
                    // createFilePart read the file through java.io.File.
                    String path = FileUtils.getFilePath(getContext(), selectedUri);
                    String mimetype = getActivity().getContentResolver().getType(selectedUri);
                    // The limit is 150000000 bytes (150 MB in decimal units), measured on the file
                    // on disk. A file at or above it gets only a toast and is not uploaded.
                    if(new File(path).length() < 150000000){
                        selectedVideos.add(Uri.parse(path));
                        uploadVideos(selectedVideos, mimetype);
                    } else {
                        Toast.makeText(getContext(), "Max video size is 150MB", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_videos, container, false);
        initViews(view);
        return view;
    }

    /**
     * Call order matters here. setupClickListeners runs before the adapter is built so that
     * videoClickListener is non-null when the adapter receives it. addVideoButton is also looked
     * up before setupFabListener uses it at the end.
     */
    public void initViews(View view){
        loadingDialog = new LoadingDialog(getContext());
        intent = getActivity().getIntent();
        offset=0;

        // Without this extra, jalvedorId and userUploads stay null, and both the request URLs and
        // the check in loadVideos depend on them.
        if(intent.hasExtra("jalvedorId")){
            jalvedorId = intent.getStringExtra("jalvedorId");
            userUploads = intent.getStringExtra("jalvedorUserUploads");
        }
        setupClickListeners();
        addVideoButton = view.findViewById(R.id.fab_mediaVideos_addVideo);
        videos = new ArrayList<>();
        videoAdapter = new VideoAdapter(videos,videoClickListener,getContext());

        swipeRefreshLayout = view.findViewById(R.id.swipe_refreshLayout_mediaVideos);
        videoRecyclerView = view.findViewById(R.id.rv_jalvedorVideos_videos);
        scrollView = view.findViewById(R.id.scrollView_videos);
        placeholderLayout = view.findViewById(R.id.ll_mediaVideos_placeholder);
        totalText = view.findViewById(R.id.tv_mediaVideoFragment_total);

        videoRecyclerView.setLayoutManager(new GridLayoutManager(view.getContext(),2));
        videoRecyclerView.setAdapter(videoAdapter);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Matches only when the scroll position equals the content height minus the
                // viewport height, that is, at the very bottom. Each match moves offset on by 10
                // and appends that page. For example, after the first page (offset 0), the next
                // request asks for offset=10.
                if (scrollY == (scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight())) {
                    offset = offset + 10;
                    loadVideos(offset);
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts paging with offset 0 and an emptied list. The spinner is turned
                // off at once rather than when data arrives, because loadVideos only enqueues the
                // call.
                offset = 0;
                videos.clear();
                loadVideos(offset);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // apiService and database must be ready before onResume, which runs after onCreateView,
        // calls loadVideos.
        apiService = ApiClient.getRetrofit().create(ApiService.class);
        database = new UserDao(getContext());
        try {
            // If opening fails, only a toast is shown and the rest of setup continues.
            database.open();
        } catch (SQLException e) {
            Toast.makeText(getActivity(), "Can't open database.", Toast.LENGTH_SHORT).show();
        }
        setupFabListener();
    }

    /**
     * On every resume the list is emptied and reloaded from offset 0, and paging starts again from
     * there.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(videos.size()>0){
            videos.clear();
        }
        offset = 0;
        loadVideos(0);
    }

    public void setupFabListener(){
        addVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVideoPicker();
            }
        });
    }

    /**
     * Requests one page of up to 10 records starting at offset and appends them to videos. It
     * never clears the list itself, so onResume, refresh and uploadVideos empty it first when they
     * want a fresh list. The URL joins the api_url resource, jalvedorId, the estimate company id
     * of the first stored user, a search on event_id with type:1, the field list, limit=10 and the
     * offset.
     */
    private void loadVideos(int offset) {
        String search = "search?q=(event_id:"+jalvedorId+",type:1)";

        String videosUrl = getResources().getString(R.string.api_url) + "mobile/jalvedor/gallery/images/" + jalvedorId +"/"+database.getFirst().getEstimateCompanyId() + "/"+ search + "&fields=(id,filename,thumbnail,filesize,published_at,published_by,fullname,avatar)&limit=10&offset="+offset;

        Call<ResponseBody> call = apiService.getByUrl(SessionStore.getAuthorizationHeader(),AppUtils.deviceInfo,videosUrl);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The response can arrive after the fragment is detached, when getResources and
                // the views can no longer be used, so it is dropped in that case.
                if (!isAdded()) return;
                if (response.isSuccessful() && response.code() == 200){
                    // Any exception in this block is caught below and only printed, with no
                    // message to the user. Causes include decryption, a missing JSON key or a
                    // non-SUCCESS shape.
                    try{
                        // Desxifrem la resposta
                        String decryptedResponse = CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), "UTF-8"), "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
                        // Parsejem la resposta a JSON
                        JSONObject jsonObj = new JSONObject(decryptedResponse);
                        // Here the status sits inside the _meta object, while the upload response
                        // carries it at the top level.
                        String status = jsonObj.getJSONObject("_meta").getString("status");
                        if (status.equals("SUCCESS")) {
                            JSONObject jsonData = jsonObj.getJSONObject("data");
                            String totalVideos = jsonData.getString("total");
                            // The total is the server's count for the whole query, not the number
                            // of videos loaded so far.
                            totalText.setText("Explore videos (" + totalVideos + ")");
                            JSONArray jsonRecords = jsonData.getJSONArray("records");
                            if (jsonRecords.length() > 0){
                                // Utilitzem un bucle for per obtenir totes les dades
                                for (int i = 0; i < jsonRecords.length(); i++) {
                                    JSONObject record = jsonRecords.getJSONObject(i);
                                    String id = record.getString("id");
                                    String filename = record.getString("filename");
                                    String thumbnailUrl = record.getString("thumbnail");
                                    String fileSize = record.getString("filesize");
                                    String publishedAt = record.getString("published_at");
                                    String publishedBy = record.getString("published_by");
                                    String fullName = record.getString("fullname");

                                    // Built from the url_jalvedor_gallery_download resource, the
                                    // fixed "59/" segment, jalvedorId and the record's thumbnail
                                    // value. It is passed to VideoItem as its third argument.
                                    String downloadUrl = getResources().getString(R.string.url_jalvedor_gallery_download) + "59/" + jalvedorId + "/" + thumbnailUrl;
                                    // Appends the publisher id from published_by to the avatar
                                    // base URL from resources.
                                    String avatarUrl = getResources().getString(R.string.url_jalvedor_avatar) + publishedBy;

                                    VideoItem video = new VideoItem(id, filename, downloadUrl,fileSize,publishedAt,publishedBy,fullName,avatarUrl);
                                    videos.add(video);
                                }
                                // notifyDataSetChanged rebinds every row, including rows from
                                // earlier pages, after each appended page.
                                videoAdapter.notifyDataSetChanged();
                                if(videos.size() != 0){
                                    placeholderLayout.setVisibility(View.GONE);
                                    videoRecyclerView.setVisibility(View.VISIBLE);
                                } else {
                                    placeholderLayout.setVisibility(View.VISIBLE);
                                    videoRecyclerView.setVisibility(View.GONE);
                                }
                            }
                            // confirmed is read from the response's top level whenever the status
                            // is SUCCESS. Together with userUploads, it makes the add button
                            // visible only when both are "1" and hides it in every other case.
                            String confirmed = jsonObj.getString("confirmed");
                            if(userUploads.equals("1")){
                                if (confirmed.equals("1")){
                                    addVideoButton.setVisibility(View.VISIBLE);
                                } else {
                                    addVideoButton.setVisibility(View.GONE);
                                }
                            } else {
                                addVideoButton.setVisibility(View.GONE);
                            }
                        } else if (status.equals("ERROR")){
                            String message = jsonObj.getString("message");
                            Toast.makeText(getContext(), message.toString(), Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any unsuccessful or non-200 reply shows the generic error string from
                    // resources.
                    Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
            // Gestionar el fracàs de la resposta
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Only mp4 videos can be picked, one at a time, since the callback uses only the single
     * returned Uri.
     */
    public void openVideoPicker(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        pickVideoLauncher.launch((Intent.createChooser(intent, "Select Picture")));
    }

    /**
     * Passes the URL to VideoViewActivity under the "videoPath" extra and starts it.
     */
    public void playVideo(String videoPath){
        Intent intent = new Intent(getContext(), VideoViewActivity.class);
        intent.putExtra("videoPath", videoPath);
        startActivity(intent);
    }

    /**
     * position indexes into videos as reported by the adapter click. The preview URL joins the
     * url_jalvedor_gallery_preview resource, "59/", jalvedorId and the video's filename.
     */
    private void playVideoAt(View v, int position) {
        VideoItem clickedVideo = videos.get(position);
        String selectedVideoFilename = clickedVideo.getFilename();
        String selectedVideoUrl = getResources().getString(R.string.url_jalvedor_gallery_preview) + "59/" + jalvedorId + "/" + selectedVideoFilename;
        playVideo(selectedVideoUrl);
    }

    /**
     * Set by setupClickListeners before initViews builds the adapter. The adapter keeps the
     * instance it receives, so reassigning this field later would not reach it.
     */
    VideoAdapter.OnVideoClickListener videoClickListener;
    private void setupClickListeners() {
        videoClickListener = (v,position) -> playVideoAt(v,position);
    }

    /**
     * Builds one multipart form field: key names the field, the file's own name becomes its
     * filename, and the body streams the file at fileUri's path with the given MIME type. fileUri
     * must wrap a filesystem path, as the picker's Uri.parse(path) does, because only getPath is
     * read.
     */
    private MultipartBody.Part createFilePart(String key, Uri fileUri, String mimeType) {
        File file = new File(fileUri.getPath());
        RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), file);
        return MultipartBody.Part.createFormData(key, file.getName(), requestFile);
    }

    /**
     * Clears the list and resets paging before uploading, so the reload after the upload, whether
     * it succeeds or fails, starts from an empty list.
     */
    private void uploadVideos(List<Uri> fileUris, String mimeType) {
        loadingDialog.toggleLoading("Uploading video ...", true);
        offset = 0;
        videos.clear();
        videoAdapter.notifyDataSetChanged();
        List<MultipartBody.Part> parts = new ArrayList<>();
        for (int i = 0; i < fileUris.size(); i++) {
            // Keys run file[0], file[1], and so on in list order. The picker passes a single Uri,
            // so one field named file[0] is sent.
            String fileKey = "file[" + i + "]";  // Define key for each file
            parts.add(createFilePart(fileKey, fileUris.get(i), mimeType));
        }
        // Integer.parseInt requires jalvedorId to be a decimal integer string, or it throws before
        // any request is made. The other ids and the "1" value are sent as given.
        Call<ResponseBody> call = apiService.uploadGalleryMedia(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, 59, Integer.parseInt(jalvedorId), database.getFirst().getEstimateCompanyId(), "1", parts);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.code() == 200){
                    try{
                        // Desxifrem la resposta
                        String decryptedResponse = CryptoUtils.decrypt(CryptoUtils.readStream(response.body().byteStream(), "UTF-8"), "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
                        // Parsejem la resposta a JSON
                        JSONObject jsonObj = new JSONObject(decryptedResponse);
                        // Unlike loadVideos, the upload response carries status at the top level,
                        // not under _meta.
                        String status = jsonObj.getString("status");
                        if (status.equals("SUCCESS")) {
                            loadingDialog.toggleLoading(null, false);
                            Toast.makeText(getContext(), "Video uploaded successfully!", Toast.LENGTH_LONG).show();
                            loadVideos(0);
                            return;
                        } else if (status.equals("ERROR")){
                            String message = jsonObj.getString("message");
                            Toast.makeText(getContext(), message.toString(), Toast.LENGTH_LONG).show();
                            loadingDialog.toggleLoading(null, false);
                            loadVideos(0);
                        }
                        // Returning here after a parsed response keeps the shared cleanup at the
                        // end from hiding the dialog and reloading a second time.
                        return;
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                // Reached after a caught exception or a non-200 reply: hides the dialog and
                // reloads from offset 0 into the list that was emptied before the upload.
                loadingDialog.toggleLoading(null, false);
                loadVideos(0);
            }
            // Gestionar el fracàs de la resposta
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure gets the same detach guard, error toast, dialog hiding and
                // reload as the other failure paths.
                if (!isAdded()) return;
                Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                loadingDialog.toggleLoading(null, false);
                loadVideos(0);
            }
        });
    }
}
