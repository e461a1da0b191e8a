/*
 * Reply from the command server, which CommonServer either parses from JSON or builds locally for
 * failures with returnCode and pid set to -1. Subclasses add fields for a single command, and
 * toString turns the reply back into JSON.
 */
package com.jalririx.playback.cmd;

import com.google.gson.Gson;

public class CommonResponse {
    private static final Gson gson = new Gson();
    private String status;
    /**
     * Stays 0 when the reply's JSON has no returnCode key.
     */
    private int returnCode;
    private int pid;
    private String extra;

    public String getStatus() {
        return status;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public int getPid() {
        return pid;
    }

    public String getExtra() {
        return extra;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    public void setExtra(String extra) {
        this.extra = extra;
    }
    public void setReturnCode(int response) {
        this.returnCode = response;
    }
    public void setPid(int pid) {
        this.pid = pid;
    }

    public String toString() {
        return gson.toJson(this);
    }
}
