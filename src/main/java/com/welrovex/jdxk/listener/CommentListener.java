/*
 * Sends reply content with a ResultListener, plus a cancelRequests call.
 */
package com.welrovex.jdxk.listener;

public interface CommentListener {
    void onReply(ResultListener resultListener, String content);

    void cancelRequests();
}
