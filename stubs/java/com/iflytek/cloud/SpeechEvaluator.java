/*
 * Stand-in for the iFlytek speech-evaluation SDK, written for this project from the app's calls; it
 * records nothing and reaches no cloud: every evaluation reads each word of the given text as
 * correct with one plain score.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One evaluator for the whole app (createEvaluator always hands back the same one, so any caller
 * can stop the evaluation in progress). An evaluation "hears" the text for a while (about 0.4 s a
 * word), then ends as silence detection would after vad_eos ms; stopEvaluating ends it at once.
 * At the end a silent WAV recording of that length is written to ise_audio_path, onEndOfSpeech is
 * called, and the result is handed to onResult as the last one: an XML result in which every
 * sentence and word of the text is read correctly with the score {@link #WORD_SCORE} (out of 5).
 */
public class SpeechEvaluator {
    /** The score given to every word, sentence and the whole text, on a scale of 0 to 5. */
    public static final float WORD_SCORE = 4.5f;
    private static final long MILLIS_PER_WORD = 400;
    private static final long MIN_SPEECH_MILLIS = 1000;
    private static final long DEFAULT_VAD_EOS = 1800;
    private static final int SAMPLE_RATE = 16000;

    private static SpeechEvaluator evaluator;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<String, String>();
    private String text;
    private EvaluatorListener listener;
    private long startedAt;
    private boolean evaluating;
    private final Runnable silenceEnd = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private SpeechEvaluator() {
    }

    public static synchronized SpeechEvaluator createEvaluator(Context context, Object initListener) {
        if (evaluator == null) {
            evaluator = new SpeechEvaluator();
        }
        return evaluator;
    }

    public boolean setParameter(String key, String value) {
        if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    public void startEvaluating(final String evaluateText, String params, final EvaluatorListener evaluatorListener) {
        if (evaluating) {
            handler.removeCallbacks(silenceEnd);
            evaluating = false;
        }
        if (evaluatorListener == null) {
            return;
        }
        if (evaluateText == null || evaluateText.trim().length() == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    evaluatorListener.onError(new SpeechError(20009, "\u6ca1\u6709\u8981\u8bc4\u6d4b\u7684\u6587\u672c"));
                }
            });
            return;
        }
        text = evaluateText;
        listener = evaluatorListener;
        evaluating = true;
        startedAt = System.currentTimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (evaluating && listener == evaluatorListener) {
                    evaluatorListener.onBeginOfSpeech();
                }
            }
        });
        long speech = Math.max(MIN_SPEECH_MILLIS, words(evaluateText).size() * MILLIS_PER_WORD);
        handler.postDelayed(silenceEnd, speech + longParameter("vad_eos", DEFAULT_VAD_EOS));
    }

    public void stopEvaluating() {
        if (!evaluating) {
            return;
        }
        handler.removeCallbacks(silenceEnd);
        finish();
    }

    private void finish() {
        if (!evaluating) {
            return;
        }
        evaluating = false;
        final EvaluatorListener target = listener;
        final String evaluated = text;
        long millis = Math.max(MIN_SPEECH_MILLIS, System.currentTimeMillis() - startedAt);
        writeSilentWav(parameters.get("ise_audio_path"), millis);
        final String result = buildResult(evaluated);
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.onEndOfSpeech();
                target.onResult(new EvaluatorResult(result), true);
            }
        });
    }

    private long longParameter(String key, long fallback) {
        try {
            return Long.parseLong(parameters.get(key));
        } catch (Exception e) {
            return fallback;
        }
    }

    /** The words of the text, lower-cased, without the punctuation around them. */
    private static List<String> words(String sentence) {
        List<String> list = new ArrayList<String>();
        for (String part : sentence.split("\\s+")) {
            String word = part.replaceAll("^[^\\p{L}\\p{N}']+|[^\\p{L}\\p{N}']+$", "").toLowerCase(Locale.US);
            if (word.length() > 0) {
                list.add(word);
            }
        }
        return list;
    }

    /** The sentences of the text, split after . ! ? and their full-width forms. */
    private static List<String> sentences(String evaluateText) {
        List<String> list = new ArrayList<String>();
        for (String part : evaluateText.split("(?<=[.!?\u3002\uff01\uff1f])\\s*")) {
            if (part.trim().length() > 0) {
                list.add(part.trim());
            }
        }
        return list;
    }

    private static String buildResult(String evaluateText) {
        String score = String.format(Locale.US, "%.6f", WORD_SCORE);
        List<String> sentences = sentences(evaluateText);
        StringBuilder body = new StringBuilder();
        int wordCount = 0;
        int position = 0;
        for (int i = 0; i < sentences.size(); i++) {
            List<String> words = words(sentences.get(i));
            int sentenceStart = position;
            StringBuilder wordXml = new StringBuilder();
            for (int j = 0; j < words.size(); j++) {
                wordXml.append("<word content=\"").append(escape(words.get(j)))
                        .append("\" beg_pos=\"").append(position).append("\" end_pos=\"").append(position + 40)
                        .append("\" index=\"").append(wordCount + j)
                        .append("\" dp_message=\"0\" total_score=\"").append(score).append("\"/>");
                position += 40;
            }
            body.append("<sentence content=\"").append(escape(sentences.get(i)))
                    .append("\" beg_pos=\"").append(sentenceStart).append("\" end_pos=\"").append(position)
                    .append("\" index=\"").append(i)
                    .append("\" word_count=\"").append(words.size())
                    .append("\" total_score=\"").append(score).append("\">")
                    .append(wordXml).append("</sentence>");
            wordCount += words.size();
        }
        return "<?xml version=\"1.0\" ?><xml_result><read_sentence lan=\"en\" type=\"study\">"
                + "<rec_paper><read_chapter content=\"" + escape(evaluateText)
                + "\" beg_pos=\"0\" end_pos=\"" + position + "\" is_rejected=\"false\" except_info=\"0\""
                + " word_count=\"" + wordCount + "\" total_score=\"" + score + "\">"
                + body + "</read_chapter></rec_paper></read_sentence></xml_result>";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Writes a silent 16 kHz mono 16-bit WAV file of the given length. */
    private static void writeSilentWav(String path, long millis) {
        if (path == null || path.length() == 0) {
            return;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        int dataLength = (int) (SAMPLE_RATE * 2L * millis / 1000);
        byte[] header = new byte[44];
        putAscii(header, 0, "RIFF");
        putInt(header, 4, 36 + dataLength);
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);
        header[20] = 1;
        header[22] = 1;
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, SAMPLE_RATE * 2);
        header[32] = 2;
        header[34] = 16;
        putAscii(header, 36, "data");
        putInt(header, 40, dataLength);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(header);
            out.write(new byte[dataLength]);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void putAscii(byte[] buffer, int offset, String value) {
        for (int i = 0; i < value.length(); i++) {
            buffer[offset + i] = (byte) value.charAt(i);
        }
    }

    private static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }
}
