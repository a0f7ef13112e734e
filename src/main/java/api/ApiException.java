package api;

/**
 * Checked error of a server or food-source request, carrying a message for the user.
 */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
