/*
 * Static factory methods that turn one JSON component description from lesson data into a ready
 * Android view, such as text, images, audio, chat, choice and fill-in questions, flip cards and
 * grouped checkpoint pages. Each builder reads the fields it needs, copies them into a bean like
 * Question, BlankQuestion, Text or CheckpointPage, and hands that bean to the view's constructor.
 * Parse errors are caught, printed, and turned into a null return, so every caller must check the
 * result. The question-group and word-link builders can also reorder their content: one stores the
 * chosen order on the page item so it can be reused, the other shuffles words across groups.
 */
package com.welrovex.jdxk.compoent.factory;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.CheckpointPage;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Message;
import com.welrovex.jdxk.bean.QuestionLinkPage;
import com.welrovex.jdxk.bean.Text;
import com.welrovex.jdxk.bean.Word;
import com.welrovex.jdxk.compoent.bean.BlankAnswer;
import com.welrovex.jdxk.compoent.bean.BlankQuestion;
import com.welrovex.jdxk.compoent.bean.BlankSelectQuestion;
import com.welrovex.jdxk.compoent.bean.FlipCard;
import com.welrovex.jdxk.compoent.bean.Question;
import com.welrovex.jdxk.compoent.bean.SpokenVoice;
import com.welrovex.jdxk.compoent.compoentview.ChatView;
import com.welrovex.jdxk.compoent.compoentview.ChoiceQuestionView;
import com.welrovex.jdxk.compoent.compoentview.ComposeCompoentView;
import com.welrovex.jdxk.compoent.compoentview.MediaCompoentView;
import com.welrovex.jdxk.compoent.compoentview.FlipCardLayout;
import com.welrovex.jdxk.compoent.compoentview.GroupItemView;
import com.welrovex.jdxk.compoent.compoentview.PhotoItemView;
import com.welrovex.jdxk.compoent.compoentview.BlankSelectView2;
import com.welrovex.jdxk.compoent.compoentview.QuestionGroupView;
import com.welrovex.jdxk.compoent.compoentview.CheckpointPageView;
import com.welrovex.jdxk.compoent.compoentview.SpeechAssessmentView;
import com.welrovex.jdxk.compoent.compoentview.CheckpointItemView;
import com.welrovex.jdxk.compoent.compoentview.RichTextView;
import com.welrovex.jdxk.compoent.compoentview.TitleView;
import com.welrovex.jdxk.compoent.compoentview.OptionsCompoentView;
import com.welrovex.jdxk.compoent.compoentview.BlankQuestionView;
import com.welrovex.jdxk.compoent.compoentview.BlankSelectView;
import com.welrovex.jdxk.compoent.compoentview.ChoiceQuestionView2;
import com.welrovex.jdxk.compoent.listener.CheckListener;
import com.welrovex.jdxk.compoent.listener.TimeListener;
import com.welrovex.jdxk.compoent.listener.BlankSelectListener;
import com.welrovex.jdxk.compoent.state.ItemAnimState;
import com.welrovex.jdxk.compoent.widget.answertext.AnswerTextView;
import com.welrovex.jdxk.compoent.widget.answertext.FlipCardView;
import com.welrovex.jdxk.listener.CommentListener;
import com.welrovex.jdxk.utils.TimeUtils;
import com.welrovex.jdxk.widget.CustomScorollView;
import com.welrovex.jdxk.widget.RatingBar;
import com.bluejamesbond.text.DocumentView;
import com.bluejamesbond.text.b.c_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so its methods share no state and can be called in any order; each call
 * inflates or constructs a fresh view.
 */
public class ComponentFactory {

    /**
     * Inflates the rectangle text layout and applies a horizontal gravity; an empty string still
     * produces a visible but blank view.
     */
    public static TextView createTextView(Context context, String rectangleText, String rectangleAlign) {
        //通用文本
        TextView rectangleTextView = (TextView) LayoutInflater.from(context).inflate(R.layout.text_rectangle, null);

        // 文本对齐
        if (!TextUtils.isEmpty(rectangleAlign) && !rectangleAlign.equals("center")) {
            if (rectangleAlign.equals("left")) {
                rectangleTextView.setGravity(Gravity.LEFT);
            } else if (rectangleAlign.equals("right")) {
                rectangleTextView.setGravity(Gravity.RIGHT);
            } else {
                rectangleTextView.setGravity(Gravity.CENTER);
            }
        } else {
            rectangleTextView.setGravity(Gravity.CENTER);
        }
        rectangleTextView.setText(rectangleText);                         //通用文本
        return rectangleTextView;
    }

    /**
     * Inflates the circle text layout and sets the text on its inner view with id text; the root
     * layout is returned, not the TextView.
     */
    public static View createCircleTextView(Context context, String circleText) {
        //圆形文本
        View circleView = LayoutInflater.from(context).inflate(R.layout.text_circle, null);
        TextView circleTextView = (TextView) circleView.findViewById(R.id.text);
        circleTextView.setText(circleText);
        return circleView;
    }

    /**
     * Both "main_title" and "second_title" must be present; if either is missing, getString throws
     * and the method returns null.
     */
    public static TitleView createTitleView(Context context, JSONObject titleComponentJsonObject) {
        /**
         * "main_title": "",                                    //主标题
         "second_title": ""                                    //副标题
         */
        TitleView titleView = null;    //组件标题

        try {                                                           //TitleView
            String mainTitle = titleComponentJsonObject.getString("main_title");                                    //主标题
            String secondTitle = titleComponentJsonObject.getString("second_title");                                //副标题
            titleView = new TitleView(context, mainTitle, secondTitle);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return titleView;
    }

    /**
     * A missing or non-numeric "level" makes getInt throw, and the method returns null instead of
     * an empty rating bar.
     */
    public static RatingBar createRatingBar(Context context, JSONObject ratingBarComponentJsonObject) {
        RatingBar ratingBar = null;
        /**
         * "level": 1                                    //星级
         */
        try {
            int level = ratingBarComponentJsonObject.getInt("level");
            ratingBar = new RatingBar(context);                                                                         // 星级
            ratingBar.setRating(level, false);                                                                          // 星级
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ratingBar;
    }

    /**
     * Overload without a scroll listener; it passes null for the listener and otherwise behaves
     * the same as the overload below.
     */
    public static PhotoItemView createImageView(Context context, JSONObject imageComponentJsonObject, int position, long courseId, long courseGroupId) {
        PhotoItemView infoImageView = null;
        /**
         * preview_url                                    //预览图 url
         * img_url                                        //原图 url
         */
        try {
            String preview_url = imageComponentJsonObject.getString("preview_url");                           //预览图 url
            String img_url = imageComponentJsonObject.getString("img_url");                                   //原图 url
            // Width and height are read from a nested size object; if that object or either
            // dimension is missing, no view is built and null is returned.
            JSONObject size = imageComponentJsonObject.getJSONObject("");                                    //图片尺寸 bean
            int w = size.getInt("width");
            int h = size.getInt("height");

            infoImageView = new PhotoItemView(context, preview_url, img_url, w, h, position, courseId, courseGroupId, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infoImageView;
    }

    /**
     * Reads the preview and full image URLs plus the pixel size and passes the touch listener on,
     * so the photo view can hand touches back to the enclosing scroll view.
     */
    public static PhotoItemView createImageView(Context context, JSONObject imageComponentJsonObject, int position, long courseId, long courseGroupId, CustomScorollView.OnScrollOutTouchListener onScrollOutTouchListener) {
        PhotoItemView infoImageView = null;
        /**
         * preview_url                                    //预览图 url
         * img_url                                        //原图 url
         */
        try {
            String preview_url = imageComponentJsonObject.getString("preview_url");                           //预览图 url
            String img_url = imageComponentJsonObject.getString("img_url");                                   //原图 url
            JSONObject size = imageComponentJsonObject.getJSONObject("");                                    //图片尺寸 bean
            int w = size.getInt("width");
            int h = size.getInt("height");

            infoImageView = new PhotoItemView(context, preview_url, img_url, w, h, position, courseId, courseGroupId, onScrollOutTouchListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infoImageView;
    }

    /**
     * "url" and "description" are required, but "duration" is optional and stays 0 when absent.
     */
    public static MediaCompoentView createMediaView(Context context, JSONObject mediaComponentJsonObject, long mediaGroupId) {
        MediaCompoentView mediaCompoentView = null;
        /**
         * "description": "",                                //音频描述
         * "duration": 0,                                    //音频有效时长
         * "url": ""                                        //url
         */
        String description;
        long duration = 0;
        String originUrl;
        try {
            originUrl = mediaComponentJsonObject.getString("url");

            description = mediaComponentJsonObject.getString("description");
            if (mediaComponentJsonObject.has("duration"))
                duration = mediaComponentJsonObject.getLong("duration");

            mediaCompoentView = new MediaCompoentView(context);
            mediaCompoentView.setDescription(description);
            // The JSON duration is in seconds and is converted to milliseconds here; for example
            // 12 becomes 12000.
            mediaCompoentView.loadAudio(originUrl, mediaGroupId, duration * 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mediaCompoentView;
    }

    /**
     * Shortcut that starts from left alignment; a "text_align" field in the JSON can still
     * override it.
     */
    public static RichTextView createLeftRichText(Context context, JSONObject richTextComponentJsonObject) {
        return createRichText(context, richTextComponentJsonObject, c_2.LEFT);
    }

    /**
     * Builds one Text bean per fragment, in array order, then renders them together with the
     * chosen alignment in a RichTextView.
     */
    public static RichTextView createRichText(Context context, JSONObject richTextComponentJsonObject, c_2 alignment) {
        RichTextView richTextView = null;
        /**
         * text": "",
         "bold": false,
         "italic": false,
         "color": "#ff2000",
         "font_size": 30
         */
        ArrayList<Text> texts = new ArrayList<>();
        try {
            // The alignment argument is only a default: one of the four words, in any letter case,
            // replaces it, while an unknown word keeps it.
            if (richTextComponentJsonObject.has("text_align")) {
                try {
                    String alignString = richTextComponentJsonObject.getString("text_align");
                    if (alignString.equalsIgnoreCase("left")) {
                        alignment = c_2.LEFT;
                    } else if (alignString.equalsIgnoreCase("right")) {
                        alignment = c_2.RIGHT;
                    } else if (alignString.equalsIgnoreCase("center")) {
                        alignment = c_2.CENTER;
                    } else if (alignString.equalsIgnoreCase("justify")) {
                        alignment = c_2.JUSTIFIED;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // "fragments" and each fragment's "text" are required; a missing one throws
            // JSONException, which drops the whole view and returns null.
            JSONArray richTextJsonObjectArray = richTextComponentJsonObject.getJSONArray("fragments");                           //复文本 Array
            for (int i = 0; i < richTextJsonObjectArray.length(); i++) {
                JSONObject richTextJsonObject = richTextJsonObjectArray.getJSONObject(i);                                         //复文本-content
                String text = richTextJsonObject.getString("text");                                                               //复文本-content-text
                // Optional style fields that are missing or of the wrong type keep their defaults
                // of size 0, no colour, not bold and not italic.
                int font_size = 0;
                if (richTextJsonObject.has("font_size")) {
                    try {
                        font_size = richTextJsonObject.getInt("font_size");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String color = null;
                if (richTextJsonObject.has("color")) {
                    try {
                        color = richTextJsonObject.getString("color");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                boolean bold = false;
                if (richTextJsonObject.has("bold")) {
                    try {
                        bold = richTextJsonObject.getBoolean("bold");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                boolean italic = false;
                if (richTextJsonObject.has("italic")) {
                    try {
                        italic = richTextJsonObject.getBoolean("italic");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Text textItem = new Text();
                // The colour is copied only when the key exists, so a fragment without "color"
                // keeps whatever colour a new Text starts with.
                if (richTextJsonObject.has("color")) {
                    textItem.setColor(color);                            //复文本-content-color
                }
                textItem.setFontSize(font_size);                         //复文本-content-font_size
                textItem.setContent(text);                               //复文本-content-text
                textItem.setBold(bold);                                  //复文本-content-bold
                textItem.italic = italic;
                // Empty or whitespace-only fragments lose colour, bold and italic but keep their
                // font size, so spaces between styled words render plainly.
                if (textItem.content != null) {
                    if (textItem.content.length() > 0) {
                        if (textItem.content.trim().length() <= 0) {
                            textItem.color = null;
                            textItem.italic = false;
                            textItem.bold = false;
                        }
                    } else {
                        textItem.color = null;
                        textItem.italic = false;
                        textItem.bold = false;
                    }
                }

                texts.add(textItem);
            }
            richTextView = new RichTextView(context, texts, alignment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return richTextView;
    }

    /**
     * Gives the pixel text size that matches the last fragment's "font_size", or -1 when there are
     * no fragments or the size is 0 or less.
     */
    public static float measureFontSize(JSONObject richTextComponentJsonObject) {
        float textSize = -1;
        try {
            JSONArray richTextJsonObjectArray = richTextComponentJsonObject.getJSONArray("fragments");
            if (richTextJsonObjectArray != null && richTextJsonObjectArray.length() > 0) {
                // Only the last fragment counts, and a missing size defaults to 22; for example
                // fragments with sizes 30 and 14 give 14.
                int textSize_temp = richTextJsonObjectArray.optJSONObject(richTextJsonObjectArray.length() - 1).optInt("font_size", 22);
                if (textSize_temp > 0) {
                    DocumentView v = new DocumentView(MyApplication.getInstance().getApplication());
                    // Sizes below 12 are raised to 22, so 10 is measured as 22 sp while 30 stays
                    // 30. A temporary view built on the application context turns that sp value
                    // into the pixel size read back from its paint.
                    v.getDocumentLayoutParams().a(TypedValue.COMPLEX_UNIT_SP, textSize_temp < 12 ? (float) 22 : (float) textSize_temp);
                    textSize = v.getPaint().getTextSize();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return textSize;
    }

    /**
     * Turns each entry of "data" into a Message, keeping array order, and gives the list to a
     * ChatView.
     */
    public static ChatView createMessageView(Context context, JSONObject messageComponentJsonObject, long messageId, long courseId) {
        ChatView _ChatView = null;
        /**
         *  "data": []                                      //聊天消息  bean 数组
         */

        try {
            ArrayList<Message> temp = new ArrayList<Message>();
            JSONArray data = messageComponentJsonObject.getJSONArray("data");    //聊天消息  bean 数组
            for (int i = 0; i < data.length(); i++) {
                JSONObject messageJsonObjectTemp = data.getJSONObject(i);
                /**
                 * "align": "",                                    //聊天消息左右位置
                 * "text": "",                                    //文本内容
                 * "icon": "",                                    //系统头像图标
                 * "nick": ""                                        //昵称
                 */
                String align = messageJsonObjectTemp.getString("align");        // 判断消息是左边还是右边
                // All four keys are required for every message; one bad entry makes the whole chat
                // view null rather than skipping that message.
                String text = messageJsonObjectTemp.getString("text");          // 聊天内容
                String icon = messageJsonObjectTemp.getString("icon");          // 人物头像
                String nick = messageJsonObjectTemp.getString("nick");          // 人物名称

                Message m = new Message();
                m.setAlign(align);
                m.setText(text);
                m.setIcon(icon);
                m.setNick(nick);

                temp.add(m);
            }
            _ChatView = new ChatView(context, temp, messageId, courseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return _ChatView;
    }

    /**
     * Overload without a course; it passes null for the course and otherwise builds the same view.
     */
    public static ChoiceQuestionView createChoiceView(Context context, JSONObject choiceComponentJsonObject, int position, long courseId) {
        return createChoiceView(context, choiceComponentJsonObject, position, courseId, null);
    }

    /**
     * Gathers the question text, options, correct indices, tips and feedback into a Question bean
     * for ChoiceQuestionView.
     */
    public static ChoiceQuestionView createChoiceView(Context context, JSONObject choiceComponentJsonObject, int position, long courseId, Course course) {
        /**
         "question": "",                                    //选择题标题
         "options": [],                                    //选择题选项数组
         "correct_answer": [],                            //正确答案
         "correct_feedback": [],                            //回答正确反馈
         "error_feedback": []                            //回答错误反馈
         */
        ChoiceQuestionView _ChoiceQuestionView = null;
        try {
            Question _Question = new Question();

            // A missing "id" reads as 0 rather than throwing.
            int question_id = choiceComponentJsonObject.optInt("id");                                    //问题id
            String question = choiceComponentJsonObject.getString("question");                        //选择题标题
            JSONArray option = choiceComponentJsonObject.getJSONArray("options");                //选择题选项数组

            // Each option may be either an object with a "text" field or a plain string; the
            // object form is tried first and the plain string read is the fallback.
            String[] options = new String[option.length()];
            for (int i = 0; i < option.length(); i++) {
                try {
                    options[i] = option.getJSONObject(i).getString("text");
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        options[i] = option.getString(i);
                    } catch (Exception ee) {
                        e.printStackTrace();
                    }
                }
            }

            // Correct answers are read as integers; a non-numeric entry throws and the whole view
            // becomes null.
            JSONArray correct_answer = choiceComponentJsonObject.getJSONArray("correct_answer");            //正确答案
            int[] correcetAnswer = new int[correct_answer.length()];
            for (int i = 0; i < correct_answer.length(); i++) {
                correcetAnswer[i] = correct_answer.getInt(i);
            }

            // "tip", "correct_feedback" and "error_feedback" are required arrays and are passed on
            // unparsed as JSONArray.
            JSONArray help = choiceComponentJsonObject.getJSONArray("tip");                        //帮助信息
            JSONArray correct_feedback = choiceComponentJsonObject.getJSONArray("correct_feedback");                        //回答正确反馈
            JSONArray error_feedback = choiceComponentJsonObject.getJSONArray("error_feedback");                        //回答错误反馈
            // Separate from the "correct_answer" array above; a missing "correctAnswer" key gives
            // 0.
            int correctAnswer = choiceComponentJsonObject.optInt("correctAnswer");                        //正确答案
            // "shape" is optional and defaults to vertical layout; any read failure is ignored on
            // purpose.
            String shape = "vertical";                                                       //选择题形式
            try {
                shape = choiceComponentJsonObject.getString("shape");                        //选择题形式
            } catch (Exception e) {

            }

            _Question.setQuestionId(question_id);
            _Question.setQuestion(question);
            _Question.setOptions(options);
            _Question.setCorrcetAnswer(correcetAnswer);
            _Question.setHelp(help);
            _Question.setCorrectFeedback(correct_feedback);
            _Question.setErrorFeedback(error_feedback);
            _Question.setAnswer(correctAnswer);
            _Question.setShape(shape);

            _ChoiceQuestionView = new ChoiceQuestionView(context, _Question, position, courseId, course);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return _ChoiceQuestionView;
    }

    /**
     * Overload without a course; it passes null for the course.
     */
    public static BlankQuestionView createBlankView(Context context, JSONObject blankComponentJsonObject, int position, long courseId, CommentListener commentListener) {
        return createBlankView(context, blankComponentJsonObject, position, courseId, commentListener, null);
    }

    /**
     * Builds a BlankQuestion from the reference answers, tips, feedback and shape, and wires it to
     * a BlankQuestionView together with the comment listener.
     */
    public static BlankQuestionView createBlankView(Context context, JSONObject blankComponentJsonObject, int position, long courseId, CommentListener commentListener, Course course) {
        BlankQuestionView _BlankQuestionView = null;
        /**
         "answers": [],                                    //参考答案数组
         "correct_feedback": [],                            //回答正确反馈
         "error_feedback": []                            //回答错误反馈
         "shape":                                        //填空题选项形式
         */
        try {
            BlankQuestion blankQuestion = new BlankQuestion();

            // Unlike the choice builders, "id" is required here, so a missing one returns null.
            int question_id = blankComponentJsonObject.getInt("id");        //问题id
            JSONArray answers = blankComponentJsonObject.getJSONArray("answers");        //参考答案数组

            String[] answerArray = new String[answers.length()];
            for (int i = 0; i < answers.length(); i++) {
                String answer = answers.getString(i);
                answerArray[i] = answer;
            }

            JSONArray help = blankComponentJsonObject.getJSONArray("tip");                        //帮助信息
            JSONArray correct_feedback = blankComponentJsonObject.getJSONArray("correct_feedback");                        //回答正确反馈
            JSONArray error_feedback = blankComponentJsonObject.getJSONArray("error_feedback");                        //回答错误反馈
            // "shape" is also required here, with no default.
            String shape = blankComponentJsonObject.getString("shape");            //填空题选项形式

            blankQuestion.setQuestionId(question_id);
            blankQuestion.setHelp(help);
            blankQuestion.setCorrectFeedback(correct_feedback);
            blankQuestion.setErrorFeedback(error_feedback);
            blankQuestion.setAnswers(answerArray);
            blankQuestion.setShape(shape);

            _BlankQuestionView = new BlankQuestionView(context, blankQuestion, position, courseId, commentListener, course);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return _BlankQuestionView;
    }


    /**
     * No parsing is involved: the option strings are passed straight to the view, so this is the
     * only builder here that never returns null.
     */
    public static OptionsCompoentView createOptionsView(Context context, String[] options) {
        OptionsCompoentView optionsCompoentView = new OptionsCompoentView(context, options);
        return optionsCompoentView;
    }

    /**
     * Overload without a course; it passes null for the course.
     */
    public static SpeechAssessmentView createLinkView(Context context, JSONObject linkComponentJsonObject, long groupId) {
        return createLinkView(context, linkComponentJsonObject, groupId, null);
    }

    /**
     * Reads the entry text and its target URL and builds a SpeechAssessmentView for the given
     * group; any exception, not only a JSON one, leads to a null return.
     */
    public static SpeechAssessmentView createLinkView(Context context, JSONObject linkComponentJsonObject, long groupId, Course course) {
        SpeechAssessmentView speechAssessmentView = null;
        /**
         * text		                                    //入口文本信息
         "url": "",                                        //入口文本跳转url

         */
        try {
            String text = linkComponentJsonObject.getString("text");        //入口文本信息
            String url = linkComponentJsonObject.getString("url");                //入口文本跳转url
            long id = linkComponentJsonObject.getLong("");
            speechAssessmentView = new SpeechAssessmentView(context, text, url, groupId, id, course);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return speechAssessmentView;
    }

    /**
     * Requires "groupId", "groupName" and "category"; if any is missing the result is null.
     */
    public static GroupItemView createGroupView(Context context, JSONObject groupComponentJsonObject) {
        GroupItemView groupItemView = null;
        /**
         * groupId;
         groupName;
         category;
         */
        try {
            long id = groupComponentJsonObject.getLong("groupId");
            String name = groupComponentJsonObject.getString("groupName");
            String category = groupComponentJsonObject.getString("category");
            groupItemView = new GroupItemView(context, id, name, category);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupItemView;
    }

    /**
     * Builds a select-into-blank question: the candidate answers become unselected BlankAnswer
     * chips, and the question text is split into blank items by BlankParser.
     */
    public static BlankSelectView createBlankSelectView(Context context,
                                                        JSONObject blankSelectComponentJsonObject, int position, long courseId,
                                                        Course course,
                                                        CheckListener listener,
                                                        AnswerTextView.OnTagClickListener onTagClickListener,
                                                        BlankSelectListener blankSelectListener) {
        BlankSelectView infoBlankView = null;
        try {
            BlankSelectQuestion blankSelectModel = new BlankSelectQuestion();
            blankSelectModel.setQuestionId(blankSelectComponentJsonObject.getLong("id"));                 // 问题ID
            // Each shown answer keeps its array order and starts in the unselect animation state,
            // so no chip looks chosen when the view first appears.
            JSONArray showAnswersArray = blankSelectComponentJsonObject.getJSONArray("show_answers");   // 展示正确答案

            JSONObject showAnswerTempObject;
            String showAnswerTemp;

            ArrayList<BlankAnswer> blankAnswers = new ArrayList<BlankAnswer>();
            for (int i = 0; i < showAnswersArray.length(); i++) {
                showAnswerTempObject = showAnswersArray.getJSONObject(i);
                showAnswerTemp = showAnswerTempObject.getString("answer");
                // An empty answer is stored as an empty string, so every chip has non-null
                // content.
                if (showAnswerTemp == null || showAnswerTemp.length() <= 0)
                    showAnswerTemp = "";

                BlankAnswer blankAnswer = new BlankAnswer();
                blankAnswer.setContent(showAnswerTemp);
                blankAnswer.setState(ItemAnimState.unselect);
                blankAnswers.add(blankAnswer);
            }
            blankSelectModel.setBlankAnswers(blankAnswers);

            JSONObject questionObject = blankSelectComponentJsonObject.getJSONObject("question");
            String questionTitle = questionObject.getString("text");
            int fontSize = 0;
            // The font size is kept in pixels; a missing "appFontSize" falls back to 22 sp, which
            // is 44 px at a scaled density of 2.0.
            try {
                fontSize = questionObject.getInt("appFontSize");
                blankSelectModel.setFontSize(spToPx(context, fontSize));
            } catch (Exception e) {
                blankSelectModel.setFontSize(spToPx(context, 22));
                e.printStackTrace();
            }

            blankSelectModel.setBlankItems(BlankParser.parseBlanks(questionTitle));

            // The raw component JSON is passed along as well, so the view can read fields not
            // copied into the model.
            infoBlankView = new BlankSelectView(context, blankSelectModel, position, courseId, course, listener, blankSelectComponentJsonObject, onTagClickListener, blankSelectListener);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return infoBlankView;
    }

    /**
     * Same parsing as createBlankSelectView, but for a checkpoint page: it builds BlankSelectView2
     * with the page and a timer listener in place of the course.
     */
    public static BlankSelectView2 createPageBlankSelectView(Context context,
                                                        JSONObject blankSelectComponentJsonObject, int position, long courseId,
                                                        CheckpointPage page,
                                                        CheckListener listener,
                                                        AnswerTextView.OnTagClickListener onTagClickListener,
                                                        BlankSelectListener blankSelectListener, TimeListener timeListener ) {
        BlankSelectView2 infoBlankView = null;
        try {
            BlankSelectQuestion blankSelectModel = new BlankSelectQuestion();
            blankSelectModel.setQuestionId(blankSelectComponentJsonObject.getLong("id"));                 // 问题ID
            JSONArray showAnswersArray = blankSelectComponentJsonObject.getJSONArray("show_answers");   // 展示正确答案

            JSONObject showAnswerTempObject;
            String showAnswerTemp;

            ArrayList<BlankAnswer> blankAnswers = new ArrayList<BlankAnswer>();
            for (int i = 0; i < showAnswersArray.length(); i++) {
                showAnswerTempObject = showAnswersArray.getJSONObject(i);
                showAnswerTemp = showAnswerTempObject.getString("answer");
                if (showAnswerTemp == null || showAnswerTemp.length() <= 0)
                    showAnswerTemp = "";

                BlankAnswer blankAnswer = new BlankAnswer();
                blankAnswer.setContent(showAnswerTemp);
                blankAnswer.setState(ItemAnimState.unselect);
                blankAnswers.add(blankAnswer);
            }
            blankSelectModel.setBlankAnswers(blankAnswers);

            JSONObject questionObject = blankSelectComponentJsonObject.getJSONObject("question");
            String questionTitle = questionObject.getString("text");
            int fontSize = 0;
            try {
                fontSize = questionObject.getInt("appFontSize");
                blankSelectModel.setFontSize(spToPx(context, fontSize));
            } catch (Exception e) {
                blankSelectModel.setFontSize(spToPx(context, 22));
                e.printStackTrace();
            }

            blankSelectModel.setBlankItems(BlankParser.parseBlanks(questionTitle));

            infoBlankView = new BlankSelectView2(context, blankSelectModel, position, courseId, page, listener, blankSelectComponentJsonObject, onTagClickListener, blankSelectListener, timeListener);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return infoBlankView;
    }

    /**
     * Multiplies by the font-scaled density and truncates toward zero; for example 22 sp at 1.75
     * gives 38.5, returned as 38.
     */
    public static int spToPx(Context context, float sp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (sp * displayMetrics.scaledDensity);
    }

    /**
     * Each entry of "sub_pages" becomes one FlipCard with its text and the course pages its ids
     * point to, in order.
     */
    public static FlipCardLayout createFlipCardView(Context context,
                                                    JSONObject dataObject,
                                                    HashMap<Long, Course.CoursePage> pageHashMap,
                                                    FlipCardView.OnFlipCardClickListener onFlipCardClickListener) {
        FlipCardLayout infoFlipCardLayout = null;
        try {
            JSONArray sub_pages = dataObject.getJSONArray("sub_pages");
            JSONObject subPageObject;

            ArrayList<FlipCard> flipCards = new ArrayList<FlipCard>();
            // "align" is optional and stays "left" when missing.
            String align = "left";
            try {
                align = dataObject.getString("align");
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int i = 0; i < sub_pages.length(); i++) {
                FlipCard flipCard = new FlipCard();
                subPageObject = sub_pages.getJSONObject(i);

                String text = subPageObject.getString("text");
                flipCard.setContent(text);

                JSONArray groups = subPageObject.getJSONArray("pages");
                long pageId;
                ArrayList<Course.CoursePage> relativePages = new ArrayList<Course.CoursePage>();
                // Ids missing from the map, or every id when the map is null, are skipped
                // silently, so a card can end up with no related pages.
                for (int j = 0; j < groups.length(); j++) {
                    pageId = groups.getLong(j);
                    if (pageHashMap != null && pageHashMap.get(pageId) != null) {
                        relativePages.add(pageHashMap.get(pageId));
                    }
                }

                flipCard.setCoursePages(relativePages);
                flipCards.add(flipCard);
            }

            infoFlipCardLayout = new FlipCardLayout(context, flipCards, onFlipCardClickListener, align);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return infoFlipCardLayout;
    }

    /**
     * No try block here: parsing is left to ComposeCompoentView.addComponents, and any exception
     * it throws reaches the caller.
     */
    public static ComposeCompoentView createComposeView(Context context,
                                                        JSONObject dataObject,
                                                        int position,
                                                        long courseId,
                                                        Course.CoursePage coursePage,
                                                        CustomScorollView.OnScrollOutTouchListener onScrollOutTouchListener) {
        ComposeCompoentView composeCompoentView = new ComposeCompoentView(context);
        composeCompoentView.addComponents(dataObject, position, courseId, coursePage, onScrollOutTouchListener);
        return composeCompoentView;
    }

    /**
     * Builds a question group in which each entry of "components" becomes a CheckpointPage holding
     * that entry's item JSON. The order can be shuffled, and once chosen it is remembered on
     * pageItem.
     */
    public static QuestionGroupView createRandomPageView(Context context,
                                                         JSONObject dataObject,
                                                         int position,
                                                         Course course,
                                                         Course.CoursePage coursePage,
                                                         Course.PageItem pageItem) {
        QuestionGroupView infoLinkGroupView = null;
        try {
            String shortTitle = dataObject.optString("title");
            JSONArray pages = dataObject.optJSONArray("components");
            boolean random = dataObject.optBoolean("random");
            long questionGroupId = dataObject.optLong("id");

            // A missing "components" array gives null, and the length call throws; the outer catch
            // then returns null.
            CheckpointPage[] checkpointGroupArray = new CheckpointPage[pages.length()];
            int[] randomResult = new int[pages.length()];
            for (int i = 0; i < pages.length(); i++) {
                randomResult[i] = i;
            }
            // A new shuffle happens only when no order is stored yet or the stored one has a
            // different length. For example, three pages with no stored order may be shuffled to
            // [2, 0, 1], which is saved and reused on later builds. pageItem must be non-null
            // whenever random is true.
            if (random && (pageItem.randomedPos == null || pageItem.randomedPos.length != pages.length())) {
                randomResult = TimeUtils.shuffle(randomResult);
                pageItem.randomedPos = randomResult;
            } else if (random) {
                randomResult = pageItem.randomedPos;
            }
            // Slot i holds the page taken from position randomResult[i], so an unshuffled group
            // keeps the JSON order.
            for (int i = 0; i < randomResult.length; i++) {
                CheckpointPage checkpointGroup = new CheckpointPage();
                checkpointGroup.setParentQuestionId(questionGroupId);
                // Every page gets all saved group answers, and is marked finished if an answer is
                // stored under the group id written as a string.
                if (course != null && course.getLearnStatus() != null) {
                    checkpointGroup.putAnswers(course.getLearnStatus().getQuestionGroupAnswers());
                    if (course.getLearnStatus().getAnswer("" +questionGroupId) != null) {
                        checkpointGroup.setFinished(true);
                    }
                }

                JSONObject question = pages.getJSONObject(randomResult[i]);
                checkpointGroup.duration = question.optLong("duration");
                // Each item keeps only its type plus its whole JSON as a string, so the page view
                // can parse it later.
                JSONArray questions = question.getJSONArray("items");
                if (questions != null) {
                    Course.PageItem[] pageItems = new Course.PageItem[questions.length()];
                    JSONObject jsonObject;
                    Course.PageItem pageItem1;

                    for (int j = 0; j < questions.length(); j++) {
                        jsonObject = questions.getJSONObject(j);
                        pageItem1 = new Course.PageItem();
                        pageItem1.type = jsonObject.optString("type");
                        pageItem1.content = jsonObject.toString();
                        pageItems[j] = pageItem1;
                    }
                    checkpointGroup.items = pageItems;
                }
                checkpointGroupArray[i] = checkpointGroup;
            }

            // "data" is required; if it is missing, all the work above is discarded and null is
            // returned.
            JSONArray components = dataObject.getJSONArray("data");
            infoLinkGroupView = new QuestionGroupView(context, shortTitle, random, checkpointGroupArray, course, questionGroupId, position, components);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return infoLinkGroupView;
    }

    /**
     * Builds a word-link page: each inner array of "words" becomes a QuestionLinkPage of key/value
     * Word pairs, and the words can be shuffled across pages.
     */
    public static CheckpointPageView createWordLinkView(Context context,
                                                        JSONObject dataObject,
                                                        int position,
                                                        Course course,
                                                        Course.CoursePage coursePage) {
        CheckpointPageView infoLinkGroupView = null;
        try {
            String shortTitle = dataObject.optString("title");
            JSONArray pages = dataObject.optJSONArray("words");
            boolean random = dataObject.optBoolean("random");
            long parentQuestionId = dataObject.optLong("");
            // The value passed to the view as the duration is read from the "extra" field, and is
            // 0 when absent.
            long duration = dataObject.optLong("extra");
            QuestionLinkPage[] checkpointGroupArray = new QuestionLinkPage[pages.length()];
            JSONArray question;
            QuestionLinkPage checkpointGroup;
            int total = 0;
            // total counts all words across groups, so the pooled array below is sized exactly.
            for (int i = 0; i < pages.length(); i++) {
                checkpointGroup = new QuestionLinkPage();
                question = pages.getJSONArray(i);
                JSONObject jsonObject;

                Word[] words = new Word[question.length()];
                for (int j = 0; j < question.length(); j++) {
                    Word word = null;
                    jsonObject = question.optJSONObject(j);
                    String wordKey = jsonObject.optString("key");
                    String wordValue = jsonObject.optString("value");
                    word = new Word();
                    word.setKey(wordKey);
                    word.setValue(wordValue);
                    words[j] = word;
                    total++;
                }
                checkpointGroup.setWords(words);
                checkpointGroupArray[i] = checkpointGroup;
            }
            // With random on, all words are pooled, shuffled, and given back so that each group
            // keeps its original size. For example, sizes [2, 3] give group 0 the pooled words 0
            // to 1 and group 1 the words 2 to 4, so words can move between groups.
            if (random) {
                Word[] totalWords = new Word[total];
                Word[] wordsPart2;
                int k = 0;
                int[] sizeArray = new int[checkpointGroupArray.length];
                for (int t2 = 0; t2 < checkpointGroupArray.length; t2++) {
                    wordsPart2 = checkpointGroupArray[t2].getWords();
                    sizeArray[t2] = wordsPart2.length;
                    for (Word word1 : wordsPart2) {
                        totalWords[k] = word1;
                        k++;
                    }
                }
                totalWords = shuffleWords(totalWords);
                int surplus = 0;
                // surplus is the offset of the next group's first word in the shuffled pool.
                for (int t3 = 0; t3 < checkpointGroupArray.length; t3++) {
                    Word[] words2 = new Word[sizeArray[t3]];
                    for (int t4 = 0; t4 < words2.length; t4++) {
                        words2[t4] = totalWords[t4 + surplus];
                    }
                    surplus += words2.length;
                    checkpointGroupArray[t3].setWords(words2);
                }
            }

            JSONArray components = dataObject.getJSONArray("data");
            infoLinkGroupView = new CheckpointPageView(context, shortTitle, random, checkpointGroupArray, course, parentQuestionId, position, components, duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return infoLinkGroupView;
    }

    /**
     * Draws a random element from the unused front part of the input array and moves the last
     * unused element into its slot, shrinking the unused part by one each round. The input array
     * is overwritten along the way, and the new order is returned in a separate array.
     */
    public static Word[] shuffleWords(Word[] question) {
        Word[] result = new Word[question.length];
        int total = question.length;
        int n = 0;
        int i = 0;
        Random random;
        // 每次从剩余部分随机取一个，再用剩余部分的末尾元素填补其位置
        while (true) {
            random = new Random();
            // The bound is the number of unused elements; nextInt needs it to be positive, so the
            // array must hold at least one word.
            int index = random.nextInt(total - n);
            result[i] = question[index];
            n++;
            i++;
            // After n was incremented, total - n is the index of the last unused element; with
            // total 3, the first round fills the drawn slot from index 2.
            question[index] = question[total - 1 - n + 1];
            if (n >= total) {
                break;
            }
        }
        return result;
    }

    /**
     * Same parsing as createChoiceView, but it builds ChoiceQuestionView2 for a checkpoint page,
     * with a timer listener.
     */
    public static ChoiceQuestionView2 createPageChoiceView(Context context,
                                                          JSONObject choiceComponentJsonObject,
                                                          int position,
                                                          long courseId,
                                                          CheckpointPage page,
                                                          Course course,
                                                          TimeListener onTimerListener) {
        ChoiceQuestionView2 _ChoiceQuestionView = null;
        /**
         "question": "",                                    //选择题标题
         "options": [],                                    //选择题选项数组
         "correct_answer": [],                            //正确答案
         "correct_feedback": [],                            //回答正确反馈
         "error_feedback": []                            //回答错误反馈
         */
        try {
            Question _Question = new Question();

            int question_id = choiceComponentJsonObject.optInt("id");                                    //问题id
            String question = choiceComponentJsonObject.getString("question");                        //选择题标题
            JSONArray option = choiceComponentJsonObject.getJSONArray("options");                //选择题选项数组

            String[] options = new String[option.length()];
            for (int i = 0; i < option.length(); i++) {
                try {
                    options[i] = option.getJSONObject(i).getString("text");
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        options[i] = option.getString(i);
                    } catch (Exception ee) {
                        e.printStackTrace();
                    }
                }
            }

            JSONArray correct_answer = choiceComponentJsonObject.getJSONArray("correct_answer");            //正确答案
            int[] correcetAnswer = new int[correct_answer.length()];
            for (int i = 0; i < correct_answer.length(); i++) {
                correcetAnswer[i] = correct_answer.getInt(i);
            }

            JSONArray help = choiceComponentJsonObject.getJSONArray("tip");                        //帮助信息
            JSONArray correct_feedback = choiceComponentJsonObject.getJSONArray("correct_feedback");                        //回答正确反馈
            JSONArray error_feedback = choiceComponentJsonObject.getJSONArray("error_feedback");                        //回答错误反馈
            int correctAnswer = choiceComponentJsonObject.optInt("correctAnswer");                        //正确答案
            String shape = "vertical";                                                       //选择题形式
            try {
                shape = choiceComponentJsonObject.getString("shape");                        //选择题形式
            } catch (Exception e) {

            }

            _Question.setQuestionId(question_id);
            _Question.setQuestion(question);
            _Question.setOptions(options);
            _Question.setCorrcetAnswer(correcetAnswer);
            _Question.setHelp(help);
            _Question.setCorrectFeedback(correct_feedback);
            _Question.setErrorFeedback(error_feedback);
            _Question.setAnswer(correctAnswer);
            _Question.setShape(shape);


            _ChoiceQuestionView = new ChoiceQuestionView2(context, _Question, position, courseId, page, course, onTimerListener);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return _ChoiceQuestionView;
    }

    /**
     * Collects "voices" into SpokenVoice beans, in order, and builds a CheckpointItemView with the
     * title and the raw "data" components.
     */
    public static CheckpointItemView createSpokenVoiceView(Context context,
                                                           JSONObject spokenVoiceComponentJsonObject,
                                                           int position,
                                                           Course course) {
        CheckpointItemView infoSpokenVoiceView = null;
        /**
         "title": "",
         "voices": [{
         "url": "",
         "text": "",
         "duration": 0
         }]
         */
        try {
            long question_id = spokenVoiceComponentJsonObject.optLong("");        //问题id

            String title = spokenVoiceComponentJsonObject.optString("title");
            JSONArray voicesArray = spokenVoiceComponentJsonObject.optJSONArray("voices");
            JSONObject voiceTempObject;
            SpokenVoice spokenVoice;
            ArrayList<SpokenVoice> spokenVoices = new ArrayList<SpokenVoice>();
            // A missing "voices" array leaves the list empty instead of failing.
            if (voicesArray != null) {
                for (int i = 0; i < voicesArray.length(); i++) {
                    voiceTempObject = voicesArray.optJSONObject(i);
                    String text = voiceTempObject.optString("text");
                    // A missing duration reads as NaN, not 0, since optDouble defaults to NaN.
                    double duration = voiceTempObject.optDouble("duration");
                    String url = voiceTempObject.optString("url");
                    String tip = voiceTempObject.optString("");
                    spokenVoice = new SpokenVoice();
                    spokenVoice.setText(text);
                    spokenVoice.setDuration(duration);
                    spokenVoice.setUrl(url);
                    spokenVoice.setTip(tip);
                    spokenVoices.add(spokenVoice);
                }
            }
            // "data" is required; if it is missing, the voices parsed above are discarded and null
            // is returned.
            JSONArray components = spokenVoiceComponentJsonObject.getJSONArray("data");

            infoSpokenVoiceView = new CheckpointItemView(context, title, question_id, components, spokenVoices, position, course);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return infoSpokenVoiceView;
    }
}
