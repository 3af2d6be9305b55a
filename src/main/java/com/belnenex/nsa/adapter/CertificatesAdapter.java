/*
 * Lists passed certificates as tappable rows, each with a level icon and the level text, and greys
 * out rows whose item is not enabled. onBindViewHolder reads the item at the position and picks
 * the icon through checkLevel. It then sets the text and enabled state, and wires a click that
 * passes the whole item to the CertificateSelectedListener given at construction. The list is
 * stored as given, so item count and content follow the caller's list.
 */
package com.belnenex.nsa.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.util.Fonts;

import java.util.List;

public class CertificatesAdapter extends RecyclerView.Adapter<CertificatesAdapter.ViewHolder> {
    private final Context context;
    private final List<MainProgress.Data.Certificate.Passed> passedList;
    private final CertificateSelectedListener certificateSelectedListener;

    public CertificatesAdapter(Context context, List<MainProgress.Data.Certificate.Passed> passedList, CertificateSelectedListener certificateSelectedListener) {
        this.context = context;
        this.passedList = passedList;
        this.certificateSelectedListener = certificateSelectedListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_certificate_download, parent, false);
        return new ViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The icon and the label both come from getLevel(), so a null level fails here in
        // toLowerCase before the label is set.
        checkLevel(passedList.get(position).getLevel(), holder.imageIcon);
        holder.textCertificateName.setText(passedList.get(position).getLevel());
        holder.textCertificateName.setTextSize(18);
        holder.textCertificateName.setTextColor(context.getResources().getColor(R.color.white1));

        // Disabled items lose clicks and show the overlay. Enabled items get clicks back and
        // hide the overlay.
        if (!passedList.get(position).getEnabled()) {
            // Every state is set in both branches because holders are recycled. A holder last
            // bound as disabled would otherwise keep its overlay and blocked clicks when reused
            // for an enabled item.
            holder.itemCertificationDownload.setEnabled(false);
            holder.itemCertificationDownload.setClickable(false);
            holder.overlayCertLayout.setVisibility(View.VISIBLE);
        } else {
            holder.itemCertificationDownload.setEnabled(true);
            holder.itemCertificationDownload.setClickable(true);
            holder.overlayCertLayout.setVisibility(View.GONE);
        }

        // The lambda reads passedList at click time with the position captured at bind, so it
        // delivers whatever item sits at that index when the row is tapped.
        holder.itemCertificationDownload.setOnClickListener(v -> {
            Log.d("CertAdapter", "onBindViewHolder - url: " + passedList.get(position).getUrl());
            certificateSelectedListener.onCertificateSelected(passedList.get(position));
        });
    }

    @Override
    public int getItemCount() {
        return passedList.size();
    }

    /**
     * The holder is static, so the context comes in as a parameter for loading the regular font
     * once per created view rather than on every bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageIcon;
        AppCompatTextView textCertificateName;
        ConstraintLayout itemCertificationDownload;
        RelativeLayout overlayCertLayout;

        public ViewHolder(Context context, View itemView) {
            super(itemView);
            imageIcon = itemView.findViewById(R.id.imageIcon);
            textCertificateName = itemView.findViewById(R.id.textCertificateName);
            itemCertificationDownload = itemView.findViewById(R.id.itemCertificationDownload);
            overlayCertLayout = itemView.findViewById(R.id.overlayCertLayout);

            textCertificateName.setTypeface(new Fonts(context).fontRegular());
            textCertificateName.setTextSize(18);
        }
    }

    // Certificate Icons
    private void checkLevel(String level, ImageView imageIcon) {
        // Lowercasing makes the match case-insensitive, so "B1+" becomes "b1+" and picks
        // ic_b1plus. Otherwise labels must match exactly, spaces, colons and hyphens included, so
        // "pre-a1" or "pre a1: p1" fall through to the default.
        String lowerCaseLevel = level.toLowerCase();
        switch (lowerCaseLevel) {
            case "pre a1":
                imageIcon.setImageResource(R.drawable.ic_pre_a1);
                break;
            case "a1":
                imageIcon.setImageResource(R.drawable.ic_a1);
                break;
            case "a1+":
                imageIcon.setImageResource(R.drawable.ic_a1plus);
                break;
            case "a2":
                imageIcon.setImageResource(R.drawable.ic_a2);
                break;
            case "a2+":
                imageIcon.setImageResource(R.drawable.ic_a2plus);
                break;
            case "b1":
                imageIcon.setImageResource(R.drawable.ic_b1);
                break;
            case "b1+":
                imageIcon.setImageResource(R.drawable.ic_b1plus);
                break;
            case "b2":
                imageIcon.setImageResource(R.drawable.ic_b2);
                break;
            case "b2+":
                imageIcon.setImageResource(R.drawable.ic_b2plus);
                break;
            case "c1":
                imageIcon.setImageResource(R.drawable.ic_c1);
                break;
            case "a1+ p1":
                imageIcon.setImageResource(R.drawable.ic_a1plus_p1_label);
                break;
            case "a1+ p2":
                imageIcon.setImageResource(R.drawable.ic_a1plus_p2_label);
                break;
            case "a1: p1":
                imageIcon.setImageResource(R.drawable.ic_a1_p1_label);
                break;
            case "a1: p2":
                imageIcon.setImageResource(R.drawable.ic_a1_p2_label);
                break;
            case "pre-a1: p1":
                imageIcon.setImageResource(R.drawable.ic_pre_a1_p1_label);
                break;
            case "pre-a1: p2":
                imageIcon.setImageResource(R.drawable.ic_pre_a1_p2_label);
                break;
            case "c1-bridge":
                imageIcon.setImageResource(R.drawable.ic_c1_bridge);
                break;
            // Any level not listed gets the generic planet icon. That way a recycled holder never
            // keeps the icon of its previous row.
            default:
                imageIcon.setImageResource(R.drawable.ic_planet_pt);
                break;
        }
    }

    /**
     * Called from a row click with the full Passed item, so the receiver gets the level and the
     * URL together from one object.
     */
    public interface CertificateSelectedListener {
        void onCertificateSelected(MainProgress.Data.Certificate.Passed passed);
    }
}
