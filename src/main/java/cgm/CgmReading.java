package cgm;

/** TODO */
public class CgmReading {
}
