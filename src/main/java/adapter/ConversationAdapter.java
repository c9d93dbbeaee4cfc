/*
 * Binds conversation items to recycled list rows. getView inflates the row layout only when no
 * view is passed in, and caches the row's child views in a ViewHolder stored as the view's tag. It
 * then fills sender, subject, message, a reformatted time, and a "to:" line joined from the
 * receivers. It also sets an unread dot, a direction or trash icon with a matching circle colour,
 * and an attachment count.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.mellazo.starteam.R;

import app.util.AppUtils;

import org.json.JSONException;

public class ConversationAdapter extends ArrayAdapter<ConversationItem> {

    /**
     * Both typefaces are reloaded from assets on every getView call; iconFont renders the glyph
     * text in circle, icon and attachIcon.
     */
    private Typeface textFont, iconFont;

    public ConversationAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default row view.
        super(context, 0);
    }

    public void addItem(ConversationItem object) {
        // Delegates to ArrayAdapter.add, which by default also notifies attached list views of the
        // change.
        super.add(object);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final ConversationItem conversation = getItem(position);
        View rowView = convertView;
        ViewHolder viewHolder = null;
        textFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/SEGOEUI.TTF");
        iconFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf");
        // Check if an existing view is being reused, otherwise inflate the view
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.conversations_row, null);
            // Cache view fields into the holder
            TextView circle = rowView.findViewById(R.id.circle);
            TextView icon = rowView.findViewById(R.id.icon);
            TextView senderName = rowView.findViewById(R.id.sender_name);
            TextView date = rowView.findViewById(R.id.date);
            TextView receiverName = rowView.findViewById(R.id.receiver_name);
            TextView subject = rowView.findViewById(R.id.subject);
            TextView message = rowView.findViewById(R.id.tv_conversation_message);
            TextView attach = rowView.findViewById(R.id.attach);
            TextView attachIcon = rowView.findViewById(R.id.attachIcon);
            ImageView unreadIcon = rowView.findViewById(R.id.iv_unread);
            LinearLayout attachLayout = rowView.findViewById(R.id.attachLayout);
            // Store the holder in the row view's tag
            rowView.setTag(new ViewHolder(circle, icon, senderName, date, receiverName, subject,
                    message, unreadIcon, attach, attachIcon, attachLayout));
        }
        // Fill data
        Object tag = rowView.getTag();
        // If the reused view's tag is not a ViewHolder, viewHolder stays null and the row is
        // returned without being filled.
        if (tag instanceof ViewHolder) {
            viewHolder = (ViewHolder) tag;
        }

        if (conversation != null && viewHolder != null) {
            viewHolder.senderName.setText(conversation.senderName);
            viewHolder.subject.setText(conversation.subject);
            viewHolder.message.setText(conversation.message);
            // The fixed "th" suffix is added whatever the day number is.
            viewHolder.date.setText(AppUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "HH:mm MMMM d",
                    conversation.date) + "th");
            String receivers = "to: ";
            viewHolder.receiverName.setText(receivers);
            Log.d("StringsArrays", "elements + " + conversation.receivers);
            // Each receiver element's toString is joined after "to: " with "; ", so receivers "a"
            // and "b" give "to: a; b". An element that throws JSONException is only logged and
            // left out.
            for (int i = 0; i < conversation.receivers.length(); i++) {
                try {
                    String element = conversation.receivers.get(i).toString();
                    Log.d("StringsArrays", "elements + " + element);
                    if (i == 0) {
                        receivers = receivers + element;
                    } else {
                        receivers = receivers + "; " + element;
                    }
                    // Set before the loop too, so with no receivers a recycled row shows "to: ".
                    viewHolder.receiverName.setText(receivers);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (conversation.unread.equals("1")) {
                viewHolder.unreadIcon.setImageResource(R.drawable.ic_red_dot);
            } else {
                viewHolder.unreadIcon.setImageResource(R.drawable.ic_green_dot);
            }
            // The direction icon and colour are chosen first.
            if (conversation.inbox.equalsIgnoreCase("1")) {
                viewHolder.icon.setText(R.string.icon_inbox);
                viewHolder.circle.setTextColor(ContextCompat.getColor(getContext(), R.color.color_conversation_inbox));
            } else {
                viewHolder.icon.setText(R.string.icon_level_up);
                viewHolder.circle.setTextColor(ContextCompat.getColor(getContext(), R.color.color_conversation_send));
            }
            // The trash check runs after the inbox check, so a trashed conversation always shows
            // the trash icon and colour, whatever its inbox flag.
            if (conversation.trash.equalsIgnoreCase("1")) {
                viewHolder.icon.setText(R.string.icon_trash);
                viewHolder.circle.setTextColor(ContextCompat.getColor(getContext(), R.color.color_conversation_trash));
            }

            // The layout shows only for attachments. The count shows as e.g. "3 " for three
            // attachments.
            if (conversation.attachments.length() > 0) {
                viewHolder.attach.setText(conversation.attachments.length() + " ");
                viewHolder.attachLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.attachLayout.setVisibility(View.GONE);
            }

            // The icon font is set on every bind because these views show glyph text from the icon
            // font.
            viewHolder.circle.setTypeface(iconFont);
            viewHolder.icon.setTypeface(iconFont);
            viewHolder.attachIcon.setTypeface(iconFont);
        }
        return rowView;
    }

    /**
     * Holds the views looked up once per inflated row, so a recycled row can be filled without
     * repeating findViewById.
     */
    public static class ViewHolder {
        public final TextView circle, senderName, date, receiverName, subject,
                icon, message, attach, attachIcon;
        public final ImageView unreadIcon;
        public final LinearLayout attachLayout;

        public ViewHolder(TextView circle, TextView icon, TextView senderName, TextView date,
                          TextView receiverName, TextView subject, TextView message,
                          ImageView unreadIcon, TextView attach, TextView attachIcon,
                          LinearLayout attachLayout) {
            this.circle = circle;
            this.icon = icon;
            this.senderName = senderName;
            this.date = date;
            this.receiverName = receiverName;
            this.subject = subject;
            this.message = message;
            this.unreadIcon = unreadIcon;
            this.attach = attach;
            this.attachIcon = attachIcon;
            this.attachLayout = attachLayout;
        }
    }

}
