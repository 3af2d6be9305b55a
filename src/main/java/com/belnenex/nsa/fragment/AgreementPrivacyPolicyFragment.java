package com.belnenex.nsa.fragment;

import com.belnenex.nsa.R;

/**
 * Privacy policy page of the agreement sheet: the web page view of AgreementEulaFragment with its
 * own layout.
 */
public class AgreementPrivacyPolicyFragment extends AgreementEulaFragment {

    public AgreementPrivacyPolicyFragment() {

    }

    public AgreementPrivacyPolicyFragment(String url) {
        super(url);
    }

    @Override
    protected int layout() {
        return R.layout.fragment_agreement_privacy_policy;
    }
}
