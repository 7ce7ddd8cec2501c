/*
 * Contract each request supplies: reply body class, query string, form parameters.
 */
package com.welrovex.jdxk.net;

import java.util.Map;

public abstract class BaseRequestData {

    public abstract Class<?> getResponseDataClass();

    public abstract String getStringParams();

    public abstract Map<String, String> getParams();
}
