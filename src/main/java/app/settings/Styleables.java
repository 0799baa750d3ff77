package app.settings;

/** Attribute id arrays for obtainStyledAttributes.
 */
public final class Styleables {
    public static final int[] TEXT_STYLE_ATTRS = {android.R.attr.textStyle};
}
