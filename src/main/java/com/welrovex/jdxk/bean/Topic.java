package com.welrovex.jdxk.bean;

import java.io.Serializable;

public class Topic implements Serializable {
}
