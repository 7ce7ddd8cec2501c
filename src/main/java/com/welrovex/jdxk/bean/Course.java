/*
 * Serializable course holding its pages, answers and study progress, with a separate set of
 * relearn answers and timers. The nested PageItem, Answer, CoursePage, PageAttr, LearnStatus and
 * Sail types describe page content, recorded answers, page structure and timing, in-progress state
 * and a sale activity. setLearnStatus must be called before saveAnswers or saveNotes, which copy
 * its maps into the course's answer arrays and into inNotePages. Throughout, a type value of 2
 * selects the relearn copy of answers and remaining times, and any other value selects the normal
 * copy.
 */
package com.welrovex.jdxk.bean;

import com.welrovex.jdxk.compoent.util.ComponentTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Course implements Serializable {
    public long id;
    public long teacherId;
    /**
     * Version number for Java serialization; previously serialized courses with a different value
     * fail to deserialize.
     */
    private static final long serialVersionUID = 3L;
    /**
     * 课程名称
     */
    public String name;
    public int time;
    public String cover;
    public int type;
    public int totalStudentNum;
    public int price;
    /**
     * 老师头像
     */
    public String teacherAvatar;
    public long createTime;
    public double grade;
    /**
     * 标签
     */
    public String tags;
    public double averageStar;
    public long updateTime;

    public int viewCount;
    /**
     * 评论数量
     */
    public int commentsCount;
    public long contentLength;
    public long firstPubTime;
    public String author;
    /**
     * 显示的分类
     */
    public String categoryName;
    /**
     * 加入时间
     */
    public long collectTime;
    /**
     * 购买的订单id
     */
    public long orderId;
    /**
     * 是否购买
     */
    public boolean hasBought;
    /**
     * 是否活动
     */
    public boolean activity;
    /**
     * 是否免费课程
     */
    public boolean freeStudy;
    /**
     * 产品是否收藏
     */
    public boolean hasCollect;
    /**
     * 所在专栏是否购买
     */
    public boolean albumHasBought;

    /**
     * 新的专栏包课程
     */
    public boolean newCourse;
    public int status;
    public String studyStatus;
    public CoursePage[] coursePages;
    public CoursePage[] courseSubPages;
    public Answer[] answers;
    public Answer[] subAnswers;
    public Integer[] pages;
    /**
     * Filled by saveNotes with page numbers parsed from the note keys of learnStatus.
     */
    public Integer[] inNotePages;
    public PageItem[] descJSON;
    private int costTime;
    private int currentPage;

    private Answer[] relearnAnswers;
    private Answer[] relearnGroupAnswers;

    public Sail sail;
    public long albumId;
    public int noteCount;
    private int releanPage;
    public String previewCover;

    private LearnStatus learnStatus;

    public int getCostTime() {
        return costTime;
    }

    public void setCostTime(int costTime) {
        this.costTime = costTime;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Lazily replaces null with an empty array, so this getter never returns null, unlike
     * getRelearnGroupAnswers, which returns the stored value as is.
     */
    public Answer[] getRelearnAnswers() {
        if (relearnAnswers == null) {
            relearnAnswers = new Answer[0];
        }
        return relearnAnswers;
    }

    public void setRelearnAnswers(Answer[] answers) {
        relearnAnswers = answers;
    }

    public void setRelearnGroupAnswers(Answer[] answers) {
        relearnGroupAnswers = answers;
    }

    public Answer[] getRelearnGroupAnswers() {
        return relearnGroupAnswers;
    }

    public int getReleanPage() {
        return releanPage;
    }

    public void setReleanPage(int releanPage) {
        this.releanPage = releanPage;
    }

    public LearnStatus getLearnStatus() {
        return learnStatus;
    }

    public void setLearnStatus(LearnStatus status) {
        this.learnStatus = status;
    }

    /**
     * Reads learnStatus without a null check, so setLearnStatus must have been called first. The
     * arrays follow HashMap iteration order, not question order.
     */
    public void saveAnswers(int type) {
        HashMap<String, Answer> answerHashMap = learnStatus.getAnswers();
        Iterator<Map.Entry<String, Answer>> iterator = answerHashMap.entrySet().iterator();
        // Each array is sized from its map, so an empty map gives an empty array rather than null.
        Answer[] as = new Answer[learnStatus.getAnswers().size()];
        int index = 0;
        while (iterator.hasNext()) {
            Map.Entry<String, Answer> entry = iterator.next();
            as[index] = entry.getValue();
            index++;
        }

        HashMap<String, Answer> map = learnStatus.getQuestionGroupAnswers();
        iterator = map.entrySet().iterator();
        Answer[] tAnswers = new Answer[learnStatus.getQuestionGroupAnswers().size()];
        index = 0;
        while (iterator.hasNext()) {
            Map.Entry<String, Answer> entry = iterator.next();
            tAnswers[index] = entry.getValue();
            index++;
        }

        // With type 2, group answers go to relearnGroupAnswers and plain answers to relearnAnswers
        // through their setters. Any other type overwrites the public subAnswers and answers used
        // for the normal pass.
        if (type == 2) {
            setRelearnGroupAnswers(tAnswers);
        } else {
            this.subAnswers = tAnswers;
        }

        if (type == 2) {
            setRelearnAnswers(as);
        } else {
            this.answers = as;
        }
    }

    /**
     * Turns note keys into page numbers for inNotePages. Each key must be decimal text such as
     * "3", or Integer.parseInt throws NumberFormatException out of this method. The order follows
     * the HashMap, not page order, and learnStatus must already be set.
     */
    public void saveNotes() {
        HashMap<String, Boolean> noteArray = learnStatus.getNotes();
        Integer[] indexs = new Integer[noteArray.size()];
        Iterator<Map.Entry<String, Boolean>> iterator = noteArray.entrySet().iterator();
        int i = 0;
        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> entry = iterator.next();
            indexs[i] = Integer.parseInt(entry.getKey());
            i = i + 1;
        }
        this.inNotePages = indexs;
    }

    /**
     * One content block on a page. type names the component, and for question types
     * CoursePage.initQuestions parses content as JSON.
     */
    public static class PageItem implements Serializable {
        private static final long serialVersionUID = 2L;
        public String type;
        public String content;
        /**
         * 选择题选项随机的位置
         */
        public int[] randomedPos;
    }

    /**
     * Recorded answer to a question. position is private and reached through its accessor pair;
     * every other field is public.
     */
    public static class Answer implements Serializable {
        private static final long serialVersionUID = 2L;
        public long questionId;
        public int answer;
        /**
         * 判断题 选择题答对与否
         */
        public boolean isRight;
        /**
         * 填空题答对数组
         */
        public boolean[] blankAnswersIsRight;
        /**
         * 填空题答案
         */
        public String blankAnswers;
        public String[] blankAnswer;
        /**
         * 简答题评分
         */
        public double score;
        public String result;
        private int position;
        public int type;
        public int status;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Course page with its items and attributes. initQuestions must run before checkFinished so
     * the list of question ids exists. The right flag starts true and needSupport starts false.
     */
    public static class CoursePage implements Serializable {
        private static final long serialVersionUID = 2L;
        private ArrayList<CoursePage> subPages;
        public String name;
        public long id;
        public long courseId;
        public long teacherId;
        private ArrayList<String> questions;
        private boolean right = true;
        private boolean needSupport = false;
        public long createTime;
        public long updateTime;
        public PageItem[] items;
        public PageAttr attr;

        /**
         * Returns null until setPageList has stored a list.
         */
        public ArrayList<CoursePage> getPageList() {
            return subPages;
        }

        public void setPageList(ArrayList<CoursePage> list) {
            this.subPages = list;
        }

        //题目拆分
        public Long[] getSubPages() {
            if (attr != null && attr.slideSplit != null) {
                return attr.slideSplit;
            } else {
                return new Long[0];
            }
        }


        /**
         * Returns 0 when there are no attributes; a positive value marks a timed page, which is
         * what isTimeOut checks.
         */
        public int getTimeLimit() {
            if (attr != null) {
                return attr.timeLimit;
            } else {
                return 0;
            }
        }

        public boolean isNeedSupport() {
            return needSupport;
        }

        public void setNeedSupport(boolean support) {
            this.needSupport = support;
        }

        public boolean isRight() {
            return right;
        }

        public void setRight(boolean right) {
            this.right = right;
        }

        /**
         * Rebuilds the question id list from items and discards any previous list. Items of the
         * four question types add their JSON content's id as text and are skipped silently if that
         * content does not parse or has no id. The first item of another type that ComponentTypes
         * does not recognise sets needSupport and stops the scan, so question ids after it are not
         * collected.
         */
        public void initQuestions(HashMap<String, Answer> answers) {
            questions = new ArrayList<>();
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    PageItem page = items[i];
                    // For example, an item of type question with content {"id":15} adds "15".
                    if (page.type.equals("question") || page.type.equals("blank_question") || page.type.equals("blank_select_question") || page.type.equals("question_group")) {
                        try {
                            JSONObject object = new JSONObject(page.content);
                            long questionId = object.getLong("id");
                            questions.add(questionId + "");
                        } catch (Exception e) {
                        }
                    } else {
                        boolean be = ComponentTypes.isKnownType(page.type);
                        if (!be) {
                            needSupport = true;
                            break;
                        }
                    }
                }
            }
        }

        /**
         * 判断是否完成
         */
        public boolean checkFinished(HashMap<String, Answer> answers) {
            // A page that needs unsupported components returns true without looking at answers,
            // and so does a page whose questions list is null because initQuestions never ran.
            // Otherwise every collected id needs a non-null answer: questions ["5","6"] with only
            // "5" answered returns false.
            if (needSupport) {
                return true;
            } else if (questions != null) {
                for (String qid : questions) {
                    if (answers.get(qid + "") == null) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * 是否超时
         */
        public boolean isTimeOut(int type) {
            // True only for a timed page whose remaining time for the given pass parses to exactly
            // 0. Missing or unparsable text gives -1 and is not a timeout. For example, timeLimit
            // 60 with lastTime "0.0" times out, and lastTime "12.5" does not.
            return attr != null && attr.timeLimit > 0 && attr.getLastTime(type) == 0;
        }
    }

    /**
     * Sets the relearn remaining time of each page that has attributes to -1, stored as "-1.0", so
     * isTimeOut(2) reports no timeout. Normal lastTime values are left alone, and null pages or
     * attributes are skipped.
     */
    public void clearLimitRelearnTime() {
        if (coursePages != null) {
            for (CoursePage page : coursePages) {
                if (page == null || page.attr == null) {
                    continue;
                }
                page.attr.setLastTime(-1, 2);
            }
        }
    }

    /**
     * Page settings from the server. Remaining times are kept as text, in lastTime for the normal
     * pass and in relearnLastTime for the relearn pass.
     */
    public static class PageAttr implements Serializable {
        public int version;
        /**
         * 计时时长
         */
        public int timeLimit;
        public String lastTime;

        public Long[] slideSplit;
        public String relearnLastTime;

        /**
         * Stores the float as text through string concatenation, so 30 becomes "30.0". Type 2
         * writes relearnLastTime and any other value writes lastTime.
         */
        public void setLastTime(float l, int type) {
            if (type == 2) {
                this.relearnLastTime = l + "";
            } else {
                this.lastTime = l + "";
            }
        }

        /**
         * Parses the stored text back into a float. Null or non-numeric text prints the exception
         * and returns -1, the same value clearLimitRelearnTime stores, so callers cannot tell the
         * two cases apart.
         */
        public float getLastTime(int type) {
            if (type == 2) {
                try {
                    return Float.parseFloat(this.relearnLastTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    return Float.parseFloat(this.lastTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return -1;
        }
    }

    /**
     * In-progress study state: noted pages, answers and question group answers, each keyed by id
     * text, plus needSave and clearRelearn flags. Course.saveAnswers and saveNotes read these
     * maps.
     */
    public static class LearnStatus implements Serializable {

        private boolean needSave = false;
        private boolean clearRelearn = false;
        private HashMap<String, Boolean> notes = new HashMap<>();
        private HashMap<String, Answer> answers = new HashMap<>();
        private HashMap<String, Answer> questionGroupAnswers = new HashMap<>();

        public boolean isClearRelearn() {
            return clearRelearn;
        }

        public void setClearRelearn(boolean clearRelearn) {
            this.clearRelearn = clearRelearn;
        }

        public boolean isNeedSave() {
            return needSave;
        }

        public void setNeedSave(boolean needSave) {
            this.needSave = needSave;
        }

        public void putNote(String page) {
            notes.put(page, true);
        }

        /**
         * Returns false for a page that was never noted, instead of unboxing a null.
         */
        public boolean getNote(String page) {
            if (notes.get(page) != null) {
                return notes.get(page);
            }
            return false;
        }

        public HashMap<String, Boolean> getNotes() {
            return notes;
        }

        /**
         * Only this method sets needSave; the question group put methods leave it unchanged.
         */
        public void putAnswer(String id, Answer answer) {
            answers.put(id, answer);
            needSave = true;
        }

        public Answer getAnswer(String qid) {
            return answers.get(qid);
        }

        public HashMap<String, Answer> getAnswers() {
            return answers;
        }

        public void putQuestionGroupAnswers(String id, Answer answer) {
            questionGroupAnswers.put(id, answer);
        }

        /**
         * HashMap.putAll throws NullPointerException on a null map, unlike
         * CheckpointPage.putAnswers, which checks for null first.
         */
        public void putQuestionGroupAnswers(HashMap<String, Answer> tempQuestionGroupAnswers) {
            questionGroupAnswers.putAll(tempQuestionGroupAnswers);
        }

        public Answer getQuestionGroupAnwer(String qid) {
            return questionGroupAnswers.get(qid);
        }

        public HashMap<String, Answer> getQuestionGroupAnswers() {
            return questionGroupAnswers;
        }
    }

    /**
     * Sale or activity details attached to a course: target type and id, activity id and type,
     * start and end times, and a remaining count.
     */
    public static class Sail implements Serializable {
        public int type;
        public long objId;
        public long activityId;
        //活动类型
        public int activityType;
        public long startTime;
        public long endTime;
        public long id;
        public int leftCount;
    }
}
