/*
 * One abstract method, so callers can pass a lambda.
 */
package callback;

/**
 * Answer to a runtime permission request: 0 when granted, -1 when denied.
 */
public interface PermissionCallback {
    void onResult(int status);
}
