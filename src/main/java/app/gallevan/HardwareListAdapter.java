/*
 * Renders CPU and disk records as rows of an expandable list. getChildView picks a row layout by
 * group position and passes the JSON record to bindCpuView or bindHddView. These read its string
 * fields, fill text views and a progress bar, and apply fonts and colors. Group headers reuse the
 * alarm header layout, with one fixed color and a count of records. The caller's label list and
 * map are read by position, then by label.
 */
package app.gallevan;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellazo.starteam.R;

import app.util.AppUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HardwareListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<String> groupNames; 
	private HashMap<String, List<JSONObject>> childrenByGroup;
	/**
	 * Icon typeface for the glyph text views; fontRegular is used for ordinary text.
	 */
	private Typeface fontIcons;
	private Typeface fontRegular;

	
	public HardwareListAdapter(Context context, List<String> labels, 
			HashMap<String, List<JSONObject>> children) {
		this.context = context;
		this.groupNames = labels;
		this.childrenByGroup = children;
		
		//loading fonts from assets
		fontRegular = Typeface.createFromAsset(context.getAssets() , "fonts/SEGOEUI.TTF");
		fontIcons = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
	}
	
	@Override
	public JSONObject getChild(int groupPosition, int childPosititon) {
		return this.childrenByGroup.get(this.groupNames.get(groupPosition)).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final JSONObject child = getChild(groupPosition, childPosition);
 
        Log.d("Gallevan", child + " " + groupPosition);
        // A fresh row is inflated on every call and convertView is not reused. The two groups use
        // different layouts, so a recycled row could have the other group's layout.
        LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tmp = null;
        // Only positions 0 (CPU layout) and 1 (HDD layout) produce a view; for any other position
        // tmp stays null.
        switch(groupPosition){
        case 0: 
        		convertView = infalInflater.inflate(R.layout.gallevan_hardware_cpus, null);
         		tmp = convertView;	
        		bindCpuView(tmp,child);      		
         	   break;
        case 1: convertView = infalInflater.inflate(R.layout.gallevan_hardware_hdds, null);
               	tmp = convertView;
        		bindHddView(tmp, child);
        		break;
        }
       
        
        return tmp;
    }
	
	/**
	 * Fills a CPU row from xdevice_id, load, current_clock and max_clock; the clock values are
	 * shown as received.
	 */
	private void bindCpuView(View o, JSONObject child){
		
		   //getting child view and setting values and icon
        String xdeviceId = null, load = null, currentClock=null, maxClock = null;
        int progressBarProgress=0;
        
        /**
         * 	xdevice_id, load, current_clock, max_clock
         */
        
		TextView tachometerIcon = (TextView) o.findViewById(R.id.tachometerIcon);
		TextView xdeviceIdView = (TextView) o.findViewById(R.id.xdeviceID);
		TextView loadView = (TextView) o.findViewById(R.id.load);
		TextView currentClockView = (TextView) o.findViewById(R.id.current_clock);
		TextView maxClockView = (TextView) o.findViewById(R.id.max_clock);
		TextView loadLabel = (TextView) o.findViewById(R.id.loadText);
		TextView currentClockLabel = (TextView) o.findViewById(R.id.currentText);
		TextView maxClockLabel = (TextView) o.findViewById(R.id.maxText);
		TextView loadIcon = (TextView) o.findViewById(R.id.loadTextIcon);
		TextView currentClockIcon = (TextView) o.findViewById(R.id.currentTextIcon);
		TextView maxClockIcon = (TextView) o.findViewById(R.id.maxTextIcon);
		ProgressBar pBar = (ProgressBar) o.findViewById(R.id.loadProgressBar);
		TextView loadProgressText = (TextView) o.findViewById(R.id.loadProgressText);
		
		
        try {
        	//get data from the JSON object and store it in the strings
        	xdeviceId = child.getString("xdevice_id");
        	// load must be a whole-number string. For example, "37" puts the bar at 37 of 100,
        	// shows "37%" in the load field and "Load 37%" under the bar.
        	progressBarProgress = Integer.parseInt(child.getString("load"));     	
			load = child.getString("load");
			currentClock = child.getString("current_clock");
			maxClock = child.getString("max_clock");
			
			//set values to the TextViews
			xdeviceIdView.setText(xdeviceId);
			pBar.setProgress(progressBarProgress);
			pBar.setMax(100);
			loadView.setText(load+"%");
			loadProgressText.setText("Load " + load + "%");
			currentClockView.setText(currentClock);
			maxClockView.setText(maxClock);
			
									
		} catch (JSONException e1) {
			// If a field is missing, the views set before it keep their new values and the rest
			// keep the layout's defaults; the fonts below are still applied.
			e1.printStackTrace();
		}
        
        //add fonts
        tachometerIcon.setTypeface(fontIcons);
        xdeviceIdView.setTypeface(fontRegular);
        loadView.setTypeface(fontRegular);
        loadProgressText.setTypeface(fontRegular, Typeface.ITALIC);  
        currentClockView.setTypeface(fontRegular);
        maxClockView.setTypeface(fontRegular);      
        loadLabel.setTypeface(fontRegular);
        currentClockLabel.setTypeface(fontRegular);
        maxClockLabel.setTypeface(fontRegular);      
        loadIcon.setTypeface(fontIcons);
        currentClockIcon.setTypeface(fontIcons);
        maxClockIcon.setTypeface(fontIcons);
     
	}
	
	/**
	 * Fills a disk row from index, size, free_space, unallocated_space, is_ok and status. size and
	 * free_space drive the usage bar, and sizes are shown as text through
	 * AppUtils.humanReadableByteCount.
	 */
	private void bindHddView(View o, JSONObject child){
		
		   //getting child view and setting values and icon
        String readableSize =null, unallocated=null, isOk=null, status=null;
        long free_space = 0;
        long size = 0;
        long unallocated_space = 0;
        int progressBarProgress=0;
        
        /**
         * 	index, size, free_space, unallocated_space, is_ok, status
         */
        
		TextView indexText = (TextView) o.findViewById(R.id.indexText);
		TextView sizeLabel = (TextView) o.findViewById(R.id.size);
		TextView sizeView = (TextView) o.findViewById(R.id.sizeText);
		TextView sizeIcon = (TextView) o.findViewById(R.id.sizeTextIcon);
		TextView unallocatedLabel = (TextView) o.findViewById(R.id.unallocated);
		TextView unallocatedView = (TextView) o.findViewById(R.id.unallocatedText);
		TextView unallocatedIcon = (TextView) o.findViewById(R.id.unallocatedTextIcon);
		TextView smartLabel = (TextView) o.findViewById(R.id.smart);
		TextView smartView = (TextView) o.findViewById(R.id.smartText);
		TextView smartIcon = (TextView) o.findViewById(R.id.smartTextIcon);
		TextView wmiStatusLabel = (TextView) o.findViewById(R.id.wmiStatus);
		TextView wmiStatusView = (TextView) o.findViewById(R.id.wmiStatusText);
		TextView wmiStatusIcon = (TextView) o.findViewById(R.id.wmiStatusTextIcon);
		ProgressBar pBar = (ProgressBar) o.findViewById(R.id.loadHddProgressBar);
		TextView loadProgressText = (TextView) o.findViewById(R.id.loadHddProgressText);
		TextView hddIcon = (TextView) o.findViewById(R.id.hddIcon);

		
		
        try {
        	//get data from the JSON object and store it in the strings
        	indexText.setText(child.getString("index"));
        	size = Long.parseLong(child.getString("size"));  
        	free_space = Long.parseLong(child.getString("free_space"));  
        	unallocated = child.getString("unallocated_space"); 
			isOk = child.getString("is_ok");
			status = child.getString("status");
		} catch (JSONException e1) {
			// A missing field leaves the rest of the row at the layout's defaults.
			e1.printStackTrace();
			return;
		}
			
		//set values to the TextViews
		long progressbarPercent = size == 0 ? 0 : 100 - Math.round(free_space * 100 / size);
		// progressbarPercent, computed just above, is the used share in percent from long
		// division, which truncates. For example, size 500 and free_space 123 give 12300 / 500 =
		// 24, so the bar and text show 76. It is converted to int through its text form.
		progressBarProgress = Integer.valueOf(String.valueOf(progressbarPercent));

		pBar.setProgress(progressBarProgress);
		loadProgressText.setText("Load " + progressbarPercent + "%");
		readableSize = AppUtils.humanReadableByteCount(size, false);
		unallocated_space = Long.parseLong(unallocated);
		sizeView.setText(readableSize);
		unallocatedView.setText(AppUtils.humanReadableByteCount(unallocated_space, false));
		int color_wmi = R.color.default_cpu_green;
		int color = R.color.default_cpu_green;
		// Any status other than "OK", ignoring case, turns the WMI status text to the critical
		// color; otherwise it keeps default_cpu_green.
		if (!status.equalsIgnoreCase("OK")) {
			color_wmi = R.color.critical_alarms;
		}
		
		//switch on the SMART status
		switch(Integer.parseInt(isOk)){
		// is_ok, parsed as an int, sets the SMART text color. 1 keeps default_cpu_green and 2 uses
		// the critical color. Any other number shows "Not supported" in the regular font, uses the
		// major color and turns the icon beside it dark blue.
		case 1: 
				smartView.setTypeface(fontIcons);
			break;
		case 2: 
			color = R.color.critical_alarms;
			smartView.setTypeface(fontIcons);
			break;
		default: smartView.setText("Not supported");
		smartView.setTypeface(fontRegular);
		color = R.color.major_alarms;
		smartIcon.setTextColor(o.getResources().getColor(R.color.default_cpu_darkblue));
		}
        
        //add fonts
        indexText.setTypeface(fontRegular);
        hddIcon.setTypeface(fontIcons);
        loadProgressText.setTypeface(fontRegular, Typeface.ITALIC);  
        sizeLabel.setTypeface(fontRegular);
        sizeView.setTypeface(fontRegular);      
        sizeIcon.setTypeface(fontIcons);
        unallocatedLabel.setTypeface(fontRegular);
        unallocatedView.setTypeface(fontRegular);      
        unallocatedIcon.setTypeface(fontIcons);
        smartLabel.setTypeface(fontRegular);
        smartIcon.setTypeface(fontIcons);
        wmiStatusLabel.setTypeface(fontRegular);
        wmiStatusView.setTypeface(fontIcons);
        wmiStatusIcon.setTypeface(fontIcons);
        // The colors chosen above are applied only here, after every branch has run.
        smartView.setTextColor(o.getResources().getColor(color));
        wmiStatusView.setTextColor(o.getResources().getColor(color_wmi));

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
        // Every hardware header uses the info_alarms color and the alarm group layout, whatever
        // its position.
        int colorScheme =  R.color.info_alarms;
        
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.listHeader);
        TextView lblListCounter = (TextView) convertView.findViewById(R.id.listCounter);

        lblListHeader.setText(headerTitle.toUpperCase());
        lblListCounter.setText(Integer.toString(this.getChildrenCount(groupPosition)));
        
        //adding fonts
        lblListHeader.setTypeface(fontRegular);
        lblListCounter.setTypeface(fontRegular);
        
        //setting color
        convertView.setBackgroundColor(convertView.getResources().getColor(colorScheme));
        
        return convertView;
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
