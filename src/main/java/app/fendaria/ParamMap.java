/*
 * A raw HashMap subclass that adds no members of its own.
 */
package app.fendaria;

import java.util.HashMap;

public final class ParamMap extends HashMap {
}
