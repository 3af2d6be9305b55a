/*
 * Shows the sign-up form with name, email and password fields; it is reached from the sign-in
 * screen's sign-up link and styles its title, labels, fields and button with the app fonts from
 * Fonts.
 */
package com.belnenex.nsa;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnenex.nsa.util.Fonts;

import mehdi.sakout.fancybuttons.FancyButton;

public class SignUpFormActivity extends AppCompatActivity {

    private Fonts fonts;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_form);
        fonts = new Fonts(this);

        // The views are kept only as locals, so nothing holds a reference to them once onCreate
        // returns.
        TextView textViewTitleSignUp = findViewById(R.id.textViewTitleSignUp);
        TextView textViewEmail = findViewById(R.id.textViewEmail);
        TextView textViewName = findViewById(R.id.textViewName);
        TextView textViewPassword = findViewById(R.id.textViewPassword);
        EditText editTextName = findViewById(R.id.editTextName);
        EditText editTextEmail = findViewById(R.id.editTextEmail);
        EditText editTextPassword = findViewById(R.id.editTextPassword);
        FancyButton buttonSignUp = findViewById(R.id.buttonSignUp);

        textViewTitleSignUp.setTypeface(fonts.fontMedium());
        textViewName.setTypeface(fonts.fontRegular());
        textViewEmail.setTypeface(fonts.fontRegular());
        textViewPassword.setTypeface(fonts.fontRegular());
        editTextName.setTypeface(fonts.fontRegular());
        editTextEmail.setTypeface(fonts.fontRegular());
        editTextPassword.setTypeface(fonts.fontRegular());
        // FancyButton takes a font asset path through setCustomTextFont rather than a Typeface, as
        // the sign-in button does.
        buttonSignUp.setCustomTextFont(fonts.fontPathBold());

        buttonSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }
}
