package com.cyvenor;

final class ServerException extends Exception {
  /**
   * -1 means no HTTP status. getMessage adds a prefix only for positive codes, e.g. 404 with "msg"
   * gives "[statusCode=404] msg".
   */
  private int statusCode = -1;

  public ServerException(String message) {
    super(message);
  }

  public ServerException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }

  protected int getStatusCode() {
    return statusCode;
  }

  @Override
  public String getMessage() {
    if (statusCode > 0) {
      return "[statusCode="+statusCode+"] " + super.getMessage();
    }
    else {
      return super.getMessage();
    }
  }
}
