package valvirel.core.servlet;

/**
 * Outcome of verifying one write to a servlet output: ALLOWED passes the original write on,
 * DENIED drops it after the output was closed, CONSUMED means lexed data was written in its place,
 * and BUFFERED means the verifier holds the data back until more arrives.
 */
enum CheckedResult {
  ALLOWED,
  DENIED,
  CONSUMED,
  BUFFERED;

  /**
   * Only ALLOWED lets the original write through. BUFFERED and CONSUMED both answer false here.
   */
  boolean isAllowed() {
    return this == ALLOWED;
  }

  boolean isDenied() {
    return this == DENIED;
  }

  boolean isConsumed() {
    return this == CONSUMED;
  }
}
