package app.descriptor;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.KProperty;

/**
 * Getter side of a property, joining the KProperty.Getter and Function1 contracts.
 */
public interface PropertyGetter extends KProperty.Getter, Function1 {
}
