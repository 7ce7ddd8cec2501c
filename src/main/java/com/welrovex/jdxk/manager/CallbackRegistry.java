/*
 * Keeps a list of ErrorListener callbacks for each path string and sends events to them.
 * addListener and removeListener edit each list, and notifyStarted and notifyFailed call onError2
 * on every listener of that path, with code 0 or -1. All four methods lock the one shared
 * instance, so listeners run while that lock is held.
 */
package com.welrovex.jdxk.manager;

import com.welrovex.jdxk.listener.ErrorListener;

import java.util.ArrayList;
import java.util.HashMap;

public class CallbackRegistry
{
	private static CallbackRegistry instance;

	/**
	 * A list is created on the first add for a path, and its map entry stays even after
	 * removeListener empties the list.
	 */
	private HashMap<String, ArrayList<ErrorListener>> listenersByKey = new HashMap<String, ArrayList<ErrorListener>>();

	public static CallbackRegistry getInstance()
	{
		if (instance == null) {
			instance = new CallbackRegistry();
		}
		return instance;
	}

	private CallbackRegistry()
	{

	}

	public synchronized void addListener(String path, ErrorListener listener)
	{
		if (listenersByKey.get(path) == null) {
			ArrayList<ErrorListener> listeners = new ArrayList<ErrorListener>();
			listeners.add(listener);
			listenersByKey.put(path, listeners);
		} else {
			// A second add of the same listener is ignored, so each listener hears an event at
			// most once.
			if (!listenersByKey.get(path).contains(listener)) {
				listenersByKey.get(path).add(listener);
			}
		}
	}

	public synchronized void removeListener(String path, ErrorListener listener)
	{
		if (listenersByKey.get(path) != null) {
			if (listenersByKey.get(path).contains(listener)) {
				listenersByKey.get(path).remove(listener);
			}
		}
	}

	public synchronized void notifyStarted(String path)
	{
		if (listenersByKey.get(path) != null) {
			ArrayList<ErrorListener> listeners = listenersByKey.get(path);
			for (ErrorListener listener : listeners) {
				listener.onError2(0, path);
			}
		}
	}

	public synchronized void notifyFailed(String path)
	{
		if (listenersByKey.get(path) != null) {
			ArrayList<ErrorListener> listeners = listenersByKey.get(path);
			for (ErrorListener listener : listeners) {
				listener.onError2(-1, path);
			}
		}
	}
}
