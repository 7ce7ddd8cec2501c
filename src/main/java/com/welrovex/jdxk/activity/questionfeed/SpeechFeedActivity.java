/*
 * Shows the result of a speech evaluation: the total score, and the expected text passed as
 * "content" with each evaluated word colored by its score. The evaluation comes from the "result"
 * extra and is parsed by AnswerParser into sentences of scored words. The ok button just closes
 * the screen, while the next button returns result code 900 with "nextpage" set to true. Media
 * mode handling matches the help screen, and playback is stopped on destroy only while the mode is
 * still HELP.
 */
package com.welrovex.jdxk.activity.questionfeed;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.compoent.MediaManager;
import com.welrovex.jdxk.utils.scoring.AnswerParser;
import com.welrovex.jdxk.utils.scoring.evaluation.SentenceEvaluation;
import com.welrovex.jdxk.utils.scoring.evaluation.SpeechWord;

import java.util.ArrayList;

public class SpeechFeedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speech_feed);
        pendingTag = "语音评测反馈页";
        pendingState = 1;
        MediaManager.getInstance().setMode(MediaManager.PlayMode.HELP);
        String content = getIntent().getStringExtra("content");
        String result = getIntent().getStringExtra("result");
        // A missing score extra shows as 0.
        int score = getIntent().getIntExtra("score", 0);
        ((TextView) findViewById(R.id.score)).setText("综合得分: " + score);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
            }
        });
        // 进入下一页
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("nextpage", true);
                // The caller sees 900 together with nextpage = true only from this button; leaving
                // through ok or back sets no result.
                setResult(900, intent);
                finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
            }
        });
        AnswerParser util = new AnswerParser();
        ArrayList<SentenceEvaluation> evalList = util.parse(result).sentences;
        // If parsing yields no sentence list, the content view is never set, and the layout's own
        // text remains.
        if (evalList != null) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(content);
            // Spans go into ssb, which keeps the original case, while searching uses the lowercase
            // copy; the indices match because lowercasing ordinary letters keeps the string
            // length.
            content = content.toLowerCase(); // 统一为小写
            int begin = 0;
            int end = 0;
            int length = 0;
            String color = "";
            // 按单词得分给原文着色
            for (int i = 0; i < evalList.size(); i++) {
                ArrayList<SpeechWord> wordList = evalList.get(i).words;
                if (wordList != null) {
                    for (int j = 0; j < wordList.size(); j++) {
                        SpeechWord word = wordList.get(j);
                        if (word != null && word.text != null) {
                            if (content.contains(word.text)) {
                                // end carries over between words and sentences, so each word is
                                // searched for after the previous match, and repeated words color
                                // successive occurrences. For example, with "go to go" and words
                                // go, to, go, the matches are 0-2, 3-5, then 6-8.
                                begin = content.indexOf(word.text, end);
                                if (begin < 0) {
                                    // A word that appears only before end gives -1 and is skipped,
                                    // and end stays unchanged for the next word.
                                    continue;
                                }
                                // Scores above 4 are black, scores from 2 up to 4 are amber, and
                                // anything below 2 is red.
                                if (word.score > 4) {
                                    color = "#000000";
                                } else if (word.score >= 2) {
                                    color = "#FFB800";
                                } else {
                                    color = "#FF7A75";
                                }
                                length = word.text.length();
                                end = begin + length;
                                // A span that fails to apply is logged and that word stays
                                // uncolored.
                                try {
                                    ForegroundColorSpan fs = new ForegroundColorSpan(Color.parseColor(color));
                                    ssb.setSpan(fs, begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            TextView tView = (TextView) findViewById(R.id.content);
            tView.setText(ssb);
        }
    }

    @Override
    protected void onDestroy() {
        // 关闭声音
        if (MediaManager.getInstance().getMode() == MediaManager.PlayMode.HELP) {
            MediaManager.getInstance().stopPlayback();
        }
        super.onDestroy();
    }
}
