/*
 * Renders a ticket's details as an expandable list and downloads its attachments. Each group title
 * in groupList keys a list of JSON rows in childMap. getChildView picks a layout from the group's
 * position, 0 to 5, and fills it from that row's fields. Tapping an attachment name first checks
 * the storage permission. It then builds a download URL from the stored service provider id, the
 * ticket id and the filename, and hands it to the system DownloadManager. The file is saved under
 * the public Downloads directory.
 */
package app.tickets2;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mellazo.starteam.R;

import app.db.UserDao;

import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group order carries meaning. Position 0 is details, 1 description, 2 attachments, 3 affected, 4
 * assignee and 5 dates/SLA, matching the layouts chosen in getChildView.
 */
public class TicketDetailsAdapter extends BaseExpandableListAdapter {
    private final Activity activity;
    private final Context context;
    private final List<String> groupList;
    /**
     * Maps each group title to its child rows. Every title in groupList must have an entry here,
     * because getChild and getChildrenCount read the list without a null check.
     */
    private final HashMap<String, List<JSONObject>> childMap;
    /**
     * Ticket id placed in every attachment download URL this adapter builds.
     */
    private String ticketId;
    /**
     * Looks up a MIME type from the text after the last dot. For example "…/report.pdf" gives
     * ".pdf", then extension "pdf", then its registered type. The result is null when no mapping
     * is known.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url.substring(url.lastIndexOf(".")));
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }
    /**
     * Runs when an attachment label is tapped. attachLayout is the container the labels were added
     * to, and clicked is the tapped label.
     */
    private void downloadAttachment(LinearLayout attachLayout, View clicked) {
        // Each label's id is its index in the attachments array, set in getChildView. Looking it
        // up in the container returns the label whose text is the filename.
        TextView attachTextView = (TextView) attachLayout.findViewById(clicked.getId());
        // Without the permission, a request is shown and nothing is downloaded on this tap.
        if(this.checkStoragePermission()){
            UserDao userDao = new UserDao(context);
            try {
                userDao.open();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // URL is the download base string, then the service provider id, ticket id and
            // filename joined by "/", for example base + "12/345/report.pdf"; the filename is
            // URL-encoded.
            String filePath = context.getString(R.string.api_downloads_attach) + String.valueOf(userDao.getFirst().getSpId()) + "/" + this.ticketId + "/" + Uri.encode(attachTextView.getText().toString());
            this.enqueueDownload(filePath, attachTextView.getText().toString());

            Log.d("cryptTicketId", this.ticketId.toString());
            Log.d("cryptServiceProvider", String.valueOf(userDao.getFirst().getSpId()));
            Log.d("crypt", attachTextView.getText().toString());
        }
    }
    /**
     * Queues a system download of url, titled and saved as filename in the public Downloads
     * directory. The notification stays visible after completion.
     */
    public void enqueueDownload(final String url, final String filename) {

        File dir = new File(Environment.getExternalStorageDirectory()
                + File.separator
                + this.context.getString(R.string.app_name)
        );
        final DownloadManager downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);

        // The filename must resolve inside Downloads. A name such as "../x.pdf" resolves outside
        // it, so the method returns without queueing anything.
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!isInsideDirectory(downloadsDir, filename)) {
            return;
        }

        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.allowScanningByMediaScanner();
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        // The MIME type comes from the URL, not the filename. Both end in the same name, but the
        // URL's name is URL-encoded.
        request.setAllowedOverRoaming(true)
                .setTitle(filename)
                .setMimeType(getMimeType(url))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                .allowScanningByMediaScanner();

        // enqueue returns at once; the download runs in the system service.
        downloadManager.enqueue(request);
    }

    /**
     * Returns true only when base/name, after canonicalisation (resolving ".." and symbolic
     * links), lies under base. If resolving either path fails with an IOException, it returns
     * false.
     */
    private static boolean isInsideDirectory(File base, String name) {
        try {
            // The trailing separator stops a sibling such as ".../Download2/x" from matching the
            // prefix ".../Download".
            String basePath = base.getCanonicalPath() + File.separator;
            return new File(base, name).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * activity is needed separately from context because the permission request must be issued
     * from an Activity.
     */
    public TicketDetailsAdapter(Context context, List<String> groupList, HashMap<String, List<JSONObject>> childMap, String ticketId, Activity activity) {
        this.context = context;
        this.groupList = groupList;
        this.childMap = childMap;
        this.ticketId = ticketId;
        this.activity = activity;
    }

    @Override
    public JSONObject getChild(int groupPosition, int childPosititon) {
        // Resolves the group's title first, then indexes that title's list in childMap.
        return this.childMap.get(this.groupList.get(groupPosition)).get(childPosititon);
    }
    /**
     * Returns true when write access to external storage is already granted. Otherwise it asks the
     * user, with request code 1, and returns false straight away without waiting for the answer.
     */
    public boolean checkStoragePermission(){
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.activity,  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
        else{return true;}
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions only; hasStableIds returns false, so the list does not rely on them
        // across data changes.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Every group is read from the same JSONObject type. Which keys are read depends on the
        // group position.
        JSONObject data = getChild(groupPosition, childPosition);
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // For positions 0 to 5 a fresh row is inflated, so the recycled convertView and any
        // visibility changes it carried are not reused.
        View rowView = convertView;
        switch(groupPosition) {
            case 0:
                rowView = inflater.inflate(R.layout.activity_ticket_details_list_item_details, null);
                break;
            case 1:
                rowView = inflater.inflate(R.layout.activity_ticket_details_list_item_description, null);
                break;
            case 2:
                rowView = inflater.inflate(R.layout.activity_ticket_details_list_item_attachments, null);
                break;
            case 3:
                rowView = inflater.inflate(R.layout.activity_ticket_details_list_item_affected, null);
                break;
            case 4:
                rowView = inflater.inflate(R.layout.activity_ticket_details_list_item_assignee, null);
                break;
            case 5:
                rowView = inflater.inflate(R.layout.activity_ticket_details_list_item_datessla, null);
                break;
        }
        // Any missing key throws a JSONException that is swallowed below. Fields after that point
        // keep their layout defaults, and the row is still returned.
        try {
            if(groupPosition == 0) {
                TextView companyName = (TextView) rowView.findViewById(R.id.company);
                TextView statusName = (TextView) rowView.findViewById(R.id.status);
                TextView typeName = (TextView) rowView.findViewById(R.id.type);
                TextView priorityName = (TextView) rowView.findViewById(R.id.priority);
                TextView categoryName = (TextView) rowView.findViewById(R.id.category);
                TextView subcategoryName = (TextView) rowView.findViewById(R.id.subcategory);
                TextView operationName = (TextView) rowView.findViewById(R.id.operation);
                LinearLayout subcategoryLayout = (LinearLayout) rowView.findViewById(R.id.subcategoryLayout);
                LinearLayout operationLayout = (LinearLayout) rowView.findViewById(R.id.operationLayout);

                CardView statusCard = (CardView) rowView.findViewById(R.id.cv_ticket_details_status);
                CardView priorityCard = (CardView) rowView.findViewById(R.id.cv_ticket_details_priority);

                companyName.setText(data.getString("company_name"));
                // Status and priority colours are colour strings from the data, parsed by
                // Color.parseColor, for example "#f05958".
                statusCard.setCardBackgroundColor(Color.parseColor(data.getString("ticket_status_color")));
                statusName.setText(data.getString("ticket_status_name"));
                typeName.setText(data.getString("ticket_type_name"));

                priorityCard.setCardBackgroundColor(Color.parseColor(data.getString("ticket_priority_color")));
                priorityName.setText(data.getString("ticket_priority_name"));

                // org.json's getString returns the text "null" for a JSON null, so that text marks
                // an absent value, and the field keeps its layout default.
                if(!data.getString("ticket_category_name").equalsIgnoreCase("null"))
                    categoryName.setText(data.getString("ticket_category_name"));

                // Subcategory and operation rows become visible only when a value exists;
                // otherwise they keep the visibility set in the layout.
                if(!data.getString("ticket_subcategory_name").equalsIgnoreCase("null")) {
                    subcategoryName.setText(data.getString("ticket_subcategory_name"));
                    subcategoryLayout.setVisibility(View.VISIBLE);
                }

                if(!data.getString("ticket_operation_name").equalsIgnoreCase("null")) {
                    operationName.setText(data.getString("ticket_operation_name"));
                    operationLayout.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(groupPosition == 1) {
                    TextView description = (TextView) rowView.findViewById(R.id.description);
                    // The description is HTML, so tags are rendered rather than shown as text.
                    description.setText(Html.fromHtml(data.getString("description")));
                    return rowView;
                }

                // attachments
                if(groupPosition == 2) {
                    // attachView holds one label per file; attachLayout is the section that is
                    // shown only when files exist.
                    LinearLayout attachView = (LinearLayout) rowView.findViewById(R.id.attach);
                    LinearLayout attachLayout = (LinearLayout) rowView.findViewById(R.id.attachLayout);
                    // Clears labels before adding new ones, so rebinding the row does not
                    // duplicate them.
                    attachView.removeAllViews();
                    JSONArray attachments = data.getJSONArray("attachments");
                    if(attachments.length() > 0) {
                        attachLayout.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 20,20);
                        // Labels share one LayoutParams instance with a 20px right and bottom
                        // margin.
                        for(int i= 0; i < attachments.length(); i++){
                            JSONObject item = attachments.getJSONObject(i);
                            TextView textView = new TextView(context);
                            textView.setText(item.getString("filename"));
                            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download_storage, 0, 0, 0);
                            textView.setCompoundDrawablePadding(30);
                            textView.setTypeface(Typeface.DEFAULT_BOLD);
                            textView.setTextColor(Color.parseColor("#6B6B6B"));
                            textView.setBackgroundResource(R.drawable.bkg_cardview_attachment);
                            textView.setPadding(30, 30, 30, 30);
                            // The index as view id is what downloadAttachment uses to find the
                            // label's filename again.
                            textView.setId(i);
                            textView.setLayoutParams(params);
                            attachView.addView(textView);
                            // The click passes the container, not the row, so the id lookup
                            // searches only the labels.
                            textView.setOnClickListener(v -> {
                                this.downloadAttachment( attachView, v);
                            });
                        }
                    }
                    return  rowView;
                }


                if(groupPosition == 3) {

                    if(!data.getString("affected_category").equalsIgnoreCase("null")) {

                        TextView affected = (TextView) rowView.findViewById(R.id.affected);
                        TextView affectedLabel = (TextView) rowView.findViewById(R.id.affectedText);
                        CardView colorCard = (CardView) rowView.findViewById(R.id.cv_ticket_details_affected);
                        colorCard.setCardBackgroundColor(Color.parseColor("#f05958"));

                        // Category 1 shows the affected ticket value labelled "Owner", 3 shows it
                        // labelled "Contact", and 2 lists devices. Any other number leaves the row
                        // unfilled.
                        if(Integer.parseInt(data.getString("affected_category")) == 1 || Integer.parseInt(data.getString("affected_category")) == 3) {
                            affected.setText(data.getString("affected_ticket"));

                            if(Integer.parseInt(data.getString("affected_category")) == 1) {
                                affectedLabel.setText("Owner");
                            }

                            if(Integer.parseInt(data.getString("affected_category")) == 3) {
                                affectedLabel.setText("Contact");
                            }
                        }
                        else {
                            if(Integer.parseInt(data.getString("affected_category")) == 2) {
                                JSONArray devices = data.getJSONArray("affected_devices");
                                // Device names are joined with " ,", so ["A","B"] gives "A ,B".
                                // With no devices, the text and label stay as the layout sets
                                // them.
                                String deviceList = "";
                                if(devices.length() > 0) {
                                    for(int i = 0; i < devices.length(); i++){
                                        JSONObject item = devices.getJSONObject(i);
                                        deviceList = (i == 0)?deviceList + item.getString("device_name"):deviceList + " ," + item.getString("device_name");
                                    }

                                    affected.setText(deviceList);
                                    affectedLabel.setText("Devices");
                                }
                            }
                        }
                    }
                }
                else {
                    if(groupPosition == 4) {
                        TextView assignee = (TextView) rowView.findViewById(R.id.adminstrator);
                        CardView colorCard = (CardView) rowView.findViewById(R.id.cv_ticket_details_assignee);
                        colorCard.setCardBackgroundColor(Color.parseColor("#777777"));

                        assignee.setText(data.getString("assignee_name"));
                    }
                    else {
                        if(groupPosition == 5) {
                            TextView created = (TextView) rowView.findViewById(R.id.created);
                            TextView updated = (TextView) rowView.findViewById(R.id.updated);
                            // Dates arrive as "yyyy-MM-dd HH:mm:ss" and are shown as "dd EEE,
                            // HH:mm", a two-digit day, a short weekday name and the time.
                            String createdAt = AppUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "dd EEE, HH:mm", data.getString("created"));
                            created.setText(createdAt);

                            String updated_at = null;
                            // A missing update date hides its view instead of leaving it blank.
                            if(!data.getString("updated").equalsIgnoreCase("null")){
                                updated_at = AppUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "dd EEE, HH:mm", data.getString("updated"));
                                updated.setText(updated_at);
                            }
                            else
                                updated.setVisibility(View.GONE);

                            TextView activeTime = (TextView) rowView.findViewById(R.id.activeTime);
                            if(!data.getString("ticket_active_time").equalsIgnoreCase("null")) {
                                String activeTimeValue =  data.getString("ticket_active_time");
                                // Active time is in seconds; for example "90" becomes 90,000 ms
                                // before formatting.
                                long lValue = Long.parseLong( activeTimeValue ) * 1000;
                                String duration = AppUtils.formatMillisDuration(lValue);
                                activeTime.setText(duration);
                            }
                            else
                                activeTime.setVisibility(View.GONE);

                            TextView sla = (TextView) rowView.findViewById(R.id.sla);
                            LinearLayout slaLayout = (LinearLayout) rowView.findViewById(R.id.slaLayout);
                            if(!data.getString("sla").equalsIgnoreCase("null")) {
                                String slaValue =  data.getString("sla");
                                // SLA is in minutes; for example "90" becomes 90 × 60 × 1000 =
                                // 5,400,000 ms.
                                long lValue = Long.parseLong( slaValue ) * 60 * 1000;
                                String duration = AppUtils.formatMillisDuration(lValue);
                                sla.setText(duration);
                                slaLayout.setVisibility(View.VISIBLE);
                            }

                            TextView resolved = (TextView) rowView.findViewById(R.id.resolved);
                            LinearLayout resolvedLayout = (LinearLayout) rowView.findViewById(R.id.resolvedLayout);
                            if(!data.getString("resolved").equalsIgnoreCase("null")) {
                                String resolvedAt = AppUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "dd EEE, HH:mm", data.getString("resolved"));
                                resolved.setText(resolvedAt);
                                resolvedLayout.setVisibility(View.VISIBLE);
                            }

                            TextView estimatedEffort = (TextView) rowView.findViewById(R.id.estimatedEffort);
                            if(!data.getString("estimated_effort").equalsIgnoreCase("null")) {
                                // Estimated effort and intervention are passed as raw strings to
                                // formatHoursMinutes; each view is hidden when the value is
                                // absent.
                                String estimatedTime = AppUtils.formatHoursMinutes(data.getString("estimated_effort"));
                                estimatedEffort.setText(estimatedTime);
                            }
                            else
                                estimatedEffort.setVisibility(View.GONE);

                            TextView estimatedTimeOfInt = (TextView) rowView.findViewById(R.id.estimatedTimeOfInt);
                            if(!data.getString("estimated_intervention").equalsIgnoreCase("null")) {
                                String estimatedTimeOfInter = AppUtils.formatHoursMinutes(data.getString("estimated_intervention"));
                                estimatedTimeOfInt.setText(estimatedTimeOfInter);
                            }
                            else
                                estimatedTimeOfInt.setVisibility(View.GONE);
                        }
                    }

                }
            }

        } catch (JSONException e) {}

        // Positions 1 and 2 return early; every other position ends here, including rows whose
        // filling stopped at a JSONException.
        return rowView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts the rows stored under the group's title; this is usually one row per group.
        return this.childMap.get(this.groupList.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groupList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groupList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String group = (String)getGroup(groupPosition);
        // Group headers are reused when possible; only the title text changes per position.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.activity_ticket_details_group, null);
        }
        TextView item = (TextView) convertView.findViewById(R.id.listHeader);
        item.setText(group);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Returning false tells the list that ids may change, because they are just positions.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows report as selectable. Attachment taps are handled by each label's own listener.
        return true;
    }


}
