/*
 * Switches the gallery's content on each tab selection by replacing the single child fragment in
 * container_gallery. Tab positions 1, 2 and 3 map to the videos, documents and links pages;
 * position 0 and any other position show the photos page. Each selection creates a new page
 * instance, so a page's state is not kept across tab switches.
 */
package gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.mellazo.starteam.R;

import app.jalvedor.gallery.JalvedorGalleryFragment;
import app.jalvedor.gallery.MediaDocsFragment;
import app.jalvedor.gallery.MediaLinksFragment;
import app.jalvedor.gallery.VideoGalleryFragment;

/**
 * The event home's gallery tab: photos, videos, documents and links, one tab each. Each page reads
 * the event from the host activity's intent extras (jalvedorId, jalvedorUserUploads).
 */
public class GalleryFragment extends Fragment {
    TabLayout tabs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        tabs = view.findViewById(R.id.tabs_gallery);
        // Only onTabSelected does anything. Tapping the current tab again fires onTabReselected,
        // which is empty, so the page is not rebuilt.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Only on first creation. After a configuration change, the child fragment manager
        // restores the page it already held, so adding the photos page again is not needed.
        if (savedInstanceState == null) {
            showPage(0);
        }
        return view;
    }

    private void showPage(int position) {
        Fragment page;
        switch (position) {
            case 1:
                page = new VideoGalleryFragment();
                break;
            case 2:
                page = new MediaDocsFragment();
                break;
            case 3:
                page = new MediaLinksFragment();
                break;
            // Covers position 0 and any position not listed, so an unexpected tab still shows the
            // photos.
            default:
                page = new JalvedorGalleryFragment();
        }
        // Uses the child fragment manager because the page lives inside this fragment's view;
        // commit runs asynchronously on the main thread.
        getChildFragmentManager().beginTransaction().replace(R.id.container_gallery, page).commit();
    }
}
