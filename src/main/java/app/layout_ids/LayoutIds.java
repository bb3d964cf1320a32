/*
 * Holds three named int constants for other code to reference; their values are inlined wherever
 * they are read.
 */
package app.layout_ids;

public final class LayoutIds {
    public static final int layoutMain =

        2131361794;

    public static final int layoutDialog =

        2131361839;

    public static final int layoutItem =

        2131361851;

}
