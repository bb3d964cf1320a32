/*
 * Holds two kinds of constants: the attrIndex fields, small ints from 0 to 35, and fifteen public
 * int arrays of larger values. The class itself pairs no index with any array, so an index is only
 * usable against an array long enough to hold it. Several arrays share their contents, and each
 * array lists its values in ascending numeric order.
 */
package app.ids;

/**
 * All ninety-four attrIndex fields are constant expressions, so their values are inlined into any
 * class that reads them and a changed value needs those classes recompiled; the arrays are not
 * inlined.
 */
public final class StyleableIds {
    /**
     * Values repeat freely: attrIndex2 and attrIndex3 are both 3, and zero occurs eight times, so
     * two names with equal values need not belong together.
     */
    public static final int attrIndex1 =
        2;

    public static final int attrIndex2 =
        3;

    public static final int attrIndex3 =
        3;

    public static final int attrIndex4 =
        4;

    public static final int attrIndex5 =
        1;

    public static final int attrIndex6 =
        0;

    public static final int attrIndex7 =
        2;

    public static final int attrIndex8 =
        1;

    public static final int attrIndex9 =
        3;

    public static final int attrIndex10 =
        2;

    public static final int attrIndex11 =
        4;

    public static final int attrIndex12 =
        3;

    public static final int attrIndex13 =
        5;

    public static final int attrIndex14 =
        6;

    public static final int attrIndex15 =
        0;

    public static final int attrIndex16 =
        1;

    public static final int attrIndex17 =
        0;

    public static final int attrIndex18 =
        2;

    public static final int attrIndex19 =
        1;

    public static final int attrIndex20 =
        3;

    public static final int attrIndex21 =
        2;

    public static final int attrIndex22 =
        4;

    public static final int attrIndex23 =
        3;

    public static final int attrIndex24 =
        5;

    public static final int attrIndex25 =
        4;

    public static final int attrIndex26 =
        6;

    public static final int attrIndex27 =
        5;

    public static final int attrIndex28 =
        7;

    public static final int attrIndex29 =
        6;

    public static final int attrIndex30 =
        8;

    public static final int attrIndex31 =
        7;

    public static final int attrIndex32 =
        9;

    public static final int attrIndex33 =
        8;

    public static final int attrIndex34 =
        10;

    public static final int attrIndex35 =
        9;

    public static final int attrIndex36 =
        11;

    public static final int attrIndex37 =
        12;

    /**
     * Neighbouring names don't follow one sequence: attrIndex38 is 0 while attrIndex37 and
     * attrIndex39 are 12 and 13, so read each value rather than counting.
     */
    public static final int attrIndex38 =
        0;

    public static final int attrIndex39 =
        13;

    public static final int attrIndex40 =
        1;

    public static final int attrIndex41 =
        14;

    public static final int attrIndex42 =
        2;

    public static final int attrIndex43 =
        15;

    public static final int attrIndex44 =
        3;

    public static final int attrIndex45 =
        16;

    public static final int attrIndex46 =
        4;

    public static final int attrIndex47 =
        17;

    public static final int attrIndex48 =
        5;

    public static final int attrIndex49 =
        18;

    public static final int attrIndex50 =
        6;

    public static final int attrIndex51 =
        0;

    public static final int attrIndex52 =
        19;

    public static final int attrIndex53 =
        7;

    public static final int attrIndex54 =
        1;

    public static final int attrIndex55 =
        20;

    public static final int attrIndex56 =
        8;

    public static final int attrIndex57 =
        2;

    public static final int attrIndex58 =
        21;

    public static final int attrIndex59 =
        9;

    public static final int attrIndex60 =
        3;

    public static final int attrIndex61 =
        22;

    public static final int attrIndex62 =
        4;

    public static final int attrIndex63 =
        23;

    public static final int attrIndex64 =
        5;

    public static final int attrIndex65 =
        24;

    public static final int attrIndex66 =
        25;

    public static final int attrIndex67 =
        0;

    public static final int attrIndex68 =
        26;

    public static final int attrIndex69 =
        1;

    public static final int attrIndex70 =
        27;

    public static final int attrIndex71 =
        2;

    public static final int attrIndex72 =
        28;

    public static final int attrIndex73 =
        3;

    public static final int attrIndex74 =
        29;

    public static final int attrIndex75 =
        4;

    public static final int attrIndex76 =
        30;

    public static final int attrIndex77 =
        5;

    public static final int attrIndex78 =
        31;

    public static final int attrIndex79 =
        6;

    public static final int attrIndex80 =
        32;

    public static final int attrIndex81 =
        7;

    public static final int attrIndex82 =
        33;

    public static final int attrIndex83 =
        8;

    public static final int attrIndex84 =
        34;

    public static final int attrIndex85 =
        9;

    /**
     * At 35 this is the largest index here; it reaches only the last slot of styleableSipMessage,
     * the single array with 36 entries, and overruns every other array.
     */
    public static final int attrIndex86 =
        35;

    public static final int attrIndex87 =
        10;

    public static final int attrIndex88 =
        11;

    /**
     * The last six values run 0, 1, 2 twice; each fits any array of three or more entries, which
     * leaves out styleableCompoundButton and styleableSipRegister.
     */
    public static final int attrIndex89 =
        0;

    public static final int attrIndex90 =
        1;

    public static final int attrIndex91 =
        2;

    public static final int attrIndex92 =
        0;

    public static final int attrIndex93 =
        1;

    public static final int attrIndex94 =
        2;

    /**
     * Two entries, so only indices 0 and 1 reach it; slot 2 throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] styleableCompoundButton =
        new int[] {

        16843534,
        2130969449
    };

    /**
     * Six entries, all of which also appear in styleableSipDialog but at other slots: 2130968902
     * is slot 3 here and slot 5 there, so an index can't be shared between the two.
     */
    public static final int[] styleableSwitchCompat =
        new int[] {

        16843247,
        16843248,
        16843249,
        2130968902,
        2130969536,
        2130969537
    };

    /**
     * Twelve entries at slots 0 to 11; an index of 12, such as attrIndex37, would overrun it.
     */
    public static final int[] styleableTextAppearance =
        new int[] {

        16843250,
        16843251,
        16843252,
        16843253,
        16843254,
        16843255,
        2130968895,
        2130968896,
        2130968897,
        2130968901,
        2130969348,
        2130969398
    };

    /**
     * A single entry, so only index 0 is valid; the same value is the last entry of
     * styleableSipAuth.
     */
    public static final int[] styleableSipRegister =
        new int[] {

        2130969703
    };

    /**
     * Five entries whose first four equal styleableSipHeader in the same order, so indices 0 to 3
     * read the same value from either array, while slot 4 exists only here.
     */
    public static final int[] styleableSipAuth =
        new int[] {

        16842930,
        16843256,
        2130968954,
        2130968955,
        2130969703
    };

    public static final int[] styleableSipHeader =
        new int[] {

        16842930,
        16843256,
        2130968954,
        2130968955
    };

    /**
     * The longest array, 36 entries at slots 0 to 35: sixteen smaller values first, then twenty
     * larger ones, all ascending.
     */
    public static final int[] styleableSipMessage =
        new int[] {

        16842754,
        16842765,
        16842766,
        16842994,
        16843233,
        16843238,
        16843240,
        16843241,
        16843242,
        16843243,
        16843244,
        16843245,
        16843246,
        16843491,
        16844124,
        16844129,
        2130968620,
        2130968622,
        2130968889,
        2130968892,
        2130968942,
        2130968944,
        2130969048,
        2130969074,
        2130969079,
        2130969101,
        2130969131,
        2130969141,
        2130969360,
        2130969387,
        2130969448,
        2130969465,
        2130969482,
        2130969535,
        2130969651,
        2130969716
    };

    /**
     * Holds exactly the same four values as styleableSipRoute, but the two are separate array
     * objects, so a write to one leaves the other unchanged.
     */
    public static final int[] styleableSipVia =
        new int[] {

        16842994,
        16843049,
        16843050,
        2130968621
    };

    public static final int[] styleableSipRoute =
        new int[] {

        16842994,
        16843049,
        16843050,
        2130968621
    };

    /**
     * Three entries at slots 0 to 2.
     */
    public static final int[] styleableSipTimer =
        new int[] {

        16843239,
        2130969095,
        2130969361
    };

    /**
     * Four entries at slots 0 to 3.
     */
    public static final int[] styleableSipCodec =
        new int[] {

        16843039,
        16843040,
        2130969282,
        2130969286
    };

    /**
     * Seventeen entries, all from the larger range, with ten consecutive values from 2130969399 to
     * 2130969408 at slots 4 to 13.
     */
    public static final int[] styleableSipAccount =
        new int[] {

        2130968722,
        2130968898,
        2130968930,
        2130968935,
        2130969399,
        2130969400,
        2130969401,
        2130969402,
        2130969403,
        2130969404,
        2130969405,
        2130969406,
        2130969407,
        2130969408,
        2130969446,
        2130969540,
        2130969541
    };

    /**
     * Seven entries at slots 0 to 6.
     */
    public static final int[] styleableSipCall =
        new int[] {

        16842994,
        16843062,
        2130968615,
        2130969291,
        2130969445,
        2130969472,
        2130969700
    };

    /**
     * Ten entries, identical in value and order to styleableSipSession, yet a separate object from
     * it.
     */
    public static final int[] styleableSipDialog =
        new int[] {

        16843247,
        16843248,
        16843249,
        16843627,
        16843628,
        2130968902,
        2130969536,
        2130969537,
        2130969544,
        2130969545
    };

    public static final int[] styleableSipSession =
        new int[] {

        16843247,
        16843248,
        16843249,
        16843627,
        16843628,
        2130968902,
        2130969536,
        2130969537,
        2130969544,
        2130969545
    };

}
