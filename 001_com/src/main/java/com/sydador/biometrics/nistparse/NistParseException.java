package com.sydador.biometrics.nistparse;

/**
 * Represents a checked exception in the NistParse Library, carrying a
 * {@link NistParseErrorCode}.
 */
public class NistParseException extends Exception {

  /**
   * Default serial version id.
   */
  private static final long serialVersionUID = -4789990910348945918L;

  /**
   * The underlying error code.
   */
  private NistParseErrorCode errorCode;
  
  /**
   * Constructs a new NistParseException with the specified parse error and cause.
   * @param error The parse error.
   * @param cause The causing exception.
   */
  public NistParseException(NistParseErrorCode error, Throwable cause) {
    // The error must be non-null; its message becomes the exception message before the code is
    // recorded.
    super(error.getMessage(), cause);
    setErrorCode(error);
  }

  /**
   * Constructs a new NistParseException with the specified parse error and a custom message.
   * @param error The parse error.
   * @param additionalMessage A custom message to add to the standard error message.
   */
  public NistParseException(NistParseErrorCode error, String additionalMessage) {
    // The custom text is appended after a colon, so a null message prints as ": null".
    super(error.getMessage() + ": " + additionalMessage);
    setErrorCode(error);
  }

  /**
   * Constructs a new NistParseException with the specified parse error, custom message, and causing exception.
   * @param error The parse error.
   * @param additionalMessage A custom message to add to the standard error message.
   * @param cause A causing exception (may be {@code null}).
   */
  public NistParseException(NistParseErrorCode error, String additionalMessage, Throwable cause) {
    super(error.getMessage() + ": " + additionalMessage, cause);
    setErrorCode(error);
  }

  /**
   * Constructs a new NistParseException with the specified parse error.
   * @param error The parse error.
   */
  public NistParseException(NistParseErrorCode error) {
    super(error.getMessage());
    setErrorCode(error);
  }

  /**
   * Returns the parse error for the given exception.
   * @return The parse error for the given exception.
   */
  public NistParseErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * Sets the NistParseErrorCode.
   * @param errorCode The error code.
   */
  public final void setErrorCode(NistParseErrorCode errorCode) {
    // Public and final, so the code can be changed after construction but the constructor's call
    // cannot be overridden.
    this.errorCode = errorCode;
  }

}
