/*
 * Spinner adapter over a list of strings that applies the app's regular font to both the closed
 * spinner view and each drop-down row. ArrayAdapter still does its own inflation and text binding.
 */
package com.belnenex.nsa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnenex.nsa.util.Fonts;

import java.util.List;

public class SpinnerServerAdapter extends ArrayAdapter<String> {
    private Fonts fonts;

    public SpinnerServerAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        fonts = new Fonts(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // An ArrayAdapter built with only a resource id already requires that layout's root to be
        // a TextView, so this cast holds for any layout it accepts.
        View v = super.getView(position, convertView, parent);
        ((TextView) v).setTypeface(fonts.fontRegular());
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        ((TextView) v).setTypeface(fonts.fontRegular());
        return v;
    }
}
