package app.settings;

/** Arrays of attribute ids; the first two hold app attributes, the others framework attributes.
 */
public final class AttributeIds {
    public static final int[] themeAttrs = {2130903041, 2130903042, 2130903043};

    public static final int[] toggleAttrs = {2130903040};

    public static final int[] prefAttrs = {16842930, 16843233, 16843240, 16843245, 16843256};

    /**
     * These three framework ids are also the second to fourth entries of prefAttrs.
     */
    public static final int[] layoutAttrs = {16843233, 16843240, 16843245};
}
