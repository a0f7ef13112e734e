package app.descriptor;

/**
 * Property flags: whether it is const and whether it is lateinit.
 */
public interface PropertyDescriptor extends BolusSession {

    boolean isConst();

    boolean isLateinit();
}
