/*
 * Shows a speech evaluation: an overall score and the spoken text, with each evaluated word
 * coloured by its score. The XML in the "result" extra is parsed into sentences of words. Each
 * word is then found in a lowercased copy of the text, searching from just after the previous
 * match, and a coloured span is set on the original text. onCreate puts the audio player in HELP
 * mode, and onDestroy stops playback only if that mode is still set.
 */
package com.welrovex.jdxk.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.manager.AudioPlayerManager;
import com.welrovex.jdxk.util.speech.EvalResultParser;
import com.welrovex.jdxk.util.speech.model.EvalSentence;
import com.welrovex.jdxk.util.speech.model.EvalWord;

import java.util.ArrayList;

public class SpeechFeedActivity extends BaseActivity {

    private  Handler handler=new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_speech_feed);
        this.pageName = "语音评测反馈页";
        this.pageType = 1;
        AudioPlayerManager.getInstance().setMode(AudioPlayerManager.Mode.HELP);
        String textConent=getIntent().getStringExtra("content");
        String xmlData=getIntent().getStringExtra("result");
        // A missing "score" extra shows 0.
        int score=getIntent().getIntExtra("score", 0);
        ((TextView)findViewById(R.id.score)).setText("综合得分: "+score);
        findViewById(R.id.ok).setOnClickListener(new SpeechFeedOkClickListener(this));
        findViewById(R.id.next).setOnClickListener(new SpeechFeedNextClickListener(this));
        EvalResultParser parser=new EvalResultParser();
        ArrayList<EvalSentence> list=parser.parse(xmlData).sentences;
        if(list!=null){
            SpannableStringBuilder builder=new SpannableStringBuilder();
            builder.append(textConent);
            // Only the search copy is lowercased; the builder keeps the original casing, and spans
            // use the indexes found in the copy.
            textConent=textConent.toLowerCase();
            // Search cursor: after each match it moves past that word. Example: in "the cat the",
            // the words the, cat, the are coloured at 0-3, 4-7 and 8-11. A word that is not found
            // is skipped, and the cursor stays where it was.
            int start=0;
            // colour each evaluated word of the text by its score
            for (int i = 0; i < list.size(); i++) {
                EvalSentence evalSentence=list.get(i);
                ArrayList<EvalWord> evalWords=evalSentence.words;
                if(evalWords!=null){
                    for (int j = 0; j < evalWords.size(); j++) {
                        EvalWord evalWord=evalWords.get(j);
                        if(evalWord!=null&&evalWord.text!=null&&textConent.indexOf(evalWord.text, start)>=0){

                            int startIndex=textConent.indexOf(evalWord.text, start);
                            String colorStr;
                            // Above 4 is black, 2 up to 4 is amber and below 2 is red. Example: 5
                            // gives black, 4 or 2 gives amber, and 1 gives red.
                            if(evalWord.score>4){
                                colorStr="#000000";
                            }else if(evalWord.score>=2){
                                colorStr="#FFB800";
                            }else{
                                colorStr="#FF7A75";
                            }
                            start=startIndex+evalWord.text.length();
                            try {
                                builder.setSpan(new ForegroundColorSpan(Color.parseColor(colorStr)), startIndex, startIndex+evalWord.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            ((TextView)findViewById(R.id.content)).setText(builder);
        }
    }

    @Override
    protected void onDestroy() {
         // Playback is stopped only while the mode is still HELP, so if another screen switched
         // the mode meanwhile, its audio is left alone.
         if(AudioPlayerManager.getInstance().getMode()== AudioPlayerManager.Mode.HELP){
             AudioPlayerManager.getInstance().stop();
         }
        super.onDestroy();
    }

}
