package app.insulin;

/** TODO */
public class BasalRateUtils {
}
