/*
 * Carries a forum call's outcome: the success flag, the data (null unless the caller fills it) and
 * the forum's result text.
 */
package app.core.api.result;

/** The answer to a forum call: whether it succeeded, its data and the server's message. */
public class ApiResult<T> {
    public boolean success;
    public T data;
    public String message;

    public ApiResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }
}
