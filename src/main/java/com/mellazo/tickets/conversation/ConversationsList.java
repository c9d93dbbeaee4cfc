/*
 * Lists the e-mail conversations of one ticket and opens a chosen one in ConversationActivity, or
 * starts a new one in NewConversation. onCreate only sets up the toolbar, the floating button and
 * the pull-to-refresh list. The data is fetched in onResume, so the list reloads each time the
 * screen comes back to the foreground. loadConversations decrypts the server reply and passes it
 * to showConversations, which rebuilds the adapter and the row click handler; a pull in either
 * direction repeats the same fetch and closes the refresh indicator when it ends.
 */
package com.mellazo.tickets.conversation;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellazo.starteam.R;

import adapter.ConversationAdapter;
import adapter.ConversationItem;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import crypto.CryptoUtils;

import app.util.AppUtils;
import app.util.IntentKeys;
import app.util.LoadingDialog;
import app.util.SessionStore;

import api.ApiClient;
import api.ApiService;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationsList extends AppCompatActivity {
    private static String TAG = "ConversationsList";
    private String ticketId = null;
    private PullToRefreshListView conversationList = null;
    /**
     * Shown by the list in place of rows while it has nothing to display.
     */
    LinearLayout emptyPlaceholder;
    ApiService api;
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversations_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        emptyPlaceholder = findViewById(R.id.ll_conversation_placeholder);

        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();

        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);

        loadingDialog = new LoadingDialog(this);

        // Ticket id from the launching intent, used for the title, for every fetch and for the
        // new-conversation screen.
        ticketId = getIntent().getStringExtra(IntentKeys.ticketIdKey);
        api = ApiClient.getRetrofit().create(ApiService.class);

        // conversation title with the ticket number
        getSupportActionBar().setTitle(actionbar.getTitle().toString() + " #" + ticketId);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.easeedesk)));

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newConversationIntent = new Intent(ConversationsList.this, NewConversation.class);
                newConversationIntent.putExtra(IntentKeys.ticketIdKey, ticketId);

                startActivity(newConversationIntent);
            }
        });

        conversationList = (PullToRefreshListView) findViewById(R.id.conversations);
        conversationList.setEmptyView(emptyPlaceholder);
        // Both pull directions perform the same full reload; passing true makes the callbacks end
        // the refresh animation.
        conversationList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                loadConversations(ticketId, true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                loadConversations(ticketId, true);
            }
        });
    }

    /**
     * Needs both "emails" and "downloadUrl"; a missing key throws JSONException, which the caller
     * turns into an error toast. When the array is empty, the current adapter is left in place.
     */
    private void showConversations(JSONObject dataObject) throws JSONException {
        if(dataObject.has("emails")) {
            JSONArray emails = dataObject.getJSONArray("emails");
            final String downloadUrl = dataObject.getString("downloadUrl");

            if(emails.length() > 0) {
                // A new adapter on each load replaces the previous rows instead of adding to them.
                final ConversationAdapter listAdapter = new ConversationAdapter(this);
                conversationList.setAdapter(listAdapter);

                // Rows are added from the last array element to the first, so with three emails
                // the order is indices 2, 1, 0 and the last one from the server appears at the
                // top.
                for (int i = emails.length() - 1; i >= 0; i--) {
                    JSONObject row = emails.getJSONObject(i);

                    Log.d(TAG, "email:::" + row);

                    String messageId = row.getString("ID");
                    String senderAddress = row.getString("sender_address");
                    JSONArray emailAddress = row.getJSONArray("email_address");
                    String emailSubject = row.getString("email_subject");
                    String emailBody = row.getString("email_body");
                    String emailType = row.getString("email_type");
                    String createdDate = row.getString("created");
                    String unreadStatus = row.getString("unread");
                    String trashStatus = row.getString("trash");
                    String senderName = row.getString("sender_name");
                    JSONArray attachments = row.getJSONArray("attachments");

                    listAdapter.addItem(new ConversationItem(
                        messageId, senderAddress, emailSubject, emailBody,
                        emailType, createdDate, unreadStatus, trashStatus,
                        senderName, emailAddress, attachments
                    ));
                }

                listAdapter.notifyDataSetChanged();

                conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent conversationIntent = new Intent(ConversationsList.this, ConversationActivity.class);
                        conversationIntent.putExtra(IntentKeys.ticketConversationDownloadUrlKey, downloadUrl);
                        // The list position is one higher than the adapter index, so position 1
                        // reads adapter item 0. The trash flag passed here is what
                        // ConversationActivity uses to hide the reply and remove actions.
                        conversationIntent.putExtra(IntentKeys.ticketConversationIdKey, listAdapter.getItem(position - 1).getId());
                        conversationIntent.putExtra(IntentKeys.ticketConversationSubjectKey, listAdapter.getItem(position - 1).getSubject());
                        conversationIntent.putExtra(IntentKeys.ticketConversationTrashKey, listAdapter.getItem(position - 1).getTrash());

                        startActivity(conversationIntent);
                    }
                });
            }
        }
    }

    /**
     * Fetches all conversations of the ticket while a loading dialog is shown. isPullToRefresh
     * says whether the refresh indicator has to be closed; every outcome hides the dialog, and
     * failed calls, non-200 replies and decrypt or JSON errors all show the same toast.
     */
    private void loadConversations(String ticketId, boolean isPullToRefresh) {
        loadingDialog.toggleLoading("Loading ticket conversations ...", true);

        Call<ResponseBody> call = api.getTicketConversation(SessionStore.getAuthorizationHeader(), AppUtils.deviceInfo, ticketId);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> apiCall, Throwable throwable) {
                loadingDialog.toggleLoading(null, false);
                if(isPullToRefresh) {
                    conversationList.onRefreshComplete();
                }
                Toast.makeText(getApplicationContext(), "There is an error on loading conversations.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> apiCall, Response<ResponseBody> response) {
                if(response.isSuccessful() && response.code() == 200){
                    int status = response.code();

                    if(status == 200) {
                        try {
                            String data = CryptoUtils.readStream(
                                    response.body().byteStream(),
                                    "UTF-8"
                            );

                            data = CryptoUtils.decrypt(
                                    data,
                                    "AES_KEY_PLACEHOLDER",
                                    "AES_IV_PLACEHOLDER"
                            );

                            JSONObject dataObject = new JSONObject(data);

                            // Hidden before rendering; if showConversations throws, the catch
                            // hides it again and shows the toast.
                            loadingDialog.toggleLoading(null, false);

                            showConversations(dataObject);

                            if(isPullToRefresh) {
                                conversationList.onRefreshComplete();
                            }
                        } catch (Exception err) {
                            loadingDialog.toggleLoading(null, false);
                            if(isPullToRefresh) {
                                conversationList.onRefreshComplete();
                            }

                            Toast.makeText(getApplicationContext(), "There is an error on loading conversations.", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    loadingDialog.toggleLoading(null, false);
                    if(isPullToRefresh) {
                        conversationList.onRefreshComplete();
                    }
                    Toast.makeText(getApplicationContext(), "There is an error on loading conversations.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate and again whenever the user comes back here, for example from a new
     * conversation or after a message was trashed, so the list is fetched again without the pull
     * indicator.
     */
    @Override
    public void onResume() {
        super.onResume();

        this.loadConversations(this.ticketId, false);
    }
}
