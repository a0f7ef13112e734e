package cgm;

/** TODO */
public class CgmHelper {
}
