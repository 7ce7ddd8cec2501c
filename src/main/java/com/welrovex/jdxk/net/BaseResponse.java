/*
 * Reply envelope: status code, server message and typed body.
 */
package com.welrovex.jdxk.net;

public class BaseResponse<T> {

    public static final int RESPONSE_CODE_OK = 0;
    /**
     * Defaults to -1, so a reply without a code reads as failure.
     */
    public int code = -1;
    public String msg;
    public T data;
}
