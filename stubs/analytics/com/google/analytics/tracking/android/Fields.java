// Stand-in for the analytics SDK's field names (the SDK is not served anywhere); only the field
// the app uses.
package com.google.analytics.tracking.android;

public class Fields {
    public static final String SCREEN_NAME = "&cd";
}
