package app.settings;

/** Callback handler receiving 2 values at once
 */
public interface TwoFloatCallback {
    /**
     * Both values arrive in one call, so receivers always see them as a pair.
     */
    public void onValuesChanged(float a, float b);
}
