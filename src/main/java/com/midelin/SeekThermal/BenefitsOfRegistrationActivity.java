/*
 * Shows the registration-benefits screen by inflating its layout in onCreate, with no other
 * behaviour.
 */
package com.midelin.SeekThermal;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells what registering the device gives.
 */
public class BenefitsOfRegistrationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benefits_of_registration);
    }
}
