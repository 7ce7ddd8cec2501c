package com.welrovex.jdxk.bean;

import java.io.Serializable;

public class Photo implements Serializable {
}
