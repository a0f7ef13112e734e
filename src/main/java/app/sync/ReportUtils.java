package app.sync;

/** TODO */
public class ReportUtils {
}
