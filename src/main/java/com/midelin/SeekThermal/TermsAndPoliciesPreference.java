/*
 * Settings entry holding two sub-items, privacy policy and terms and conditions. Each one, when
 * clicked, opens TermsActivity and passes the page address and heading as the "url" and "title"
 * extras, both read from string resources.
 */
package com.midelin.SeekThermal;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import app.settings.DialogStackPreference;
import app.settings.PreferenceItem;
import app.settings.TermsActivity;

public class TermsAndPoliciesPreference extends DialogStackPreference {
    public TermsAndPoliciesPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        PreferenceItem privacy = new PreferenceItem(getContext(), this,
                getContext().getResources().getString(R.string.privacy_policy), null) {
            @Override
            public void onClick(View v) {
                // The outer preference's context is used so the activity starts from the settings
                // screen.
                Intent termsIntent = new Intent(TermsAndPoliciesPreference.this.getContext(), TermsActivity.class);
                termsIntent.putExtra("url", TermsAndPoliciesPreference.this.getContext().getString(R.string.privacy_policy_url));
                termsIntent.putExtra("title", TermsAndPoliciesPreference.this.getContext().getString(R.string.privacy_policy_title));
                TermsAndPoliciesPreference.this.getContext().startActivity(termsIntent);
            }
        };

        PreferenceItem termsNConditions = new PreferenceItem(getContext(), this,
                getContext().getResources().getString(R.string.terms_and_conditions), null) {
            @Override
            public void onClick(View v) {
                Intent termsIntent = new Intent(TermsAndPoliciesPreference.this.getContext(), TermsActivity.class);
                termsIntent.putExtra("url", TermsAndPoliciesPreference.this.getContext().getString(R.string.terms_and_conditions_url));
                termsIntent.putExtra("title", TermsAndPoliciesPreference.this.getContext().getString(R.string.terms_and_conditions_title));
                TermsAndPoliciesPreference.this.getContext().startActivity(termsIntent);
            }
        };

        // Both items must be added here for them to appear under this entry.
        addSubItem(privacy);
        addSubItem(termsNConditions);
    }
}
