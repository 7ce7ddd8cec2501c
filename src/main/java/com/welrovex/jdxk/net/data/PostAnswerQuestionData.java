/*
 * Builds the form parameters that submit one answer to a course question, expecting only the base
 * response. courseId, questionId, answer, type and isRight are always sent, and the type value
 * decides which of the other fields are added.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class PostAnswerQuestionData extends BaseRequestData {
    public long courseId;
    public long questionId;
    public int answer; //该题回答的选项，以下标 0-9表示
    public int type;//Type为4表示多选答题，blankAnswers必传，排序按照0-9序来
    public JSONArray blankAnswers;
    public JSONArray blankAnswersIsRight;
    public boolean isRight;//该题是否回答正确
    public String url;//	字符串	Type为3时，为媒体文件的key
    public String result;//	字符串	Type为3时，为语音文件字稿下发的文字
    public double score;//	float	Type为3时，为语音文档的分数

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("courseId", "" + courseId);
        params.put("questionId", "" + questionId);
        params.put("answer", "" + answer);
        params.put("type", "" + type);
        // url is added whenever it is set, whatever the type.
        if (url != null) {
            params.put("url", url);
        }
        // For type 2 or 4, both blankAnswers and blankAnswersIsRight must be non-null, since
        // toString is called on them. Each goes out as JSON array text such as ["a","b"].
        if (type == 2 || type == 4) {//type为2是填空老的逻辑
            params.put("blankAnswers", blankAnswers.toString());
            params.put("blankAnswersIsRight", blankAnswersIsRight.toString());
        }
        // The boolean goes out as "true" or "false".
        params.put("isRight", "" + isRight);
        // For type 3, a null result is left out while score is always sent, so a score of 87.5
        // goes out as "87.5" and an unset score as "0.0".
        if (type == 3) {//type为3是语音题的逻辑
            if (result != null) {
                params.put("result", result);
            }
            params.put("score", "" + score);
        }
        return params;
    }

    @Override
    public String getStringParams() {
        return "";
    }
}
