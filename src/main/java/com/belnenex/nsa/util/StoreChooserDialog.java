/*
 * Shows a modal list of stores offering an app update. The constructor inflates the layout and
 * finds its views. show(appVersion, newVersionName) then sets the title and builds the
 * RecyclerView adapter before calling Dialog.show(), and that first display runs onCreate to
 * attach the content, window style and cancel button. Store picks reach the listener through
 * StoreListAdapter, while this class itself handles only cancel.
 */
package com.belnenex.nsa.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.listener.StoreChooserDialogClickListener;
import com.belnenex.nsa.model.AppVersion;

import java.util.ArrayList;

public class StoreChooserDialog extends Dialog {

    private Context context;
    private View inflater;

    private TextView tvTitleDialog;
    private RecyclerView recyclerView;
    private View buttonCancel;
    private StoreChooserDialogClickListener storeChooserDialogClickListener;

    public StoreChooserDialog(Context context, StoreChooserDialogClickListener storeChooserDialogClickListener) {
        super(context);
        this.context = context;
        this.storeChooserDialogClickListener = storeChooserDialogClickListener;

        // Views are inflated here rather than in onCreate, so show(appVersion, name) can fill the
        // title and list before the dialog first appears.
        inflater = LayoutInflater.from(context).inflate(R.layout.layout_list_store_dialog, null);

        tvTitleDialog = inflater.findViewById(R.id.tvTitleDialog);
        recyclerView = inflater.findViewById(R.id.recyclerViewStore);
        buttonCancel = inflater.findViewById(R.id.buttonCancel);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(inflater);
        // Sizes the window to its content, and the transparent background lets the layout's own
        // shape show instead of the default dialog frame.
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setWindowAnimations(android.R.style.Animation_InputMethod);

        // The back key and touches outside do not close the dialog, so within this class
        // buttonCancel is the only way to dismiss it.
        setCancelable(false);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Only the store's getZn() is listed, and a null from it makes addAll throw.
     */
    public void show(AppVersion appVersion, String newVersionName) {
        // For newVersionName "2.1", the title reads "Version 2.1 is available in the Store."
        // followed by a blank line and "Select Store".
        String title = "Version " + newVersionName + " is available in the Store.\n\nSelect Store";
        tvTitleDialog.setText(title);

        // Each call builds a new list and a new adapter, so calling it again replaces the rows
        // rather than adding to them.
        ArrayList<AppVersion.StoreByCountry> storeByCountries = new ArrayList<>();
        storeByCountries.addAll(appVersion.getStore().getZn());

        StoreListAdapter adapter = new StoreListAdapter(context, storeByCountries, appVersion, storeChooserDialogClickListener);
        recyclerView.setAdapter(adapter);

        show();
    }
}
