/*
 * Binds a list of session records to rows of a list view. Each row shows the session's name, date
 * and subtitle in the app's fonts, plus an icon chosen from the session's status string. The
 * adapter keeps the caller's list, not a copy, so changes to that list appear when the list view
 * redraws.
 */
package com.belnenex.nsa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.util.Fonts;

import java.util.List;

public class SessionHistoryAdapter extends BaseAdapter {

    private Context context;
    private Fonts fonts;

    private List<MainProgress.Data.Live.Sessions> sessionHistories;

    public SessionHistoryAdapter(Context context,
                                 List<MainProgress.Data.Live.Sessions> sessionHistories) {
        this.context = context;
        this.sessionHistories = sessionHistories;
        fonts = new Fonts(context);
    }

    @Override
    public int getCount() {
        return sessionHistories.size();
    }

    @Override
    public Object getItem(int position) {
        return sessionHistories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id does not stay with a session if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // A fresh row is inflated on every call and the recycled view passed in is ignored, so
        // each row starts from the layout's default icon and text.
        View v = View.inflate(context, R.layout.content_session_history, null);
        ImageView imageView = v.findViewById(R.id.art);
        TextView textView = v.findViewById(R.id.tvSession);
        TextView textView1 = v.findViewById(R.id.tvDate);
        TextView textView2 = v.findViewById(R.id.tvStatus);

        textView.setText(sessionHistories.get(position).getName());
        textView.setTypeface(fonts.fontMedium());

        textView2.setText(sessionHistories.get(position).getStatus());
        textView2.setTypeface(fonts.fontRegular());

        textView1.setText(sessionHistories.get(position).getDate());
        textView1.setTypeface(fonts.fontLight());

        // This replaces the status text set above, so the status view ends up showing the
        // subtitle, still in the regular typeface.
        textView2.setText(sessionHistories.get(position).getSubtitle());

        // Only the four listed statuses change the icon, and any other value keeps the layout's
        // default image. A null status throws NullPointerException from the string switch.
        switch (sessionHistories.get(position).getStatus()) {
            case "not_booked":
                imageView.setImageResource(R.drawable.ic_coaching_disabled);
                break;
            case "booked":
                imageView.setImageResource(R.drawable.ic_coaching_yellow);
                break;
            case "completed":
                imageView.setImageResource(R.drawable.ic_coaching_green);
                break;
            case "failed":
                imageView.setImageResource(R.drawable.ic_coaching_red);
                break;
        }
        return v;
    }
}
