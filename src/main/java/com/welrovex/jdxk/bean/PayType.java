package com.welrovex.jdxk.bean;

import java.io.Serializable;

/**
 * One pay method the order reply offers (payTypeList); the client reads none of its values.
 */
public class PayType implements Serializable {
}
