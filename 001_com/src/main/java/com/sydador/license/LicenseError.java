/*
 * Lists the failure kinds a license check reports, each carrying the message text that
 * LicenseException puts at the start of its own message.
 */
package com.sydador.license;

public enum LicenseError {

	NO_LICENSE("No license found."), 
    INVALID_LICENSE("Invalid license"),
    EXPIRED_LICENSE("License is expired"),
    UNAUTHORIZED_PRODUCT_ID("Unauthorized product"),
    DATE_VALIDATION_ERROR("System date is before the last accessed date"),
    READ_ERROR("Failed to read license file");

    private String message;

    private LicenseError(String msg) {
        this.setMessage(msg);
    }

    public String getMessage() {
        return message;
    }

    /**
     * The constants are shared singletons, so setting a message here changes it for every later
     * use of that constant.
     */
    public void setMessage(String message) {
        this.message = message;
    }

}
