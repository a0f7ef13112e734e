/*
 * Holds two fixed arrays of integer attribute identifiers. A static initializer fills both once,
 * when the class is first loaded.
 */
package app.attrs;

public abstract class AttrIds {
    public static final int[] STYLEABLE_PRIMARY;
    public static final int[] STYLEABLE_SECONDARY;

    static {
        STYLEABLE_PRIMARY = new int[]{
                2130969263, 2130969722
        };

        // The secondary array holds seven entries, and its order is kept as written.
        STYLEABLE_SECONDARY = new int[]{
                16842931,
                2130969281,
                2130969282,
                2130969283,
                2130969332,
                2130969342,
                2130969343
        };
    }
}
