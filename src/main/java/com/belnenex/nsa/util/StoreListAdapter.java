/*
 * Binds a list of app stores to icon rows in a RecyclerView, loading each icon with Glide from the
 * store's image URL. Tapping a row either hands a link to the StoreChooserDialogClickListener for
 * a self update or opens the store's link through an ACTION_VIEW intent. Rows are bound from
 * storeList, while the self-update link is read from the AppVersion's store data at the same
 * position.
 */
package com.belnenex.nsa.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.StoreChooserDialogClickListener;
import com.belnenex.nsa.model.AppVersion;

import java.util.ArrayList;

public class StoreListAdapter extends RecyclerView.Adapter<StoreListAdapter.DrawerViewHolder> {


    private ArrayList<AppVersion.StoreByCountry> storeList;
    private Context context;
    private AppVersion appVersion;

    private StoreChooserDialogClickListener storeChooserDialogClickListener;

    public StoreListAdapter(Context context, ArrayList<AppVersion.StoreByCountry> storeList, AppVersion appVersion, StoreChooserDialogClickListener storeChooserDialogClickListener) {
        this.storeList = storeList;
        this.context = context;
        this.appVersion = appVersion;
        this.storeChooserDialogClickListener = storeChooserDialogClickListener;
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_item_store ,  viewGroup, false);
        return new DrawerViewHolder(itemView , i);
    }

    @Override
    public void onBindViewHolder(DrawerViewHolder holder, int position)
    {
        Glide.with(context).load(storeList.get(position).getImage_url()).into(holder.imageView);
        // The "neo" row goes to self update only on API 24 (N) or later; on older devices it opens
        // its link like any other store.
        holder.layoutContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The "neo" store is handled by the in-app self update
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && storeList.get(position).getName().equalsIgnoreCase("neo"))
                {
                    // Indexes getZn() with the adapter position, so that list must line up with
                    // storeList at least up to this row.
                    storeChooserDialogClickListener.onSelfUpdateClicked(appVersion.getStore().getZn().get(position).getLink());
                }
                else
                {
                    // Any activity that handles the store's URI is started from the adapter's
                    // context.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(storeList.get(position).getLink())));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return storeList.size();
    }

    /**
     * Holds the row container, which receives the tap, and the thumbnail the icon is loaded into.
     */
    class DrawerViewHolder extends RecyclerView.ViewHolder {

        View layoutContainer;
        ImageView imageView;

        public DrawerViewHolder(View itemView, int i)
        {
            super(itemView);
            layoutContainer = itemView.findViewById(R.id.layoutContainer);
            imageView = itemView.findViewById(R.id.imageViewThumbnail);

        }

    }
}
