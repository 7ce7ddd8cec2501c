/*
 * Stand-in for the TextJustify view library, written for this project from the app's calls; a
 * plain working text view that shows its (styled) text with the layout values the app sets.
 */
package com.bluejamesbond.text.b;

/** How the lines of a document are aligned. */
public enum c_2 {
    LEFT, RIGHT, CENTER, JUSTIFIED
}
