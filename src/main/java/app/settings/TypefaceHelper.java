/*
 * Loads Noto Sans font assets for TextViews, picking the file from the android:textStyle value in
 * a view's XML attributes. Each Typeface is cached by asset path in a static map, so each file is
 * created at most once per process.
 */
package app.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

public class TypefaceHelper {
    /**
     * Keyed by asset path, and holds only successful loads.
     */
    private static final HashMap<String, Typeface> typefaceCache = new HashMap<>();

    public static void applyTextStyle(Context context, AttributeSet attrs, TextView textView) {
        TypedArray arr = context.obtainStyledAttributes(attrs, Styleables.TEXT_STYLE_ATTRS);
        // textStyle is read from the raw attribute set, with 0 as the default. Values 0 to 3
        // follow Typeface NORMAL, BOLD, ITALIC and BOLD_ITALIC, and any other value gets the
        // regular font.
        Typeface tf = getTypefaceForStyle(context, attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", 0));
        textView.setTypeface(tf);
        arr.recycle();
    }

    public static Typeface loadTypeface(String path, Context context) {
        Typeface tf = null;
        if (typefaceCache.containsKey(path)) {
            tf = typefaceCache.get(path);
        } else {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), path);
            } catch (Exception e) {
                // A missing or unreadable asset returns null without being cached, so the next
                // call tries it again.
                return null;
            }
            typefaceCache.put(path, tf);
        }
        return tf;
    }

    private static Typeface getTypefaceForStyle(Context context, int style) {
        Typeface tf = null;
        switch (style) {
            case 0:
                tf = loadTypeface("fonts/NotoSans-Regular.ttf", context);
                break;
            case 1:
                tf = loadTypeface("fonts/NotoSans-Bold.ttf", context);
                break;
            case 2:
                tf = loadTypeface("fonts/NotoSans-Italic.ttf", context);
                break;
            case 3:
                tf = loadTypeface("fonts/NotoSans-BoldItalic.ttf", context);
                break;
            default:
                tf = loadTypeface("fonts/NotoSans-Regular.ttf", context);
                break;

        }
        return tf;
    }

    public static Typeface getDefaultTypeface(Context context) {
        return loadTypeface("fonts/NotoSans-Regular.ttf", context);
    }
}
