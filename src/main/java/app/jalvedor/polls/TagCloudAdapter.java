/*
 * Supplies a fixed list of strings to the com.moxun.tagcloudlib base class TagsAdapter, each as a centered
 * TextView in a random opaque color.
 */
package app.jalvedor.polls;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.moxun.tagcloudlib.view.TagsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class TagCloudAdapter extends TagsAdapter {
    private  List<String> tags = new ArrayList<>();

    /**
     * Copies the given strings in order; with none given, getCount() returns 0.
     */
    public TagCloudAdapter(String... strings) {
        tags.clear();
        Collections.addAll(tags, strings);
    }

    @Override
    public View getView(Context context, int position, ViewGroup parent) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setText(tags.get(position));
        Random rdm = new Random();
        // New random red, green and blue values in 0..255 are drawn for every view built.
        tv.setTextColor(Color.argb(255,rdm.nextInt(256),rdm.nextInt(256),rdm.nextInt(256)));
        return tv;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public void onThemeColorChanged(View view, int position) {

    }

    @Override
    public int getPopularity(int position) {
        // Position modulo 7: position 9 gives 2.
        return position%7;
    }
}
