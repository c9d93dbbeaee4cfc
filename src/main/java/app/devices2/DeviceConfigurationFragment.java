/*
 * Shows a device's hardware components as an expanded grouped list, or a no-data message when the
 * device JSON has no "components" object. The device JSON is stored in the fragment arguments and
 * read back in onCreate, so onCreateView relies on onCreate having run first. onCreateView orders
 * the numbered entries of "components" by numeric key, turns each entry into a group name plus its
 * component list, and passes both collections to DeviceConfigurationAdapter.
 */
package app.devices2;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mellazo.starteam.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfigurationFragment extends Fragment {
    Dialog dialog = null;
    View view;
    TextView emptyView = null;
    JSONObject deviceJson = null;
    ExpandableListView listView;
    DeviceConfigurationAdapter adapter;
    /**
     * Filled anew in each onCreateView and handed to the adapter, which keeps these same objects.
     */
    List<String> groupNames;
    HashMap<String, List<JSONObject>> childrenByGroup;

    public DeviceConfigurationFragment() {
    }

    /** The JSON goes in the arguments, so that a fragment the system re-creates has it too. */
    public DeviceConfigurationFragment(JSONObject jsonResponse) {
        setArguments(AppUtils.jsonArguments(jsonResponse));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceJson = AppUtils.jsonArgument(this);
    }

    private void addComponentGroups(JSONArray array) {
        // A null array adds nothing; a bad entry is logged and skipped, so later entries still
        // become groups.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    addComponentGroup(array.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addComponentGroup(JSONObject details) throws JSONException {
        groupNames.add(details.getString("componentType"));
        List<JSONObject> arrayListChild = new ArrayList<JSONObject>();
        JSONArray array = details.getJSONArray("components");
        for (int i = 0; i < array.length(); i++) {
            arrayListChild.add(array.getJSONObject(i));
        }
        // Keyed by componentType, so two entries with the same type keep only the later list while
        // the name appears twice in groupNames.
        childrenByGroup.put(details.getString("componentType"), arrayListChild);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.inventoree_device_configuration, container, false);
        listView = (ExpandableListView) view.findViewById(R.id.deviceConfiguration);


        emptyView = (TextView) view.findViewById(R.id.noDatas);

        //get JSON object
        JSONObject componentsJSON = null;
        try {
            // isNull is true both for a missing key and for JSON null, so either case leaves
            // componentsJSON null and shows the empty view; a value that is not an object is
            // logged and has the same result.
            if (!deviceJson.isNull("components")) {
                componentsJSON = deviceJson.getJSONObject("components");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("Iterator", "info:::" + componentsJSON);

        if (componentsJSON != null) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // get JSON object's keys and SORT THEM
            Iterator iterator = componentsJSON.keys();
            List<Integer> keys = new ArrayList<Integer>();
            while (iterator.hasNext()) {
                // Keys must be decimal integer text. They are sorted as numbers, so keys "2",
                // "10", "1" give groups in the order 1, 2, 10, where text order would put "10"
                // before "2".
                keys.add(Integer.parseInt((String) iterator.next()));
            }
            Collections.sort(keys);
            Log.d("Iterator", keys.toString());

            JSONArray componentsJSONArray = new JSONArray();
            for (int i = 0; i < keys.size(); i++) {
                try {
                    // A value that is not an object is logged and left out of the array.
                    componentsJSONArray.put(componentsJSON.getJSONObject(Integer.toString(keys.get(i))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            groupNames = new ArrayList<String>();
            childrenByGroup = new HashMap<String, List<JSONObject>>();
            addComponentGroups(componentsJSONArray);
            adapter = new DeviceConfigurationAdapter(getActivity(), groupNames, childrenByGroup);
            listView.setAdapter(adapter);
            // Expanding follows setAdapter because the list only knows its groups once the adapter
            // is set; every group starts open.
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        return view;
    }
}
