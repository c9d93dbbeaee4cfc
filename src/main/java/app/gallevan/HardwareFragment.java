/*
 * Shows a device's CPUs and disks, passed in as JSON, in an expandable list with a CPU group and
 * an HDD group. onCreateView calls loadComponents to fill groupNames and childrenByGroup from
 * data, passes both to HardwareListAdapter and expands every group.
 */
package app.gallevan;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mellazo.starteam.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HardwareFragment extends Fragment{
 
    View rootView;
    ExpandableListView listView;
    HardwareListAdapter adapter;
    List<String> groupNames; 
    HashMap<String, List<JSONObject>> childrenByGroup;
    /**
     * JSON with "cpus" and "hdds" arrays, read in onCreate from the arguments that the one-argument
     * constructor sets.
     */
    JSONObject data;
    Dialog dialog = null;
    
    public HardwareFragment() {
    }

    public HardwareFragment(JSONObject o){
		setArguments(AppUtils.jsonArguments(o));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		data = AppUtils.jsonArgument(this);
	}

	/**
	 * Each array is read in its own try block, so a missing or malformed "hdds" array still leaves
	 * the CPUs shown, and the other way round. Items read before an error are kept, and every
	 * element is added as is.
	 */
	private void loadComponents(JSONObject o) {

		// preparing list data
		this.groupNames = new ArrayList<String>();
		this.childrenByGroup = new HashMap<String, List<JSONObject>>();
		
		//adding groups
		groupNames.add("CPU");
		// Label order matters: position 0 must be CPU and position 1 HDD, because
		// HardwareListAdapter chooses the row layout by position, not by label.
		groupNames.add("HDD");

		
		List<JSONObject> cpus = new ArrayList<JSONObject>();
		List<JSONObject> hdds = new ArrayList<JSONObject>();
				
		try {
			JSONArray dataArrayCpus = o.getJSONArray("cpus");
			for (int i = 0; i < dataArrayCpus.length(); i++){
				JSONObject c = dataArrayCpus.getJSONObject(i);
				cpus.add(c);
				Log.d("Gallevan", i+"");
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "Error: " + e.getMessage() , Toast.LENGTH_LONG).show();
		}
		
		try {
			JSONArray dataArrayHdds = o.getJSONArray("hdds");
			for (int i = 0; i < dataArrayHdds.length(); i++){
				JSONObject a = dataArrayHdds.getJSONObject(i);
				hdds.add(a);			
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "Error: " + e.getMessage() , Toast.LENGTH_LONG).show();
		}
		
		// Both labels always get a list, possibly empty, so the adapter's lookups by label find an
		// entry.
		childrenByGroup.put(groupNames.get(0), cpus); 
		childrenByGroup.put(groupNames.get(1), hdds);

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

    	rootView = inflater.inflate(R.layout.gallevan_hardware, container, false);
        //setting the layout
        listView = (ExpandableListView) rootView.findViewById(R.id.hardwareList);

        // Load data
		loadComponents(data);

		adapter = new HardwareListAdapter(getActivity(), groupNames, childrenByGroup);

		listView.setAdapter(adapter);

		//Expand all groups 
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			listView.expandGroup(i);
		}

        return rootView;
    }
}
