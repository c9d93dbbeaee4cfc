/*
 * Exercises the devices list in MainActivity and the Gallevan, Inventoree and Symevio device
 * screens under Robolectric, signed in as ana.pop. Tests change device records in server.data
 * before opening a screen, or read them afterwards to see closed alarms, uploads and orders.
 * device builds the launch intent and open waits for the pager to load. page, text, names, child
 * and tab read the resulting views, and confirm answers the dialogs that actions raise. waitFor
 * polls each condition so assertions run only after asynchronous replies have arrived.
 */
package com.mellazo.starteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellazo.gallevan.GallevanActivity;
import com.mellazo.inventoree.InventoreeActivity;
import com.mellazo.symevio.SymevioActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.devices2.DevicePicturesFragment;
import app.symevio.InstallAppsFragment;
import app.symevio.UninstallAppsFragment;
import app.util.AppUtils;
import app.util.IntentKeys;

/** The devices list and the device screens (Gallevan, Inventoree, Symevio) against the stand-in server. */
public class DevicesTest extends ServerTest {

    /**
     * Every test runs under this session, which is why records the app writes, such as closed_by,
     * carry 101.
     */
    @Before
    public void signIn() throws Exception {
        signInAs("ana.pop", "secret1");
    }

    /**
     * Only the id and the starting pager page vary; every screen gets the name WS-01 and the user
     * Ana Pop.
     */
    private static Intent device(Class<?> screen, int id, int page) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(IntentKeys.deviceIdKey, id)
                .putExtra(IntentKeys.deviceNameKey, "WS-01").putExtra(IntentKeys.deviceUserKey, "Ana Pop")
                .putExtra(IntentKeys.selectedPageKey, page);
    }

    private static <T extends Activity> T open(Class<T> screen, int id, int page) throws Exception {
        T activity = Robolectric.buildActivity(screen, device(screen, id, page)).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // A loaded screen sets the pager adapter, while a failed load only closes the latest
        // dialog, as in the test without a service provider; if neither happens and no dialog was
        // ever shown, getLatestDialog is null and this throws.
        waitFor(() -> pager.getAdapter() != null || !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /**
     * Returns the first attached fragment of the type, or null; ViewPager pages exist only once
     * created, so tab idles the looper first.
     */
    private static <F extends Fragment> F page(FragmentActivity activity, Class<F> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds a new row for each position and collects the equipment names, so the set is smaller
     * than the count whenever names repeat.
     */
    private static Set<String> names(ListView list) {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.equipment));
        }
        return names;
    }

    /**
     * Answers the latest AlertDialog by pressing its positive button; a null note skips typing,
     * for dialogs that have no description field.
     */
    private static void confirm(String note) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (note != null) {
            ((EditText) dialog.findViewById(R.id.description)).setText(note);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private JsonObject deviceData(int i) {
        return server.data.getAsJsonArray("devices").get(i).getAsJsonObject();
    }

    private ListView devicesList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_devices).performClick();
        // Idling runs the work the menu click posted before the wait begins; loading is done when
        // the list is visible and the progress bar is gone.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.pull_closed_tickets);
        waitFor(() -> list.getVisibility() == View.VISIBLE && main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return list;
    }

    /**
     * Counts the live Volley NetworkDispatcher threads; equal counts before and after filtering
     * and searching show that no extra queue threads were started.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    @Test
    public void devicesListPagesFiltersSearchesAndOpensInventoree() throws Exception {
        com.costum.android.widget.PullAndLoadListView list = (com.costum.android.widget.PullAndLoadListView) devicesList();
        View root = list.getRootView();
        long threads = volleyThreads();
        // The first page holds 20 devices; onLoadMore brings the count to 25, and the set size
        // shows all 25 names are distinct.
        assertEquals(20, list.getAdapter().getCount());
        list.onLoadMore();
        waitFor(() -> list.getAdapter().getCount() == 25 && root.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(25, names(list).size());

        // Choosing servers in the filter dialog narrows the list to 5 rows, and the search text
        // then leaves only SRV-13 and SRV-18.
        root.findViewById(R.id.btn_open_dialog).performClick();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.devicesRadioGroup)).check(R.id.servers);
        waitFor(() -> list.getAdapter().getCount() == 5);
        ((EditText) root.findViewById(R.id.search)).setText("srv-1");
        waitFor(() -> names(list).equals(Set.of("SRV-13", "SRV-18")));
        assertEquals(threads, volleyThreads());

        // Clicking position 0 opens Inventoree for SRV-13, with its id, name and user taken from
        // that row's data.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InventoreeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1013, next.getIntExtra(IntentKeys.deviceIdKey, 0));
        assertEquals("SRV-13", next.getStringExtra(IntentKeys.deviceNameKey));
        assertEquals("Ioana Marin", next.getStringExtra(IntentKeys.deviceUserKey));
    }
    private static String lastSeen(int minutesAgo) {
        return LocalDateTime.now().minusMinutes(minutesAgo).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void aRowReusedForAQuietDeviceStopsPulsing() throws Exception {
        // Moves Robolectric's clock to the real wall time, so the app's idea of now matches the
        // LocalDateTime.now() used by lastSeen.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()));
        // WS-01 was seen 1 minute ago and WS-02 was seen 2 * 24 * 60 = 2880 minutes ago.
        deviceData(0).addProperty("DataAccesareDM", lastSeen(1));
        deviceData(1).addProperty("DataAccesareDM", lastSeen(2 * 24 * 60));
        ListView list = devicesList();
        // On the first pass row is null and a new view is built; WS-02 then reuses the WS-01 view
        // as convertView, so the animation must be cleared on reuse for the assertion to hold.
        View row = null;
        for (String name : new String[]{"WS-01", "WS-02"}) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (name.equals(text(list.getAdapter().getView(i, null, list), R.id.equipment))) {
                    row = list.getAdapter().getView(i, row, list);
                }
            }
            assertEquals(name.equals("WS-01"), row.findViewById(R.id.equipmentStatusIcon).getAnimation() != null);
        }
    }

    private static ExpandableListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Builds a new child view, passing null as convertView and false for isLastChild.
     */
    private static View child(ExpandableListView list, int group, int child) {
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    @Test
    public void gallevanPagesAlarmsAndHardwareAndClosesAnAlarmWithANote() throws Exception {
        GallevanActivity gallevan = open(GallevanActivity.class, 1001, 0);
        ViewPager pager = gallevan.findViewById(R.id.pager);
        assertEquals("Alarms", pager.getAdapter().getPageTitle(0));
        assertEquals("Hardware", pager.getAdapter().getPageTitle(1));
        assertEquals(View.VISIBLE, gallevan.findViewById(R.id.indicator).getVisibility());
        ExpandableListView alarms = list(gallevan, R.id.alarmsList);
        // Device 1001 has four alarm groups, and group 3 holds a single open alarm.
        assertEquals(4, alarms.getExpandableListAdapter().getGroupCount());
        assertEquals(1, alarms.getExpandableListAdapter().getChildrenCount(3));
        assertEquals("CPU0 92\u00B0C", text(child(alarms, 3, 0), R.id.childItemValue));

        ExpandableListView hardware = list(gallevan, R.id.hardwareList);
        View cpu = child(hardware, 0, 0), disk = child(hardware, 1, 0);
        assertEquals("Load 37%", text(cpu, R.id.loadProgressText));
        assertEquals("4900", text(cpu, R.id.max_clock));
        assertEquals("Load 75%", text(disk, R.id.loadHddProgressText));
        // The expected size text comes from the app's own formatter for the same byte count, so
        // the test does not copy its format.
        assertEquals(AppUtils.humanReadableByteCount(512110190592L, false), text(disk, R.id.sizeText));

        // The packed (group 3, child 0) position is turned into the flat list position that
        // performItemClick expects, which opens the close dialog.
        alarms.performItemClick(null, alarms.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0)), 0);
        confirm("fan replaced");
        waitFor(gallevan::isFinishing);
        // The alarm clicked in group 3 is stored first in device 0's alarms.
        JsonObject alarm = deviceData(0).getAsJsonArray("alarms").get(0).getAsJsonObject();
        assertEquals("fan replaced", alarm.get("note").getAsString());
        assertEquals("101", alarm.get("closed_by").getAsString());
        // A new screen for the same device lists nothing under group 3, so closed alarms are left
        // out.
        assertEquals(0, list(open(GallevanActivity.class, 1001, 0), R.id.alarmsList).getExpandableListAdapter().getChildrenCount(3));
    }

    @Test
    public void alarmAlreadyClosedOnTheServerShowsAnErrorAndStays() throws Exception {
        GallevanActivity gallevan = open(GallevanActivity.class, 1001, 0);
        ExpandableListView alarms = list(gallevan, R.id.alarmsList);
        // The alarm is marked closed only after the screen has loaded, so it is still listed but
        // the server refuses to close it.
        deviceData(0).getAsJsonArray("alarms").get(1).getAsJsonObject().addProperty("closed", true);
        alarms.performItemClick(null, alarms.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        confirm("");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("There was an error. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(gallevan.isFinishing());
    }

    @Test
    public void aDiskOfZeroSizeShowsNoUsage() throws Exception {
        GallevanActivity gallevan = open(GallevanActivity.class, 1002, 0);
        View disk = child(list(gallevan, R.id.hardwareList), 1, 0);
        assertEquals("Load 0%", text(disk, R.id.loadHddProgressText));
        assertEquals("Not supported", text(disk, R.id.smartText));
    }
    @Test
    public void gallevanRowsMissingAFieldOrWithAnUnreadableDateStillShow() throws Exception {
        // Removes status from device 1's first disk; the index text is then expected to read "0".
        deviceData(1).getAsJsonArray("hdds").get(0).getAsJsonObject().remove("status");
        JsonArray alarms = deviceData(1).getAsJsonArray("alarms");
        // Gson's JsonParser is lenient here, accepting the single-quoted values and unquoted
        // names.
        alarms.add(new JsonParser().parse("{ID:'601',severity:'1',type_name:'Fan speed',value_numeric:'0',sign:'',created:'2026-12-17 08:15:00',hardware_identifier:null,closed:false}"));
        // This alarm's created value is not in the yyyy-MM-dd form, and the row is expected to
        // show it as given.
        alarms.add(new JsonParser().parse("{ID:'602',severity:'2',type_name:'Disk errors',value_numeric:'3',sign:'',created:'17.12.2026 08:15',hardware_identifier:null,dinamic:'1',closed:false}"));
        GallevanActivity gallevan = open(GallevanActivity.class, 1002, 0);
        ExpandableListView list = list(gallevan, R.id.alarmsList);
        // The expected value row for this alarm is hidden.
        assertEquals(View.GONE, child(list, 1, 0).findViewById(R.id.childItemValue).getVisibility());
        assertEquals("17.12.2026 08:15", text(child(list, 2, 0), R.id.childItemDate));
        assertEquals("0", text(child(list(gallevan, R.id.hardwareList), 1, 0), R.id.indexText));
    }

    @Test
    public void emptySearchResultEmptiesTheList() throws Exception {
        // A search that matches nothing must empty the adapter, not keep the old rows.
        ListView list = devicesList();
        ((EditText) list.getRootView().findViewById(R.id.search)).setText("no such device");
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void inventoreeOpensOnTheAskedPageWithDetailsAndConfiguration() throws Exception {
        // Takes the first component under group "10" of device 0 and blanks its second
        // specification value, to show that a blank value does not stop the rest from rendering.
        JsonObject disk = deviceData(0).getAsJsonObject("components").getAsJsonObject("10").getAsJsonArray("components").get(0).getAsJsonObject();
        disk.getAsJsonArray("specifications").get(1).getAsJsonObject().addProperty("value", "");
        InventoreeActivity inventoree = open(InventoreeActivity.class, 1001, 1);
        ViewPager pager = inventoree.findViewById(R.id.pager);
        // Starting page 1 from the intent is honoured on open.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Configuration", pager.getAdapter().getPageTitle(1));
        // The third row of the details container is the owner, showing the user passed in the
        // intent.
        View owner = ((android.view.ViewGroup) inventoree.findViewById(R.id.container)).getChildAt(2);
        assertEquals("Ana Pop", text(owner, R.id.itemValue));
        ExpandableListView configuration = list(inventoree, R.id.deviceConfiguration);
        assertEquals("Processor", text(configuration.getExpandableListAdapter().getGroupView(0, true, null, configuration), R.id.listHeader));
        assertEquals("Disk", text(configuration.getExpandableListAdapter().getGroupView(2, true, null, configuration), R.id.listHeader));
        // The first child of topData holds the component's main value: the memory size, and the
        // disk model below.
        View memory = ((android.view.ViewGroup) child(configuration, 1, 0).findViewById(R.id.topData)).getChildAt(0);
        assertEquals("16.0 GiB", text(memory, R.id.childItemValue));
        View model = ((android.view.ViewGroup) child(configuration, 2, 0).findViewById(R.id.topData)).getChildAt(0);
        assertEquals("Samsung 980", text(model, R.id.childItemValue));
    }

    private DevicePicturesFragment takePicture(InventoreeActivity inventoree) throws Exception {
        // FileProvider keeps the folders it shares for the whole run, while each test has its own storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        DevicePicturesFragment pictures = page(inventoree, DevicePicturesFragment.class);
        GridView grid = pictures.getView().findViewById(R.id.gridview);
        // The grid holds one existing picture before any upload is made.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        // With camera and storage granted, the add button sends the capture intent directly
        // instead of requesting permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pictures.getView().findViewById(R.id.addImages).performClick();
        Intent capture = shadowOf(inventoree).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output must be a content URI; its last path segment names the file the camera
        // writes.
        assertEquals("content", photo.getScheme());
        // The camera writes the shared file: StarTeam/<name> in external storage.
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "StarTeam/" + photo.getLastPathSegment()))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        // The result carries no data intent, so the fragment must use the output URI it already
        // chose; RESULT_OK starts the upload.
        shadowOf(inventoree).receiveResult(capture, Activity.RESULT_OK, null);
        return pictures;
    }

    @Test
    public void aPictureTakenWithTheCameraIsUploadedAndListed() throws Exception {
        InventoreeActivity inventoree = open(InventoreeActivity.class, 1001, 2);
        GridView grid = takePicture(inventoree).getView().findViewById(R.id.gridview);
        // The grid growing to two tiles shows the upload succeeded and the list was reloaded.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        // The server appended the uploaded name to device 0's pictures and stored the file under
        // 1001/<name>.
        String name = deviceData(0).getAsJsonArray("pictures").get(1).getAsString();
        assertTrue(server.data.getAsJsonObject("device_uploads").has("1001/" + name));
        assertTrue(((app.devices2.PhotoItem) grid.getAdapter().getItem(1)).getImageUrl().endsWith("/pictures/8511/1001/" + name));
        View tile = grid.getAdapter().getView(1, null, grid);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.mainImage).getVisibility());
        assertFalse(app.image.ImageLoader.with(inventoree).load(name).isMemoryCacheable());
    }

    @Test
    public void aRefusedUploadShowsAnErrorAndAddsNothing() throws Exception {
        InventoreeActivity inventoree = open(InventoreeActivity.class, 1001, 2);
        // Device 0's FirmaID is changed after the screen loaded, and the upload is expected to be
        // refused.
        deviceData(0).addProperty("FirmaID", "8512");
        takePicture(inventoree);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("There was an error. Please try again.", ShadowToast.getTextOfLatestToast());
        // The refused upload leaves the device's pictures list at its original single entry.
        assertEquals(1, deviceData(0).getAsJsonArray("pictures").size());
    }

    @Test
    public void symevioShowsTheSummaryAndTheApplications() throws Exception {
        // Sign-in left ID_SP set to "59"; the last test clears it to see Symevio fail.
        assertEquals("59", AppUtils.getPreference("ID_SP", RuntimeEnvironment.getApplication()));
        SymevioActivity symevio = open(SymevioActivity.class, 1001, 0);
        ViewPager pager = symevio.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Uninstall apps", pager.getAdapter().getPageTitle(3));
        assertEquals("Windows 11 Pro", ((TextView) symevio.findViewById(R.id.osType)).getText().toString());
        // The applications list is read from the pager's second child view.
        ListView apps = (ListView) ((android.view.ViewGroup) pager.getChildAt(1)).findViewById(R.id.pull_refresh_list);
        assertEquals("Firefox", text(apps.getAdapter().getView(1, null, apps), R.id.name));
    }

    private ListView tab(SymevioActivity symevio, int position, Class<? extends Fragment> type) {
        ((ViewPager) symevio.findViewById(R.id.pager)).setCurrentItem(position);
        // Idling lets the pager create the page's fragment and its view; without it page returns
        // null and getView throws.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return page(symevio, type).getView().findViewById(R.id.pull_refresh_list);
    }

    @Test
    public void installAndUninstallOrdersShowPendingInTheNextSummary() throws Exception {
        SymevioActivity symevio = open(SymevioActivity.class, 1001, 0);
        ListView install = tab(symevio, 2, InstallAppsFragment.class);
        // Before any order the first install entry shows "no license".
        assertEquals("no license", text(install.getAdapter().getView(0, null, install), R.id.status));
        install.performItemClick(null, 0, 0);
        confirm(null);
        waitFor(() -> "Pending install instruction".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        ListView uninstall = tab(symevio, 3, UninstallAppsFragment.class);
        uninstall.performItemClick(null, 1, 1);
        confirm(null);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // Both orders were stored, and the second one names software "72".
        assertEquals(2, server.data.getAsJsonArray("device_orders").size());
        assertEquals("72", server.data.getAsJsonArray("device_orders").get(1).getAsJsonObject().get("software").getAsString());

        // A new Symevio screen fetches the summary again, and the first install entry now shows
        // "pending install".
        ListView next = tab(open(SymevioActivity.class, 1001, 0), 2, InstallAppsFragment.class);
        assertEquals("pending install", text(next.getAdapter().getView(0, null, next), R.id.status));
    }

    @Test
    public void anOrderAnsweredAfterTheUserLeftSymevioIsDropped() throws Exception {
        // The first pass sends an install order from tab 2, the second an uninstall order from tab
        // 3.
        for (int tab = 2; tab <= 3; tab++) {
            ActivityController<SymevioActivity> screen = Robolectric.buildActivity(SymevioActivity.class, device(SymevioActivity.class, 1001, 0)).setup();
            ViewPager pager = screen.get().findViewById(R.id.pager);
            waitFor(() -> pager.getAdapter() != null);
            ListView orders = tab(screen.get(), tab, tab == 2 ? InstallAppsFragment.class : UninstallAppsFragment.class);
            orders.performItemClick(null, 0, 0);
            confirm(null);
            // The stand-in answers once the user has left the screen.
            synchronized (server) {
                // Idling sends the queued order before the screen is paused, stopped and
                // destroyed.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                screen.pause().stop().destroy();
            }
            // Each pass adds one order, so the count is 1 after install and 2 after uninstall.
            int sent = tab - 1;
            waitFor(() -> server.data.getAsJsonArray("device_orders").size() == sent);
            // An extra 500 ms gives a late reply time to post a toast if the screen handled it.
            long until = System.currentTimeMillis() + 500;
            waitFor(() -> System.currentTimeMillis() > until);
        }
        // No toast appeared, so both late replies were dropped.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void symevioWithoutAServiceProviderGetsAnErrorReplyAndNoPages() throws Exception {
        // Without ID_SP the server answers with an error: the pager gets no adapter and the
        // indicator stays hidden.
        AppUtils.setPreference("ID_SP", null, RuntimeEnvironment.getApplication());
        SymevioActivity symevio = open(SymevioActivity.class, 1001, 0);
        assertNull(((ViewPager) symevio.findViewById(R.id.pager)).getAdapter());
        assertEquals(View.GONE, symevio.findViewById(R.id.indicator).getVisibility());
    }
}
