package com.lorvivel.core.attributes;

/**
 * A user attribute's name or value that the SDK refuses.
 */
public class InvalidUserAttributeException extends Exception {

    public InvalidUserAttributeException(String message) {
        super(message);
    }
}
