package app.descriptor;

import app.callback.FoodListParser;

/**
 * Property descriptor that also takes on the FoodListParser contract.
 */
public interface ExtendedPropertyDescriptor extends PropertyDescriptor, FoodListParser {
}
