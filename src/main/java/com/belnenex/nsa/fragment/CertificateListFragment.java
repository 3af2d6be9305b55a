/*
 * Builds the list page of the certificates flow: onCreateView inflates a vertical RecyclerView and
 * gives it a CertificatesAdapter over the passed entries, with this fragment as the adapter's
 * selection callback. A tap is not handled here. It is passed to the host listener, which owns
 * both the selected entry and the switch to the preview page.
 */
package com.belnenex.nsa.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.nsa.R;
import com.belnenex.nsa.adapter.CertificatesAdapter;
import com.belnenex.nsa.listener.CertificatesFragmentListener;
import com.belnenex.nsa.model.MainProgress;

import java.util.List;

/**
 * Child of CertificatesFragment listing the passed certificates. A tap hands the entry to the
 * host and asks it for the preview.
 */
public class CertificateListFragment extends Fragment implements CertificatesAdapter.CertificateSelectedListener {

    /**
     * These three come only from the three-argument constructor, so the host must build the page
     * with it before the view is created; onCreateView and onCertificateSelected read them.
     */
    private Context context;
    private List<MainProgress.Data.Certificate.Passed> passedList;
    private CertificatesFragmentListener listener;
    private String previousFragment = "";

    public CertificateListFragment() {
    }

    public CertificateListFragment(Context context, List<MainProgress.Data.Certificate.Passed> passedList, CertificatesFragmentListener listener) {
        this.context = context;
        this.passedList = passedList;
        this.listener = listener;
    }

    public void addPreviousFragmentTag(String previousFragment) {
        this.previousFragment = previousFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_certificate_list, container, false);
        RecyclerView recyclerViewCertifications = view.findViewById(R.id.recyclerViewCertifications);
        recyclerViewCertifications.setLayoutManager(new LinearLayoutManager(context));
        recyclerViewCertifications.setAdapter(new CertificatesAdapter(context, passedList, this));
        return view;
    }

    @Override
    public void onCertificateSelected(MainProgress.Data.Certificate.Passed passed) {
        // The entry is handed over before the page change is requested, so the host already holds
        // it when it builds the preview fragment.
        listener.onFragmentPassedSelected(passed);
        listener.onFragmentChanged(this, CertificatesFragment.FRAGMENT_FINISH_GOTO_CERT_PREVIEW, true);
    }
}
