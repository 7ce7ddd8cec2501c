/*
 * Singleton that sends statistics reports to endpoints under AppConfig.statBaseUrl and ignores the
 * replies. Each public report method fills a request data bean and reads the user id from
 * SharedPrefs under "last_login"/"uid", with −1 as the default when none is stored. It then passes
 * the bean to a private helper that fixes the endpoint and calls sendRequest with method code 0.
 * Every response goes to an empty listener, so callers learn nothing of the outcome. The
 * one-to-one activity reports also register their request with the given BaseActivity through
 * addRequest.
 */
package com.welrovex.jdxk.manager;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.MyApplication;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.ReportBackToForeData;
import com.welrovex.jdxk.net.data.ReportCourseCostData;
import com.welrovex.jdxk.net.data.ReportCourseExitData;
import com.welrovex.jdxk.net.data.ReportShareData;
import com.welrovex.jdxk.net.data.ReportShareToShareData;
import com.welrovex.jdxk.net.data.ReportStartCourseData;
import com.welrovex.jdxk.net.data.ReportViewAlbumDetailData;
import com.welrovex.jdxk.utils.SharedPrefs;

public class ActionReporter {
    private ActionReporter() {
    }

    /**
     * Once getInstance creates it, this one object is shared by all callers.
     */
    private static ActionReporter instance = null;

    /**
     * Created lazily on first call; synchronized so that concurrent first calls still share one
     * object.
     */
    public static synchronized ActionReporter getInstance() {
        if (instance == null) {
            instance = new ActionReporter();
        }
        return instance;
    }

    private static final String enterUrl = AppConfig.statBaseUrl + "/action/enter";//进入APP
    private static final String openCourseUrl = AppConfig.statBaseUrl + "/action/openCourse";//课程打开
    private static final String courseCostUrl = AppConfig.statBaseUrl + "/action/courseCost";//课程用时
    private static final String viewDetailUrl = AppConfig.statBaseUrl + "/action/viewDetail";//专辑详情
    private static final String shareUrl = AppConfig.statBaseUrl + "/action/share";//分享
    private static final String courseExitUrl = AppConfig.statBaseUrl + "/action/courseExit";//退出课程
    private static final String one2oneShowUrl = AppConfig.statBaseUrl + "/action/activity/one2one/show";//一对一活动页展示
    private static final String one2oneClickUrl = AppConfig.statBaseUrl + "/action/activity/one2one/click";//一对一活动页点击
    private static final String one2onePresentUrl = AppConfig.statBaseUrl + "/action/activity/one2one/present";//一对一活动回传


    /**
     * Starts the request right away and returns it, so a caller can hand it to an activity that
     * keeps track of its requests.
     */
    private BaseRequest<BaseResponseData> sendRequest(int method, String url, BaseRequestData bean, BaseRequest.BaseResponseListener<? extends BaseResponseData> listener) {
        final BaseRequest request = new BaseRequest<>(method, url, bean, listener);
        request.sendRequest();
        return request;
    }


    /**
     * Each helper from here on binds one bean type to one endpoint with method code 0; they differ
     * only in URL.
     */
    private BaseRequest<BaseResponseData> sendBackToFore(ReportBackToForeData bean, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        return sendRequest(0, enterUrl, bean, listener);
    }

    private BaseRequest<BaseResponseData> sendCourseCost(ReportCourseCostData bean, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        return sendRequest(0, courseCostUrl, bean, listener);
    }

    private BaseRequest<BaseResponseData> sendCourseStart(ReportStartCourseData bean, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        return sendRequest(0, openCourseUrl, bean, listener);
    }

    private BaseRequest<BaseResponseData> sendViewDetail(ReportViewAlbumDetailData bean, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        return sendRequest(0, viewDetailUrl, bean, listener);
    }

    private BaseRequest<BaseResponseData> sendShare(ReportShareData bean, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        return sendRequest(0, shareUrl, bean, listener);
    }

    private BaseRequest<BaseResponseData> sendCourseExit(ReportCourseExitData bean, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        return sendRequest(0, courseExitUrl, bean, listener);
    }

    private BaseRequest<BaseResponseData> sendOne2OneShow(ReportShareToShareData bean, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        return sendRequest(0, one2oneShowUrl, bean, listener);
    }

    private BaseRequest<BaseResponseData> sendOne2OneClick(ReportShareToShareData bean, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        return sendRequest(0, one2oneClickUrl, bean, listener);
    }

    private BaseRequest<BaseResponseData> sendOne2OnePresent(ReportShareToShareData bean, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
        return sendRequest(0, one2onePresentUrl, bean, listener);
    }

    public void reportBackToFore() {
        ReportBackToForeData backToForeData = new ReportBackToForeData();
        // Any −1 here means no id is stored, and the check below then sends nothing.
        long userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        if (userId != -1) {
            backToForeData.userId = userId;
            sendBackToFore(backToForeData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int responseCode, String message, BaseResponse<BaseResponseData> response) {

                }
            });
        }
    }

    /**
     * Unlike most reports this sends even when no id is stored, so userId may be −1.
     */
    public void reportCourseCost(long costTime) {
        ReportCourseCostData costData = new ReportCourseCostData();
        long userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        costData.cost = costTime;
        costData.userId = userId;
        sendCourseCost(costData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int responseCode, String message, BaseResponse<BaseResponseData> response) {

            }
        });
    }

    public void reportCourseStart(long courseId) {
        ReportStartCourseData startCourse = new ReportStartCourseData();
        long userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        if (userId != -1) {
            startCourse.userId = userId;
            startCourse.courseId = courseId;
            // MyApplication.identifyId is sent alongside the course and user ids.
            startCourse.identifyId = MyApplication.identifyId;
            sendCourseStart(startCourse, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int responseCode, String message, BaseResponse<BaseResponseData> response) {

                }
            });
        }
    }

    public void reportViewAlbumDetail(long albumId) {
        ReportViewAlbumDetailData viewAlbumDetail = new ReportViewAlbumDetailData();
        long userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        // Sends only when a user id is stored and albumId is not −1.
        if (userId != -1 && albumId != -1) {
            viewAlbumDetail.userId = userId;
            viewAlbumDetail.albumId = albumId;
            sendViewDetail(viewAlbumDetail, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int responseCode, String message, BaseResponse<BaseResponseData> response) {

                }
            });
        }
    }

    public void reportShare(long id, String type) {
        ReportShareData shareData = new ReportShareData();
        long userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        if (userId != -1) {
            shareData.userId = userId;
            shareData.id = id;
            // type is sent as given, without any check.
            shareData.type = type;
            sendShare(shareData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int responseCode, String message, BaseResponse<BaseResponseData> response) {

                }
            });
        }
    }

    /**
     * Also sends with no stored id; readType and pageId pass through unchanged.
     */
    public void reportCourseExit(long courseId, int readType, long pageId) {
        long userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        ReportCourseExitData data = new ReportCourseExitData();
        data.courseId = courseId;
        data.readType = readType;
        data.userId = userId;
        data.pageId = pageId;
        sendCourseExit(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int responseCode, String message, BaseResponse<BaseResponseData> response) {

            }
        });
    }

    /**
     * 一对一活动页展示上报
     */
    public void reportOne2OneShow(BaseActivity activity, long itemId, String itemType) {
        ReportShareToShareData data = new ReportShareToShareData();
        long userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        // Sends only when a user id is stored and itemId is not −1.
        if (userId != -1 && itemId != -1) {
            data.userId = userId;
            data.itemId = itemId;
            data.itemType = itemType;
            // The BaseRequest returned by sendRequest is what the activity registers.
            activity.addRequest(sendOne2OneShow(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int responseCode, String message, BaseResponse<BaseResponseData> response) {

                }
            }));
        }
    }

    /**
     * 一对一活动页点击上报
     */
    public void reportOne2OneClick(BaseActivity activity, long itemId, String itemType) {
        ReportShareToShareData data = new ReportShareToShareData();
        long userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        if (userId != -1 && itemId != -1) {
            data.userId = userId;
            data.itemId = itemId;
            data.itemType = itemType;
            // Same fields as the show report, sent to the click endpoint instead.
            activity.addRequest(sendOne2OneClick(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int responseCode, String message, BaseResponse<BaseResponseData> response) {

                }
            }));
        }
    }

    /**
     * 一对一活动回传上报
     */
    public void reportOne2OnePresent(BaseActivity activity, long itemId, String itemType, String shareDest) {
        ReportShareToShareData data = new ReportShareToShareData();
        long userId = SharedPrefs.getInstance().getLong("last_login", "uid", -1L);
        if (userId != -1 && itemId != -1) {
            data.userId = userId;
            data.itemId = itemId;
            data.itemType = itemType;
            // shareDest is the only field this report adds to the show and click ones.
            data.shareDest = shareDest;
            activity.addRequest(sendOne2OnePresent(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData request, int responseCode, String message, BaseResponse<BaseResponseData> response) {

                }
            }));
        }
    }
}
