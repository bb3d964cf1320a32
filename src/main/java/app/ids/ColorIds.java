/*
 * Holds a single int constant, id, for other code to reference by name.
 */
package app.ids;

public final class ColorIds {
    public static final int id =

        2131492978;

}
