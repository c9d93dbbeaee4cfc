/*
 * Binds PhotoItem entries to list rows that show a default drawable, a main image from a bitmap or
 * a URL, and a title. Rows with a description show the main image, and tapping it asks the system
 * to view the image URL. Rows without a description hide the main image.
 */
package app.devices2;

import app.image.ImageLoader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellazo.starteam.R;

public class PhotoAdapter extends ArrayAdapter<PhotoItem> {
    private Typeface typeface;

    public PhotoAdapter(Context context) {
        // Resource 0 is passed because getView inflates its own layout.
        super(context, 0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        ImageView defaultImageView;
        ImageView mainImageView;
        TextView mainTextView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The font is created from assets again on every getView call.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/SEGOEUI.TTF");

        final PhotoItem photo = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.photo_list_item, null);
        }

        // A new holder is built on each call and is not attached to the view, so it only groups
        // the view lookups.
        ViewHolder holder = new ViewHolder();
        holder.defaultImageView = (ImageView) convertView.findViewById(R.id.defaultImage);
        holder.mainImageView = (ImageView) convertView.findViewById(R.id.mainImage);
        holder.mainTextView = (TextView) convertView.findViewById(R.id.mainText);

        holder.defaultImageView.setImageDrawable(this.getContext().getResources().getDrawable(photo.getResourceId()));
        holder.mainImageView.setImageBitmap(photo.getBitmap());
        holder.mainTextView.setText(photo.getTitle());

        holder.mainTextView.setTypeface(typeface);

        // When a URL is set, the main image view is also handed to ImageLoader after the bitmap
        // has been set on it.
        if (photo.getImageUrl() != null) {
            ImageLoader.with(this.getContext())
                    .load(photo.getImageUrl())
                    .into(holder.mainImageView);
        }

        holder.mainImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photo.getDescription() != null) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    // The intent is created with ACTION_SEND but reset to ACTION_VIEW, so it asks
                    // for the image URL to be viewed rather than shared.
                    share.setAction(Intent.ACTION_VIEW);
                    share.setDataAndType(Uri.parse(photo.getImageUrl()), "image/*");

                    getContext().startActivity(share);

                    Log.d("TAG PHOTOS", photo.getImageUrl());
                }
            }
        });

        // Visibility uses the same description test as the click handler, so a hidden image never
        // receives a tap.
        holder.mainImageView.setVisibility(photo.getDescription() == null ? View.GONE : View.VISIBLE);

        return convertView;
    }
}
