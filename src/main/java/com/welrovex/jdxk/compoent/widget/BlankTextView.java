/*
 * Draws a fill-in-the-blank sentence as wrapped text with rounded boxes for the blanks, and lets
 * the user select, fill and clear those boxes. setBlankItems stores the items and paint metrics.
 * onMeasure then runs layoutBlanks, which rebuilds textLines and blanks and stores each blank's
 * box in its rectf. onDraw paints the boxes and then the text on a canvas shifted by the padding
 * and ascent. Touch and the select and fill methods change an item's state, content and answer and
 * request a new layout, so boxes resize to the filled text. fontMetrics is set only by setTextSize
 * or setBlankItems, so one of them has to run before the first measure.
 */
package com.welrovex.jdxk.compoent.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.compoent.bean.BlankAnswer;
import com.welrovex.jdxk.compoent.bean.BlankItem;
import com.welrovex.jdxk.compoent.compoentview.BaseBlankSelectCompoentView;
import com.welrovex.jdxk.compoent.listener.BlankSelectListener;
import com.welrovex.jdxk.compoent.state.ItemState;
import com.welrovex.jdxk.compoent.widget.answertext.AnswerTextView;

import java.util.ArrayList;

public class BlankTextView extends View {
    
    /**
     * One run of text to draw; x and y are relative to the shifted canvas, and y is a baseline.
     */
    class TextLine {
        public BlankItem item;
        public String text;
        public float x;
        public float y;

        public TextLine(BlankItem item, String text, float x, float y) {
            this.item = item;
            this.text = text;
            this.x = x;
            this.y = y;
        }
    }

    float paddingLeft;
    float paddingRight;
    float paddingTop = 0;
    float blankPadding;
    float verticalPadding;
    float blankWidth = 100;
    float textSize;
    float lineSpacing;
    float cornerRadius = 5;

    int unselectedColor = Color.GRAY;
    int textColor = Color.WHITE;

    //0 选择模式，1 答案查看模式， 2 题目解析模式
    private int mode = 0;

    /**
     * Holds all items in input order; they are the caller's BlankItem objects, which this view
     * mutates.
     */
    private ArrayList<BlankItem> blankItems = new ArrayList<>();
    /**
     * Rebuilt by each layoutBlanks pass.
     */
    private ArrayList<TextLine> textLines = new ArrayList<>();
    /**
     * Holds only the type 1 items, in layout order, and stays empty until the first layout.
     */
    private ArrayList<BlankItem> blanks = new ArrayList<>();


    private Paint fillPaint=new Paint();
    private TextPaint textPaint = new TextPaint();
    private Paint.FontMetrics fontMetrics ;
    /**
     * Set in onDraw and reused to map touch points into layout coordinates.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Holds the blank chosen by selectBlankAt until fillBlankAt consumes it.
     */
    private BlankItem selectedItem;
    private BlankSelectListener disSelectListener;

    private AnswerTextView answerView;
    private BaseBlankSelectCompoentView selectView;



    public BlankTextView(Context context) {
        super(context);
    }

    public BlankTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlankTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Also resets fontMetrics so the next layout uses the new line height.
     */
    public void setTextSize(float ts){
        this.textSize=ts;
        textPaint.setTextSize(ts);
        fontMetrics=textPaint.getFontMetrics();
        requestLayout();
        postInvalidate();
    }

    /**
     * Ignores non-positive widths; a new width takes effect at the next layout.
     */
    public void setBlankWidth(float w){
        if(w>0)
            blankWidth=w;
    }

    /**
     * ts1 is a text size in pixels; zero or less falls back to the dimension resource. The list is
     * copied, but the items in it are not.
     */
    public void setBlankItems(ArrayList<BlankItem> ts, int ts1){
        if(ts1>0){
            textSize=ts1;
        }else{
            textSize = getResources().getDimensionPixelSize(R.dimen.blank_select_text_size);
        }
        lineSpacing = getResources().getDimension(R.dimen.size_1dip) * 5;
        paddingLeft = getResources().getDimension(R.dimen.size_10dip);
        paddingRight = getResources().getDimension(R.dimen.size_10dip);
        blankPadding = getResources().getDimension(R.dimen.size_1dip) * 12;
        verticalPadding = getResources().getDimension(R.dimen.size_1dip) * 5;
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.drawableState=getDrawableState();
        fontMetrics=textPaint.getFontMetrics();
        blankItems.clear();
        blankItems.addAll(ts);
        requestLayout();
        postInvalidate();
    }

    /**
     * Flows the items across rows. left is the width still free on the current row and top is the
     * current row's offset, so an item's x is availableWidth - left. Returns the total height,
     * rounded.
     */
    private int layoutBlanks(float availableWidth) {

        availableWidth = availableWidth - (paddingLeft + paddingRight);


        textLines.clear();
        blanks.clear();

        // ascent is negative, so this is the glyph height plus verticalPadding above and below.
        float rowHeight = fontMetrics.descent - fontMetrics.ascent + verticalPadding * 2;
        float availableLineWidth = availableWidth;
        float left = availableLineWidth;
        float top = 0;

        for (int i = 0; i < blankItems.size(); i++) {
            BlankItem ti = blankItems.get(i);
            RectF tr = new RectF();
            if (ti.type == 1) {                     //是填空项
                // 获取内容或者答案, 作为填空长度的依据
                String content = null;
                // In analysis mode the box is sized to the correct answer; otherwise it is sized
                // to the filled content.
                if (mode == 2) {
                    content = ti.rightAnswer;
                } else {
                    content = ti.content;
                }

                // 空的填空
                if (content == null) {
                    // An unfilled blank has the fixed width blankWidth.
                    if (left < blankWidth) {
                        // Wraps unless this is the first row and it is still empty, where wrapping
                        // would leave that first row blank.
                        if (top > paddingTop || left < availableLineWidth)
                            top = top + rowHeight + lineSpacing;
                        left = availableLineWidth;
                    }

                    // The box runs from top+ascent to top+descent+2*verticalPadding. Text is drawn
                    // at baseline top+verticalPadding, which leaves verticalPadding above and
                    // below the glyphs.
                    tr = new RectF(
                            availableWidth - left,
                            top + fontMetrics.ascent,
                            availableWidth - left + blankWidth,
                            top + fontMetrics.descent + verticalPadding * 2);
                    left = left - blankWidth;
                } else {
                    //填空项，需要计算内容有多长
                    float w = blankPadding * 2 + StaticLayout.getDesiredWidth(content, 0, content.length(), textPaint);
                    if (left < w) {       //如果本行无法放入文本
                        // Moves to a new row only when the current row already holds something.
                        if (left < availableLineWidth)
                            top = top + rowHeight + lineSpacing;
                        if (w > availableLineWidth) {     //如果本行无法放入文本，该文本超过可用宽度，则需要文本自动换行
                            // Wider than a whole row: the answer is wrapped inside a full-width
                            // box, with one TextLine per layout line, each indented by
                            // blankPadding.
                            StaticLayout sl = new StaticLayout(
                                    content,
                                    textPaint,
                                    (int) (availableWidth - blankPadding * 2),
                                    Layout.Alignment.ALIGN_NORMAL,
                                    1,
                                    lineSpacing,
                                    false);
                            // Ends as the top of the last wrapped line, which sets the box bottom.
                            float ctop = 0;
                            // 分行存入文本数组
                            for (int j = 0; j < sl.getLineCount(); j++) {
                                textLines.add(new TextLine(ti,
                                        content.substring(sl.getLineStart(j), sl.getLineEnd(j)),
                                        blankPadding,
                                        top + sl.getLineTop(j) + verticalPadding));
                                ctop = sl.getLineTop(j);
                            }
                            //记录填空的范围
                            tr = new RectF(
                                    0,
                                    top + fontMetrics.ascent,
                                    availableWidth,
                                    top + ctop + fontMetrics.descent + verticalPadding * 2);
                            // The box takes whole rows, so the next item starts on a fresh row
                            // below it.
                            left = availableWidth;
                            top = top + sl.getHeight() + verticalPadding * 2 + lineSpacing;
                        } else {
                            // 计算填空的范围
                            tr = new RectF(
                                    availableWidth - availableWidth,
                                    top + fontMetrics.ascent,
                                    availableWidth - availableWidth + w,
                                    top + fontMetrics.descent + verticalPadding * 2);
                            // The blank fits on a fresh row, so it starts at x 0.
                            textLines.add(new TextLine(ti,
                                    content,
                                    tr.left + blankPadding,
                                    top + verticalPadding));
                            left = availableLineWidth - w;
                        }
                    } else {
                        //可以放入本行
                        tr = new RectF(
                                availableWidth - left,
                                top + fontMetrics.ascent,
                                availableWidth - left + w,
                                top + fontMetrics.descent + verticalPadding * 2);
                        // The blank fits in the remaining width of the current row.
                        textLines.add(new TextLine(ti,
                                content,
                                tr.left + blankPadding,
                                top + verticalPadding));
                        left = left - w;
                    }
                }
                // Stored on the item so touch and selectBlankAt can hit-test it.
                ti.rectf = tr;
                blanks.add(ti);
            } else {
                // A separator at the start of a row would only add a leading space, so it is
                // dropped there.
                if (left == availableLineWidth && ti.type == -1) {
                    //如果是本行已经默认换行，且是换行符，不做换行
                } else {
                    //非填空项，是文本或换行符
                    StaticLayout sl = new StaticLayout(
                            ti.content,
                            textPaint,
                            (int) left,
                            Layout.Alignment.ALIGN_NORMAL,
                            1,
                            lineSpacing,
                            false);
                    // The text is first laid out in the width left on this row; a single line
                    // means it fits there.
                    int ln = sl.getLineCount();
                    if (ln == 1) {
                        //如果本行不需要另起一行
                        float w = StaticLayout.getDesiredWidth(ti.content, 0, ti.content.length(), textPaint);
                        textLines.add(new TextLine(ti,
                                ti.content,
                                availableWidth - left,
                                top + sl.getLineTop(0) + verticalPadding));
                        left = left - w;
                        // An exactly filled or overfilled row makes the next item start on a new
                        // row.
                        if (left <= 0) {
                            top = top + rowHeight + lineSpacing;
                            left = availableLineWidth;
                        }
                    } else if (ln > 1) {
                        //换了一行
                        textLines.add(new TextLine(ti,
                                ti.content.substring(sl.getLineStart(0), sl.getLineEnd(0)),
                                availableWidth - left,
                                top + sl.getLineTop(0) + verticalPadding));
                        // The first line fills out the current row, and the remainder is laid out
                        // again at full width.
                        top = top + rowHeight + lineSpacing;
                        String sub = ti.content.substring(sl.getLineEnd(0));
                        StaticLayout sl2 = new StaticLayout(
                                sub,
                                textPaint,
                                (int) availableWidth,
                                Layout.Alignment.ALIGN_NORMAL,
                                1,
                                lineSpacing,
                                false);
                        int ln2 = sl2.getLineCount();
                        // Every line but the last takes a whole row at x 0.
                        for (int j = 0; j < ln2 - 1; j++) {
                            textLines.add(new TextLine(ti,
                                    sub.substring(sl2.getLineStart(j), sl2.getLineEnd(j)),
                                    0,
                                    top + verticalPadding));
                            top = top + rowHeight + lineSpacing;
                        }
                        // The last line is laid out on its own so the next item can continue on
                        // the same row after it, with left reduced by its width.
                        String sub2 = sub.substring(sl2.getLineEnd(ln2 - 2));
                        StaticLayout sl3 = new StaticLayout(
                                sub2,
                                textPaint,
                                (int) availableWidth,
                                Layout.Alignment.ALIGN_NORMAL,
                                1,
                                lineSpacing,
                                false);
                        textLines.add(new TextLine(ti,
                                sub2,
                                availableWidth - availableWidth,
                                top + sl3.getLineTop(0) + verticalPadding));
                        left = availableWidth - StaticLayout.getDesiredWidth(sub2, 0, sub2.length(), textPaint);
                        if (left <= 0) {
                            top = top + rowHeight + lineSpacing;
                            left = availableLineWidth;
                        }
                    }
                }
            }
        }
        // Adds one row height for the last row. For example, two rows with rowHeight 40 and
        // lineSpacing 5 end with top 45, giving a height of 85.
        return (int) (top + rowHeight + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Layout runs only here, so requestLayout is what reflows after content changes. EXACTLY
        // uses the given height, AT_MOST caps the computed height, and UNSPECIFIED keeps it. A
        // zero width skips layout and measures 1x1.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int hm = MeasureSpec.getMode(heightMeasureSpec);
        if (w > 0) {
            int nh=layoutBlanks(w);
            if(hm==MeasureSpec.EXACTLY){
                nh=h;
            }else{
                if(hm==MeasureSpec.AT_MOST){
                    nh=Math.min(nh,h);
                }
            }
            setMeasuredDimension(w,nh);
        }else{
            setMeasuredDimension(1,1);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        offsetX = paddingLeft;
        // Translating by -ascent puts the first row's baseline at paddingTop - ascent, so the row
        // coordinates from layoutBlanks map directly onto the canvas.
        offsetY = paddingTop-fontMetrics.ascent;
        canvas.translate(offsetX,offsetY);
        for(int i=0;i<blanks.size();i++){
            // Filled blanks, and every blank in analysis mode, are blue; in answer mode they turn
            // red when the content differs from rightAnswer. Unfilled blanks are light grey.
            if(blanks.get(i).state==ItemState.selected||mode==2){
                if(mode==1&&!blanks.get(i).rightAnswer.equals(blanks.get(i).content)){
                    fillPaint.setColor(Color.parseColor("#FF6262"));
                }else{
                    fillPaint.setColor(Color.parseColor("#47B3FF"));
                }
            }else{
                fillPaint.setColor(Color.parseColor("#EFEFEF"));
            }
            canvas.drawRoundRect(blanks.get(i).rectf,cornerRadius,cornerRadius,fillPaint);
        }
        for(int i=0;i<textLines.size();i++){
            TextLine tl=textLines.get(i);
            // Text in an animating blank uses the same grey as the unfilled box, so it stays
            // invisible until the blank is marked selected.
            if(tl.item.type==1 && (tl.item.state==ItemState.selected || mode==2)){
                textPaint.setColor(Color.WHITE);
            }else if(tl.item.type==1 && tl.item.state==ItemState.animating){
                textPaint.setColor(Color.parseColor("#EFEFEF"));
            }else{
                textPaint.setColor(Color.BLACK);
            }
            canvas.drawText(tl.text,tl.x,tl.y,textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On release in edit mode, clears the first filled blank under the finger and passes its
        // old answer to the listener with true, then reflows. Touch coordinates use the offsets
        // from the last onDraw. The method returns super's result.
        if(event.getAction()== MotionEvent.ACTION_UP && mode==0){
            float tx=event.getX()-offsetX;
            float ty=event.getY()-offsetY;
            for(int i=0;i<blankItems.size();i++){
                BlankItem ti=blankItems.get(i);
                if(ti.type==1&&ti.rectf.contains(tx,ty)&&ti.state==ItemState.selected){
                    if(disSelectListener!=null)
                        disSelectListener.onBlankSelected(selectView,answerView,this,ti.answer,ti.rectf,(int)textSize,true);
                    ti.state=ItemState.unselect;
                    ti.content=null;
                    ti.answer=null;
                    requestLayout();
                    postInvalidate();
                    break;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public boolean selectBlankAt(int x,int y,BlankAnswer answer){
        // Works in edit mode only. Keeps the current selection if the point is still inside it;
        // otherwise picks the first blank whose box contains the point. Returns true when a blank
        // is under the point.
        if(mode!=0)
            return false;

        if(selectedItem!=null){
            if(selectedItem.rectf.contains(x-offsetX,y-offsetY)){
                return true;
            }else{
                selectedItem=null;
            }
        }
        for(int i=0;i<blankItems.size();i++){
            BlankItem ti=blankItems.get(i);
            if(ti!=null&&ti.rectf!=null&&ti.type==1&&ti.rectf.contains(x-offsetX,y-offsetY)){
                selectedItem=ti;
                return true;
            }
        }
        return false;
    }

    public boolean fillBlankAt(int x,int y,BlankAnswer answer){
        // Needs a prior successful selectBlankAt. A blank that already held an answer first
        // reports that old answer to the listener with false, then takes the new answer. The
        // selection is then cleared, so each fill needs a new select.
        if(mode!=0)
            return false;

        if(selectedItem==null)
            return false;

        if(answer==null)
            return false;


        if(selectedItem.state==ItemState.selected&&disSelectListener!=null){
            disSelectListener.onBlankSelected(selectView,answerView,this,selectedItem.answer,selectedItem.rectf,(int)textSize,false);
        }
        selectedItem.state=ItemState.selected;
        selectedItem.content=answer.getContent();
        selectedItem.answer=answer;
        requestLayout();
        postInvalidate();
        selectedItem=null;
        return true;
    }

    public BlankItem fillNextBlank(BlankAnswer answer){
        BlankItem item=null;
        // Gives the answer to the first unfilled blank in layout order and marks it animating.
        // Returns that blank, or null when no blank is left unfilled. There is no mode check, so
        // this works in any mode.
        for(int i=0;i<blanks.size();i++){
            if(blanks.get(i).state!=ItemState.unselect)
                continue;
            item=blanks.get(i);
            item.state=ItemState.animating;
            item.content=answer.getContent();
            item.answer=answer;
            requestLayout();
            postInvalidate();
            break;
        }
        return item;



    }

    public void refresh() {
        requestLayout();
        postInvalidate();
    }

    public void setOnTagDisSelectListener(BlankSelectListener listener) {
        // The listener is notified when touch clears a filled blank or fillBlankAt overwrites one.
        disSelectListener = listener;
    }

    /**
     *
     * @param md 0 编辑  1 答案， 2 解析
     */
    public void setMode(int md){
        // Changing the mode forces a relayout because analysis mode sizes boxes by the correct
        // answer.
        mode=md;
        requestLayout();
        postInvalidate();
    }


    public ArrayList<BlankItem> getBlankItems(){
        // Returns the live list of blanks from the last layout, not all the items.
        return blanks;
    }

    public void setAnswerTextView(AnswerTextView at){
        answerView=at;
    }

    public void setBlankSelectCompoentView(BaseBlankSelectCompoentView sv){
        selectView=sv;
    }

}
