/*
 * Shows gallery photos in a RecyclerView, with one inflated card for each PhotoGalleryItem in the
 * list passed in. The adapter keeps a reference to that list and does not copy it. Binding loads
 * the large image with a cross-fade and the author avatar cropped to a circle through Glide. It
 * also writes the author and a relative age from formatTimeAgo, and shows or hides the new-photo
 * badge and delete button from item fields. A tap on the download card hands the item's URL to the
 * system DownloadManager and marks that card as done. Taps on the card body or the delete button
 * reach the two caller-supplied listeners along with the row position.
 */
package app.jalvedor.gallery;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.mellazo.starteam.R;

import app.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PhotoGalleryAdapter extends RecyclerView.Adapter <PhotoGalleryAdapter.PhotoViewHolder> {
    /**
     * The caller's own list: getItemCount follows its size and onBindViewHolder indexes into it,
     * so it must only change together with a matching notify call on this adapter.
     */
    private ArrayList<PhotoGalleryItem> items;
    private OnItemClickListener itemClickListener;
    private OnDeleteListener deleteListener;
    /**
     * Used for the Glide loads in onBindViewHolder and for the DownloadManager lookup in
     * startDownload.
     */
    Context context;

    public PhotoGalleryAdapter(ArrayList<PhotoGalleryItem> items, PhotoGalleryAdapter.OnItemClickListener itemClickListener, OnDeleteListener deleteListener, Context context) {
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.deleteListener = deleteListener;
        this.context = context;
    }

    @NonNull
    @Override
    public PhotoGalleryAdapter.PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_photo_gallery, parent, false);
        return new PhotoGalleryAdapter.PhotoViewHolder(view);
    }

    /**
     * Takes the text from the last dot onward, lets MimeTypeMap strip it to a bare extension, then
     * maps that extension to a type. For example, "a/b.jpg" gives ".jpg", then "jpg", then
     * "image/jpeg". An extension MimeTypeMap does not know yields null. The url needs a dot for
     * the substring step.
     */
    public static String getMimeType(String url) {
        String type = null;
        int lastIndex = url.lastIndexOf(".");
        String extension = url.substring(lastIndex);
        String extensionType = MimeTypeMap.getFileExtensionFromUrl(extension);
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionType);
        return type;
    }

    /**
     * Queues the file with the system DownloadManager, which downloads outside the app and posts a
     * notification when done. The file is saved in the public Downloads folder as "fileDownload" +
     * filename + ".jpeg", whatever its source type, and the request's MIME type comes from
     * getMimeType. After enqueueing, the card shows a green check and is disabled so the row
     * cannot queue a second download until onBindViewHolder resets it.
     */
    private void startDownload(String downloadUrl, PhotoGalleryItem selectedItem, PhotoViewHolder holder, View view) {
        DownloadManager downloadmanager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("File " + selectedItem.getFilename());
        request.setMimeType(getMimeType(downloadUrl));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "fileDownload" + selectedItem.getFilename() + ".jpeg");
        downloadmanager.enqueue(request);
        holder.downloadIcon.setImageResource(R.drawable.ic_checked_green);
        holder.downloadCard.setEnabled(false);
    }

    @Override
    public void onBindViewHolder(PhotoGalleryAdapter.PhotoViewHolder holder, int position) {
        PhotoGalleryItem currentItem = items.get(position);
        String author = currentItem.getAuthor();
        String date = currentItem.getDate();
        String downloadUrl = currentItem.getDownloadUrl();
        String avatarUrl = currentItem.getAvatarUrl();
        String bigImageUrl = currentItem.getImageUrl();
        String newFlag = currentItem.getNewFlag();
        boolean deletable = currentItem.isDeletable();
        // The large image goes in the main view and the avatar in the round icon.
        Glide.with(context)
                .load(bigImageUrl)
                .transition(DrawableTransitionOptions.withCrossFade(500))
                .into(holder.photoImage);
        Glide.with(context)
                .asBitmap()
                .load(avatarUrl).placeholder(R.drawable.ic_person_circle)
                .circleCrop()
                .into(holder.avatarImage);

        holder.authorText.setText(author);
        // The item's date string must follow the "yyyy-MM-dd HH:mm:ss" pattern that formatTimeAgo
        // parses.
        holder.dateText.setText(formatTimeAgo(date));

        // The badge shows only when the flag is exactly the string "0"; every other value hides
        // it. equals is called on the flag, so it must be non-null.
        if(newFlag.equals("0")){
            holder.newPhotoCard.setVisibility(View.VISIBLE);
        } else {
            holder.newPhotoCard.setVisibility(View.GONE);
        }

        // Only deletable items show the delete card; its clicks go through PhotoViewHolder.onClick
        // to deleteListener.
        CardView deleteView = holder.deleteCard;
        if(deletable) {
            deleteView.setVisibility(View.VISIBLE);
        } else {
            deleteView.setVisibility(View.GONE);
        }

        // A recycled card may still show another photo's finished download.
        holder.downloadIcon.setImageResource(R.drawable.ic_download);
        holder.downloadCard.setEnabled(true);
        // The lambda captures this bind's item, URL and holder, so a click always acts on the
        // photo bound to the holder last; each rebind replaces the listener.
        holder.downloadCard.setOnClickListener(view -> startDownload(downloadUrl,currentItem,holder,view));
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into text such as "5m ago". The millisecond gap
     * picks the unit: under a minute gives seconds, under an hour minutes, under a day hours,
     * otherwise days. The count in that unit comes from AppUtils.timeBetween. Example: a 90-minute
     * gap is 5,400,000 ms. That is at least HOUR_IN_MILLIS (3,600,000) but under DAY_IN_MILLIS, so
     * the hour branch runs and the text ends in "h ago".
     */
    public String formatTimeAgo(String date) {
        // Parse due date string into a Date object
        Date today = Calendar.getInstance().getTime();//getting date
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // Formatting the current time and parsing it back with the same pattern drops its
        // milliseconds, so both Dates have whole-second precision.
        String currentTime = formatter.format(today.getTime());

        Date currentDate = null;
        Date dueDate = null;

        // If parsing fails, the exception is swallowed and the Date that failed stays null when it
        // is handed to AppUtils.timeBetween.
        try {
            currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(currentTime);
            dueDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
        } catch (ParseException e) {
        }

        // Calculate the time difference between the due date and the current date
        long diffInMillies = AppUtils.timeBetween(dueDate, currentDate, TimeUnit.MILLISECONDS);
        String unit = "";
        long diff = 0;

        if (diffInMillies < DateUtils.MINUTE_IN_MILLIS) {
            diff = AppUtils.timeBetween(dueDate, currentDate, TimeUnit.SECONDS);
            unit = "s ";
        } else if (diffInMillies < DateUtils.HOUR_IN_MILLIS) {
            diff = AppUtils.timeBetween(dueDate, currentDate, TimeUnit.MINUTES);
            unit = "m ";
        } else if (diffInMillies < DateUtils.DAY_IN_MILLIS) {
            diff = AppUtils.timeBetween(dueDate, currentDate, TimeUnit.HOURS);
            unit = "h ";
        } else {
            diff = AppUtils.timeBetween(dueDate, currentDate, TimeUnit.DAYS);
            unit = "d ";
        }
        String ago = diff + unit + "ago";
        return String.valueOf(ago);
    }

    /**
     * Looks up each card's views once, when the card is inflated, so binding does not search the
     * view tree again. A single OnClickListener serves both the whole card and its delete button.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView itemCard;
        CardView newPhotoCard;
        CardView deleteCard;
        ImageView photoImage;
        CardView downloadCard;
        TextView authorText;
        TextView dateText;
        ImageView downloadIcon;
        ImageView avatarImage;

        public PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            itemCard = itemView.findViewById(R.id.cv_jalvedor_galleryItem);
            newPhotoCard = itemView.findViewById(R.id.cv_jalvedor_newPhoto);
            deleteCard = itemView.findViewById(R.id.cv_jalvedor_delete);
            photoImage = itemView.findViewById(R.id.iv_jalvedor_photoGallery);
            downloadCard = itemView.findViewById(R.id.cv_jalvedor_downloadImage);
            authorText = itemView.findViewById(R.id.tv_jalvedor_imageAuthor);
            dateText = itemView.findViewById(R.id.tv_jalvedor_imageDate);
            downloadIcon = itemView.findViewById(R.id.iv_jalvedor_downloadImage);
            avatarImage = itemView.findViewById(R.id.iv_adapterPhotoGallery_icon);

            deleteCard.setOnClickListener(this);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) { //Comprovar clic botó o item adapter
            // Dispatch goes by view identity: the delete card goes to deleteListener, and any
            // other click, meaning the card itself, goes to itemClickListener. The position is
            // read at click time, so it follows moves since binding; it is
            // RecyclerView.NO_POSITION while the row has no adapter position.
            if (v == deleteCard) {
                deleteListener.onDelete(v, getAbsoluteAdapterPosition());
            } else {
                itemClickListener.onItemClick(v, getAbsoluteAdapterPosition());
            }
        }

    }

    /**
     * Implemented by the hosting screen; it receives the clicked view and the row's adapter
     * position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnDeleteListener {
        void onDelete(View view, int position);
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
}
