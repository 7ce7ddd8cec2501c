/*
 * Shows the detail page of a group and lets the user enter, pay to join, or see that it is full.
 * readIntent takes a Group from the "group" extra or, when there is none, requests it by the
 * "groupId" extra through RequestManager with a GroupDetailCallback. showDetail fills the header
 * views, logs a MobclickAgent event, renders the description blocks through ViewFactory and then
 * picks the action button state. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy switches the button to the enter state when a purchase broadcast names this group.
 * With the "jump" extra set, going back opens MainActivity before finishing.
 */
package com.welrovex.jdxk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.bean.Text;
import com.welrovex.jdxk.manager.BoughtCourseManager;
import com.welrovex.jdxk.manager.ImageLoader;
import com.welrovex.jdxk.manager.RequestManager;
import com.welrovex.jdxk.net.data.GetGroupDetailData;
import com.welrovex.jdxk.util.ImageUrlUtil;
import com.welrovex.jdxk.util.PriceFormatter;
import com.welrovex.jdxk.util.ViewFactory;
import com.welrovex.jdxk.widget.BlankQuestionView;
import com.welrovex.jdxk.widget.DialogItemView;
import com.welrovex.jdxk.widget.ImageItemView;
import com.welrovex.jdxk.widget.MediaCompoentView;
import com.welrovex.jdxk.widget.QuestionView;
import com.welrovex.jdxk.widget.RatingBar;
import com.welrovex.jdxk.widget.TextItemView;
import com.welrovex.jdxk.widget.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组详情页
 */
public class GroupActivity extends BaseActivity {
    /**
     * Read from the "jump" extra, default false, and consulted only in onBackPressed.
     */
    boolean jump = false;		//标记是否跳转
    /**
     * Created once and kept, so unregisterChangeReceiver releases the same instance that was
     * registered.
     */
    private ChangeReceiver receiver;

    private ImageView avatar;
    private TextView  groupName;
    private TextView  categoryName;
    private TextView  teacherName;
    private TextView priceText;
    private LinearLayout descriptionLayout;
    private TextView    startText;
    private ImageView startIcon;
    private LinearLayout startGroup;
    /**
     * -1 when the extra is absent; used for the detail request and also compared in ChangeReceiver
     * even when the group came from the intent.
     */
    private long groupId;
    /**
     * Null until the intent or the detail request supplies it; showDetail and the state methods
     * dereference it, so they must run only after it is set.
     */
    Group group;
    /**
     * Pixel size of size_100dip, used both to request a sized cover URL and as the load size for
     * the avatar.
     */
    private int coverSize;

    Handler handler = new GroupHandler(this);
    @Override
    public void onBackPressed() {
        if(jump){		//需要跳转时, 回退进入主界面
            startActivity(new Intent(this, MainActivity.class));
        }
        // The activity finishes in both cases; with jump set, MainActivity has been started first
        // so the user lands there.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTitle = "群组详情页";
        pageType = 1;
        setContentView(R.layout.activity_group);
        // bindViews must run before readIntent, because readIntent may call showDetail at once and
        // that writes into the bound views.
        bindViews();
        readIntent();
        registerChangeReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterChangeReceiver();
    }

    /**
     * Listens for both the user change and the new group purchase actions; ChangeReceiver decides
     * what each one does.
     */
    private void registerChangeReceiver(){
        if(receiver == null){
            receiver = new ChangeReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.jdxk.changeuser");
        filter.addAction("com.welrovex.jdxk.buynewgroup");
        registerReceiver(receiver, filter);
    }

    private void unregisterChangeReceiver(){
        // Must be paired with the registration done in onCreate.
        unregisterReceiver(receiver);
    }

    private void readIntent(){
        // Computed before showDetail can run, since the cover load below needs it.
        coverSize = (int) getResources().getDimension(R.dimen.size_100dip);
        group = (Group) getIntent().getSerializableExtra("group");
        jump = getIntent().getBooleanExtra("jump",false);
        groupId = getIntent().getLongExtra("groupId",-1);
        if(group == null){
            loadGroupDetail();
        } else{
            showDetail();
        }
    }

    /**
     * Fills the page from group; it needs group to be non-null and the views to be bound.
     */
    final void showDetail() {
        HashMap<String,String> map = new HashMap<String,String>();
        // Group type 0 is reported as public and 1 as private; any other type sends the event with
        // an empty map.
        if(group.type == 0){
            map.put("type", "public");
        }else if(group.type == 1){
            map.put("type", "private");
        }
        MobclickAgent.onEvent(this, "Group_view_detail", map);
        // Cover loading failures are swallowed so the rest of the detail is still shown.
        try{
            ImageLoader.getInstance().loadImage(avatar, ImageUrlUtil.getSizedUrl(group.cover,coverSize),coverSize,0,false);
        }catch(Exception e){

        }
        groupName.setText(group.name);
        // Category and creator are optional; when absent, those text views keep their layout text
        // and the teacher name gets no click listener.
        if(group.category != null){
            categoryName.setText(group.category.name);
        }
        if(group.creator != null){
            teacherName.setText(group.creator.name);
            teacherName.setOnClickListener(new TeacherClickListener2(this));
        }
        // The description section is built only for a non-empty array, so its divider and spacers
        // are absent otherwise.
        if(group.description != null && group.description.length>0){
            showDescription();
        }
        updateActionButton();
    }



    private void updateActionButton(){
        // Enter state is chosen when group.mine is set or BoughtCourseManager records the key "g_"
        // plus the id as bought, e.g. group 42 checks "g_42"; otherwise the member count decides
        // between full and pay.
        if (!(group.mine == null && !BoughtCourseManager.getInstance().isBought("g_" + group.id))) {	//已经参加群组
            showEnterState();
        } else{		//未参加群组
            // A count equal to maxCount already counts as full, e.g. 20 of 20.
            if(group.count >= group.maxCount){	//人员满
                showFullState();
            } else{							//正常加入
                showPayState();
            }
        }
    }

    /**
     * Sends the request with whatever groupId the intent carried, -1 included; the response is
     * handled by GroupDetailCallback.
     */
    private void loadGroupDetail() {
        GetGroupDetailData data = new GetGroupDetailData();
        data.groupId = groupId;
        RequestManager.getInstance().request(data, new GroupDetailCallback(this));
    }

    /**
     * Besides binding the fields, this sets the page title and makes the left title button go
     * back.
     */
    private void bindViews(){
        ((TextView) findViewById(R.id.title_text)).setText("群组详情");
        findViewById(R.id.title_left).setOnClickListener(new BackClickListener(this));

        groupName = (TextView) findViewById(R.id.group_name);
        categoryName = (TextView) findViewById(R.id.category_name);
        teacherName = (TextView) findViewById(R.id.teacher_name);
        priceText = (TextView) findViewById(R.id.price);
        descriptionLayout = (LinearLayout) findViewById(R.id.description_layout);
        startText = (TextView) findViewById(R.id.start_text);
        startIcon = (ImageView) findViewById(R.id.start_icon);
        startGroup = (LinearLayout) findViewById(R.id.start_group);
        avatar = (ImageView) findViewById(R.id.avatar);
    }

    /**
     * Shows the price, hides the icon and makes the button open the group.
     */
    private void showEnterState(){
        // Price is held in cents: 1990 becomes 19.90 before PriceFormatter formats it; zero or
        // less shows the free label.
        if(group.price <= 0){
            priceText.setText("免费");
        } else{
            priceText.setText("￥" + PriceFormatter.format(group.price / 100.00));
        }
        startIcon.setVisibility(View.GONE);
        startText.setText("进入群组");
        startGroup.setBackgroundColor(getResources().getColor(R.color.selected));
        startGroup.setOnClickListener(new EnterGroupListener(this));
    }

    private void showPayState(){
        if(group.price <= 0){
            priceText.setText("免费");
        } else{
            priceText.setText("￥" + PriceFormatter.format(group.price / 100.00));
        }
        startText.setText("付费加入");
        startIcon.setVisibility(View.GONE);
        startGroup.setBackgroundColor(getResources().getColor(R.color.selected));
        startGroup.setOnClickListener(new JoinGroupListener(this));
    }

    /**
     * Leaves priceText as it was and grays the button, with its own listener for the full case.
     */
    private void showFullState(){
        startText.setText("人员已满");
        startIcon.setVisibility(View.GONE);
        startGroup.setBackgroundColor(getResources().getColor(R.color.btn_gray));
        startGroup.setOnClickListener(new FullGroupListener(this));
    }

    /**
     * Appends an 8dip divider in the page background color and a spacer, then one or more views
     * per description entry, then a closing spacer.
     */
    private void showDescription() {
        //顶部分隔条
        View descriptionFlag = new View(this);
        descriptionFlag.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.size_8dip)));
        descriptionFlag.setBackgroundColor(getResources().getColor(R.color.page_bg_color));
        descriptionLayout.addView(descriptionFlag);
        View viewMargin = new View(this);
        LayoutParams tempFeedLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,(int) getResources().getDimension(R.dimen.compoent_layout_margin));
        descriptionLayout.addView(viewMargin,tempFeedLayoutParams);

        for(int i=0;i<group.description.length;i++){
            JSONObject item;
            try {
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The count includes the divider and spacer added above, so it is already at least
                // 2 for the first entry and every entry gets layout_topmargin.
                int childCount = descriptionLayout.getChildCount();
                layoutParams.topMargin = childCount <= 1 ? 0 : (int)getResources().getDimension(R.dimen.layout_topmargin);
                layoutParams.leftMargin = (int)getResources().getDimension(R.dimen.compoent_layout_margin);
                layoutParams.rightMargin = (int)getResources().getDimension(R.dimen.compoent_layout_margin);
                // The entry's own type field wins; only when it is null is "type" read from inside
                // the content JSON.
                String typeTemp = group.description[i].type;
                // Malformed content throws JSONException, caught at the end of the loop, and the
                // entry is skipped.
                item = new JSONObject(group.description[i].content);
                String type = typeTemp == null ?item.getString("type"):typeTemp;
                if(type.equals("title")){
                    TitleView title = ViewFactory.createTitleView(this, item);
                    if(title != null){
                        title.setLayoutParams(layoutParams);
                        descriptionLayout.addView(title);
                    }
                }else if(type.equals("star")){
                    RatingBar rating = ViewFactory.createRatingBar(this, item);
                    if(rating != null){
                        layoutParams.width = LayoutParams.WRAP_CONTENT;
                        descriptionLayout.addView(rating,layoutParams);
                    }
                }else if(type.equals("image")){
                    // Description views are not tied to a course, so -1 is passed where the
                    // feedback screen passes a course id.
                    ImageItemView image = ViewFactory.createImageView(this,item, Gravity.CENTER_VERTICAL,-1,-1);
                    if(image != null){
                        layoutParams.width = LayoutParams.MATCH_PARENT;
                        image.setLayoutParams(layoutParams);
                        descriptionLayout.addView(image);
                    }
                }else if(type.equals("voice")){
                    MediaCompoentView voice = ViewFactory.createVoiceView(this, item,-1);
                    if(voice != null){
                        voice.setLayoutParams(layoutParams);
                        descriptionLayout.addView(voice);
                        // Only the last voice view in the description stays tagged under
                        // voice_tag.
                        descriptionLayout.setTag(R.id.voice_tag,voice);
                    }
                }else if(type.equals("text")){
                    try{
                        //没有data字段时退回空文本
                        JSONArray data = item.getJSONArray("data");
                        for (int j = 0; j < data.length(); j++) {
                            TextItemView text;
                            text = ViewFactory.createTextView(this,data.getJSONObject(j));
                            if (text != null){
                                LinearLayout.LayoutParams textLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                // Only the first data entry gets a top margin, so the entries of
                                // one text block stack directly under each other.
                                if (j == 0) {
                                    textLayoutParams.topMargin = childCount == 0 ? 0 : (int)descriptionLayout.getResources().getDimension(R.dimen.layout_topmargin);
                                }
                                textLayoutParams.leftMargin = (int)descriptionLayout.getResources().getDimension(R.dimen.choice_btn_height);
                                textLayoutParams.rightMargin = (int)descriptionLayout.getResources().getDimension(R.dimen.choice_btn_height);
                                descriptionLayout.addView(text,textLayoutParams);
                            }
                        }
                    }catch (Exception e) {
                        // Any failure in a text block adds one empty centered text view with
                        // choice_btn_height side margins; entries added before the failure remain.
                        ArrayList<Text> textList = new ArrayList<Text>();
                        TextItemView text = new TextItemView(this, textList ,Gravity.CENTER);
                        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        textLayoutParams.topMargin = (childCount == 0 ? 0 : (int)getResources().getDimension(R.dimen.layout_topmargin));
                        textLayoutParams.leftMargin = (int)getResources().getDimension(R.dimen.choice_btn_height);
                        textLayoutParams.rightMargin = (int)getResources().getDimension(R.dimen.choice_btn_height);
                        descriptionLayout.addView(text,textLayoutParams);
                    }
                }else if(type.equals("rectangle")){
                    try {
                        String alignment = "";
                        try{
                            // A missing "text_align" is swallowed and, like an empty value, falls
                            // back to "center".
                            alignment = item.getString("text_align");
                        }catch(JSONException e){

                        }
                        if(alignment == null || alignment.length()<=0){
                            alignment = "center";
                        }
                        TextView rectangle = ViewFactory.createRectangleView(this, item.getString("text"),alignment);
                        rectangle.setLayoutParams(layoutParams);
                        descriptionLayout.addView(rectangle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if(type.equals("circle")){
                    // Unlike the rectangle branch there is no inner try, so a missing "text" key
                    // is caught by the loop's catch and the circle is skipped.
                    View circle = ViewFactory.createCircleView(this, item.getString("text"));
                    circle.setLayoutParams(layoutParams);
                    descriptionLayout.addView(circle);
                }else if(type.equals("dialog")){
                    DialogItemView dialog = ViewFactory.createDialogView(this, item, -1,-1);
                    if(dialog != null){
                        layoutParams.width = LayoutParams.MATCH_PARENT;
                        layoutParams.height = LayoutParams.WRAP_CONTENT;
                        dialog.setLayoutParams(layoutParams);
                        descriptionLayout.addView(dialog);
                    }
                }else if(type.equals("question")){
                    // Unlike the feedback screen, question views here are not tagged on the
                    // layout.
                    QuestionView question = ViewFactory.createQuestionView(this, item, true,-1);
                    if(question != null){
                        layoutParams.width = LayoutParams.MATCH_PARENT;
                        layoutParams.height = LayoutParams.WRAP_CONTENT;
                        question.setLayoutParams(layoutParams);
                        descriptionLayout.addView(question);
                    }
                }else if(type.equals("blank_question")){
                    BlankQuestionView question = ViewFactory.createBlankQuestionView(this, item, true,-1,null);
                    if(question != null){
                        layoutParams.width = LayoutParams.MATCH_PARENT;
                        layoutParams.height = LayoutParams.WRAP_CONTENT;
                        question.setLayoutParams(layoutParams);
                        descriptionLayout.addView(question);
                    }
                }
            } catch (JSONException e) {
                // Only the failing entry is lost; the loop continues and the closing spacer is
                // still added.
                e.printStackTrace();
            }
        }
        View viewMargin1 = new View(this);
        LayoutParams tempFeedLayoutParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT,(int) getResources().getDimension(R.dimen.compoent_layout_margin));
        descriptionLayout.addView(viewMargin1,tempFeedLayoutParams1);
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread and may touch the views
     * directly.
     */
    private class ChangeReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the purchase action changes the page; a matching group id switches it to the
            // enter state.
            if(intent.getAction().equals("com.welrovex.jdxk.buynewgroup")){
                long id=intent.getLongExtra("groupId",-1);
                // This compares against the groupId extra and, when a Group is loaded, group.id.
                if(groupId==id || (group != null && group.id==id)){
                    // Switches straight to the enter state without checking the member count or
                    // calling BoughtCourseManager again.
                    showEnterState();
                }
            }
        }

    }
}
