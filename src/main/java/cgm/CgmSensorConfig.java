package cgm;

/** TODO */
public class CgmSensorConfig {
}
