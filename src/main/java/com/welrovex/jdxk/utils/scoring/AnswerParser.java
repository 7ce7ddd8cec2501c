/*
 * Walks the XML once with a pull parser and keeps the current sentence in a local variable, so
 * each word tag is added to the sentence that encloses it. The reference is cleared at the
 * sentence's end tag, so words outside any sentence are skipped. The first chapter-level tag sets
 * the overall score and later ones are ignored. A parse error stops the walk, but sentences read
 * up to that point are kept.
 */
package com.welrovex.jdxk.utils.scoring;

import android.text.TextUtils;
import android.util.Xml;

import com.welrovex.jdxk.utils.scoring.evaluation.EvaluateResult;
import com.welrovex.jdxk.utils.scoring.evaluation.SentenceEvaluation;
import com.welrovex.jdxk.utils.scoring.evaluation.SpeechWord;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * Reads the XML result of the speech evaluator (read_sentence, result level "complete"): the
 * chapter's total_score, then each sentence and its words (content, total_score). Silence and
 * filler entries ("sil", "silv", "fil") are left out. An empty or unreadable result gives a score
 * of 0 and no sentences: sentences is then null and details an empty list.
 */
public class AnswerParser {

    public EvaluateResult parse(String xml) {
        EvaluateResult result = new EvaluateResult();
        // details starts as an empty list so callers get a non-null list even for empty input.
        result.details = new ArrayList<>();
        if (TextUtils.isEmpty(xml)) {
            return result;
        }
        ArrayList<SentenceEvaluation> sentences = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            SentenceEvaluation sentence = null;
            boolean chapterSeen = false;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // read_sentence counts as chapter level only when it carries total_score, so a
                    // read_sentence without one can't set the score to 0. chapterSeen keeps the
                    // first match, so a nested read_chapter doesn't overwrite it.
                    if ("read_chapter".equals(name) || ("read_sentence".equals(name) && parser.getAttributeValue(null, "total_score") != null)) {
                        if (!chapterSeen) {
                            result.totalScore = readFloat(parser, "total_score");
                            chapterSeen = true;
                        }
                    } else if ("sentence".equals(name)) {
                        sentence = new SentenceEvaluation();
                        sentence.content = parser.getAttributeValue(null, "content");
                        // A missing or non-numeric score reads as 0 through readFloat.
                        sentence.totalScore = readFloat(parser, "total_score");
                        sentences.add(sentence);
                    } else if ("word".equals(name) && sentence != null) {
                        String content = parser.getAttributeValue(null, "content");
                        if (content != null && !isSilence(content)) {
                            SpeechWord word = new SpeechWord();
                            word.content = content;
                            // text and score mirror content and totalScore, so code reading either
                            // pair sees the same values.
                            word.text = content;
                            word.totalScore = readFloat(parser, "total_score");
                            word.score = word.totalScore;
                            sentence.words.add(word);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "sentence".equals(parser.getName())) {
                    sentence = null;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When sentences were found, sentences and details point to the same list. Otherwise
        // sentences keeps its default and details stays the empty list created at the start.
        if (sentences.size() > 0) {
            result.sentences = sentences;
            result.details = sentences;
        }
        // score copies totalScore, which stays 0 when no chapter-level tag was read.
        result.score = result.totalScore;
        return result;
    }

    private static boolean isSilence(String content) {
        return "sil".equals(content) || "silv".equals(content) || "fil".equals(content);
    }

    private static float readFloat(XmlPullParser parser, String attribute) {
        String value = parser.getAttributeValue(null, attribute);
        // A missing, empty or non-numeric attribute gives 0, so a missing score looks the same as
        // a real score of zero.
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
