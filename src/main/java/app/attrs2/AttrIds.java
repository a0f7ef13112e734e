/*
 * Holds fixed integer attribute id sets, one array per kind of view, for reading styled attribute
 * values.
 */
package app.attrs2;

// Attribute id sets used when reading styled attributes
public abstract class AttrIds {

    /**
     * Each array keeps its ids in ascending order, and a value read with one of these sets is
     * found at the index its id has here.
     */
    public static final int[] inputAttrs = new int[]{
        16843173,
        16843551,
        16844359,
        2130968631,
        2130969264};

    public static final int[] chipAttrs = new int[]{
        2130969149,
        2130969150,
        2130969151,
        2130969152,
        2130969153,
        2130969154,
        2130969155
    };

    public static final int[] textAttrs = new int[]{
        16844082,
        16844083,
        16844095,
        16844143,
        16844144,
        2130969147,
        2130969156,
        2130969157,
        2130969158,
        2130969942
    };

    public static final int[] frameAttrs = new int[]{
        16843165,
        16843166,
        16843169,
        16843170,
        16843171,
        16843172,
        16843265,
        16843275,
        16844048,
        16844049,
        16844050,
        16844051
    };

    /**
     * Shares its first id with inputAttrs.
     */
    public static final int[] dividerAttrs = new int[]{
        16843173,
        16844052
    };
}
