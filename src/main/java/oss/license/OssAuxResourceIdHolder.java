package oss.license;

/**
 * Holds a generated resource id.
 */
public final class OssAuxResourceIdHolder {
    public static final int resourceId;

    static {
        // Set in a static block, so it is not a constant inlined into callers.
        resourceId = 2131820663;
    }
}
