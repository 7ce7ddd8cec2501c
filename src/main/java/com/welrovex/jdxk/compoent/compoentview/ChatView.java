/*
 * Shows a chat transcript: the compoent_chat_view layout is inflated into this LinearLayout, and
 * each Message becomes a left- or right-aligned bubble with avatar, nickname and text. The course
 * and question ids are only passed on to the avatar image fetch.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Message;
import com.welrovex.jdxk.manager.ImageCache;

import java.util.ArrayList;

public class ChatView extends LinearLayout {
    private LinearLayout chatLayout;
    private Context context;
    private ArrayList<Message> messages;


    public ChatView(Context context,  ArrayList<Message> messages,long courseId,long questionId) {
        this(context, null,messages,courseId,questionId);
    }


    public ChatView(Context context, AttributeSet attrs, ArrayList<Message> messages,long courseId,long questionId) {
        super(context, attrs);
        this.context = context;
        this.messages=messages;

        // Attaching to this view makes the layout's root part of ChatView, and chatLayout inside
        // it receives the bubbles.
        LinearLayout content = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.compoent_chat_view, this, true);
        chatLayout=(LinearLayout)content.findViewById(R.id.chatLayout);



        for(int i=0;i<this.messages.size();i++){
            Message message=this.messages.get(i);
            View v;
            // Only the exact align value "left" picks the left bubble; any other value gets the
            // right one.
            if(message.getAlign().equals("left")){
                v= LayoutInflater.from(context).inflate(R.layout.chat_item_left,null);
            }else{
                v= LayoutInflater.from(context).inflate(R.layout.chat_item_right,null);
            }

            ImageView image=(ImageView)v.findViewById(R.id.avatar);
            // Exceptions are caught per message so that one failed avatar fetch does not stop the
            // rest of the list; size 150 and chat_avatar_bg are passed to fetchImage.
            try {
               ImageCache.getInstance().fetchImage(image,
                        message.getIcon(),
                        150,
                        R.drawable.chat_avatar_bg,courseId,questionId,null);

            }catch(Exception e){
                e.printStackTrace();
            }

            TextView nickName=(TextView)v.findViewById(R.id.nickname);
            nickName.setText(message.getNick());

            TextView content1=(TextView)v.findViewById(R.id.content);
            content1.setText(message.getText());
            content1.setLineSpacing(10,1.1F);

            // Each bubble sits chat_divider_height below the previous one.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int) getResources().getDimension(R.dimen.chat_divider_height);
            chatLayout.addView(v, lp);
        }
    }

}
