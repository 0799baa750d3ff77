/*
 * Lets a user skip account creation after accepting the terms. The sign-up-later button is tied to
 * a terms checkbox whose state is saved, and continuing marks the choice and starts the main
 * screen in a fresh task. The terms line is built from string resources with two clickable spans
 * that open the terms and privacy pages in TermsActivity. The sign-in link and the create-account
 * button both go to the sign-in screen.
 */
package com.midelin.SeekThermal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import app.settings.TermsActivity;

public class SignupLaterActivity extends Activity implements View.OnClickListener {

    private CheckBox termsCheckBox;
    private Button signUpLaterButton;
    private ImageButton createAccountButton;
    private TextView signInText;
    
    /**
     * Read from the terms text view in onCreate before the text is set, so both links are drawn in
     * that view's own text color.
     */
    private int linkColor;
    
    /**
     * updateDrawState sets linkColor before calling super, which applies that color and the
     * underline to the span's text.
     */
    private final ClickableSpan termsSpan = new ClickableSpan() {
        @Override 
        public void onClick(View widget) {
            openTermsPage();
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.linkColor = linkColor;
            super.updateDrawState(ds);
        }
    };
    
    private final ClickableSpan privacySpan = new ClickableSpan() {
        @Override 
        public void onClick(View widget) {
            Intent intent = new Intent(SignupLaterActivity.this, TermsActivity.class);
            intent.putExtra("url", getString(R.string.privacy_policy_url));
            intent.putExtra("title", getString(R.string.privacy_policy_title));
            startActivity(intent);
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.linkColor = linkColor;
            super.updateDrawState(ds);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_later);    
        termsCheckBox = findViewById(R.id.later_check_terms_and_conditions);
        TextView termsText = findViewById(R.id.text_desc_terms_and_conditions);
        linkColor = termsText.getCurrentTextColor();
        // LinkMovementMethod passes touches on to the clickable spans; without it the links would
        // not respond.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());        
        termsText.setText(buildTermsText());                
        signUpLaterButton = findViewById(R.id.btn_sign_up_later);
        signUpLaterButton.setOnClickListener(this);
        createAccountButton = findViewById(R.id.btn_later_create_account);
        createAccountButton.setOnClickListener(this);
        signInText = findViewById(R.id.textview_sign_in);
        signInText.setOnClickListener(this);
        // The listener is attached before the saved state is applied, so restoring a checked box
        // runs it and enables the button; if the saved state equals the current one, no callback
        // fires and the button keeps its state from the layout.
        setupTermsCheckbox();
        termsCheckBox.setChecked(AppPrefs.isTermsAccepted(this));
    }
    
    private void openSignIn() {
        Intent intent = new Intent(this, SigninActivity.class);        
        startActivity(intent);
        // Finishing this screen means back from the sign-in screen does not return here.
        finish();
    }
    
    private SpannableStringBuilder buildTermsText() {
        SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.accept) + " ");
        String termsText = getString(R.string.terms_and_conditions);
        SpannableString termsSpannable = new SpannableString(termsText);
        // Each span covers its whole phrase, from index 0 to the phrase length, so the joining
        // words between the phrases are not clickable.
        termsSpannable.setSpan(termsSpan, 0, termsText.length(), 0);
        builder.append(termsSpannable);
        
        builder.append(" " + getString(R.string.and) + " ");
        
        String privacyText = getString(R.string.privacy_policy);
        SpannableString privacySpannable = new SpannableString(privacyText);
        privacySpannable.setSpan(privacySpan, 0, privacyText.length(), 0);
        builder.append(privacySpannable);
        
        return builder;
    }
    
    private void openTermsPage() {        
        Intent intent = new Intent(this, TermsActivity.class);
        intent.putExtra("url", getString(R.string.terms_and_conditions_url));
        intent.putExtra("title", getString(R.string.terms_and_conditions_title));
        startActivity(intent);
    }
    
    private void continueToMain() {        
        AppPrefs.markSignupLater(this);
        Intent intent = new Intent(SignupLaterActivity.this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every earlier screen of the task, so back from
        // the main screen leaves the app and does not return to sign-up or sign-in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
    
    private void setupTermsCheckbox() {
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is saved at once, so reopening this screen restores it in onCreate.
                AppPrefs.setTermsAccepted(SignupLaterActivity.this, isChecked);
                signUpLaterButton.setEnabled(isChecked);
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_sign_up_later:
                AppPrefs.markSignupLater(this);
                continueToMain();
                break;
            case R.id.textview_sign_in:
            case R.id.btn_later_create_account:
            openSignIn();
                break;
        }
    }
}
