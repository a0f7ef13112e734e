/*
 * Exposes one constant array of twelve integer attribute ids. The class is abstract, so it is
 * never instantiated and serves only as a holder.
 */
package app.theme;

// Attribute ids for styled attribute lookups
public abstract class ThemeAttrs
{
    public static final int[] ATTRS =
            {
                    16842948,
                    16842987,
                    16842993,
                    2130969105,
                    2130969106,
                    2130969107,
                    2130969108,
                    2130969109,
                    2130969280,
                    2130969620,
                    2130969688,
                    2130969704
            };
}
