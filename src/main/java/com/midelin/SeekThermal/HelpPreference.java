/*
 * Builds a help menu inside a dialog-stack preference, with four top-level entries and a tutorials
 * sub-list of five topics. Most entries override onClick to call a private helper of the enclosing
 * preference, while the support-center entry starts TermsActivity directly. Tutorial topics open a
 * full-screen dialog whose title and HTML body come from string resources. Dialogs are shown only
 * while the hosting Activity is not finishing, which requires the preference's context to be an
 * Activity.
 */
package com.midelin.SeekThermal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.settings.AppPreferences;
import app.settings.DialogStackPreference;
import app.settings.PreferenceItem;
import app.settings.TermsActivity;

public class HelpPreference extends DialogStackPreference {

    public HelpPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
		// The tutorials entry has no click override of its own and serves as the parent for the
		// five topic items added at the end of the constructor.
		PreferenceItem tutorials = new PreferenceItem(getContext(), this, getContext().getString(R.string.tutorials), null);
		
        final PreferenceItem resetHelpOverlaySub = new PreferenceItem(getContext(), this, getContext().getString(R.string.reset_help_overlays), null) {
            @Override
            public void onClick(View view) {
                HelpPreference.this.resetHelpOverlays();
            }
        };
        
        final PreferenceItem reportAnIssueSub = new PreferenceItem(getContext(), this, getContext().getString(R.string.report_an_issue), null) {
            @Override
            public void onClick(View view) {
                HelpPreference.this.reportIssue();
            }
        };
        
        final PreferenceItem visitSupportCenter = new PreferenceItem(getContext(), this, getContext().getString(R.string.visit_support_center), null) {
            @Override
            public void onClick(View view) {
                // TermsActivity receives the page to load and the heading to show through the url
                // and title extras.
                Intent intent = new Intent(HelpPreference.this.getContext(), TermsActivity.class);
	        	intent.putExtra("url", "http://support.vendor.example/");
	        	intent.putExtra("title", HelpPreference.this.getContext().getString(R.string.support_center));
	        	HelpPreference.this.getContext().startActivity(intent);
            }
        };
        
		addSubItem(tutorials);
        addSubItem(resetHelpOverlaySub);
        addSubItem(reportAnIssueSub);
        addSubItem(visitSupportCenter);
        
        final PreferenceItem thermalTutorial = new PreferenceItem(getContext(), this, getContext().getString(R.string.the_basics), null) {
            @Override
            public void onClick(View view) {
                HelpPreference.this.showDetail(R.string.the_basics, R.string.tutorials_detail_the_basics);
            }
        };
        final PreferenceItem thermalModes = new PreferenceItem(getContext(), this, getContext().getString(R.string.thermal_modes), null) {
            @Override
            public void onClick(View view) {
                HelpPreference.this.showDetail(R.string.thermal_modes, R.string.tutorials_detail_thermal_modes);
            }
        };
        final PreferenceItem whatsEmissivity = new PreferenceItem(getContext(), this, getContext().getString(R.string.what_is_emissivity), null) {
            @Override
            public void onClick(View view) {
                HelpPreference.this.showDetail(R.string.what_is_emissivity, R.string.tutorials_detail_whats_emissivity);
            }
        };
        final PreferenceItem thermalPlus = new PreferenceItem(getContext(), this, getContext().getString(R.string.thermal_plus), null) {
            @Override
            public void onClick(View view) {
                HelpPreference.this.showDetail(R.string.thermal_plus, R.string.tutorials_detail_thermal_plus);
            }
        };
        final PreferenceItem whatsThatClickingSound = new PreferenceItem(getContext(), this, getContext().getString(R.string.what_is_that_clicking_sound), null) {
            @Override
            public void onClick(View view) {
            	// Only this topic passes true, which selects the layout with a small title; the
            	// other four topics go through showDetail, which passes false.
            	HelpPreference.this.showDetailDialog(R.string.what_is_that_clicking_sound, R.string.tutorials_detail_whats_that_clicking_sound,true);
            }
        };
		
		tutorials.addSubItem(thermalTutorial);
		tutorials.addSubItem(thermalModes);
		tutorials.addSubItem(whatsEmissivity);
		tutorials.addSubItem(thermalPlus);
		tutorials.addSubItem(whatsThatClickingSound);
	}
    
    private void reportIssue() {
    	// A SENDTO intent with a mailto URI limits handlers to email apps, and the chooser lets
    	// the user pick one under the share_via prompt.
    	Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@vendor.example", null));
        getContext().startActivity(Intent.createChooser(emailIntent, getContext().getString(R.string.share_via)));
    }
    
	private void resetHelpOverlays() { 
    	// The reset flag is written before the dialog is built and whether or not it is shown, so
    	// the reset stands even if the Activity is finishing.
    	AppPreferences.setResetHelp(getContext(), true);
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.reset_help_overlays);
        builder.setMessage(R.string.reset_help_overlays_msg);
        // The listener body is empty, so pressing OK only dismisses the confirmation.
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Casting getContext() to Activity assumes this preference was inflated with an Activity
        // context. While that Activity is finishing, the dialog is skipped.
        if (!((Activity)getContext()).isFinishing())
        {
        	builder.show();
        }
	}
	
	private void showDetailDialog(int title, int detail, boolean small) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		final View dialogLayout;
		if(small) {
			// Both layouts must contain the back button, title and content ids looked up below,
			// since a missing id makes findViewById return null and the following calls throw.
			dialogLayout = inflater.inflate(R.layout.list_pref_dialog_text_small_title, null);
		} else {
			dialogLayout = inflater.inflate(R.layout.list_pref_dialog_text, null);
		}
		
		View backButton = dialogLayout.findViewById(R.id.settings_back_button);
		TextView titleText = (TextView) dialogLayout.findViewById(R.id.text_sub_pref_title);
		titleText.setText(title);
		TextView detailText = (TextView) dialogLayout.findViewById(R.id.text_dialog_content);
		// The detail string is parsed as HTML and given LinkMovementMethod so that links inside
		// the tutorial text respond to taps.
		detailText.setText(Html.fromHtml(getContext().getString(detail)));
		detailText.setMovementMethod(LinkMovementMethod.getInstance());
		
		// The translucent full-screen theme without a title bar lets the inflated layout, with its
		// own back button, cover the whole screen.
		final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(dialogLayout);
        
        // The dialog is declared final so this listener can reach it and close it from the
        // layout's back button.
        backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss(); 
			}
		});
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
        
        if (!((Activity)getContext()).isFinishing())
        {
        	dialog.show();
        }
    
	}
	
	private void showDetail(int title, int detail) {
		showDetailDialog(title, detail, false);
	}
	
	
}
