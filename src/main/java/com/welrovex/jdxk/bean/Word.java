package com.welrovex.jdxk.bean;

import java.io.Serializable;

public class Word implements Serializable {
}
