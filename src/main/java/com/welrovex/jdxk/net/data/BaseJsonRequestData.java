/*
 * Abstract request base that adds a public JSONObject field for subclasses to fill.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;

import org.json.JSONObject;

abstract public class BaseJsonRequestData extends BaseRequestData {
	public JSONObject jsonObject;


}
