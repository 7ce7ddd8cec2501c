package com.welrovex.jdxk.bean;

/**
 * The signed-in student's profile as the server sends it (login, bind and profile replies).
 * AppConfig.saveStudentInfo copies it into the "last_login" preferences.
 */
public class Student {
    public String nick;
    public String avatar;
    public int gender;
    public long credit;
    public int monthlyStudyCount;
    public long latestStudyTime;
    public String commentName;
    public String[] interesting;
    public long teacherId;
    public long phoneNumber;
    public String wxUnionId;
}
