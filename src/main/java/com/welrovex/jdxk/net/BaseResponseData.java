package com.welrovex.jdxk.net;

import java.io.Serializable;

/**
 * Empty serializable base that typed reply bodies extend.
 */
public class BaseResponseData implements Serializable {

}
