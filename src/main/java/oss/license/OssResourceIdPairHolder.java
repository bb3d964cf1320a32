/*
 * Exposes two fixed integer resource ids, each assigned once in a static initializer.
 */
package oss.license;

/**
 * Holds two generated resource ids.
 */
public final class OssResourceIdPairHolder {
    public static final int resourceIdFirst;
    public static final int resourceIdSecond;

    static {
        resourceIdFirst = 2131492919;
        resourceIdSecond = 2131492922;
    }
}
