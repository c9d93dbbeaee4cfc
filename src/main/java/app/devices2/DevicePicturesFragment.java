/*
 * Shows a device's pictures in a grid and adds new ones taken with the camera. The add button
 * checks camera permission, then launchCamera builds a file path, which sets the static photoPath,
 * and starts the camera with request code 100. onActivityResult then runs ImageUploadTask, which
 * posts that file and the device and company IDs as a multipart form on a worker thread. When the
 * server answers with status OK, submitPictureList posts the uploaded file names for the device,
 * and on success loadDevicePictures refetches and redraws the grid. uploadedNames carries the
 * names between these steps, and deviceDetails, set in onCreateView, supplies the IDs for every
 * request.
 */
package app.devices2;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.util.LoadingDialog;
import app.util.ProgressMultipartEntity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mellazo.starteam.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicePicturesFragment extends Fragment {
    View rootView;
    /**
     * The device JSON read back from the fragment arguments in onCreate; onCreateView takes its
     * "details" object from it.
     */
    JSONObject deviceJson;

    private String imagePath = null;
    private Uri photoUri;
    private PhotoAdapter pictureAdapter = null;
    private ProgressDialog progressDialog;
    private GridView pictureGrid = null;
    static String photoFileName;
    /**
     * Static, so every instance of this fragment shares it; createImageFile sets it and the upload
     * task reads it, so the file uploaded is the last path any instance created.
     */
    static  String photoPath;
    /**
     * Total size of the multipart body in bytes, used as the denominator of the upload percentage.
     */
    long contentLength = 0;
    /**
     * File names sent in the current upload; created in onCreateView, cleared when an upload
     * starts, and cleared again whenever the picture list is reloaded.
     */
    private List<String> uploadedNames = null;
    /**
     * Names of the pictures the server last returned, rebuilt from empty by every
     * loadDevicePictures call.
     */
    private JSONArray pictureList = null;
    /**
     * The "details" object of the device JSON; its "ID" and "FirmaID" go into every request this
     * class makes.
     */
    private JSONObject deviceDetails = null;
    LoadingDialog loadingDialog;

    public DevicePicturesFragment() {
    }

    /** The JSON goes in the arguments, so that a fragment the system re-creates has it too. */
    public DevicePicturesFragment(JSONObject deviceJson) {
        setArguments(AppUtils.jsonArguments(deviceJson));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, which needs deviceJson to find the device details.
        deviceJson = AppUtils.jsonArgument(this);
    }

    /**
     * Runs the multipart upload off the main thread; onPreExecute shows a horizontal progress
     * dialog, progress updates move its bar, and onPostExecute decides from the reply whether to
     * register the picture.
     */
    private class ImageUploadTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... unsued) {
            return uploadFile();
        }

        @SuppressWarnings("deprecation")
        private String uploadFile() {
            Log.d("RestultCode", "resultCode:::"+"intra 3");
            Log.d("devicePictures", "devicePictures:::uploadfile:::"+uploadedNames);
            // Starts from an empty list so only this capture's name is later submitted.
            uploadedNames.clear();
            Log.d("devicePictures", "devicePictures:::uploadfile:::"+uploadedNames);
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(getActivity().getString(R.string.web_url_upload_pictures));
            String responseText = null;

            try {
                MultipartEntity entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {

                    @Override
                    public void onProgress(long progress) {
                        // Turns bytes written into a percentage of contentLength; for example
                        // 512000 of 2048000 bytes publishes 25.
                        publishProgress((int) ((progress / (float) contentLength) * 100));

                    }
                });
                // With no captured path the form is still sent, carrying only the IDs and no image
                // part.
                if(photoPath != null) {
                    File sourceFile = new File(photoPath);

                    // Adding file data to http body
                    Log.d("RestultCode", "resultCode:::"+"intra 4"+photoPath);
                    entity.addPart("image1", new FileBody(sourceFile));
                    Log.d("RestultCode", "resultCode:::"+"intra 5"+photoPath);
                    // Only the bare file name is kept, because submitPictureList sends names, not
                    // paths.
                    uploadedNames.add(sourceFile.getName());
                }
                Log.d("devicePictures", "devicePictures:::uploadfile::add"+uploadedNames);

                // Extra parameters passed to the server
                String deviceId = null;
                String companyId = null;
                // A missing key leaves that ID null and is only logged; the form is still built.
                try {
                    deviceId = deviceDetails.getString("ID");
                    companyId = deviceDetails.getString("FirmaID");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                entity.addPart("companyId",new StringBody(companyId));
                entity.addPart("deviceId", new StringBody(deviceId));
                entity.addPart("username", new StringBody("android"));
                entity.addPart("password", new StringBody("YOUR_PASSWORD"));
                // Read once every part has been added, so the percentage refers to the whole body.
                contentLength = entity.getContentLength();
                httppost.setEntity(entity);

                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();
                // Only a 200 reply body is returned for parsing; any other status becomes a plain
                // message that onPostExecute cannot read as JSON, which sends it down the error
                // branch.
                if (statusCode == 200) {
                    // Server response
                    responseText = EntityUtils.toString(r_entity);

                } else {
                    responseText = "Error occurred! Http Status Code: "
                            + statusCode;
                }

            } catch (ClientProtocolException e) {
                // These exceptions come back as text as well, so onPostExecute handles them
                // through its error branch.
                responseText = e.toString();
            } catch (IOException e) {
                responseText = e.toString();
            }
            return responseText;
        }

        @Override
        protected void onPostExecute(String result) {
            // The fragment may have been detached while the upload ran; without an activity there
            // is nothing to update.
            if (getActivity() == null) return;
            String status = null;
            try {
                // Any reply that is not JSON with a "status" key is treated as status "ERROR".
                JSONObject response = new JSONObject(result);
                status = response.getString("status");
            } catch (JSONException e) {
                status = "ERROR";
                e.printStackTrace();
            }

            Log.e("upload", "Status from server: " + status+":::" + uploadedNames);
            // Only a status of OK, in any letter case, goes on to register the uploaded names;
            // anything else shows a toast and leaves the grid as it was.
            if(status.equalsIgnoreCase("OK")) {
                progressDialog.dismiss();
                submitPictureList();
            } else {
                Toast.makeText(
                        getActivity().getApplicationContext(),
                        "There was an error. Please try again.", Toast.LENGTH_SHORT)
                        .show();
                progressDialog.dismiss();
            }

            super.onPostExecute(result);

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            Log.d("RestultCode", "resultCode:::"+"intra 2");
            progressDialog.setMessage("Upload photo ...");
            // The horizontal style is what lets the percentages from onProgressUpdate show as a
            // bar that starts from 0.
            progressDialog.setProgressStyle(progressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }
    }

    /**
     * Registers the names in uploadedNames as the device's pictures by posting them as JSON to
     * updateDevicePictures; the success handler clears the names and reloads the grid from the
     * server.
     */
    private void submitPictureList() {
        loadingDialog.toggleLoading("Uploading image ...", true);
        loadingDialog.toggleLoading( null, false);

        String equipmentId = null;
        try {
            equipmentId = deviceDetails.getString("ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Builds a body like {"equipmentId":"42","images":["IMG_<timestamp>.jpg"]}; with no names
        // the images array is empty.
        JSONArray jsonArray = new JSONArray();
        for (String picName : uploadedNames) {
            jsonArray.put(picName);
        }
        JSONObject jsonObjectSend = new JSONObject();
        try {
            jsonObjectSend.put("equipmentId", equipmentId);
            jsonObjectSend.put("images", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = getString(R.string.web_url) + "updateDevicePictures";
        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                url, jsonObjectSend,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("imageUpload", "response:::" + response);
                        if (getActivity() == null) return;
                        uploadedNames.clear();
                        loadDevicePictures();
                        loadingDialog.toggleLoading( null, false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                // Without a networkResponse, as on a timeout or lost connection, the handler only
                // hides the loading dialog.
                if (error.networkResponse != null) {
                    if (error.networkResponse.data!= null) {
                        switch (error.networkResponse.statusCode) {
                            // A 400 reply with a body such as {"error":{"message":"..."}} shows
                            // that message as a toast; other status codes only log the body.
                            case 400:
                                try {
                                    String json = new String(error.networkResponse.data, "UTF-8");
                                    Log.d("upload", "statusCode:::" + json);
                                    JSONObject jsonObject = new JSONObject(json);
                                    if (jsonObject.has("error")) {
                                        jsonObject = jsonObject.getJSONObject("error");
                                        if (jsonObject.has("message")) {
                                            String message = jsonObject.getString("message");
                                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                        }
                                    }

                                } catch (UnsupportedEncodingException e1) {
                                    // Couldn't properly decode data to string
                                } catch (JSONException e) {
                                    // returned data is not JSONObject?
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                try {
                                    String json = new String(error.networkResponse.data, "UTF-8");
                                    Log.d("upload", "statusCode:::" + json);
                                } catch (UnsupportedEncodingException e2) {
                                }
                        }
                    }
                }
                loadingDialog.toggleLoading( null, false);
            }
        });
        // 4000 ms first timeout, two retries and a multiplier of 1, which doubles the timeout on
        // each retry: 4000, 8000, then 16000 ms, so at most three attempts.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                4000,
                2,
                1f));
        // Each submission creates its own new request queue.
        Volley.newRequestQueue(getActivity()).add(jsonObjectRequest);
    }

    /**
     * The camera result comes back with request code 100, which onActivityResult turns into an
     * upload.
     */
    private void launchCamera() {
        Log.d("selectedPhotoPosition", "count adapter:::" + pictureAdapter.getCount());

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // getOutputUri creates the target file and, as a side effect, sets the static photoPath
        // that ImageUploadTask later uploads. Without a file the camera is not opened.
        photoUri = getOutputUri(1);
        // Here a null URI means createImageFile could not create the picture folder.
        if (photoUri == null) {
            Toast.makeText(getActivity().getApplicationContext(), "There was an error. Please try again.", Toast.LENGTH_SHORT).show();
            return;
        }
        imagePath = photoUri.getPath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 100);
    }

    /**
     * Fetches getDevicePictures for the device and refills the grid; it also empties
     * uploadedNames, so any names not yet submitted are dropped.
     */
    private void loadDevicePictures() {
        pictureList = new JSONArray();
        Log.d("devicePictures", "devicePictures:::getdevicepic:::"+uploadedNames);
        uploadedNames.clear();
        Log.d("devicePictures", "devicePictures:::getdevicepic:::"+uploadedNames);
        String deviceId = null;
        try {
            deviceId = deviceDetails.getString("ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a device ID no request is made and the grid keeps its current items.
        if (deviceId != null) {
            String url = getString(R.string.web_url) + "getDevicePictures/" + deviceId;
            Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                    url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("imageUpload", "response:::" + response);
                            if (getActivity() == null) return;
                            // Emptied before parsing, so a reply whose status is not "success" or
                            // that holds no pictures leaves the grid empty.
                            pictureAdapter.clear();
                            try {
                                String status = response.getString("status");
                                JSONArray picturesArray = response.getJSONArray("pictures");
                                if (status.equalsIgnoreCase("success") && picturesArray.length() > 0) {
                                    for (int i = 0; i < picturesArray.length(); i++) {
                                        // Slots are numbered from 1; a null slot keeps its number
                                        // and shows the camera placeholder with no picture or URL.
                                        String position = Integer.toString(i + 1);
                                        if (picturesArray.isNull(i)) {
                                            pictureAdapter.add(new PhotoItem(R.drawable.ic_menu_camera, null, position, null, null));
                                        } else {
                                            JSONObject details = picturesArray.getJSONObject(i);
                                            // For example FirmaID 7, DeviceID 42 and Picture a.jpg
                                            // give the pictures base URL followed by 7/42/a.jpg.
                                            String picUrl = getString(R.string.web_url_pictures) + details.getString("FirmaID") + "/" + details.getString("DeviceID") + "/" + details.getString("Picture");
                                            pictureAdapter.add(new PhotoItem(R.drawable.ic_menu_camera, null, position, details.getString("Picture"), picUrl));
                                            pictureList.put(details.getString("Picture"));
                                        }
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Reached even after a JSON error, so items added before the bad entry
                            // are still shown.
                            pictureAdapter.notifyDataSetChanged();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed fetch is only logged; the grid keeps whatever it held before.
                    error.printStackTrace();
                    Log.d("imageUpload", String.valueOf(error.getMessage()));
                }
            });
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    4000,
                    2,
                    1f));
            Volley.newRequestQueue(getActivity()).add(jsonObjectRequest);
        }
    }

    /**
     * Builds a timestamped .jpg path in a folder named after the app on external storage and, for
     * type 1, records it in the static photoPath and photoFileName; only the folder is made on
     * disk here. Any other type returns null and changes neither field.
     */
    private File createImageFile(int type) {
        File outputDirectory = Environment.getExternalStorageDirectory();
        String appDir = getString(R.string.app_name);
        File photoDirectory = new File(outputDirectory + "/" + appDir);
        // mkdirs returns false on failure, which makes this method return null and stops the
        // camera launch.
        if (!photoDirectory.exists()) {
            boolean result = photoDirectory.mkdirs();
            if (!result) {
                Log.d("upload", "Oops! Failed create StarTeam directory");
                return null;
            }
        }
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        File file = null;
        // type 1 requests an image file
        if (type == 1) {
            file = new File(photoDirectory.getPath() + File.separator
                    + ("IMG_" + timeStamp + ".jpg"));
            photoPath = file.getAbsolutePath();
            photoFileName = ("IMG_" + timeStamp + ".jpg");
        }
        return file;
    }

    /**
     * Asks the activity for camera permission under request code 10; the answer arrives later, so
     * the click that asked does not open the camera by itself.
     */
    public void requestCameraPermission() {
        String[] permissions = new String[1];
        permissions[0] = Manifest.permission.CAMERA;
        int requestCode = 10;
        ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.d("RestultCode", "resultCode:22::" + resultCode);
        Log.d("RestultCode", "resultCode:::" + requestCode);
        // 100 is the code launchCamera starts the camera with; only a confirmed capture starts an
        // upload.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("RestultCode", "resultCode:22::" + "intra 1");
                // An AsyncTask instance can run only once, so each capture gets a fresh task.
                new ImageUploadTask().execute();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity().getApplicationContext(), "User cancelled image capture", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 10) {
            // A result carrying code 10, the code requestCameraPermission uses, goes straight to
            // launchCamera.
            launchCamera();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.inventoree_device_settings, container, false);

        // Everything the upload and load paths share is created here, so both paths depend on the
        // view having been created first.
        progressDialog = new ProgressDialog(getActivity());
        loadingDialog = new LoadingDialog(getActivity());
        uploadedNames = new ArrayList<String>();
        Log.d("devicePictures", "devicePictures:::start:::"+uploadedNames);
        pictureList = new JSONArray();
        try {
            // If the arguments hold no "details" object, deviceDetails stays null.
            deviceDetails = deviceJson.getJSONObject("details");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FloatingActionButton addImages = (FloatingActionButton) rootView.findViewById(R.id.addImages);
        addImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without camera permission the click only asks for it and does not open the
                // camera.
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission();
                } else {
                    launchCamera();
                }
            }
        });

        pictureAdapter = new PhotoAdapter(getActivity());
        pictureGrid = (GridView) rootView.findViewById(R.id.gridview);

        pictureGrid.setAdapter(pictureAdapter);
        pictureAdapter.clear();
        // Runs after the adapter and uploadedNames exist, because the reply fills the adapter and
        // this call clears the names.
        loadDevicePictures();

        return rootView;
    }


    /**
     * Asks for storage permission but does not wait for the answer; the file is created right away
     * either way, and null is returned when it cannot be. The file is shared through the app's
     * FileProvider, since a file URI may not leave the app.
     */
    public Uri getOutputUri(int type) {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        }
        File file = createImageFile(type);
        // The authority is the package name plus ".fileprovider", which must match the
        // FileProvider declared for the app or getUriForFile fails.
        return file == null ? null : FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
    }

    /**
     * Asks the activity for storage write permission under request code 9.
     */
    public void requestStoragePermission() {
        String[] permissions = new String[1];
        permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int requestCode = 9;
        ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
    }
}
