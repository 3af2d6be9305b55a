/*
 * Shows stored notifications as rows, each with a message, a reformatted date and, if the entry
 * has a link, an arrow that opens it in a viewing app. The constructor reverses the list it is
 * given. onBindViewHolder then reads each entry by position, rewrites its date and sets up the
 * row's click. DrawerViewHolder caches the four views a row needs. One Calendar and two date
 * formats are shared by every bind.
 */
package com.belnenex.nsa.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.model.Notification;
import com.belnenex.nsa.util.DSAPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.DrawerViewHolder> {
    private Context context;
    private ArrayList<Notification.Data> notificationList;
    private SimpleDateFormat dateFormatOld, dateFormatNew;
    private Calendar calendar;

    public NotificationListAdapter(Context context, ArrayList<Notification.Data> notificationList) {
        Log.d("Notification", "size = " + notificationList.size());
        this.notificationList = notificationList;
        // The caller's own list is reversed in place, not a copy, so the activity's list is
        // reordered too and its last entry becomes row zero.
        Collections.reverse(this.notificationList);
        this.context = context;
        Log.d("Notification", "size = " + this.notificationList.size());

        // Stored dates are year-month-day, and rows show day, short month name and year.
        dateFormatOld = new SimpleDateFormat("yyyy-MM-dd");
        dateFormatNew = new SimpleDateFormat("dd MMM yyyy");
        calendar = Calendar.getInstance();
    }

    @Override
    public NotificationListAdapter.DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_item_notification, parent, false);

        return new NotificationListAdapter.DrawerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(NotificationListAdapter.DrawerViewHolder holder, final int position) {
        holder.textViewMessage.setText(notificationList.get(position).getMessage());
        // Starts as the raw stored text, so a date that fails to parse is still shown as it came.
        String tempDate = notificationList.get(position).getDate();

        try {
            // Parses into the shared calendar and formats it again. On ParseException the
            // assignment below is skipped and tempDate keeps the raw text.
            calendar.setTime(dateFormatOld.parse(notificationList.get(position).getDate()));
            tempDate = dateFormatNew.format(calendar.getTime());
        } catch (ParseException pe) {
            Log.d("Error Parse", "Failed to parse date");
        }

        holder.textViewDate.setText(tempDate);

        // An empty URL means the row has nothing to open, so it gets no arrow and no click.
        if (!notificationList.get(position).getUrl().equals("")) {
            holder.imageViewArrow.setVisibility(View.VISIBLE);
            Log.d("Notification", notificationList.get(position).getUrl());
            // The URL prefix placeholder is replaced by the user's token
            String newUrl = notificationList.get(position).getUrl()
                    .replace(notificationList.get(position).getPrefix_url(), DSAPreferences.getToken(context));

            // The listener captures newUrl, so each row opens the link built when it was last
            // bound.
            holder.layoutContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                    context.startActivity(browserIntent);
                }
            });
        } else {
            holder.imageViewArrow.setVisibility(View.INVISIBLE);
            // Rows are recycled, so the listener left from an earlier link row must be cleared, or
            // this plain row would still open that old link.
            holder.layoutContainer.setOnClickListener(null);
        }
    }


    @Override
    public int getItemCount() {
        return notificationList.size();
    }

    /**
     * Holds the row's views, found once per inflated layout so binding does not search the view
     * tree again.
     */
    class DrawerViewHolder extends RecyclerView.ViewHolder {
        protected View layoutContainer, imageViewArrow;
        protected TextView textViewMessage, textViewDate;

        public DrawerViewHolder(View view) {
            super(view);
            layoutContainer = view.findViewById(R.id.layoutContainer);
            textViewMessage = view.findViewById(R.id.textview_notification);
            textViewDate = view.findViewById(R.id.textview_date);
            imageViewArrow = view.findViewById(R.id.imageViewArrow);
        }
    }
}
