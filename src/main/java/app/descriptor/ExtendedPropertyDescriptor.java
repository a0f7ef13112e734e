package app.descriptor;

import kotlin.jvm.functions.Function0;

/**
 * Property descriptor that also takes on the Function0 contract.
 */
public interface ExtendedPropertyDescriptor extends PropertyDescriptor, Function0 {
}
