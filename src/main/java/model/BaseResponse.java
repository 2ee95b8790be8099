/*
 * isSuccess looks at code alone; a reply without a code field leaves code at 0 and so counts as
 * success.
 */
package model;

/**
 * The envelope of every cloud reply: {"code": 0, "msg": "", "data": ...}. Code 0 is success;
 * any other code is an error whose text is msg (401: not signed in or the session expired).
 */
public class BaseResponse<T> {
    public T data;
    public int code;
    public String msg;

    public boolean isSuccess() {
        return code == 0;
    }
}
