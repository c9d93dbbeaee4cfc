package app.jalvedor.parcel;

import android.annotation.SuppressLint;

/**
 * Suppresses the lint check that wants a CREATOR field; this class declares no members of its own.
 */
@SuppressLint("ParcelCreator")
public class JalvedorParcel extends UserDatabase {
}
