/*
 * Checked exception that carries a numeric code next to its message.
 */
package com.garrotix.db.fatsecret;

public class FatSecretException extends Exception {
	private static final long serialVersionUID = 2401374305831517286L;
	protected int code;
    
    public FatSecretException(int code, String msg) {
        super(msg);
        this.code = code;
    }

}
