/*
 * Selects which arc builder PathFactory creates; only LINEAR is tested, so every other value gets
 * the sweep builder.
 */
package com.welrovex.jdxk.widget.refresh_header;

public enum PathType
{
    LINEAR,
    OVERDRAW
}
