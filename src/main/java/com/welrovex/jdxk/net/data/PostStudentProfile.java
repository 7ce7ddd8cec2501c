/*
 * Builds the form parameters for a profile update and reads the reply as StudentProfileData, which
 * wraps one Student. Each field is sent only when it carries a value, so an unset field is left
 * out of the map rather than sent empty. The query suffix is always empty.
 */
package com.welrovex.jdxk.net.data;

import com.welrovex.jdxk.bean.Student;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class PostStudentProfile extends BaseRequestData {
    public String gender;   // 1为男, 0为女
    public JSONArray interesting;
    public String nick;  // 昵称
    public String avatar; // 头像
    public String commentName; //与学生评论区域中的,老师对其的备注名; 该关联生效



    @Override
    public Class<?> getResponseDataClass() {
        return StudentProfileData.class;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        // gender is sent only when it is exactly one character long, so "1" or "0" pass while ""
        // or "10" are dropped.
        if(gender != null && gender.length() == 1) {
            params.put("gender", "" + gender);
        }
        // interesting goes out as JSON array text, and an empty array is left out.
        if(interesting != null && interesting.length() > 0) {
            params.put("interesting", interesting.toString());
        }
        if(nick != null && nick.length() > 0) {
            params.put("nick", nick);
        }
        if(avatar != null && avatar.length() > 0) {
            params.put("avatar", avatar);
        }
        if (commentName != null && commentName.length() >0){
            params.put("commentName",commentName);
        }
        return params;
    }

    @Override
    public String getStringParams() {
        return "";
    }

    public static class StudentProfileData extends BaseResponseData {
        public Student student;
    }
}
