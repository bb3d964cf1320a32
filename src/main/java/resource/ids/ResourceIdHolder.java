package resource.ids;

/**
 * Holds a generated resource id.
 */
public final class ResourceIdHolder {
    public static final int resourceId;

    static {
        // Set in a static block, so it is not a constant inlined into callers.
        resourceId = 2131296738;
    }
}
