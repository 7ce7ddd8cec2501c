/*
 * Stand-in for the Alipay payment SDK, written for this project from the app's calls; no payment is
 * made. pay answers the result of a payment the user cancelled (resultStatus 6001), unless a test
 * has called setAnswerPaid(true), after which it answers a paid one (resultStatus 9000).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile boolean answerPaid;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** For tests only: whether later payments answer paid instead of cancelled. */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    /** Pays the order described by orderInfo and answers "resultStatus={..};memo={..};result={..}". */
    public String pay(String orderInfo) {
        if (answerPaid) {
            return "resultStatus={9000};memo={};result={" + (orderInfo == null ? "" : orderInfo) + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={\u7528\u6237\u53d6\u6d88};result={}";
    }
}
