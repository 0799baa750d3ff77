/*
 * Preview aspect choices, each carrying an integer code that getValue exposes.
 */
package dalnolor;

public enum AspectRatio {
    DALNOLOR_ASPECT_16_9(1),
    DALNOLOR_ASPECT_4_3(0);

    private final int value;

    AspectRatio(final int newValue) {
        value = newValue;
    }

    public int getValue() { return value; }
}
