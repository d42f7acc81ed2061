/*
 * Checked exception with a message that can optionally chain the underlying exception as its
 * cause.
 */
package jcc.manager;

public class CBBase64EncodingException extends Exception {
  public CBBase64EncodingException(String message) {
    super(message);
  }

  public CBBase64EncodingException(String message, Exception innerException) {
    super(message);
    initCause(innerException);
  }
}
