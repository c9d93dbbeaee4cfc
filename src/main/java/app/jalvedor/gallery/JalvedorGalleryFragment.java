/*
 * Shows a paged, sortable list of photos for the gallery named by the launching intent's
 * "jalvedorId", and lets the user upload, download, preview and like them. initViews wires the
 * views, the local user store and the API client. onResume then loads the first page, and
 * scrolling to the bottom appends further pages of ten to the shared photos list, with the offset
 * field tracking the last page requested. Every API call sends the session authorization header
 * and device info, and every response body is read as text, decrypted with the same key and IV,
 * and parsed as JSON carrying a status string. Uploads, likes and refreshes clear the list and
 * reload it from offset 0, so photos, offset and photoAdapter must always change together.
 */
package app.jalvedor.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.mellazo.starteam.R;

import api.ApiClient;
import api.ApiService;

import app.db.UserDao;
import app.util.AppUtils;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.SessionStore;

import crypto.AesEncryptor;
import crypto.CryptoUtils;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JalvedorGalleryFragment extends Fragment {

    /**
     * Key and IV used both to encrypt outgoing request bodies and to decrypt every response in
     * this fragment, so client and server must agree on this pair.
     */
    private static final String ENCRYPTION_KEY = "AES_KEY_PLACEHOLDER";
    private static final String ENCRYPTION_IV = "AES_IV_PLACEHOLDER";

    /**
     * Loading overlay shared by the image preview and the upload; each toggleLoading(..., true) is
     * paired with a toggleLoading(null, false) in the matching callback.
     */
    private LoadingDialog progressDialog;
    /**
     * Local user store opened in initViews; getFirst() supplies the user id and service provider
     * id sent with likes, uploads and page requests.
     */
    private UserDao database = null;

    ApiService apiService;
    SharedPreferences sharedPrefs;

    /**
     * Backing list owned by this fragment and passed to photoAdapter, so every change to it must
     * be followed by notifyDataSetChanged for the list to redraw.
     */
    ArrayList<PhotoGalleryItem> photos;
    PhotoGalleryAdapter photoAdapter;
    RecyclerView photoList;

    NestedScrollView scrollView;
    String jalvedorId, userUploads;
    /**
     * Offset of the last page requested; it grows by 10 per page to match the "limit=10" in the
     * request URL.
     */
    int offset;

    SwipeRefreshLayout swipeRefresh;
    Intent intent;

    TextView exploreText;
    LinearLayout placeholderLayout;
    Spinner filterSpinner;
    Button downloadAllButton;

    ExtendedFloatingActionButton addPhotoButton;

    List<Uri> selectedUris;
    ActivityResultLauncher<Intent> pickImageLauncher;

    PhotoGalleryAdapter.OnItemClickListener previewListener;
    PhotoGalleryAdapter.OnDeleteListener deleteListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launcher is registered in onCreate because activity-result registration must happen
        // before the fragment is started, not when the add button is tapped.
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // A fresh list per result, so a selection rejected below leaves nothing from
                    // an earlier pick.
                    selectedUris = new ArrayList<>();
                    Intent data = result.getData();
                    Uri imageUri;

                    // ClipData is filled when several images were picked through
                    // EXTRA_ALLOW_MULTIPLE; a single pick arrives through getData() instead.
                    if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        // Exactly five images are still accepted; six or more show the toast and
                        // upload nothing.
                        if (count > 5) {
                            Toast.makeText(getContext(), "You can't select more than 5 images.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        for (int i = 0; i < count; i++) {
                            imageUri = data.getClipData().getItemAt(i).getUri();
                            // The content Uri is turned into a file path and wrapped again with
                            // Uri.parse, so buildImagePart can use getPath() as a path on disk.
                            String path = FileUtils.getFilePath(getContext(), imageUri);
                            selectedUris.add(Uri.parse(path));
                        }
                    } else {
                        imageUri = data.getData();
                        String path = FileUtils.getFilePath(getContext(), imageUri);
                        selectedUris.add(Uri.parse(path));
                    }
                    uploadImages(selectedUris);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jalvedor_gallery, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs after the first onCreateView, so the first page is loaded here alone:
        // the list is emptied and paging starts again from offset 0.
        photos.clear();
        offset = 0;
        loadPhotos(0);
    }

    public void initViews(View view) {

        progressDialog = new LoadingDialog(getContext());

        // The extras come from the hosting activity's intent, not from fragment arguments.
        intent = getActivity().getIntent();
        addPhotoButton = (ExtendedFloatingActionButton) view.findViewById(R.id.fab_jalvedorGallery_addPhoto);

        // jalvedorId and userUploads stay null when the launching intent lacks "jalvedorId".
        // loadPhotos and uploadImages use both.
        if (intent.hasExtra("jalvedorId")) {
            jalvedorId = intent.getStringExtra("jalvedorId");
            userUploads = intent.getStringExtra("jalvedorUserUploads");
        }

        swipeRefresh = view.findViewById(R.id.swipe_refreshLayout_galleryList);
        offset = 0;

        // If open() fails only a toast is shown; later calls still use this same object through
        // getFirst().
        database = new UserDao(getContext());
        selectedUris = new ArrayList<>();
        try {
            database.open();
        } catch (SQLException e) {
            Toast.makeText(getActivity(), "Can't open database.", Toast.LENGTH_SHORT).show();
        }

        // The listeners must exist before the adapter is built at the next steps, because the
        // adapter receives these field values when it is constructed.
        setPreviewListener();
        setDeleteListener();

        // Created before any loadPhotos call; onResume, the scroll listener and refresh all depend
        // on it.
        apiService = ApiClient.getRetrofit().create(ApiService.class);

        placeholderLayout = view.findViewById(R.id.ll_jalvedorGalleryActivity_placeholder);
        scrollView = view.findViewById(R.id.scrollView_photos);
        downloadAllButton = view.findViewById(R.id.btn_jalvedor_downloadAll);

        photoList = view.findViewById(R.id.rv_jalvedorGallery_photos);
        exploreText = view.findViewById(R.id.tv_explore_moments);
        filterSpinner = (Spinner) view.findViewById(R.id.spn_jalvedor_image_filter_array);
        photoList.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.VERTICAL, false));

        // Created here in onCreateView, which runs before onResume, so the clear() in onResume
        // always finds a list.
        photos = new ArrayList<>();
        photoAdapter = new PhotoGalleryAdapter(photos, previewListener, deleteListener, getContext());
        photoList.setAdapter(photoAdapter);

        // Load the next page once the list is scrolled to the bottom
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The bottom is reached when the scroll position equals content height minus
                // viewport height; for example, content 2400 px in a 1600 px view fires at scrollY
                // 800.
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    offset += 10;
                    loadPhotos(offset);
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                offset = 0;
                photos.clear();
                loadPhotos(offset);
                // The spinner is hidden at once; the reload keeps running in the background and
                // fills the list when its response arrives.
                swipeRefresh.setRefreshing(false);
            }
        });

        setupFilterSpinner();
        setAddPhotoListener();
        setDownloadAllListener();
    }

    private void setDownloadAllListener() {
        downloadAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (photos.size() != 0) {
                    for (PhotoGalleryItem photo : photos) {
                        // Each photo becomes its own DownloadManager job, so ten listed photos
                        // start ten separate downloads.
                        downloadImage(photo.getFilename(), photo.getDownloadUrl());
                    }
                }
            }

        });
    }

    private void setAddPhotoListener() {

        addPhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openImagePicker();
            }

        });
    }

    /**
     * Sends a like for one image id; on success the gallery is reloaded from the first page.
     */
    private void sendPhotoLike(int imageId) {

        JSONObject params = new JSONObject();
        try {
            // getFirst() is called twice, once for the service provider id and once for the user
            // id, both from the first stored user.
            params.put("service_provider", database.getFirst().getSpId());
            params.put("image_id", imageId);
            params.put("user_id", database.getFirst().getUserId());

        } catch (JSONException e) {
            // A JSON error is only printed, and the request is still sent with whatever fields
            // were already added.
            e.printStackTrace();
        }

        String stringParams = params.toString();
        // The whole JSON text is encrypted and sent as a plain text body rather than as JSON.
        String encParams = AesEncryptor.encrypt(stringParams, ENCRYPTION_KEY, ENCRYPTION_IV);
        final RequestBody body = RequestBody.create(MediaType.parse("text/plain"), encParams);

        apiService.postPhotoLike(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Callbacks can arrive after the fragment is detached, when getContext() is null
                // and getResources() throws, so late responses are dropped here.
                if (!isAdded()) return;

                if (response.isSuccessful() && response.code() == 200) {
                    try {

                        final String responseStream = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                        final String decryptedResponseStream = CryptoUtils.decrypt(responseStream, ENCRYPTION_KEY, ENCRYPTION_IV);

                        JSONObject object = new JSONObject(decryptedResponseStream);
                        // This endpoint nests the status under "_meta", as the page request does.
                        final String status = object.getJSONObject("_meta").getString("status");

                        if (status.equals("SUCCESS")) {

                            // A successful like clears the list and reloads it from the first
                            // page, where paging starts again.
                            photos.clear();
                            offset = 0;
                            loadPhotos(offset);
                        } else if (status.equals("ERROR")) {

                            final String errorMsg = object.getString("message");
                            // The server's message is shown as given.
                            Toast.makeText(getContext(), String.valueOf(errorMsg), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Wraps one image file as a multipart form field; for example, field "file[0]" with
     * /sdcard/a.jpg sends a part named "file[0]" with filename "a.jpg".
     */
    private MultipartBody.Part buildImagePart(String imagePart, Uri imageUri) {

        File file = new File(imageUri.getPath());
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
        return MultipartBody.Part.createFormData(imagePart, file.getName(), requestFile);
    }

    private void setPreviewListener() {
        // The adapter calls back with the tapped row's position, which indexes into photos.
        previewListener = (view, position) -> onPreviewClick(view, position);
    }

    private void setDeleteListener() {
        deleteListener = (view, position) -> onDeleteClick(view, position);
    }

    private void setupFilterSpinner() {

        // Entries come from the filter array resource; their order must match the positions
        // handled in the switch below.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this.getContext(), R.array.jalvedor_image_filter_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 sorts newest first and position 1 by author; other positions do
                // nothing. Pages loaded later are appended in server order and are not sorted
                // again.
                switch (position) {

                    case 0:
                        // When the spinner reports its first selection before any page has loaded,
                        // the list is empty and sorting is skipped.
                        if (photos.size() == 0) {
                            return;
                        }
                        Collections.sort(photos, PhotoGalleryItem.byDateDescending);
                        photoAdapter.notifyDataSetChanged();
                        break;

                    case 1:
                        if (photos.size() == 0) {
                            return;
                        }
                        Collections.sort(photos, PhotoGalleryItem.byAuthor);
                        photoAdapter.notifyDataSetChanged();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    private void showImagePreview(String urlImage) {
        // The preview layout is inflated without a parent because the dialog below becomes its
        // container.
        View previewImage = getLayoutInflater().inflate(R.layout.image_preview, null);
        // The overlay stays up until Glide reports either success or failure.
        progressDialog.toggleLoading("Loading image ...", true);
        ImageView previewCurrentImage = (ImageView) previewImage.findViewById(R.id.iv_gallery_previewImage);

        Glide.with(getContext())
                .load(urlImage)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progressDialog.toggleLoading(null, false);
                        // Returning false lets Glide go on to apply its usual failure handling to
                        // the view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressDialog.toggleLoading(null, false);
                        // Returning false lets Glide still set the loaded drawable into
                        // previewCurrentImage.
                        return false;
                    }
                })
                .into(previewCurrentImage);

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setView(previewImage);
        final AlertDialog alertDialog = alert.create();

        alertDialog.show();
        // The window exists only once the dialog is shown, so the transparent background is set
        // after show().
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Tapping the image itself is the way to close the preview.
        previewCurrentImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

    }

    /**
     * Uploads the chosen files as one multipart request, then reloads the gallery from the first
     * page.
     */
    private void uploadImages(List<Uri> selectedUris) {

        // The list is emptied and the offset reset here, so after the upload, whether it succeeds
        // or fails, the gallery reloads from the first page.
        photos.clear();
        photoAdapter.notifyDataSetChanged();

        progressDialog.toggleLoading("Uploading image ...", true);

        offset = 0;
        List<MultipartBody.Part> pictures = new ArrayList<>();
        for (int i = 0; i < selectedUris.size(); i++) {
            // Parts are named by index, giving "file[0]", "file[1]" and so on for up to five
            // files.
            pictures.add(buildImagePart("file[" + i + "]", selectedUris.get(i)));
        }

        // jalvedorId is parsed to an int here, so it must be a numeric string; the other arguments
        // are the fixed 59, the user id, "0" and the parts.
        apiService.uploadGalleryMedia(
                SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, 59, Integer.parseInt(jalvedorId), database.getFirst().getUserId(), "0", pictures).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                progressDialog.toggleLoading(null, false);
                loadPhotos(offset);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        final String responseStream = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                        final String decryptedResponseStream = CryptoUtils.decrypt(responseStream, ENCRYPTION_KEY, ENCRYPTION_IV);

                        JSONObject object = new JSONObject(decryptedResponseStream);
                        // Unlike the page and like responses, this one carries "status" at the top
                        // level, not under "_meta".
                        final String status = object.getString("status");

                        if (status.equals("SUCCESS")) {
                            Toast.makeText(getContext(), "Image uploaded successfully!", Toast.LENGTH_LONG).show();
                            photos.clear();
                            // offset was set to 0 before the request, so this reloads the first
                            // page.
                            loadPhotos(offset);
                            progressDialog.toggleLoading(null, false);
                        } else if (status.equals("ERROR")) {
                            final String errorMsg = object.getString("message");
                            Toast.makeText(getContext(), String.valueOf(errorMsg), Toast.LENGTH_LONG).show();
                            progressDialog.toggleLoading(null, false);
                            loadPhotos(offset);
                        }
                        // Both handled statuses have already hidden the overlay and reloaded, so
                        // this return skips the shared tail below.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                // Reached after a parse or decrypt exception, or a non-200 reply: the overlay is
                // hidden and the first page reloaded.
                progressDialog.toggleLoading(null, false);
                loadPhotos(offset);
            }
        });
    }

    /**
     * Hands one download to the system DownloadManager, which shows a notification when it
     * finishes and saves into the public Downloads folder.
     */
    private void downloadImage(String filename, String downloadUrl) {

        DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("File " + filename);
        request.setMimeType(getMimeType(downloadUrl));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The saved name is "fileDownload" + filename + ".jpeg"; for example "a.png" is saved as
        // "fileDownloada.png.jpeg".
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "fileDownload" + filename + ".jpeg");
        downloadManager.enqueue(request);
    }

    /**
     * Uses the text after the last "."; for example ".../photo.png" gives the extension "png",
     * which MimeTypeMap maps to "image/png", or null for an unknown extension.
     */
    public static String getMimeType(String url) {

        String extension = MimeTypeMap.getFileExtensionFromUrl(url.substring(url.lastIndexOf(".")));
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        return mimeType;
    }

    private void loadPhotos(int offset) {
        // Re-read on each load to get the "lastSeenGallery" value used to mark photos as new.
        sharedPrefs = getContext().getSharedPreferences("sharedPrefDataAdmin", Context.MODE_PRIVATE);
        // The offset parameter shadows the field, so the value used is the one passed in by the
        // caller.
        final String BASE_URL_GALLERY = getResources().getString(R.string.api_url) + "mobile/jalvedor/gallery/images/";
        final String GALLERY_FIELDS = "&fields=(id,filename,thumbnail,filesize,published_at,published_by,fullname,avatar)";
        final String GALLERY_LIMIT = "&limit=10&";
        // Example with jalvedorId "7", user id 3 and offset 20:
        // ".../gallery/images/7/3/search?q=(event_id:7,type:0)&fields=(...)&limit=10&offset=20".
        final String url = BASE_URL_GALLERY + jalvedorId + "/" + database.getFirst().getUserId() + "/search?q=(event_id:" + jalvedorId + ",type:0)" + GALLERY_FIELDS + GALLERY_LIMIT + "offset=" + offset;

        apiService.getByUrl(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!isAdded()) return;

                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        final String responseStream = CryptoUtils.readStream(response.body().byteStream(), "UTF-8");
                        final String decryptedResponseStream = CryptoUtils.decrypt(responseStream, ENCRYPTION_KEY, ENCRYPTION_IV);
                        JSONObject object = new JSONObject(decryptedResponseStream);
                        final String status = object.getJSONObject("_meta").getString("status");

                        if (status.equals("SUCCESS")) {
                            JSONObject data = object.getJSONObject("data");
                            String totalPhotos = data.getString("total");
                            // "total" is the server's count for the gallery, not the number of
                            // records in this page.
                            exploreText.setText("Explore " + totalPhotos + " moments");
                            JSONArray records = data.getJSONArray("records");

                            // An empty page leaves the placeholder and list visibility as they
                            // were, so scrolling past the last page changes nothing on screen.
                            if (records.length() > 0) {

                                for (int i = 0; i < records.length(); i++) {
                                    JSONObject eachRecord = records.getJSONObject(i);
                                    String id = eachRecord.getString("id");
                                    String filename = eachRecord.getString("filename");
                                    String thumbnail = eachRecord.getString("thumbnail");
                                    String publishedAt = eachRecord.getString("published_at");
                                    String fullname = eachRecord.getString("fullname");
                                    String publishedBy = eachRecord.getString("published_by");
                                    String urlPrefix = getResources().getString(R.string.url_jalvedor_gallery_preview);
                                    // Preview, download and thumbnail URLs all share the path
                                    // "59/<jalvedorId>/" after their own resource prefix.
                                    String urlElement = "59" + "/" + jalvedorId;
                                    String previewUrl = urlPrefix + urlElement + "/" + filename;
                                    String cdnUrlPrefix = getResources().getString(R.string.url_jalvedor_avatar);
                                    // The avatar URL is the avatar prefix followed directly by the
                                    // publisher's id.
                                    String avatarUrl = cdnUrlPrefix + publishedBy;
                                    String downloadUrlPrefix = getResources().getString(R.string.url_jalvedor_gallery_download);
                                    String downloadUrlElement = "59" + "/" + jalvedorId;
                                    String downloadUrl = downloadUrlPrefix + downloadUrlElement + "/" + filename;
                                    String downloadThumbnailUrlPrefix = getResources().getString(R.string.url_jalvedor_gallery_download);
                                    String downloadThumbnailElement = "59" + "/" + jalvedorId;
                                    // The thumbnail URL uses the download prefix with the
                                    // thumbnail filename, not the preview prefix.
                                    String downloadThumbnailUrl = downloadThumbnailUrlPrefix + downloadThumbnailElement + "/" + thumbnail;

                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                    // A published_at not in "yyyy-MM-dd HH:mm:ss" throws, ending
                                    // the loop; records already added stay in the list, and the
                                    // visibility and add-button updates are skipped.
                                    Date publishedDate = dateFormat.parse(publishedAt);
                                    // "1" is the default when nothing is stored, and it means no
                                    // date to compare, so isNew stays "0".
                                    String lastSeen = sharedPrefs.getString("lastSeenGallery", "1");

                                    // "1" when the gallery was last seen after this photo was published
                                    String isNew = "0";
                                    if (!lastSeen.equals("1")) {
                                        Date lastSeenDate = dateFormat.parse(lastSeen);
                                        if (lastSeenDate.after(publishedDate)) {
                                            isNew = "1";
                                        }
                                    }

                                    // The user id is compared as text with published_by; for
                                    // example user id 3 matches "3" and marks the item as the
                                    // user's own.
                                    boolean isAuthor = String.valueOf(database.getFirst().getUserId()).equals(publishedBy);
                                    PhotoGalleryItem photo = new PhotoGalleryItem(id, filename, fullname, publishedAt, previewUrl, avatarUrl, downloadUrl, downloadThumbnailUrl, isNew, isAuthor);
                                    photos.add(photo);
                                }
                                Log.d("photoGalleryList", photos.toString());
                                photoAdapter.notifyDataSetChanged();

                                if (photos.size() != 0) {
                                    placeholderLayout.setVisibility(View.GONE);
                                    photoList.setVisibility(View.VISIBLE);
                                } else {
                                    placeholderLayout.setVisibility(View.VISIBLE);
                                    photoList.setVisibility(View.GONE);
                                }
                            }

                            // The add button shows only when both the launching intent's
                            // "jalvedorUserUploads" and this response's "confirmed" are "1".
                            String confirmed = object.getString("confirmed");

                            if (userUploads.equals("1")) {
                                if (confirmed.equals("1")) {
                                    addPhotoButton.setVisibility(View.VISIBLE);
                                } else {
                                    addPhotoButton.setVisibility(View.GONE);
                                }
                            } else {
                                addPhotoButton.setVisibility(View.GONE);
                            }

                        } else if (status.equals("ERROR")) {
                            final String errorMsg = object.getString("message");
                            Toast.makeText(getContext(), String.valueOf(errorMsg), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                // This runs for every attached response, including errors, so the adapter always
                // redraws after a load attempt.
                photoAdapter.notifyDataSetChanged();
            }
        });
    }

    private void onPreviewClick(View caller, int position) {
        // The preview opens the full download URL rather than the smaller preview URL.
        String imageUrl = photos.get(position).getDownloadUrl();
        showImagePreview(imageUrl);
    }

    private void onDeleteClick(View caller, int position) {
        // The delete card sends a like for the item's id. Integer.parseInt throws if
        // the id is not numeric.
        sendPhotoLike(Integer.parseInt(photos.get(position).getId()));
    }

    /**
     * Opens the system picker for one or more images; the result arrives in the launcher callback
     * registered in onCreate.
     */
    public void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        pickImageLauncher.launch(Intent.createChooser(intent, "Select Picture"));
    }
}
