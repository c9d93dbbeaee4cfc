/*
 * Shows video entries from a caller-owned list of VideoItem, one RecyclerView card each. Binding
 * loads the thumbnail and the uploader's avatar through Glide, showing placeholder drawables until
 * they arrive and cropping the avatar to a circle, then writes the uploader's full name. Only taps
 * on the item card are forwarded, with the row position, to the OnVideoClickListener given at
 * construction. That listener decides what opening a video does.
 */
package app.jalvedor.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.mellazo.starteam.R;

import app.util.AppUtils;

import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {
    /**
     * Caller's list, not a copy: getItemCount and onBindViewHolder read it directly, so changes
     * must be followed by a notify call.
     */
    private ArrayList<VideoItem> videos;
    private OnVideoClickListener videoClickListener;
    Context context;

    public VideoAdapter (ArrayList<VideoItem> video, OnVideoClickListener onVideoClickListener,Context context) {
        this.videos = video;
        this.videoClickListener = onVideoClickListener;
        this.context = context;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_video, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        VideoItem currentVideo = videos.get(position);
        String avatarUrl = currentVideo.getAvatarUrl();
        String thumbnail = currentVideo.getThumbnailUrl();
        String fullName = currentVideo.getFullName();
        // Long.parseLong needs getFileSize to hold a plain decimal number; any other text throws
        // NumberFormatException during binding.
        AppUtils.humanReadableByteCount(Long.parseLong(currentVideo.getFileSize()), true);

        // asBitmap makes Glide decode a single still frame, so the thumbnail is drawn without
        // animation even when the source is animated.
        Glide.with(context)
                .asBitmap()
                .load(thumbnail).placeholder(R.drawable.placeholder_jalvedor)
                .into(holder.videoThumbnail);

        Glide.with(context)
                .asBitmap()
                .load(avatarUrl).placeholder(R.drawable.ic_person_circle)
                .circleCrop()
                .into(holder.profileImage);

        holder.fullNameText.setText(fullName);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    /**
     * Views are looked up once per inflated card. The listener sits on itemCard rather than on
     * itemView, so only taps landing on that card reach it.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        CardView itemCard;
        ImageView videoThumbnail;
        CardView profileCard;
        ShapeableImageView profileImage;
        TextView fullNameText;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            itemCard = itemView.findViewById(R.id.cv_adapterVideo_item);
            videoThumbnail = itemView.findViewById(R.id.iv_adapterVideo_video);
            profileCard = itemView.findViewById(R.id.cv_adapterVideo_profilePicture);
            profileImage = itemView.findViewById(R.id.iv_adapterVideo_profilePicture);
            fullNameText = itemView.findViewById(R.id.tv_adapterVideo_fullName);

            itemCard.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time and can be RecyclerView.NO_POSITION while the row
            // is being removed.
            videoClickListener.onVideoClick(v, getAbsoluteAdapterPosition());
        }
    }
    public interface OnVideoClickListener {
        void onVideoClick(View view, int position);
    }
}
