package com.mellazo.starteam;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.contacts.ReportFragment;
import app.db.UserDao;
import app.tickets.TicketsListFragment;
import app.util.IntentKeys;
import app.util.LoadingDialog;

import com.mellazo.tickets.TicketConfiguration;
import com.mellazo.tickets.TicketsFilters;

import java.sql.SQLException;

/**
 * The main menu: one entry per area; an area's fragment takes the content below the toolbar, and
 * back returns to the menu.
 */
public class MainActivity extends AppCompatActivity {
    Toolbar toolbar;
    View menu;

    /** Sets the toolbar's title, subtitle (null for none) and colour; callers pass 0 as icon, none is shown. */
    public void configureToolbar(String title, String subtitle, int icon, int colorRes) {
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setSubtitle(subtitle);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, colorRes));
    }

    void openArea(Fragment fragment) {
        openArea(fragment, null);
    }

    /** An area under a tag that its fragment finds itself by (the ticket list: "ddddd"). */
    void openArea(Fragment fragment, String tag) {
        menu.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, tag).addToBackStack(null).commit();
    }

    /** The ticket list, under the filter that the list saved from its last filter result. */
    private Fragment ticketsList() {
        SharedPreferences prefs = getSharedPreferences("USER", MODE_PRIVATE);
        IntentKeys.statusTypeSuffix = prefs.getString("userFilterTicketStatusQuery", IntentKeys.statusTypeSuffix);
        IntentKeys.ticketTypeSuffix = prefs.getString("userFilterTicketTypeQuery", IntentKeys.ticketTypeSuffix);
        return TicketsListFragment.newInstance("mobile/api/easeedesk/tickets/search?q=", 20, true, getString(R.string.tickets));
    }

    private void showMenu() {
        menu.setVisibility(View.VISIBLE);
        configureToolbar(getString(R.string.app_name), null, 0, R.color.colorPrimary);
    }

    /** The menu whose items the area fragments show or hide. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /** The filter action shows while the ticket list does; the list waits for the filters under its request code. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_filters).setVisible(getSupportFragmentManager().findFragmentByTag("ddddd") != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment tickets = getSupportFragmentManager().findFragmentByTag("ddddd");
        if (item.getItemId() == R.id.action_filters && tickets != null) {
            tickets.startActivityForResult(new Intent(this, TicketsFilters.class), IntentKeys.filtersRequestCode);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        menu = findViewById(R.id.menu);
        setSupportActionBar(toolbar);
        showMenu();
        // The ticket configuration that the ticket filters, the list and the module chooser read.
        LoadingDialog loadingDialog = new LoadingDialog(this);
        UserDao user = new UserDao(this);
        try {
            user.open();
        } catch (SQLException e) {
        }
        new TicketConfiguration(this, loadingDialog, () -> loadingDialog.toggleLoading(null, false)).loadOptions(user.getFirst().getUserId());
        findViewById(R.id.menu_quick_access).setOnClickListener(v -> startActivity(new Intent(this, com.mellazo.qr.QuickAccessQRActivity.class)));
        findViewById(R.id.menu_devices).setOnClickListener(v -> openArea(new app.devices2.DevicesFragment()));
        findViewById(R.id.menu_report).setOnClickListener(v -> openArea(ReportFragment.newInstance(null)));
        findViewById(R.id.menu_liveinfo).setOnClickListener(v -> openArea(new app.contacts.AssetListFragment()));
        findViewById(R.id.menu_tickets).setOnClickListener(v -> openArea(ticketsList(), "ddddd"));
        findViewById(R.id.menu_events).setOnClickListener(v -> openArea(new app.galdeno.JalvedorFragment()));
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                showMenu();
            }
            invalidateOptionsMenu();
        });
    }
}
