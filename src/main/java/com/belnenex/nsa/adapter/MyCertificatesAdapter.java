/*
 * Shows each certificate plan as a row with its name and a wrap-around strip of passed-level
 * chips, and forwards chip taps to a listener. onBindViewHolder reads the plan at the row position
 * from the MyCertificates data list, clears the strip and then builds one chip per Passed entry
 * through generateLevelPassed. Each chip gets an icon that getIconLevel picks from the level text,
 * plus two click handlers that report either a normal selection or a tap on a disabled
 * certificate. The adapter reads and grows the same MyCertificates object it was given, so
 * getItemCount, addItem and getMyCertificates all work on that one shared list.
 */
package com.belnenex.nsa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.belnenex.nsa.R;
import com.belnenex.nsa.model.MainProgress;
import com.belnenex.nsa.model.MyCertificates;
import com.belnenex.nsa.util.Fonts;

import java.util.List;

public class MyCertificatesAdapter extends RecyclerView.Adapter<MyCertificatesAdapter.MyCertificatesViewHolder> {
    private final Context context;
    /**
     * Shared data source: getData() is read for binding and counting and mutated in place by
     * addItem, so it must be non-null and mutable.
     */
    private final MyCertificates myCertificates;
    /**
     * Receives both chip callbacks; it is called for every chip, so it must be non-null.
     */
    private final CertificateSelectedListener certificateSelectedListener;

    public MyCertificatesAdapter(Context context, MyCertificates myCertificates,
                                 CertificateSelectedListener certificateSelectedListener) {
        this.context = context;
        this.myCertificates = myCertificates;
        this.certificateSelectedListener = certificateSelectedListener;
    }

    @NonNull
    @Override
    public MyCertificatesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row layout is inflated against the parent for layout params but not attached,
        // because RecyclerView attaches it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_certificate_view, parent, false);
        return new MyCertificatesViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyCertificatesViewHolder holder, int position) {
        holder.textTableTitle.setText(myCertificates.getData().get(position).getPlanName());
        List<MainProgress.Data.Certificate.Passed> passedList =
                myCertificates.getData().get(position).getPassed();
        // Rows are recycled, so chips from a previously bound plan must be removed before new ones
        // are added or they would pile up.
        holder.layoutFlexboxCertificates.removeAllViews();
        // Reset the empty-state label first so a recycled row that once showed it hides it again
        // when this plan has passed levels.
        holder.textEmptyCert.setVisibility(View.GONE);
        // A null or empty passed list shows only the empty label; any other list adds one chip per
        // entry in list order.
        if (passedList == null || passedList.isEmpty()) {
            holder.textEmptyCert.setVisibility(View.VISIBLE);
        } else 
            for (int i = 0; i < passedList.size(); i++) {
                generateLevelPassed(holder, passedList.get(i));
            }
        
    }

    /**
     * Exposes the live backing object rather than a copy, so changes made by the caller show up in
     * the list without a notify call.
     */
    public MyCertificates getMyCertificates() {
        return myCertificates;
    }

    @Override
    public int getItemCount() {
        // The row count is the size of the shared data list, which addItem grows.
        return myCertificates.getData().size();
    }

    /**
     * Prepends each incoming plan at index 0, so the batch ends up reversed at the top, e.g.
     * incoming [X, Y] on top of [A] gives [Y, X, A]. Each insert is announced on its own so
     * RecyclerView animates it. A null or empty batch changes nothing.
     */
    public void addItem(MyCertificates myCertificates) {
        if (myCertificates.getData() == null || myCertificates.getData().isEmpty())
            return;

        for (int i = 0; i < myCertificates.getData().size(); i++) {
            this.myCertificates.getData().add(0, myCertificates.getData().get(i));
            notifyItemInserted(0);
        }
    }

    /**
     * Looks up the row views once and applies the medium font and the white1 text colour, so
     * binding only has to set text and visibility.
     */
    static class MyCertificatesViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView textTableTitle;
        AppCompatTextView textEmptyCert;
        FlexboxLayout layoutFlexboxCertificates;

        public MyCertificatesViewHolder(Context context, @NonNull View itemView) {
            super(itemView);
            textTableTitle = itemView.findViewById(R.id.textTableTitle);
            textEmptyCert = itemView.findViewById(R.id.textEmptyCert);
            layoutFlexboxCertificates = itemView.findViewById(R.id.layoutFlexboxCertificates);

            textTableTitle.setTypeface(new Fonts(context).fontMedium());
            textEmptyCert.setTypeface(new Fonts(context).fontMedium());
            textTableTitle.setTextColor(context.getResources().getColor(R.color.white1));
            textEmptyCert.setTextColor(context.getResources().getColor(R.color.white1));
        }
    }

    /**
     * Inflates a fresh chip for one passed level and appends it to the row's flexbox. The chip is
     * inflated with no parent because addView attaches it afterwards. Since each bind clears the
     * flexbox and builds new chips, no chip state carries over between binds.
     */
    private void generateLevelPassed(MyCertificatesViewHolder holder, MainProgress.Data.Certificate.Passed levelList) {
        ConstraintLayout certificateView = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.item_my_certificate_download, null, false);
        ConstraintLayout itemCertificationDownload = certificateView.findViewById(R.id.itemCertificationDownload);
        ImageView iconCert = certificateView.findViewById(R.id.imageIcon);
        AppCompatTextView textTitleCert = certificateView.findViewById(R.id.textCertificateName);
        RelativeLayout overlayCertLayout = certificateView.findViewById(R.id.overlayCertLayout);

        iconCert.setImageResource(getIconLevel(levelList.getLevel()));
        // The chip label is the raw level text; only the icon lookup lowercases it.
        textTitleCert.setText(levelList.getLevel());

        // A tap on the chip body reports the Passed entry so the listener can act on that
        // certificate.
        itemCertificationDownload.setOnClickListener(v -> certificateSelectedListener.onCertificateSelected(levelList));

        // The overlay is made visible only for disabled levels; for enabled levels the chip keeps
        // whatever visibility the freshly inflated layout gives it.
        if (!levelList.getEnabled())
            overlayCertLayout.setVisibility(View.VISIBLE);

        // The overlay always has its own handler, so when it is shown and covers the chip, taps
        // report the disabled callback.
        overlayCertLayout.setOnClickListener(v -> certificateSelectedListener.onCertificationDisabledClicked(levelList));

        holder.layoutFlexboxCertificates.addView(certificateView);
    }

    /**
     * Maps a level name to a drawable by matching it case-insensitively against fixed labels, with
     * some labels spelled two ways. For example, "A1+: P1" lowercases to "a1+: p1" and gives
     * ic_a1plus_p1_label. Any unmatched text falls back to ic_planet_pt. levelName must be
     * non-null because it is lowercased before the switch.
     */
    private int getIconLevel(String levelName) {
        int levelIcon;
        switch (levelName.toLowerCase()) {
            case "a1+ p1":
            case "a1+: p1":
                levelIcon = R.drawable.ic_a1plus_p1_label;
                break;
            case "a1+ p2":
            case "a1+: p2":
                levelIcon = R.drawable.ic_a1plus_p2_label;
                break;
            case "pre a1":
                levelIcon = R.drawable.ic_pre_a1;
                break;
            case "pre-a1: p1":
                levelIcon = R.drawable.ic_pre_a1_p1_label;
                break;
            case "pre-a1: p2":
                levelIcon = R.drawable.ic_pre_a1_p2_label;
                break;
            case "a1: p1":
                levelIcon = R.drawable.ic_a1_p1_label;
                break;
            case "a1: p2":
                levelIcon = R.drawable.ic_a1_p2_label;
                break;
            case "a1":
                levelIcon = R.drawable.ic_a1;
                break;
            case "a1+":
                levelIcon = R.drawable.ic_a1plus;
                break;
            case "a2":
                levelIcon = R.drawable.ic_a2;
                break;
            case "a2+":
                levelIcon = R.drawable.ic_a2plus;
                break;
            case "b1":
                levelIcon = R.drawable.ic_b1;
                break;
            case "b1+":
                levelIcon = R.drawable.ic_b1plus;
                break;
            case "b2":
                levelIcon = R.drawable.ic_b2;
                break;
            case "b2+":
                levelIcon = R.drawable.ic_b2plus;
                break;
            case "c1":
                levelIcon = R.drawable.ic_c1;
                break;
            case "sor":
                levelIcon = R.drawable.ic_sor_pdf;
                break;
            case "c1-bridge":
                levelIcon = R.drawable.ic_c1_bridge;
                break;
            default:
                levelIcon = R.drawable.ic_planet_pt;
                break;
        }
        return levelIcon;
    }

    /**
     * Callbacks for chip taps, split between selecting an enabled certificate and tapping the
     * overlay of a disabled one.
     */
    public interface CertificateSelectedListener {
        void onCertificateSelected(MainProgress.Data.Certificate.Passed passed);

        void onCertificationDisabledClicked(MainProgress.Data.Certificate.Passed passed);
    }
}
