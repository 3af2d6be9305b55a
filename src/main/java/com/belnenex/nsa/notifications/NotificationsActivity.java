/*
 * Shows the signed-in user's notifications, first fetching new ones from the server when the
 * launching intent reports unread ones. onCreate runs initMandatory, which sets the layout and
 * loads the cached list and last fetched index from TinyDB under keys built from the username. It
 * then runs initLayout and initListener, and either asks DownloadManager for entries after that
 * index or shows the cache at once. The listener from getNotificationListener handles the answer:
 * on success it appends the new entries, saves them with the newest index and shows the list, and
 * on failure it shows the cache alone. Back and the close button both return to MainActivity.
 */
package com.belnenex.nsa.notifications;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.belnenex.nsa.MainActivity;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.GetNotificationListener;
import com.belnenex.nsa.manager.DownloadManager;
import com.belnenex.nsa.model.Notification;
import com.belnenex.nsa.util.DSAPreferences;
import com.belnenex.nsa.util.TinyDB;

import java.util.ArrayList;

public class NotificationsActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private View buttonClose;
    /**
     * Holds the same entries as notificationList, kept as plain objects because that is the form
     * TinyDB stores and returns.
     */
    private ArrayList<Object> notificationListObject = new ArrayList<>();
    private ArrayList<Notification.Data> notificationList = new ArrayList<>();
    private DownloadManager downloadManager;
    private TinyDB tinyDB;
    private ProgressDialog mProgressDialog;
    private int lastNotificationIndex = 0, totalNotificationUnread = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first because it calls setContentView; the findViewById calls in initLayout
        // would find nothing without it.
        initMandatory();
        initLayout();
        initListener();

        if (totalNotificationUnread > 0) {
            // The index is sent as text. No adapter is set until a listener callback calls
            // initContent, so the list stays empty while the request runs.
            downloadManager.getNotification(this, lastNotificationIndex + "");
        } else {
            initContent();
        }


    }

    @Override
    public void onBackPressed() {
        // Starts MainActivity explicitly and then finishes, so closing always lands there instead
        // of on whatever screen came before.
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }


    public void initLayout() {
        recyclerView = findViewById(R.id.recyclerViewNotifications);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        buttonClose = findViewById(R.id.buttonClose);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
    }

    public void initMandatory() {
        setContentView(R.layout.activity_notification);

        // Without this extra the count stays zero, and onCreate shows the cache without fetching.
        if (getIntent().hasExtra("totalNotificationUnread")) {
            totalNotificationUnread = getIntent().getIntExtra("totalNotificationUnread", 0);
        }

        tinyDB = new TinyDB(this);

        downloadManager = new DownloadManager(getNotificationListener());
        // The key is the username plus a suffix, so each user on the device keeps a separate
        // cached list.
        notificationListObject = tinyDB.getListObject(DSAPreferences.getUsername(this) + "-notification"
                , Notification.Data.class);

        // Casts each stored object back to Notification.Data, the class passed to getListObject.
        for (Object object : notificationListObject) {
            notificationList.add((Notification.Data) object);
        }

        lastNotificationIndex = tinyDB.getInt(DSAPreferences.getUsername(this) + "-notificationlastindex");
    }

    public void initContent() {
        NotificationListAdapter notificationListAdapter = new NotificationListAdapter(this, notificationList);
        recyclerView.setAdapter(notificationListAdapter);
    }

    public GetNotificationListener getNotificationListener() {
        return new GetNotificationListener() {
            @Override
            public void onGetNotificationStart() {
                // The spinner was made non-cancelable in initLayout, so the screen stays blocked
                // until the success or failure callback dismisses it.
                mProgressDialog.setMessage(getString(R.string.fetching_data));
                mProgressDialog.show();
            }

            @Override
            public void onGetNotificationSuccess(Notification notification) {
                mProgressDialog.dismiss();

                String json = new Gson().toJson(notification);
                Log.d(getLocalClassName(), json);
                Log.d(getLocalClassName(), "New Notif Size = " + notification.getData().size());

                // New entries go after the cached ones in both lists, and the adapter's reverse
                // then puts them at the top.
                for (Notification.Data data : notification.getData()) {
                    notificationListObject.add(data);
                    notificationList.add(data);
                }

                // Index of the batch's last entry. It is -1 when the server sent nothing, and then
                // the stored last index is left as it was.
                int lastIndex = notification.getData().size() - 1;

                if (lastIndex >= 0) {
                    tinyDB.putInt(DSAPreferences.getUsername(NotificationsActivity.this)
                            + "-notificationlastindex", notification.getData().get(lastIndex).getIndex());
                }
                // Saves the object list, which the adapter never reorders, so the cache keeps
                // arrival order.
                tinyDB.putListObject(DSAPreferences.getUsername(NotificationsActivity.this)
                        + "-notification", notificationListObject);

                initContent();
            }

            @Override
            public void onGetNotificationFailure(String errorMessage) {
                mProgressDialog.dismiss();
                Log.d(getLocalClassName(), errorMessage);
                // A failed fetch still shows whatever was cached.
                initContent();
            }
        };
    }

    public void initListener() {
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
