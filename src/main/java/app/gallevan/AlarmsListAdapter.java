/*
 * Turns grouped alarm data into rows of an expandable list. Group rows show the upper-cased label,
 * the number of alarms and a background color chosen by group position. Child rows read the alarm
 * JSON and show its type name, its value with unit and hardware identifier, and its creation time
 * reformatted for display. The caller's label list and map are held as passed, and every lookup
 * goes from position to label, then from label to list.
 */
package app.gallevan;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.mellazo.starteam.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmsListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<String> groupNames; 
	private HashMap<String, List<JSONObject>> childrenByGroup;
	private Typeface fontAwesome;
	private Typeface fontSegoe;
	private Typeface fontSegoeBold;
	
	/**
	 * The three typefaces are loaded from assets once, here, and reused for every row.
	 */
	public AlarmsListAdapter(Context context, List<String> labels, 
			HashMap<String, List<JSONObject>> children) {
		this.context = context;
		this.groupNames = labels;
		this.childrenByGroup = children;
		
		//loading fonts from assets
		fontSegoe = Typeface.createFromAsset(context.getAssets() , "fonts/SEGOEUI.TTF");
		fontSegoeBold = Typeface.createFromAsset(context.getAssets() , "fonts/SEGUISB.TTF");
		fontAwesome = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
	}
	
	@Override
	public JSONObject getChild(int groupPosition, int childPosititon) {
		return this.childrenByGroup.get(this.groupNames.get(groupPosition)).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// IDs are plain positions; hasStableIds returns false, so the list does not rely on them
		// across data changes.
		return childPosition;
	}

	@Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final JSONObject child = getChild(groupPosition, childPosition);
 
        //getting child view and setting values and icon
        String childText = null, hardwareText = null, dateText=null, valueText = null, isDynamic=null;
        // Fields are read in order. If one is missing, the stack trace is printed, and that field
        // and the later ones keep their earlier values, so the row can show partial or null text.
        try {
			childText = child.getString("type_name");
			valueText = child.getString("value_numeric");
			String sign = child.getString("sign");
			dateText = child.getString("created");
			hardwareText = child.getString("hardware_identifier");
			isDynamic = child.getString("dinamic");
			
			//replace oC with degree symbol
			if (sign.equalsIgnoreCase("oC"))
				sign = "\u00B0C";
			
			//append the sign to the numeric value
			valueText += sign;
			
			//adding hardware identifier if exists
			if (!hardwareText.equalsIgnoreCase("null")){
				// A JSON null comes back from getString as the text "null", so that text means
				// there is no identifier to prepend. For example, value_numeric "45" and sign "oC"
				// give "45°C", and hardware_identifier "X1" then gives "X1 45°C".
				valueText = hardwareText + " " + valueText;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        
       

        //passing date 2 format
        DateFormat format = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
		Date myDate = null;
		try {
			// The pattern's single-letter month and day fields parse both one- and two-digit
			// months and days in the "created" text. A missing one leaves myDate null.
			myDate = dateText == null ? null : format.parse(dateText);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A date that could not be read is shown as received.
		if (myDate != null) {
		long timeInMilliseconds = myDate.getTime();
		
        // The same instant is formatted twice, giving "on <day> <short month> <year> at
        // <hour>:<minute>" in the default locale and time zone.
        dateText = "on " +  getFormatedTime(timeInMilliseconds,"dd MMM yyyy") + " at " + getFormatedTime(timeInMilliseconds,"HH:mm");
		}
        
        // A recycled row is reused; a new one is inflated only when none is passed in.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.gallevan_alarms_list_item, null);
        }       
        
        TextView icon = (TextView) convertView.findViewById(R.id.childIcon);
        TextView item = (TextView) convertView.findViewById(R.id.childItem);
        TextView value = (TextView) convertView.findViewById(R.id.childItemValue);
        TextView date = (TextView) convertView.findViewById(R.id.childItemDate);

        // The value line is shown only when dinamic is "1"; otherwise, or when it is missing, it is
        // GONE and takes no space.
        item.setText(childText);
        value.setText(valueText);
        date.setText(dateText);
        
        //hide the value if not dynamic 
        if ("1".equalsIgnoreCase(isDynamic))
        	value.setVisibility(View.VISIBLE);
        else value.setVisibility(View.GONE);
        
       //add fonts
        item.setTypeface(fontSegoe);
        value.setTypeface(fontSegoe);
        date.setTypeface(fontSegoe, Typeface.ITALIC);      
        icon.setTypeface(fontAwesome);       
                             
        return convertView;
    }

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.childrenByGroup.get(this.groupNames.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groupNames.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groupNames.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.gallevan_alarms_list_group, null);
        }
        // Positions 0 to 3 follow the Info, Minor, Major and Critical order the fragment builds;
        // any other position gets the default color.
        int colorScheme = 0;
        //decide the color based on the group
        switch (groupPosition){
        case 0: colorScheme = R.color.info_alarms;
        break;
        case 1: colorScheme = R.color.minor_alarms;
        break;
        case 2: colorScheme = R.color.major_alarms;
        break;
        case 3: colorScheme = R.color.critical_alarms;
        break;
        default: colorScheme = R.color.default_alarms;
        }
        
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.listHeader);
        TextView lblListCounter = (TextView) convertView.findViewById(R.id.listCounter);

        lblListHeader.setText(headerTitle.toUpperCase());
        // The counter is the size of the group's list, so empty groups show 0.
        lblListCounter.setText(Integer.toString(this.getChildrenCount(groupPosition)));
        
        //adding fonts
        lblListHeader.setTypeface(fontSegoe);
        lblListCounter.setTypeface(fontSegoe);
        
        //setting color
        convertView.setBackgroundColor(convertView.getResources().getColor(colorScheme));
        
        return convertView;
    }

	/**
	 * Formats an epoch-millisecond time with the given SimpleDateFormat pattern. The Calendar
	 * keeps the same instant, so the result uses the default time zone and locale.
	 */
	public static String getFormatedTime(long time, String format) {
		
		SimpleDateFormat sdf = new SimpleDateFormat(format);
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(time);
		return sdf.format(calendar.getTime());
	    }    
	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
