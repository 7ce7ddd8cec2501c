package com.welrovex.jdxk.bean;

import java.io.Serializable;

public class OrderItemObj implements Serializable {
}
