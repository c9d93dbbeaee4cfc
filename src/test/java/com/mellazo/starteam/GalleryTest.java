/*
 * Robolectric tests of an event home's gallery, which has photo, video, document and link tabs,
 * run against server.data, a JSON tree that the tests change to shape replies and read back to
 * check uploads and likes. open() must run first: it builds the activity that every other helper
 * reads through the home field. tab() and list() then move the UI and wait until an adapter holds
 * an exact row count. row() reads views only from laid-out holders. pick() fakes a device picker
 * round trip, so the upload path runs from a fab tap to onActivityResult with a content URI whose
 * bytes are registered in advance.
 */
package com.mellazo.starteam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mellazo.jalvedor.JalvedorActivity;
import com.mellazo.jalvedor.media.VideoViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

public class GalleryTest extends ServerTest {
    private Activity home;

    /**
     * Signs in as ana.pop (registered and confirmed for the summit only), taps the event's row of the
     * events list and shows its home's gallery tab. The summit runs on till tomorrow: a past one's home
     * asks for feedback as it opens.
     */
    private void open(String event) throws Exception {
        // The first entry of events gets an end 86400000 ms (24 hours) from now, in the same
        // pattern the server stores.
        server.data.getAsJsonArray("events").get(0).getAsJsonObject().addProperty("event_end",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 86400000L)));
        signInAs("ana.pop", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_events).performClick();
        layout();
        RecyclerView events = main.findViewById(R.id.rv_jalvedor_events);
        // Clicking only makes sense once all three events are bound, so this waits for the count
        // and lays the rows out again before the title scan.
        waitFor(() -> events.getAdapter() != null && events.getAdapter().getItemCount() == 3);
        layout();
        // Only attached child views are scanned, so the wanted event's row must be laid out on
        // screen; the click records a start intent rather than launching anything.
        for (int i = 0; i < events.getChildCount(); i++) {
            if (((TextView) events.getChildAt(i).findViewById(R.id.tv_jalvedorTitle)).getText().toString().equals(event)) {
                events.getChildAt(i).performClick();
            }
        }
        // Robolectric does not start activities by itself, so the intent recorded by the row click
        // is used to build and set up the event home.
        home = Robolectric.buildActivity(JalvedorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationViewJalvedor)).setSelectedItemId(R.id.jalvedor_gallery);
        layout();
    }

    private void layout() {
        // The main looper is paused under Robolectric; idling 200 ms of its clock runs due
        // messages, layout passes and delayed posts, so the views reflect the latest adapter data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * The tests use position 0 for photos, 1 for videos, 2 for documents and 3 for links.
     */
    private void tab(int position) {
        ((TabLayout) home.findViewById(R.id.tabs_gallery)).getTabAt(position).select();
        layout();
    }

    private RecyclerView list(int id, int count) throws Exception {
        RecyclerView list = home.findViewById(id);
        // This waits for the exact count, for example 10 for a first photo page or 12 after the
        // next page, and then lays out so holders exist for row().
        waitFor(() -> list.getAdapter().getItemCount() == count);
        layout();
        return list;
    }

    private View row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for positions not laid out, so callers
        // first go through list() and only read visible rows.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private Intent pick(int fab, Uri uri, byte[] content) {
        // Afterwards the content resolver's openInputStream on this URI yields exactly these
        // bytes, which become the upload body.
        shadowOf(home.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        home.findViewById(fab).performClick();
        // The fab launches the picker for a result; the shadow records that intent and its request
        // code instead of showing anything.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        // receiveResult matches the recorded request code and calls onActivityResult with
        // RESULT_OK and the URI as data, just as a real pick would.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return picker;
    }

    private JsonObject media(String filename) {
        // The first media entry whose filename matches is returned, and null if none matches; the
        // tests call it to read what the server stored after an action.
        for (JsonElement media : server.data.getAsJsonObject("gallery").getAsJsonArray("media")) {
            if (media.getAsJsonObject().get("filename").getAsString().equals(filename)) {
                return media.getAsJsonObject();
            }
        }
        return null;
    }

    /** A picker's provider: it names the type of what was picked. */
    public static class Picked extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Every URI gets this type, so under authority "picked" the app sees the picked file as
         * MP4; the other operations do nothing.
         */
        public String getType(Uri uri) { return "video/mp4"; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void photosMarkTheNewOnesAndOwnOnesSendTheirDeleteCardAsALike() throws Exception {
        // Photos newer than this lastSeenGallery stamp must show the new badge.
        LoginActivity.sessionPrefs.edit().putString("lastSeenGallery", "2026-12-01 15:30:00").commit();
        open("Northwind Summit");
        RecyclerView photos = list(R.id.rv_jalvedorGallery_photos, 10);
        // The total counts all 12 items even though the first page binds only 10 rows.
        assertEquals("Explore 12 moments", text(R.id.tv_explore_moments));
        // newest first: photo12 (21:00, Dan), photo11 (20:00, Ana), ... photo03 (12:00)
        assertEquals("Dan Ionescu", ((TextView) row(photos, 0, R.id.tv_jalvedor_imageAuthor)).getText().toString());
        // Row 5 is photo07 and row 6 is photo06, the newest photo not marked and the oldest one
        // marked.
        assertEquals(View.VISIBLE, row(photos, 5, R.id.cv_jalvedor_newPhoto).getVisibility());
        assertEquals(View.GONE, row(photos, 6, R.id.cv_jalvedor_newPhoto).getVisibility());
        // The delete card is hidden on Dan's photo at row 0 and shown on Ana's own photo11 at row
        // 1.
        assertEquals(View.GONE, row(photos, 0, R.id.cv_jalvedor_delete).getVisibility());
        assertEquals(View.VISIBLE, row(photos, 1, R.id.cv_jalvedor_delete).getVisibility());

        // A tap on the body of another photo opens a dialog rather than liking it.
        photos.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        row(photos, 1, R.id.cv_jalvedor_delete).performClick();
        waitFor(() -> media("photo11.png").getAsJsonArray("likes").size() == 1);
        // 101 is the signed-in user's id, the same value the server stores as published_by for her
        // uploads.
        assertEquals(101, media("photo11.png").getAsJsonArray("likes").get(0).getAsInt());
    }

    @Test
    public void picturesPickedOnTheDeviceAreUploadedAndShownFirst() throws Exception {
        open("Northwind Summit");
        list(R.id.rv_jalvedorGallery_photos, 10);
        // The add button shows because the signed-in user is a confirmed participant of this
        // event.
        assertEquals(View.VISIBLE, home.findViewById(R.id.fab_jalvedorGallery_addPhoto).getVisibility());
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
        pick(R.id.fab_jalvedorGallery_addPhoto, Uri.parse("content://media/picked/beach.png"), picture);

        // The total goes from 12 to 13 while the page stays at 10 rows, so the new picture pushes
        // the oldest one off the first page.
        waitFor(() -> text(R.id.tv_explore_moments).equals("Explore 13 moments"));
        RecyclerView photos = list(R.id.rv_jalvedorGallery_photos, 10);
        // The new upload is the newest item, so it lands at row 0 under the uploader's name.
        assertEquals("Ana Pop", ((TextView) row(photos, 0, R.id.tv_jalvedor_imageAuthor)).getText().toString());
        assertEquals(101, media("beach.png").get("published_by").getAsInt());
        assertArrayEquals(picture, new URL(home.getString(R.string.url_jalvedor_gallery_download) + "59/301/beach.png").openStream().readAllBytes());
    }

    @Test
    public void videosAreListedUploadedAndPlayedFromTheServer() throws Exception {
        open("Northwind Summit");
        tab(1);
        list(R.id.rv_jalvedorVideos_videos, 2);
        assertEquals("Explore videos (2)", text(R.id.tv_mediaVideoFragment_total));
        ShadowContentResolver.registerProviderInternal("picked", new Picked());
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        Intent picker = pick(R.id.fab_mediaVideos_addVideo, Uri.parse("content://picked/talk.mp4"), video);
        // The picker is sent wrapped in EXTRA_INTENT; the default true makes the check fail if the
        // inner intent lacks EXTRA_ALLOW_MULTIPLE or sets it.
        assertFalse(((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));

        // The video list grows from 2 to 3 once the upload reply arrives.
        RecyclerView videos = list(R.id.rv_jalvedorVideos_videos, 3);
        row(videos, 0, R.id.cv_adapterVideo_item).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        String path = play.getStringExtra("videoPath");
        // The tapped video passes its server preview URL, not a local path, to the player in the
        // videoPath extra.
        assertEquals(home.getString(R.string.url_jalvedor_gallery_preview) + "59/301/talk.mp4", path);
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, play).setup().get();
        // The player must load that same URL into its VideoView.
        assertEquals(path, shadowOf((VideoView) player.findViewById(R.id.videoView_mediaVideos)).getVideoURIString());
        assertArrayEquals(video, new URL(path).openStream().readAllBytes());
    }

    @Test
    public void documentsAreSearchedAndDocumentsAndLinksOpenTheirFileOrAddress() throws Exception {
        open("Northwind Summit");
        tab(2);
        list(R.id.rv_jalvedorDocs_docs, 3);
        ((SearchView) home.findViewById(R.id.searchView_docs)).setQuery("AGENDA", false);
        RecyclerView docs = list(R.id.rv_jalvedorDocs_docs, 1);
        assertEquals("Files uploaded (1)", text(R.id.tv_mediaDocFragment_total));
        docs.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // A document opens with ACTION_VIEW on its download URL, so another app handles the file.
        assertEquals(home.getString(R.string.url_jalvedor_gallery_download) + "59/301/agenda.pdf", open.getDataString());

        tab(3);
        RecyclerView links = list(R.id.rv_jalvedorLinks_links, 2);
        assertEquals("Links shared (2)", text(R.id.tv_mediaLinkFragment_total));
        links.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("https://example.com/recording", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void theNextPageAppendsWithoutRepeatsAndAnEmptySearchShowsNoRows() throws Exception {
        open("Northwind Summit");
        list(R.id.rv_jalvedorGallery_photos, 10);
        NestedScrollView scroll = home.findViewById(R.id.scrollView_photos);
        // Scrolling to the child's height minus the viewport height is the furthest offset, which
        // asks the gallery for its next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight() - scroll.getHeight());
        // The list grows from 10 to 12 with all 12 moments, so the appended page repeats none of
        // the first.
        RecyclerView photos = list(R.id.rv_jalvedorGallery_photos, 12);
        assertEquals("Ana Pop", ((TextView) row(photos, 11, R.id.tv_jalvedor_imageAuthor)).getText().toString());
        // a like reloads the gallery from its first page
        row(photos, 1, R.id.cv_jalvedor_delete).performClick();
        waitFor(() -> media("photo11.png").getAsJsonArray("likes").size() == 1);
        // The reload replaces the two pages with the first page of 10 again.
        list(R.id.rv_jalvedorGallery_photos, 10);

        tab(2);
        list(R.id.rv_jalvedorDocs_docs, 3);
        ((SearchView) home.findViewById(R.id.searchView_docs)).setQuery("minutes", false);
        // A query that matches nothing sets the total to 0.
        waitFor(() -> text(R.id.tv_mediaDocFragment_total).equals("Files uploaded (0)"));
        layout();
        // The total going to 0 is not enough: the list must also drop every row it bound before.
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.rv_jalvedorDocs_docs)).getChildCount());
    }

    @Test
    public void aRefusedUploadLeavesPhotosAndVideosListed() throws Exception {
        open("Northwind Summit");
        list(R.id.rv_jalvedorGallery_photos, 10);
        JsonObject registration = server.data.getAsJsonArray("event_registrations").get(0).getAsJsonObject();
        // Confirmation is withdrawn after the page has loaded, so the add button is still offered
        // and the refusal comes from the upload request.
        registration.addProperty("confirmed", 0);
        pick(R.id.fab_jalvedorGallery_addPhoto, Uri.parse("content://media/picked/beach.png"), new byte[]{1, 2});
        waitFor(() -> "Only confirmed participants can share files.".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal toast the photo list keeps its 10 rows.
        list(R.id.rv_jalvedorGallery_photos, 10);

        // Confirmation is restored while the videos tab loads and withdrawn again only before the
        // pick, so here too only the upload runs unconfirmed.
        registration.addProperty("confirmed", 1);
        tab(1);
        list(R.id.rv_jalvedorVideos_videos, 2);
        registration.addProperty("confirmed", 0);
        ShadowContentResolver.registerProviderInternal("picked", new Picked());
        pick(R.id.fab_mediaVideos_addVideo, Uri.parse("content://picked/talk.mp4"), new byte[]{1, 2});
        list(R.id.rv_jalvedorVideos_videos, 2);
    }

    @Test
    public void anEmptyGalleryOffersNoUploadToWhoIsNotConfirmed() throws Exception {
        // The signed-in user is not confirmed for this event, so the empty gallery shows no upload
        // button.
        open("Contoso Meetup");
        waitFor(() -> text(R.id.tv_explore_moments).equals("Explore 0 moments"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_jalvedorGalleryActivity_placeholder).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.fab_jalvedorGallery_addPhoto).getVisibility());
    }

    @Test
    public void errorRepliesShowTheServersMessageOrTheErrorText() throws Exception {
        open("Northwind Summit");
        list(R.id.rv_jalvedorGallery_photos, 10);
        // Without a gallery the server's reply carries no message of its own, so the toast falls
        // back to the app's generic error text.
        server.data.remove("gallery");
        tab(1);
        waitFor(() -> home.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));

        // With the event removed, the server's own message reaches the toast.
        server.data.getAsJsonArray("events").remove(0);
        tab(0);
        waitFor(() -> "Event not found.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void likingAPhotoThatIsGoneShowsTheServersMessage() throws Exception {
        open("Northwind Summit");
        RecyclerView photos = list(R.id.rv_jalvedorGallery_photos, 10);
        // The photo is removed from the server after its row is bound, so the like targets an item
        // that no longer exists.
        server.data.getAsJsonObject("gallery").getAsJsonArray("media").remove(media("photo11.png"));
        row(photos, 1, R.id.cv_jalvedor_delete).performClick();
        waitFor(() -> "Photo not found.".equals(ShadowToast.getTextOfLatestToast()));
        // The server's error only raises a toast; the home stays open.
        assertTrue(!home.isFinishing());
    }
}
