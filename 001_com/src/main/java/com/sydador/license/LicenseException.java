/*
 * Unchecked exception that carries a LicenseError so callers can branch on the kind of failure
 * instead of parsing the message text.
 */
package com.sydador.license;

public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 1789874368460069236L;
    
    private LicenseError error;

    public LicenseException(LicenseError err) {
        super(err.getMessage());
        this.setError(err);
    }

    public LicenseException(LicenseError err, String msg){
        // For example, READ_ERROR with "Failed to encrypt data" gives "Failed to read license file
        // Cause: Failed to encrypt data".
        super(err.getMessage() + "  Cause: " + msg);
        this.setError(err);
    }

    public LicenseError getError() {
        return error;
    }

    public void setError(LicenseError error) {
        this.error = error;
    }

}
