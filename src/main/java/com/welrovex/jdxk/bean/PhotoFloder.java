package com.welrovex.jdxk.bean;

import java.io.Serializable;

public class PhotoFloder implements Serializable {
}
