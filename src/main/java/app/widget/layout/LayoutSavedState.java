/*
 * Carries a view's scroll offsets and page index through Android's saved-state mechanism, on top
 * of the superclass state. A view fills a new instance through the Parcelable constructor and the
 * setters. writeToParcel appends the three ints after the superclass data, and CREATOR rebuilds
 * instances by reading them back in the same order.
 */
package app.widget.layout;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class LayoutSavedState extends View.BaseSavedState {
    /**
     * The Parcelable machinery looks up this static CREATOR field to rebuild saved states from a
     * parcel.
     */
    public static final Creator<LayoutSavedState> CREATOR = new Creator<LayoutSavedState>() {
        @Override
        public LayoutSavedState createFromParcel(Parcel source) {
            return new LayoutSavedState(source);
        }

        @Override
        public LayoutSavedState[] newArray(int size) {
            return new LayoutSavedState[size];
        }
    };

    private int scrollX, scrollY, pageIndex;

    /**
     * Reads scrollX, scrollY and pageIndex in exactly the order writeToParcel writes them;
     * changing one order without the other shifts every value.
     */
    private LayoutSavedState(Parcel parcel) {
        super(parcel);
        scrollX = parcel.readInt();
        scrollY = parcel.readInt();
        pageIndex = parcel.readInt();
    }

    /**
     * All three values stay 0 until their setters run.
     */
    public LayoutSavedState(Parcelable superState) {
        super(superState);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setScrollX(int scrollX) {
        this.scrollX = scrollX;
    }

    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state is written first, matching the super(parcel) read in the private
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(scrollX);
        dest.writeInt(scrollY);
        dest.writeInt(pageIndex);
    }
}
