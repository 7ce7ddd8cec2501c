/*
 * Callback receiving any number of Long ids as varargs.
 */
package com.welrovex.jdxk.listener;

public interface IdsListener {
    void onIds(Long... ids);
}
