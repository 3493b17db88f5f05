// Stand-in review server: an error answered to a call, with the server's error code.
package review.server;

final class RpcError extends RuntimeException {
  final int myStatus;
  final int myCode;

  RpcError(int code, String message) { this(400, code, message); }

  RpcError(int status, int code, String message) {
    super(message);
    myStatus = status;
    myCode = code;
  }
}
