/*
 * Binds DeviceItem records to list rows built from the inventoree_device_list_item layout. For
 * each row, getView reuses a recycled view or inflates one, looks up its child views and applies a
 * text font and an icon font from assets. It then turns the item's numeric type code into an icon
 * string and fills the equipment, group, user and extra text. A status icon is colored, and
 * sometimes blinked, according to how long ago the device last communicated; connectionStatus
 * derives that from the item's timestamp and the current clock.
 */
package app.devices2;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mellazo.starteam.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DeviceListAdapter extends ArrayAdapter<DeviceItem> {
    /**
     * Both fonts are reloaded from assets on every getView call and kept here only until the next
     * call overwrites them.
     */
    private Typeface iconFont, textFont;
    public DeviceListAdapter(Context context) {
        super(context, 0);
    }
    /**
     * Delegates to ArrayAdapter.add, which appends the item at the end of the list.
     */
    public void addItem(DeviceItem item) {
        add(item);
    }
    /**
     * Holds a row's child views; getView builds a new one on every call and never stores it on the
     * row, so the lookups run again for recycled rows too.
     */
    static class DeviceViewHolder {
        TextView iconView;
        TextView statusIconView;
        TextView equipmentView;
        TextView loggedUserView;
        TextView groupView;
        TextView othersView;
        TextView loggedUserIconView;
        TextView groupIconView;
    }
    @Override
    public long getItemId(int position) { return position; }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String lastCommunication, group_string, logged_user_string;
        int imageResource;
        int type;
        DeviceItem item = getItem(position);
        textFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/SEGOEUI.TTF");
        iconFont= Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf");
        DeviceViewHolder holder;
        // Only a missing view triggers inflation; a recycled row keeps its old views, and the
        // fields below are set again for the new item.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.inventoree_device_list_item, null);
        }
        holder = new DeviceViewHolder();
        holder.iconView = (TextView) convertView.findViewById(R.id.equipmentIcon);
        holder.statusIconView = (TextView) convertView.findViewById(R.id.equipmentStatusIcon);
        holder.equipmentView = (TextView) convertView.findViewById(R.id.equipment);
        holder.loggedUserView = (TextView) convertView.findViewById(R.id.loggedUser);
        holder.groupView = (TextView) convertView.findViewById(R.id.group);
        holder.othersView = (TextView) convertView.findViewById(R.id.others);
        holder.loggedUserIconView = (TextView) convertView.findViewById(R.id.loggedUserIcon);
        holder.groupIconView = (TextView) convertView.findViewById(R.id.groupIcon);
        //set Font
        holder.equipmentView.setTypeface(textFont);
        holder.loggedUserView.setTypeface(textFont);
        holder.groupView.setTypeface(textFont);
        holder.othersView.setTypeface(textFont);
        holder.loggedUserIconView.setTypeface(iconFont);
        holder.groupIconView.setTypeface(iconFont);
        holder.equipmentView.setSelected(true);

        // The type arrives as a string and must hold an integer, or Integer.parseInt throws
        // NumberFormatException; for example "12" becomes 12 and selects the tablet icon.
        type = Integer.parseInt(item.getType());
        lastCommunication = item.getLastCommunication();
        Log.d("typetype",""+type);

        // Codes without a case, such as 6, fall to the default and show the desktop icon, the same
        // as code 1.
        switch (type) {
            case 1:
                imageResource = R.string.icon_desktop;
                break;
            case 2:
                imageResource = R.string.icon_laptop;
                break;
            case 3:
                imageResource = R.string.icon_server;
                break;
            case 4:
                imageResource = R.string.icon_print;
                break;
            case 5:
                imageResource = R.string.icon_wifi;
                break;
            case 11:
                imageResource = R.string.icon_mobile;
                break;
            case 12:
                imageResource = R.string.icon_tablet;
                break;
            case 55:
                imageResource = R.string.icon_hdd;
                break;
            case 71:
                imageResource = R.string.icon_keyboard;
                break;
            case 87:
                imageResource = R.string.icon_tv;
                break;
            default:
                imageResource = R.string.icon_desktop;
                break;
        }
        // setText with a resource id loads that string, which is then drawn in the icon font set
        // on the next line.
        holder.iconView.setText(imageResource);
        holder.iconView.setTypeface(iconFont);
        holder.statusIconView.setTypeface(iconFont);


        // Fades from fully opaque to transparent in 500 ms, then reverses and repeats without end,
        // so one full blink takes one second.
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500); //You can manage the blinking time with this parameter
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);

        // A recycled row may still pulse for the device it showed before.
        holder.statusIconView.clearAnimation();
        // Agentless devices never show a status icon; other devices show one only when
        // connectionStatus returns one of the five known states.
        if(!item.getAgentType().equalsIgnoreCase("agentless")) {
            holder.statusIconView.setVisibility(View.VISIBLE);
            // connectionStatus reads the current clock on each call and is called again for each
            // test, so a timestamp right at a threshold can give different answers between tests.
            if ("active_pulsate".equalsIgnoreCase(connectionStatus(lastCommunication))) {
                holder.statusIconView.setTextColor(getContext().getResources().getColor(R.color.pulsate_green));
                holder.statusIconView.startAnimation(anim); // starts pulsating
            } else if ("active".equalsIgnoreCase(connectionStatus(lastCommunication))) {
                holder.statusIconView.setTextColor(getContext().getResources().getColor(R.color.pulsate_green));
            } else if("problem".equalsIgnoreCase(connectionStatus(lastCommunication))) {
                holder.statusIconView.setTextColor(getContext().getResources().getColor(R.color.pulsate_blue));
            } else if("danger".equalsIgnoreCase(connectionStatus(lastCommunication))){
                holder.statusIconView.setTextColor(getContext().getResources().getColor(R.color.pulsate_red));
            } else if("danger_pulsate".equalsIgnoreCase(connectionStatus(lastCommunication))) {
                holder.statusIconView.startAnimation(anim); // starts pulsating
                holder.statusIconView.setTextColor(getContext().getResources().getColor(R.color.pulsate_red));
            } else {
                // Reached when connectionStatus returns null, as for an empty or all-zero
                // timestamp or an age exactly on a threshold.
                holder.statusIconView.setVisibility(View.GONE);
            }
        } else {
            holder.statusIconView.setVisibility(View.GONE);
        }
        Log.d("lastCommunications", connectionStatus(lastCommunication) + ":::" + lastCommunication);

        // An empty value or the literal text "null", in any letter case, is shown as "n/a"; the
        // group below follows the same rule.
        logged_user_string = item.getLoggedUser();
        if(logged_user_string.equalsIgnoreCase("")||logged_user_string.equalsIgnoreCase("null"))
            logged_user_string = "n/a";
        group_string = item.getGroup();
        if(group_string.equalsIgnoreCase("") || group_string.equalsIgnoreCase("null"))
            group_string = "n/a";

        holder.equipmentView.setText(item.getEquipment());
        holder.groupView.setText(group_string);
        holder.othersView.setText(item.getOthers());
        holder.loggedUserView.setText(logged_user_string);

        // Returns the row that was filled, whether it was newly inflated or recycled.
        return convertView;
    }
    /**
     * Classifies the age in seconds of a "yyyy-MM-dd HH:mm:ss" timestamp: under 2 hours (7200) is
     * active_pulsate, 2 hours to 1 day (86400) is active, 1 to 7 days (604800) is problem, 7 to 30
     * days (2592000) is danger, and beyond that is danger_pulsate. For example, a timestamp 3
     * hours old gives diff 10800 and "active".
     */
    private String connectionStatus(String item_lastConnection){
        String status = null;
        // An empty string or the all-zero date skips the calculation and leaves status null.
        if(item_lastConnection.equalsIgnoreCase("") || item_lastConnection.equalsIgnoreCase("0000-00-00 00:00:00")) {

        } else {
            Calendar calendar = Calendar.getInstance();
            try {
                // SimpleDateFormat uses the device's default time zone, so the stored timestamp is
                // read as local time.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(item_lastConnection);
                calendar.setTime(date);
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
            // If parsing failed, the calendar still holds the current time, so diff is about 0 and
            // the result is active_pulsate.
            long time1 = calendar.getTimeInMillis();
            //get time now
            long time2 = System.currentTimeMillis();
            //get the difference in time in seconds
            long diff = (time2 - time1) / 1000;
            Log.d("lastCommunication",diff+":::"+time2+":::"+time1);
            // Ages exactly equal to a threshold match no branch and return null; a future
            // timestamp gives a negative diff and counts as active_pulsate.
            if(diff < 7200) {
                status = "active_pulsate";
            } else if(diff > 7200 && diff < 86400) {
                status = "active";
            } else if(diff > 86400 && diff < 604800) {
                status = "problem";
            } else if(diff > 604800 && diff < 2592000) {
                status = "danger";
            } else if(diff > 2592000) {
                status = "danger_pulsate";
            }
        }
        return status;
    }
}
