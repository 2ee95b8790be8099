/*
 * Fills the inherited data, code and msg together. A success always has code 0 and an empty
 * message, and an error never keeps old data.
 */
package command;

import model.BaseResponse;

/**
 * Outcome of a blocking command batch (WelrerioService.sendCommandsSync).
 */
public class CommandResult extends BaseResponse<String> {

    public void setSuccess(String data) {
        this.data = data;
        this.code = 0;
        this.msg = "";
    }

    public void setError(int code, String msg) {
        this.data = null;
        this.code = code;
        this.msg = msg;
    }
}
