/*
 * Holds a code, a message and a reply, set through overlapping setters. The data setters also set
 * code 0 but keep any earlier message, while the error and code setters leave data untouched.
 * setError and setErrorMessage given only a message use code -1.
 */
package common;

/**
 * Result of a device request: code 0 means success and data holds the reply; any other code
 * comes with a message.
 */
public class ApiResult<T> {
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        this.code = 0;
    }

    public void setResult(T data) {
        setData(data);
    }

    /** Sets the code and message alone; code 0 marks success. */
    public void setResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public void setError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public void setError(String message) {
        setError(-1, message);
    }

    public void setErrorMessage(String message) {
        setError(-1, message);
    }
}
