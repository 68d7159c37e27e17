/* Stand-in for the push SDK's ErrorCodes (the SDK itself is not served): the codes and messages its callbacks carry. */
package errors;

public enum ErrorCodes {
    SUCCESS("PUSH_10000", "success"),
    ALREADY_INITIALIZED("PUSH_20110", "channel already initialized"),
    CHANNEL_NOT_READY("PUSH_20101", "channel not ready"),
    CONNECTION_BUILD_FAILED("PUSH_20102", "failed to build the connection"),
    CONTEXT_NULL("PUSH_20103", "context is null"),
    REQUEST_FAILED("PUSH_20104", "request to the push server failed"),
    SERVER_ERROR("PUSH_20105", "push server refused the request"),
    INVALID_DEVICE_ID("PUSH_20201", "invalid device id"),
    KICKED_OUT("PUSH_20202", "kicked out: the device id is online elsewhere"),
    BLACK_DEVICE_ID("PUSH_20203", "device id is blacklisted");

    public final String code;
    public final String msg;

    ErrorCodes(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
