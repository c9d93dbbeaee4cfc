/*
 * Empty subclass of the charting library's Entry, with the parcel-creator lint check suppressed.
 */
package app.jalvedor.parcel;

import android.annotation.SuppressLint;

import com.github.mikephil.charting.data.Entry;

@SuppressLint("ParcelCreator")
public class JalvedorParcel extends Entry {
}
