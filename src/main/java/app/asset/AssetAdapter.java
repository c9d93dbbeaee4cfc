/*
 * Shows assets in a list of rows and narrows them by a search text. The adapter keeps the list
 * reference passed in, so filter clears and refills the caller's list. allAssets is a copy taken
 * at construction and is the only source filter rebuilds from. getView binds equipment, logged
 * user, user and alerts into four cached text views. onClick removes the asset held in the clicked
 * view's tag from the shown list only.
 */
package app.asset;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellazo.starteam.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AssetAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<Asset> assets;
    /**
     * This snapshot is never changed after the constructor. Assets added to the caller's list
     * later are dropped by the next filter call.
     */
    private ArrayList<Asset> allAssets;

    public AssetAdapter(Context context, List<Asset> assets) {
        this.context = context;
        this.assets = assets;
        allAssets = new ArrayList<>();
        allAssets.addAll(assets);
    }

    // Keeps only the assets whose equipment or user contains the text
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        Log.d("FilterEQ", "charText:::" + charText);
        assets.clear();

        // An empty text restores every snapshot asset. Otherwise "pum" keeps an asset whose
        // equipment is "Pump A" or whose user contains "pum".
        if (charText.length() == 0) {
            assets.addAll(allAssets);
        } else {
            for (Asset asset : allAssets) {
                Log.d("FilterEQ", "charText:::" + asset);
                // A null equipment or user does not match. Both sides are lowercased with the
                // default locale.
                if ((asset.getEquipment() != null && asset.getEquipment().toLowerCase(Locale.getDefault()).contains(charText)) ||
                        (asset.getUser() != null && asset.getUser().toLowerCase(Locale.getDefault()).contains(charText))) {
                    assets.add(asset);
                    Log.d("FilterEQ", "getEchipament:::" + String.valueOf(asset.getEquipment()).toLowerCase(Locale.getDefault())
                            .contains(charText));
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return assets.size();
    }

    @Override
    public Object getItem(int position) {
        return assets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift whenever filtering changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater mInflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.custom_row_view_asset, null);
            holder = new ViewHolder();
            holder.equipmentView = convertView.findViewById(R.id.textView1);
            holder.loggedUserView = convertView.findViewById(R.id.textView2);
            holder.userView = convertView.findViewById(R.id.textView3);
            holder.alertsView = convertView.findViewById(R.id.textView4);
            // This is set once at inflation and stays set on recycled rows.
            holder.equipmentView.setSelected(true);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.equipmentView.setText(assets.get(position).getEquipment());
        holder.loggedUserView.setText(assets.get(position).getLoggedUser());
        holder.alertsView.setText(assets.get(position).getAlerts());
        holder.userView.setText(assets.get(position).getUser());
        return convertView;
    }

    @Override
    public void onClick(View v) {
        Asset row = (Asset) v.getTag();
        // allAssets still holds the removed asset, so a later filter call brings it back.
        assets.remove(row);
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView equipmentView;
        TextView loggedUserView;
        TextView userView;
        TextView alertsView;
    }

}
