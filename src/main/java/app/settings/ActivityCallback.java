package app.settings;

/** Marker for an object that holds an activity for callbacks (see MainActivityRef).
 */
public interface ActivityCallback {
}
