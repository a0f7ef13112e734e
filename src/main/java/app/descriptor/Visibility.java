/*
 * Names the four access levels a declaration can carry.
 */
package app.descriptor;

public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE
}
