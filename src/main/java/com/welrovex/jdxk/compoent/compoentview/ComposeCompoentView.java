/*
 * Builds a vertical stack of views from a JSON page description. addComponents walks the
 * "components" array and, by each entry's type, adds text blocks, two-column text,
 * background-coloured text, images or one-pixel divider lines in array order. Text goes through
 * parseParagraphs, which turns each "data" entry into a ComposeLine of styled Text fragments.
 * addTextLines then renders every line as its own DocumentView followed by a spacer View, sized
 * from the text size of that line and the next. Gaps after blocks use the spacing field, which
 * init converts to 10 dp.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Text;
import com.welrovex.jdxk.compoent.factory.ComponentFactory;
import com.welrovex.jdxk.utils.CommonUtils;
import com.welrovex.jdxk.widget.CustomScorollView;
import com.bluejamesbond.text.DocumentView;
import com.bluejamesbond.text.b.c_2;
import com.bluejamesbond.text.c.a_2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComposeCompoentView extends LinearLayout {

    /**
     * Every constructor calls init, which replaces this raw 10 with 10 dp in pixels.
     */
    private int spacing = 10;

    public ComposeCompoentView(Context context) {
        super(context);
        init();
    }

    public ComposeCompoentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ComposeCompoentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        spacing = CommonUtils.dpToPx(10);

        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Type names match without regard to case; any other type is skipped. offset, pageId, page and
     * the scroll listener are passed on only to image components.
     */
    public void addComponents(JSONObject o, int offset, long pageId, Course.CoursePage page, CustomScorollView.OnScrollOutTouchListener onScrollOutTouchListener) {
        JSONArray components = o.optJSONArray("components");
        if (components == null || components.length() == 0) {
            return;
        }
        for (int j = 0; j < components.length(); j++) {
            JSONObject componentObject = components.optJSONObject(j);
            String type = componentObject.optString("type");

            if ("text".equalsIgnoreCase(type)) {
                addTextLines(getContext(), componentObject, this, false, spacing);
            } else if ("text_columns".equalsIgnoreCase(type)) {
                addTextColumns(componentObject);
            } else if ("text_bg".equalsIgnoreCase(type)) {
                addTextLines(getContext(), componentObject, this, true, spacing);
            } else if ("image".equalsIgnoreCase(type)) {
                addImageComponent(componentObject, offset, pageId, page, onScrollOutTouchListener);
            } else if ("split".equalsIgnoreCase(type)) {
                addSplit(componentObject);
            }
        }
    }

    /**
     * Each line becomes a DocumentView plus a spacer View, both added to container, so one
     * component adds two child views per line.
     */
    private void addTextLines(Context context, JSONObject component, LinearLayout container, boolean bg, int spacing) {
        ArrayList<ComposeLine> lines = parseParagraphs(component, bg);

        if (lines == null || lines.size() == 0) {
            return;
        }

        // line starts at -1 and is raised at the top of the loop, so it matches each line's index
        // in lines. fontSize and color carry over between lines, and each fragment overwrites
        // them.
        int line = -1;
        int fontSize = 22;
        int color = 0xffffffff;

        for (ComposeLine l : lines) {
            line++;
            a_2 spannableStringBuilder = new a_2();
            for (Text fragment : l.fragments) {

                // Index 2 always holds a style span; index 0 is set only for a colour string
                // longer than one character; index 1 is set only in background mode. The other
                // slots stay null.
                Object[] spans = new Object[3];

                if (fragment.getColor() != null && fragment.getColor().length() > 1) {
                    ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(
                            Color.parseColor(fragment.getColor()));
                    spans[0] = mForegroundColorSpan;
                }
                if (bg) {
                    BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(
                            l.backgroundColor);
                    spans[1] = backgroundColorSpan;
                }

                // NORMAL is 0, BOLD 1 and ITALIC 2, so a bold italic fragment sums to 3, which is
                // BOLD_ITALIC.
                int style = Typeface.NORMAL;
                if (fragment.bold) {
                    style += Typeface.BOLD;
                }
                if (fragment.italic) {
                    style += Typeface.ITALIC;
                }
                StyleSpan styleSpan = new StyleSpan(style);
                spans[2] = styleSpan;

                // The last fragment of a line therefore sets the font size for the whole line.
                fontSize = fragment.fontSize;
                color = l.backgroundColor;

                spannableStringBuilder.a(
                        fragment.getContent(), false, spans);
                // Right after each append, the builder's final character is removed, so the append
                // and the delete act as a pair for each fragment.
                spannableStringBuilder
                        .delete(spannableStringBuilder.length() - 1,
                                spannableStringBuilder.length());
            }

            DocumentView textView = new DocumentView(context, 1);
            textView.getDocumentLayoutParams().b(Color.BLACK);
            textView.getDocumentLayoutParams().a(
                    Typeface.DEFAULT);
            // Sizes below 12 fall back to 22: a last fragment with font_size 10 renders at 22 sp,
            // while one with 14 stays at 14.
            fontSize = fontSize < 12 ? 22 : fontSize;
            textView.getDocumentLayoutParams().a(
                    TypedValue.COMPLEX_UNIT_SP,
                    fontSize);
            textView.getDocumentLayoutParams().a(l.alignment);
            if (bg) {
                textView.getDocumentLayoutParams().b(
                        (float) CommonUtils.dpToPx(5));
                textView.getDocumentLayoutParams().e(
                        CommonUtils.dpToPx(5));
            }
            if (bg) {
                textView.getDocumentLayoutParams().b(
                        (float) CommonUtils.dpToPx(5));
                textView.getDocumentLayoutParams().e(
                        CommonUtils.dpToPx(5));
                // Only in background mode, the first line gets an extra 10 dp value and the last
                // line an 11 dp value; a one-line block gets both.
                if (line == 0) {
                    textView.getDocumentLayoutParams().c(
                            CommonUtils.dpToPx(10));
                }
                if (line == lines.size() - 1) {
                    textView.getDocumentLayoutParams().d(
                            CommonUtils.dpToPx(11));
                }
            }
            // Read after the font size is applied, so this is the line's size in pixels and is
            // reused below for both settings and spacing.
            float textSize = textView.getPaint().getTextSize();
            textView.getDocumentLayoutParams().i(0.8f * textSize);
            textView.getDocumentLayoutParams().b(false);
            textView.setText(spannableStringBuilder);
            textView.setFadeInDuration(800);
            textView.setFadeInAnimationStepDelay(30);
            textView.setCacheConfig(DocumentView.b_2.NO_CACHE);

            textView.setFadeInTween(new DocumentView.d() {
                @Override
                public float a(float tick, float start,
                                               float accel, float duration) {
                    // Returns start + accel * k³, with k the fraction of the duration gone: at k =
                    // 0.5 the result is start + accel * 0.125.
                    float k = tick / duration;
                    return start + (k * (accel * k * k));
                }
            });

            if (bg) {
                textView.setBackgroundColor(color);
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            container.addView(textView, layoutParams);

            // spacer below the line, sized from this line's and the next line's text size
            float margin = 0.8f * textSize;

            // The last line's spacer uses the spacing field set in init, not the spacing
            // parameter.
            if (line == lines.size() - 1) {
                margin = this.spacing;
            } else {
                ComposeLine line2 = lines.get(line + 1);
                float textSize2 = line2.measureTextSize(context);

                // Example: this line at 44 px and the next at 32 px give 0.8 * 76 / 2 = 30.4, cast
                // to 30 px. If the next line measures -1, the spacer keeps 0.8 * 44 = 35.2.
                if (textSize2 > 0) {
                    margin = 0.8f * (textSize2 + textSize) / 2;
                }
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) margin);

            View mightyView = new View(getContext());
            mightyView.setLayoutParams(params);
            // Only spacers between lines are coloured, so a background block runs unbroken between
            // its lines but does not run past the last one.
            if (bg && line < lines.size() - 1) {
                mightyView.setBackgroundColor(color);
            }
            container.addView(mightyView, params);
        }
    }

    private void addImageComponent(JSONObject componentObject, int offset, long pageId, Course.CoursePage page, CustomScorollView.OnScrollOutTouchListener onScrollOutTouchListener) {
        // A null page sends -1 as the page id, and nothing is added when the factory returns null.
        PhotoItemView image = ComponentFactory.createImageView(getContext(), componentObject, offset, pageId, page == null ? -1L : page.id, onScrollOutTouchListener);
        if (image != null) {
            LayoutParams layoutParams = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = spacing;
            addView(image, layoutParams);
        }
    }

    private void addSplit(JSONObject component) {
        TextView lineView = new TextView(getContext());
        // Without a "color" key the line is white; Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        String color = component.optString("color", "#FFFFFF");
        lineView.setBackgroundColor(Color.parseColor(color));

        LayoutParams lineLayoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Height is forced to 1 px, overriding the WRAP_CONTENT given above.
        lineLayoutParams.height = 1;
        lineLayoutParams.bottomMargin = spacing;
        addView(lineView, lineLayoutParams);
    }

    private void addTextColumns(JSONObject componentObject) {
        JSONObject left = componentObject.optJSONObject("left");
        LinearLayout leftLinearLayout = new LinearLayout(getContext());
        leftLinearLayout.setOrientation(LinearLayout.VERTICAL);
        leftLinearLayout.setGravity(Gravity.CENTER);
        // A missing "left" or "right" object reaches parseParagraphs as null, which returns null,
        // so that column stays empty.
        addTextLines(getContext(), left, leftLinearLayout, false, 0);

        JSONObject right = componentObject.optJSONObject("right");
        LinearLayout rightLinearLayout = new LinearLayout(getContext());
        rightLinearLayout.setOrientation(LinearLayout.VERTICAL);
        rightLinearLayout.setGravity(Gravity.CENTER);
        addTextLines(getContext(), right, rightLinearLayout, false, 0);

        LinearLayout wrapLinearLayout = new LinearLayout(getContext());
        wrapLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 splits the row into two equal halves; the same params object is
        // used for both columns.
        LayoutParams layoutParams = new LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1);
        wrapLinearLayout.addView(leftLinearLayout, layoutParams);

        LayoutParams params = new LayoutParams(
                CommonUtils.dpToPx(6),
                ViewGroup.LayoutParams.MATCH_PARENT);
        // An empty TextView 6 dp wide serves only as the gap between the columns.
        wrapLinearLayout.addView(new TextView(getContext()), params);
        wrapLinearLayout.addView(rightLinearLayout, layoutParams);

        LayoutParams wrapLinearLayoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapLinearLayoutParams.bottomMargin = spacing;
        addView(wrapLinearLayout, wrapLinearLayoutParams);
    }

    /**
     * Returns null, not an empty list, when the component or its "data" is missing or empty.
     * Entries without fragments are dropped, so list positions can differ from "data" positions.
     */
    private ArrayList<ComposeLine> parseParagraphs(JSONObject component, boolean bg) {
        ArrayList<ComposeLine> lines = null;
        JSONArray data = component == null ? null : component.optJSONArray("data");
        if (data != null && data.length() != 0) {
            lines = new ArrayList<ComposeLine>();
            for (int i = 0; i < data.length(); i++) {
                ComposeLine line = new ComposeLine();
                JSONObject temp = data.optJSONObject(i);
                // Unknown text_align values keep LEFT.
                String textAlign = temp.optString("text_align", "left");
                c_2 lineAlign = c_2.LEFT;
                if ("left".equalsIgnoreCase(textAlign)) {
                    lineAlign = c_2.LEFT;
                } else if ("right".equalsIgnoreCase(textAlign)) {
                    lineAlign = c_2.RIGHT;
                } else if ("center".equalsIgnoreCase(textAlign)) {
                    lineAlign = c_2.CENTER;
                } else if ("justify".equalsIgnoreCase(textAlign)) {
                    lineAlign = c_2.JUSTIFIED;
                }
                line.alignment = lineAlign;

                JSONArray fragments = temp.optJSONArray("fragments");
                if (fragments != null && fragments.length() != 0) {
                    ArrayList<Text> lineFragments = new ArrayList<Text>();
                    for (int j = 0; j < fragments.length(); j++) {
                        JSONObject fo = fragments.optJSONObject(j);
                        Text fragment = new Text();
                        // Missing keys fall back to size 22, black, not bold, not italic and empty
                        // text.
                        int fontSize = fo.optInt("font_size", 22);
                        String color = fo.optString("color", "#000000");
                        boolean bold = fo.optBoolean("bold", false);
                        String content = fo.optString("text", "");
                        boolean italic = fo.optBoolean("italic", false);

                        fragment.color = color;
                        fragment.bold = bold;
                        fragment.content = content;
                        fragment.italic = italic;
                        fragment.fontSize = fontSize;

                        // Fragments that are empty or only whitespace lose their colour and
                        // styling, so addTextLines adds no colour span for them.
                        if (fragment.content != null
                                && (fragment.content.length() < 0 || fragment
                                .content.trim().length() <= 0)) {
                            fragment.color = null;
                            fragment.italic = false;
                            fragment.bold = false;
                        }

                        lineFragments.add(fragment);
                    }

                    line.fragments = lineFragments;
                    // Outside background mode this stays -1, which as an ARGB int is 0xFFFFFFFF.
                    // In background mode bg_color is read from the component, so every line shares
                    // it.
                    int backgroundColor = -1;
                    String bgColor = "#F6F6F6";
                    if (bg) {
                        bgColor = component
                                .optString("bg_color",
                                        "#F6F6F6");
                        backgroundColor = Color.parseColor(bgColor);
                    }
                    line.backgroundColor = backgroundColor;

                    lines.add(line);
                }
            }
        }
        return lines;
    }

    public static class ComposeLine {
        public ArrayList<Text> fragments;
        public c_2 alignment;
        public int backgroundColor;

        /**
         * Measures only the last fragment's font size through a throwaway DocumentView and returns
         * the paint size in pixels. It returns -1 when there are no fragments, when that size is
         * zero or less, or when an exception is caught.
         */
        public float measureTextSize(Context context) {
            float size = -1;
            if (fragments != null && fragments.size() > 0) {
                DocumentView documentView = new DocumentView(context);
                try {
                    if (fragments.get(fragments.size() - 1).fontSize > 0) {
                        documentView
                                .getDocumentLayoutParams()
                                .a(TypedValue.COMPLEX_UNIT_SP,
                                        fragments.get(fragments.size() - 1).fontSize);
                        size = documentView.getPaint().getTextSize();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return size;
        }
    }
}
