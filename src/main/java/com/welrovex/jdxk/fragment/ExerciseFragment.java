/*
 * Turns one course page's JSON items into a vertical stack of item views, tracks the questions on
 * that page and provides a shared text-input bar for fill-in answers. newInstance stores the page,
 * the mirror flag and the course id as arguments, and onCreate reads them back. onCreateView
 * inflates the layout, wires listeners and calls buildContent, which builds one view per item and
 * collects the Question and BlankQuestion objects. Blank-question views get this fragment as their
 * InputRequestListener, so showInput points the single EditText at one InputReceiver, and
 * onTextChanged forwards each edit to it. allAnswered checks the collected questions against
 * answers held by ExerciseActivity, and onPause/onResume report a "courseId_pageId" key to
 * PageStateManager.
 */
package com.welrovex.jdxk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.activity.ExerciseActivity;
import com.welrovex.jdxk.bean.BlankQuestion;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.bean.Question;
import com.welrovex.jdxk.bean.Text;
import com.welrovex.jdxk.listener.InputReceiver;
import com.welrovex.jdxk.listener.InputRequestListener;
import com.welrovex.jdxk.manager.PageStateManager;
import com.welrovex.jdxk.util.ItemViewFactory;
import com.welrovex.jdxk.util.PreferenceHelper;
import com.welrovex.jdxk.widget.BlankQuestionView;
import com.welrovex.jdxk.widget.CustomScorollView;
import com.welrovex.jdxk.widget.DialogItemView;
import com.welrovex.jdxk.widget.GroupItemView;
import com.welrovex.jdxk.widget.ImageItemView;
import com.welrovex.jdxk.widget.MediaCompoentView;
import com.welrovex.jdxk.widget.QuestionView;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.TextItemView;
import com.welrovex.jdxk.widget.TitleView;
import com.welrovex.jdxk.widget.VoiceReviewView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TextWatcher so that edits in the shared EditText can be relayed, and
 * InputRequestListener so that blank-question views can open the input for themselves.
 */
public class ExerciseFragment extends BaseFragment implements TextWatcher,InputRequestListener{
    LinearLayout contentLayout;
    private CustomScorollView scrollView;
    private Course.CoursePage coursePage;
    /**
     * Filled by buildContent in page order, and only for views the factory actually created.
     * allAnswered reads both lists.
     */
    private ArrayList<Question> questions=new ArrayList<>();
    private ArrayList<BlankQuestion>blankQuestions=new ArrayList<>();
    /**
     * Read from preferences in onCreateView (800 if nothing is stored). isScrollable compares the
     * measured content height against it.
     */
    int screenHeight;
    private LinearLayout updateView;
    private boolean isMirror;
    int pendingCount=0;
    private long courseId;

    /**
     * onCreate reads the arguments back under the same keys, so the page object must be
     * Serializable and the keys must match exactly.
     */
    public static ExerciseFragment newInstance(Course.CoursePage page,boolean isMirror,long courseId){
        ExerciseFragment fragment=new ExerciseFragment();
        Bundle bundle=new Bundle();
        bundle.putSerializable("coursePage",page);
        bundle.putBoolean("isMirror",isMirror);
        bundle.putLong("courseId",courseId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static interface OnStateListener{
        public void onStateChanged(boolean currentState);
    }
    /**
     * Set by buildContent when it meets an unsupported item type. Once set, allAnswered returns
     * true without checking any answers.
     */
    private boolean hasUnknownType=false;
    @Override
    public String getTitle(){
        return "做题页(fragment)";
    }
    Handler handler=new ExerciseHandler(this);
    private TextView finishButton;
    /**
     * Adds a spacer of scrollview_vertical_margin height at the top and again at the bottom. Each
     * item is parsed inside its own try, so a JSONException skips only that item and the loop
     * moves on to the next one.
     */
    private void buildContent(){
        View startView=new View(getActivity());
        LinearLayout.LayoutParams startParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,(int)getResources().getDimension(R.dimen.scrollview_vertical_margin));
        contentLayout.addView(startView,startParams);
        try{
            Course.PageItem[] items=coursePage.items;
            for(int i=0;i<items.length;i++){
                try{
                    LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The start spacer has already been added, so index is at least 1 here. As a
                    // result, every item gets the layout_topmargin gap rather than zero.
                    int index=contentLayout.getChildCount();
                    layoutParams.topMargin=(index==0)?0:(int)getResources().getDimension(R.dimen.layout_topmargin);
                    String type=items[i].type;
                    // The item's own type field wins. Only when it is null is "type" read from the
                    // content JSON. If that key is missing, getString throws, and the item is
                    // skipped by the catch below.
                    JSONObject content=new JSONObject(items[i].content);
                    if(type==null){
                        type=content.getString("type");
                    }
                    if(type.equals("title")){
                        TitleView titleView=ItemViewFactory.createTitleView(getActivity(),content);
                        if(titleView!=null) {
                            titleView.setLayoutParams(layoutParams);
                            contentLayout.addView(titleView, layoutParams);
                        }
                    }else if(type.equals("star")){
                        RatingBar ratingBar=ItemViewFactory.createRatingBar(getActivity(),content);
                        if(ratingBar!=null) {
                            layoutParams.width=ViewGroup.LayoutParams.WRAP_CONTENT;
                            contentLayout.addView(ratingBar, layoutParams);
                        }
                    }else if(type.equals("image")){
                        // The page id is passed along with the course id, unlike most other item
                        // types here.
                        ImageItemView imageItemView=ItemViewFactory.createImageView(getActivity(), content, 16, courseId, coursePage.id);
                        if(imageItemView!=null) {
                            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            imageItemView.setLayoutParams(layoutParams);
                            contentLayout.addView(imageItemView);
                        }
                    }else if(type.equals("voice")){
                        MediaCompoentView mediaCompoentView=ItemViewFactory.createVoiceView(getActivity(),content,courseId);
                        if(mediaCompoentView!=null) {
                            mediaCompoentView.setLayoutParams(layoutParams);
                            contentLayout.addView(mediaCompoentView);
                            // The tag holds the most recently added voice view. A later voice item
                            // on the same page overwrites it.
                            contentLayout.setTag(R.id.voice_tag,mediaCompoentView);
                        }
                    }else if(type.equals("text")){
                        try{
                            // Each entry in "data" becomes its own TextItemView. Only the first
                            // entry gets a top margin, so the lines of one text item stack without
                            // gaps. All entries get side margins of chat_loading_width.
                            JSONArray array=content.getJSONArray("data");
                            for(int j=0;j<array.length();j++){
                                JSONObject object=array.getJSONObject(j);
                                TextItemView textItemView=ItemViewFactory.createTextItemView(getActivity(),object);
                                if(textItemView!=null) {
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    if (j == 0) {
                                        params.topMargin = (index == 0) ? 0 : (int) getResources().getDimension(R.dimen.layout_topmargin);
                                    }
                                    params.leftMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                    params.rightMargin = (int) getResources().getDimension(R.dimen.chat_loading_width);
                                    contentLayout.addView(textItemView, params);
                                }
                            }
                        }catch (Exception e){
                            // Malformed text data: fall back to an empty text item
                            ArrayList<Text> list=new ArrayList<>();
                            TextItemView textItemView=new TextItemView(getActivity(),list,17);
                            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.topMargin=(index==0)?0:(int)getResources().getDimension(R.dimen.layout_topmargin);
                            params.leftMargin=(int)getResources().getDimension(R.dimen.chat_loading_width);
                            params.rightMargin=(int)getResources().getDimension(R.dimen.chat_loading_width);
                            contentLayout.addView(textItemView,params);
                        }
                    }else if(type.equals("rectangle")){
                        try {

                            // A missing "text_align" key is swallowed and an empty value becomes
                            // "center". A missing "text" key instead throws, and the rectangle is
                            // skipped.
                            String text_align="";
                            try{
                                text_align=content.getString("text_align");
                            }catch (JSONException e){

                            }
                            if(text_align==null||text_align.length()<=0){
                                text_align="center";
                            }
                            TextView textView=ItemViewFactory.createRectangleView(getActivity(),content.getString("text"),text_align);
                            textView.setLayoutParams(layoutParams);
                            contentLayout.addView(textView);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }else if(type.equals("circle")){
                        // A missing "text" key throws a JSONException, which the per-item catch
                        // handles, so the circle is skipped.
                        View circleView=ItemViewFactory.createCircleView(getActivity(),content.getString("text"));
                        circleView.setLayoutParams(layoutParams);
                        contentLayout.addView(circleView);
                    }else if(type.equals("dialog")){
                        DialogItemView dialogItemView=ItemViewFactory.createDialogView(getActivity(),content,courseId,coursePage.id);
                        if(dialogItemView!=null) {
                            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            dialogItemView.setLayoutParams(layoutParams);
                            contentLayout.addView(dialogItemView);
                        }
                    }else if(type.equals("question")){
                        // The question is registered only when the factory returns a view. A null
                        // result leaves that question out of allAnswered.
                        QuestionView questionView=ItemViewFactory.createQuestionView(getActivity(), content, isMirror, courseId);
                        if(questionView!=null){
                            questions.add(questionView.getQuestion());
                            layoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
                            questionView.setLayoutParams(layoutParams);
                            contentLayout.addView(questionView);
                        }
                    }else if(type.equals("blank_question")){
                        // Passes this fragment as the listener, which is how the blank's inputs
                        // later reach showInput.
                        BlankQuestionView blankQuestionView=ItemViewFactory.createBlankQuestionView(getActivity(), content, isMirror, courseId, this);
                        if(blankQuestionView!=null){
                            blankQuestions.add(blankQuestionView.getQuestion());
                            layoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
                            blankQuestionView.setLayoutParams(layoutParams);
                            contentLayout.addView(blankQuestionView);
                        }

                    }else if(type.equals("voice_review")){
                        VoiceReviewView voiceReview = ItemViewFactory.createVoiceReviewView(getActivity(), content, courseId);
                        if(voiceReview!=null) {
                            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            voiceReview.setLayoutParams(layoutParams);
                            contentLayout.addView(voiceReview);
                        }
                    }else if(type.equals("group")){
                        GroupItemView groupView=ItemViewFactory.createGroupView(getActivity(),content);
                        if(groupView!=null) {
                            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            groupView.setLayoutParams(layoutParams);
                            contentLayout.addView(groupView);
                        }
                    }else{
                        // Unsupported item type: hide the page and show the update prompt
                        scrollView.setVisibility(View.GONE);
                        // The break ends the item loop, so no later items are built. The end
                        // spacer is still added after the loop.
                        updateView.setVisibility(View.VISIBLE);
                        hasUnknownType=true;
                        break;
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        View endView=new View(getActivity());
        LinearLayout.LayoutParams endParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,(int)getResources().getDimension(R.dimen.scrollview_vertical_margin));
        contentLayout.addView(endView,endParams);
    }

    OnStateListener listener;
    public void setBorderListener(OnStateListener listener){
        // Only stores the listener; nothing else in this class reads it.
        this.listener=listener;
    }
    /**
     * scrollView exists only after onCreateView, so a call made earlier is silently dropped and
     * must be repeated once the view exists.
     */
    public void setScrollBorderListener(CustomScorollView.OnBorderListener borderListener){
        if(scrollView!=null){
            scrollView.setOnBorderListener(borderListener);
        }
    }
    @Override
    public void onTextChanged(CharSequence s,int start,int i1,int i2){
        if(inputCallback!=null){
            inputCallback.onTextInput(s+"");
        }
    }
    @Override
    public void beforeTextChanged(CharSequence s,int start,int i1,int i2){
    }
    @Override
    public void afterTextChanged(Editable editable){
    }
    RelativeLayout rootView;
    RelativeLayout inputLayout;
    EditText editText;
    InputMethodManager inputMethodManager;
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        // The fragment's view is built once here, and all view fields below are assigned before
        // buildContent runs.
        View view=inflater.inflate(R.layout.fragment_exercise,null);
        screenHeight= PreferenceHelper.getInstance().getInt("last_login", "screen_height", 800);
    contentLayout=(LinearLayout)view.findViewById(R.id.layout);
    scrollView=(CustomScorollView)view.findViewById(R.id.scrollview);
    updateView=(LinearLayout)view.findViewById(R.id.update);
    updateView.setOnClickListener(new UpdateClickListener(this));
    contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ContentLayoutListener(this));
        rootView=(RelativeLayout)view.findViewById(R.id.root_view);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new RootLayoutListener(this));

    inputLayout=(RelativeLayout)view.findViewById(R.id.input_layout);
    editText=(EditText)view.findViewById(R.id.edittext);
    editText.addTextChangedListener(this);

    // The input method service is fetched once from the EditText's context. showInput and
    // hideInput both use it.
    inputMethodManager=(InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    finishButton=(TextView)view.findViewById(R.id.finish);
    finishButton.setOnClickListener(new FinishClickListener(this));
        // Must come after the findViewById calls, because buildContent uses scrollView and
        // updateView for unsupported types.
        buildContent();
        return view;
    }
    int pageIndex=0;
    int lastIndex=0;
    @Override
    public void onDestroy(){
        // Clears the item views before the fragment is destroyed. This assumes onCreateView ran,
        // since contentLayout is assigned there.
        contentLayout.removeAllViews();
        super.onDestroy();
    }
    InputReceiver inputCallback;
    /**
     * The null checks cover calls made before onCreateView. Hiding the keyboard and bar does not
     * clear inputCallback, so the last receiver stays attached.
     */
    public void hideInput(){
        if(inputMethodManager!=null&&inputLayout!=null){
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            inputLayout.setVisibility(View.GONE);
        }
    }
    @Override
    public void showInput(InputReceiver input,String previous){
        if(inputCallback!=null){
            inputCallback.setEditing(false);
        }
        this.inputCallback=input;
        if(this.inputCallback!=null){
            inputCallback.setEditing(true);
        }
        if(previous!=null){
            editText.setText(previous);
            editText.setSelection(editText.getText().length());
        }else{
            editText.setText("");
        }
        editText.requestFocus();
        inputMethodManager.showSoftInput(editText, 0);
    }
    /**
     * Falls back to the arguments bundle when coursePage is still null, so the id is available
     * even before onCreate has run.
     */
    public long getPageId(){
        return coursePage==null?((Course.CoursePage)getArguments().getSerializable("coursePage")).id:coursePage.id;
    }
    /**
     * Uses the same fallback as getPageId, returning the argument's page when onCreate has not yet
     * run.
     */
    public Course.CoursePage getCoursePage(){
        return coursePage==null?(Course.CoursePage)getArguments().getSerializable("coursePage"):coursePage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.coursePage=(Course.CoursePage)getArguments().getSerializable("coursePage");
        this.isMirror=getArguments().getBoolean("isMirror");
        this.courseId=getArguments().getLong("courseId");
    }

    /**
     * A choice question counts as answered only if its stored answer exists and is not 0. A blank
     * question needs at least as many blank answers as the question expects: with 3 expected and 2
     * stored, the method returns false. The first unanswered question ends the check early.
     */
    public boolean allAnswered(){
       if(!hasUnknownType){
            for(Question question:questions){
                if(ExerciseActivity.getInstance()!=null) {
                    Course.Answer answer = ExerciseActivity.getInstance().getAnswer(question.getQuestionId());
                    {
                        if (answer == null || answer.answer == 0){
                            return false;
                        }
                    }
                }
            }
           for(BlankQuestion blankQuestion:blankQuestions){
               Course.Answer answer = ExerciseActivity.getInstance().getAnswer(blankQuestion.getQuestionId());
               if(answer==null||answer.blankAnswer==null||answer.blankAnswer.length<blankQuestion.getAnswers().length){
                   return false;
               }
           }
            return true;

        }
        return true;
    }

    /**
     * Scrolls back to the top as a side effect, then reports true only if the measured content
     * height exceeds screenHeight. For example, 1200 against 800 gives true. Any exception, such
     * as a call made before layout, yields false.
     */
    public boolean isScrollable(){
        boolean result=false;
        try {
            scrollView.scrollTo(0,0);
            int contentHeight = contentLayout.getMeasuredHeight();
            if (contentHeight > (screenHeight)){
                result=true;
            }
        }catch (Exception e){
        }
        return result;
    }
    @Override
    public void onPause() {
        super.onPause();
        // The page key is the course id and the page id joined by an underscore, for example
        // "5_12". onResume sends the same key.
        PageStateManager.getInstance().onPagePause(courseId + "_" + coursePage.id);
    }

    @Override
    public void onResume() {
        super.onResume();
        PageStateManager.getInstance().onPageResume(courseId + "_" + coursePage.id);
    }
}
