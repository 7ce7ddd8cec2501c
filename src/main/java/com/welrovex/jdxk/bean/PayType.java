package com.welrovex.jdxk.bean;

import java.io.Serializable;

public class PayType implements Serializable {
}
