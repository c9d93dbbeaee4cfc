/*
 * Supplies a fixed list of strings to the com.moxun.tagcloudlib base class b_2, each as a centered
 * TextView in a random opaque color.
 */
package app.jalvedor.polls;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.moxun.tagcloudlib.view.b_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class TagCloudAdapter extends b_2 {
    private  List<String> tags = new ArrayList<>();

    /**
     * Copies the given strings in order; with none given, a() returns 0.
     */
    public TagCloudAdapter(String... strings) {
        tags.clear();
        Collections.addAll(tags, strings);
    }

    @Override
    public View c(Context context, int position, ViewGroup parent) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setText(tags.get(position));
        Random rdm = new Random();
        // New random red, green and blue values in 0..255 are drawn for every view built.
        tv.setTextColor(Color.argb(255,rdm.nextInt(256),rdm.nextInt(256),rdm.nextInt(256)));
        return tv;
    }

    @Override
    public int a() {
        return tags.size();
    }

    @Override
    public void d(View view, int position) {

    }

    @Override
    public int b(int position) {
        // Position modulo 7: position 9 gives 2.
        return position%7;
    }
}
