/*
 * Splits the raw pay answer once, in the constructor, into three strings that the getters and
 * toString then read. An empty or null answer leaves all three null, and a key missing from the
 * answer leaves its field null.
 */
package com.welrovex.jdxk.bean;

import android.text.TextUtils;

/**
 * The Alipay pay answer, a string of "key={value}" pairs joined by ";" (resultStatus, result,
 * memo), split into its parts.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        String[] resultParams = rawResult.split(";");
        for (String resultParam : resultParams) {
            if (resultParam.startsWith("resultStatus=")) {
                resultStatus = getValue(resultParam, "resultStatus");
            } else if (resultParam.startsWith("result=")) {
                result = getValue(resultParam, "result");
            } else if (resultParam.startsWith("memo=")) {
                memo = getValue(resultParam, "memo");
            }
        }
    }

    /**
     * Takes the text between "key={" and the last "}" of the pair, so "memo={a}b}" gives "a}b".
     * With no "key={", or no closing brace after it, the result is "" and not null.
     */
    private String getValue(String content, String key) {
        String prefix = key + "={";
        int start = content.indexOf(prefix);
        int end = content.lastIndexOf("}");
        if (start < 0 || end < start + prefix.length()) {
            return "";
        }
        return content.substring(start + prefix.length(), end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
