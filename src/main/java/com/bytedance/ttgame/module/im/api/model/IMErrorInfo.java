/*
 * Error of a failed request: the constructor sets code and extraInfo, leaving checkCode 0 and
 * checkMsg null.
 */
package com.bytedance.ttgame.module.im.api.model;

public class IMErrorInfo {
    public int code;
    public String extraInfo;
    public int checkCode;
    public String checkMsg;

    public IMErrorInfo(int code, String extraInfo) {
        this.code = code;
        this.extraInfo = extraInfo;
    }
}
