// Stand-in for the app's web server (CronosWebApi): a refused call, answered as model/Error.kt reads it.
package es.i2a.cronos.stub;

/** Thrown by the store to refuse a call; the server answers {"error_code", "message"} with the status. */
final class ApiError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    final int status;
    final int code;

    ApiError(int status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    static ApiError badRequest(String message) {
        return new ApiError(400, 1000, message);
    }

    static ApiError unauthorized(String message) {
        return new ApiError(401, 1001, message);
    }

    static ApiError forbidden(String message) {
        return new ApiError(403, 1003, message);
    }

    static ApiError notFound(String message) {
        return new ApiError(404, 1004, message);
    }

    static ApiError conflict(String message) {
        return new ApiError(409, 1009, message);
    }

    static ApiError rule(String message) {
        return new ApiError(422, 1022, message);
    }
}
