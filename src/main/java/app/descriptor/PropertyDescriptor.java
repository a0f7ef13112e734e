/*
 * Extends KCallable with flags for const and lateinit property declarations.
 */
package app.descriptor;

import kotlin.reflect.KCallable;

public interface PropertyDescriptor extends KCallable {

    boolean isConst();

    boolean isLateinit();
}
