/*
 * Serializable record of one spoken prompt and its attempt: the source text, a tip, the prompt
 * audio url, a float score, the recording url, an EvaluateResult, a result string and a duration.
 * It offers both public fields and getter/setter pairs.
 */
package com.welrovex.jdxk.compoent.bean;

import com.welrovex.jdxk.utils.scoring.evaluation.EvaluateResult;

import java.io.Serializable;

public class SpokenVoice implements Serializable{
    public String text;// 原文
    public String tip;// 提示
    public String url;// 问题的网络url
    public float score;//分数
    private String recordUrl;//录音的下载地址
    /**
     * Because this object is serializable, a non-null EvaluateResult must itself be serializable
     * or Java serialization of this object fails.
     */
    private EvaluateResult evaluateResult;
    public String result;
    public double duration;


    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getTip() {
        return tip;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public double getDuration() {
        return duration;
    }

    public void setEvaluateResult(EvaluateResult result) {
        this.evaluateResult = result;
    }

    public EvaluateResult getEvaluateResult() {
        return evaluateResult;
    }

    public void setRecordUrl(String recordUrl) {
        this.recordUrl = recordUrl;
    }

    public String getRecordUrl() {
        return recordUrl;
    }

    /**
     * This pair reads and writes the public field result, so the value can be reached either
     * directly or through these methods.
     */
    public void setResultString(String result) {
        this.result = result;
    }

    public String getResultString() {
        return result;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public float getScore() {
        return score;
    }
}
