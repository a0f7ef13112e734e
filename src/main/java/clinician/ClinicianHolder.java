package clinician;

/**
 * The clinician screen a finished clinician request returns to.
 */
public class ClinicianHolder {
    public Object activity;
}
