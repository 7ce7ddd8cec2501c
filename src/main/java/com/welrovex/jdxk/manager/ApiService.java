/*
 * Maps each server endpoint the app calls to one method that sends a request and hands the reply
 * to a listener the caller supplies. Every endpoint URL is a static string made by appending a
 * path to AppConfig.apiBaseUrl, built once when the class is initialized. Each public method picks
 * an HTTP verb and a URL, then passes its request-data object to one of two private helpers:
 * sendRequest for BaseRequestData objects and sendJsonRequest for BaseJsonRequestData objects.
 * Both helpers start the request at once and return the request object. The class keeps no
 * instance state, so callers reach it through getInstance and the class itself imposes no call
 * order.
 */
package com.welrovex.jdxk.manager;

import com.welrovex.jdxk.AppConfig;
import com.welrovex.jdxk.bean.ClassSlides;
import com.welrovex.jdxk.bean.Gift;
import com.welrovex.jdxk.bean.Group;
import com.welrovex.jdxk.bean.GroupMember;
import com.welrovex.jdxk.bean.GroupStatus;
import com.welrovex.jdxk.net.BaseJsonRequest;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponseData;
import com.welrovex.jdxk.net.data.AddCourseToAlbumData;
import com.welrovex.jdxk.net.data.BaseJsonRequestData;
import com.welrovex.jdxk.net.data.BindOauth2Data;
import com.welrovex.jdxk.net.data.BindPhoneData;
import com.welrovex.jdxk.net.data.ChangeGroupNickData;
import com.welrovex.jdxk.net.data.ChangeGroupNoticeData;
import com.welrovex.jdxk.net.data.ClickAdData;
import com.welrovex.jdxk.net.data.ClickDailyData;
import com.welrovex.jdxk.net.data.ClickStatisData;
import com.welrovex.jdxk.net.data.ClockData;
import com.welrovex.jdxk.net.data.DeleteCollectAlbumData;
import com.welrovex.jdxk.net.data.DeleteGroupScheduleData;
import com.welrovex.jdxk.net.data.DeleteGroupTaskData;
import com.welrovex.jdxk.net.data.DeleteLiveData;
import com.welrovex.jdxk.net.data.DeleteMessageData;
import com.welrovex.jdxk.net.data.DeleteMyAlbumData;
import com.welrovex.jdxk.net.data.DeleteMyLiveData;
import com.welrovex.jdxk.net.data.DeleteNotebookData;
import com.welrovex.jdxk.net.data.DoAddNotebookData;
import com.welrovex.jdxk.net.data.DoCheckNewVersionData;
import com.welrovex.jdxk.net.data.DoCollectAlbumData;
import com.welrovex.jdxk.net.data.DoGetMirrorCourseData;
import com.welrovex.jdxk.net.data.DoGetNotesData;
import com.welrovex.jdxk.net.data.DoGetRecommendTeacherData;
import com.welrovex.jdxk.net.data.DoGetTeacherMsgData;
import com.welrovex.jdxk.net.data.DoLoginData;
import com.welrovex.jdxk.net.data.DoRegisteData;
import com.welrovex.jdxk.net.data.DoResetPassData;
import com.welrovex.jdxk.net.data.DoSearchData;
import com.welrovex.jdxk.net.data.DoSendSMSData;
import com.welrovex.jdxk.net.data.EventInforData;
import com.welrovex.jdxk.net.data.FeedMyResultData;
import com.welrovex.jdxk.net.data.GetAlbumData;
import com.welrovex.jdxk.net.data.GetAlbumDescData;
import com.welrovex.jdxk.net.data.GetAlbumDetailData;
import com.welrovex.jdxk.net.data.GetAlbumFreeCourseData;
import com.welrovex.jdxk.net.data.GetAllGroupsData;
import com.welrovex.jdxk.net.data.GetAllMyGroupsData;
import com.welrovex.jdxk.net.data.GetCategoryAlbumData;
import com.welrovex.jdxk.net.data.GetCategoryTreeData;
import com.welrovex.jdxk.net.data.GetClockStudentData;
import com.welrovex.jdxk.net.data.GetCommentsData;
import com.welrovex.jdxk.net.data.GetComplaintData;
import com.welrovex.jdxk.net.data.GetCouponCourseRequest;
import com.welrovex.jdxk.net.data.GetCourseCataLogData;
import com.welrovex.jdxk.net.data.GetCourseDescData;
import com.welrovex.jdxk.net.data.GetCourseDetailData;
import com.welrovex.jdxk.net.data.GetCourseRelatedData;
import com.welrovex.jdxk.net.data.GetCourseRewardListData;
import com.welrovex.jdxk.net.data.GetCoursepageSignData;
import com.welrovex.jdxk.net.data.GetGiveShareMessageIdData;
import com.welrovex.jdxk.net.data.GetGiveShareQuoteData;
import com.welrovex.jdxk.net.data.GetGiveShareRecordDetailData;
import com.welrovex.jdxk.net.data.GetGiveShareRecordListData;
import com.welrovex.jdxk.net.data.GetGroupClassSlidesData;
import com.welrovex.jdxk.net.data.GetGroupDetailData;
import com.welrovex.jdxk.net.data.GetGroupGiftListData;
import com.welrovex.jdxk.net.data.GetGroupMemberData;
import com.welrovex.jdxk.net.data.GetGroupMembersData;
import com.welrovex.jdxk.net.data.GetGroupPunchListData;
import com.welrovex.jdxk.net.data.GetGroupSheduleData;
import com.welrovex.jdxk.net.data.GetGroupStatusData;
import com.welrovex.jdxk.net.data.GetGroupTasksData;
import com.welrovex.jdxk.net.data.GetGroupsCategoriesData;
import com.welrovex.jdxk.net.data.GetIndexAlbumData;
import com.welrovex.jdxk.net.data.GetLiveAddressData;
import com.welrovex.jdxk.net.data.GetLiveCategoriesData;
import com.welrovex.jdxk.net.data.GetLiveDetailData;
import com.welrovex.jdxk.net.data.GetLiveMembersData;
import com.welrovex.jdxk.net.data.GetLiveMsgData;
import com.welrovex.jdxk.net.data.GetLiveRecommedListData;
import com.welrovex.jdxk.net.data.GetLiveRewardRankingData;
import com.welrovex.jdxk.net.data.GetMemberPunchListData;
import com.welrovex.jdxk.net.data.GetMessageListData;
import com.welrovex.jdxk.net.data.GetMineChatroomListData;
import com.welrovex.jdxk.net.data.GetMineCourseRewardData;
import com.welrovex.jdxk.net.data.GetMyCouponsRequest;
import com.welrovex.jdxk.net.data.GetMyFollowedTeacherData;
import com.welrovex.jdxk.net.data.GetMyGroupMessageData;
import com.welrovex.jdxk.net.data.GetMyLiveData;
import com.welrovex.jdxk.net.data.GetNewCourseReportData;
import com.welrovex.jdxk.net.data.GetOrderData;
import com.welrovex.jdxk.net.data.GetOrderResultData;
import com.welrovex.jdxk.net.data.GetPayCouponListData;
import com.welrovex.jdxk.net.data.GetPayParamsData;
import com.welrovex.jdxk.net.data.GetPunchOrderData;
import com.welrovex.jdxk.net.data.GetPunchPushData;
import com.welrovex.jdxk.net.data.GetPunchStatisticsData;
import com.welrovex.jdxk.net.data.GetQuestionGroupData;
import com.welrovex.jdxk.net.data.GetSpokenEvaluateReportData;
import com.welrovex.jdxk.net.data.GetStudentAlertData;
import com.welrovex.jdxk.net.data.GetStudentOrder;
import com.welrovex.jdxk.net.data.GetStudentProfile;
import com.welrovex.jdxk.net.data.GetStudentRewordOrderData;
import com.welrovex.jdxk.net.data.GetStudentTaskListData;
import com.welrovex.jdxk.net.data.GetStudentTaskListHistoryData;
import com.welrovex.jdxk.net.data.GetStudentTaskReviewData;
import com.welrovex.jdxk.net.data.GetTeacherAlbumData;
import com.welrovex.jdxk.net.data.GetTeacherCategoriesData;
import com.welrovex.jdxk.net.data.GetTeacherDescData;
import com.welrovex.jdxk.net.data.GetTeacherGroupsData;
import com.welrovex.jdxk.net.data.GetTopicAlbumsData;
import com.welrovex.jdxk.net.data.GetTopicInfoData;
import com.welrovex.jdxk.net.data.GetTryStudyData;
import com.welrovex.jdxk.net.data.GetTryStudyEntrenceData;
import com.welrovex.jdxk.net.data.GetUploadTokenData;
import com.welrovex.jdxk.net.data.GroupClassData;
import com.welrovex.jdxk.net.data.GroupGagAllData;
import com.welrovex.jdxk.net.data.GroupPushMsgData;
import com.welrovex.jdxk.net.data.JoinGroupTaskData;
import com.welrovex.jdxk.net.data.JoinPrivateAlbumData;
import com.welrovex.jdxk.net.data.LiveMuteAllData;
import com.welrovex.jdxk.net.data.LiveRemindData;
import com.welrovex.jdxk.net.data.MuteLiveSingleData;
import com.welrovex.jdxk.net.data.PayFeedbackData;
import com.welrovex.jdxk.net.data.PostAllAnswerQuesitonData;
import com.welrovex.jdxk.net.data.PostAnswerQuestionData;
import com.welrovex.jdxk.net.data.PostChangeGroupSlideData;
import com.welrovex.jdxk.net.data.PostChangePass;
import com.welrovex.jdxk.net.data.PostChannelData;
import com.welrovex.jdxk.net.data.PostExchangeData;
import com.welrovex.jdxk.net.data.PostLinkQuestionAnswerData;
import com.welrovex.jdxk.net.data.PostNewGroupTaskData;
import com.welrovex.jdxk.net.data.PostRemoveGroupMemberData;
import com.welrovex.jdxk.net.data.PostSendCourseData;
import com.welrovex.jdxk.net.data.PostStudentProfile;
import com.welrovex.jdxk.net.data.PostStudyingCourseData;
import com.welrovex.jdxk.net.data.PostUploadGroupAudioData;
import com.welrovex.jdxk.net.data.PunchLikeData;
import com.welrovex.jdxk.net.data.QueryGroupPresentData;
import com.welrovex.jdxk.net.data.QueryHotWordsData;
import com.welrovex.jdxk.net.data.QuerySuggestCourseData;
import com.welrovex.jdxk.net.data.QuerySuggestData;
import com.welrovex.jdxk.net.data.QuitGroupData;
import com.welrovex.jdxk.net.data.RefreshTokenData;
import com.welrovex.jdxk.net.data.RemindAlbumData;
import com.welrovex.jdxk.net.data.RemoveMemberData;
import com.welrovex.jdxk.net.data.RestoreNotebookData;
import com.welrovex.jdxk.net.data.SaveGroupSheduleData;
import com.welrovex.jdxk.net.data.SecretAlbumData;
import com.welrovex.jdxk.net.data.SetDisturbData;
import com.welrovex.jdxk.net.data.SetGroupPunchTimeData;
import com.welrovex.jdxk.net.data.UpdateChatroomData;
import com.welrovex.jdxk.net.data.UploadDevicetokenData;

public class ApiService {
	/**
	 * These three are public, unlike every other URL in the class, and no method here sends to any
	 * of them, so requests to these paths have to be assembled outside ApiService.
	 */
	public static final String uploadImageUrl = AppConfig.apiBaseUrl + "/api/file/upload/img";
	public static final String uploadAudioUrl = AppConfig.apiBaseUrl + "/api/file/upload/audio";
	public static final String hotfixUrl = AppConfig.apiBaseUrl + "/api/app/android/hotfix";
	/**
	 * Each URL is AppConfig.apiBaseUrl with a fixed path appended, evaluated once when ApiService
	 * is initialized; a later change to the base value does not reach these strings, and every
	 * method below reads the stored string.
	 */
	private static final String loginUrl = AppConfig.apiBaseUrl + "/api/student/login";
	private static final String indexUrl = AppConfig.apiBaseUrl + "/api/1.4/index";
	private static final String albumListUrl = AppConfig.apiBaseUrl + "/api/album/list";
	/**
	 * getAlbumOrders and getCollectedAlbums send the same GetAlbumData type to this path and to
	 * collectionListUrl below, and expect the same AlbumData response, so only the URL tells the
	 * two lists apart.
	 */
	private static final String albumOrderListUrl = AppConfig.apiBaseUrl + "/api/album/order/list";
	private static final String mineCourseUrl = AppConfig.apiBaseUrl + "/api/course/mine";
	private static final String collectionListUrl = AppConfig.apiBaseUrl + "/api/student/collection/list";
	/**
	 * albumDetailUrl and albumDetailStudyUrl back getAlbumDetail and getAlbumDetailStudy, which
	 * share GetAlbumDetailData and its AlbumDetailData response and differ only in path.
	 */
	private static final String albumDetailUrl = AppConfig.apiBaseUrl + "/api/album/detail";
	private static final String albumDetailStudyUrl = AppConfig.apiBaseUrl + "/api/album/detail/study";
	private static final String teacherCourseListUrl = AppConfig.apiBaseUrl + "/api/teacher/course/list";
	private static final String teacherAlbumListUrl = AppConfig.apiBaseUrl + "/api/teacher/album/list";
	private static final String teacherUrl = AppConfig.apiBaseUrl + "/api/teacher";
	private static final String courseContentUrl = AppConfig.apiBaseUrl + "/api/course/content";
	/**
	 * Adding and deleting an album course both use one AddCourseToAlbumData type and both are sent
	 * with GET, so the path alone selects the action.
	 */
	private static final String albumCourseAddUrl = AppConfig.apiBaseUrl + "/api/album/course/add";
	private static final String albumCourseDeleteUrl = AppConfig.apiBaseUrl + "/api/album/course/delete";
	private static final String albumCopyUrl = AppConfig.apiBaseUrl + "/api/album/copy";
	private static final String courseMirrorUrl = AppConfig.apiBaseUrl + "/api/course/mirror";
	private static final String notebookAddUrl = AppConfig.apiBaseUrl + "/api/notebook/add";
	private static final String notebookPagesUrl = AppConfig.apiBaseUrl + "/api/notebook/pages";
	private static final String teacherIndexUrl = AppConfig.apiBaseUrl + "/api/teacher/index";
	private static final String teacherListUrl = AppConfig.apiBaseUrl + "/api/teacher/list";
	private static final String courseStudyingUrl = AppConfig.apiBaseUrl + "/api/course/studying";
	private static final String registerUrl = AppConfig.apiBaseUrl + "/api/student/register";
	private static final String smsCaptchaUrl = AppConfig.apiBaseUrl + "/api/sms/captcha";
	private static final String passResetUrl = AppConfig.apiBaseUrl + "/api/student/pass/reset";
	private static final String albumDescUrl = AppConfig.apiBaseUrl + "/api/album/desc";
	private static final String teacherDescUrl = AppConfig.apiBaseUrl + "/api/teacher/desc";
	private static final String courseDescUrl = AppConfig.apiBaseUrl + "/api/course/desc";
	private static final String courseRecommendsUrl = AppConfig.apiBaseUrl + "/api/course/recommends";
	private static final String albumDeleteUrl = AppConfig.apiBaseUrl + "/api/album/delete";
	private static final String albumIndexUrl = AppConfig.apiBaseUrl + "/api/album/index";
	private static final String categoryAlbumUrl = AppConfig.apiBaseUrl + "/api/category/album";
	private static final String categoryTreeUrl = AppConfig.apiBaseUrl + "/api/category/tree";
	/**
	 * studentOrderUrl and orderResultUrl hold the identical path; getOrder posts to it and
	 * getOrderResult reads it with GET, and because they are separate fields, editing one string
	 * leaves the other unchanged.
	 */
	private static final String studentOrderUrl = AppConfig.apiBaseUrl + "/api/student/order";
	private static final String payInfoUrl = AppConfig.apiBaseUrl + "/api/pay/getPayInfo";
	private static final String orderResultUrl = AppConfig.apiBaseUrl + "/api/student/order";
	private static final String feedbackUrl = AppConfig.apiBaseUrl + "/api/feedback";
	private static final String followTeacherUrl = AppConfig.apiBaseUrl + "/api/student/follow/teacher";
	private static final String accountUrl = AppConfig.apiBaseUrl + "/api/student/account";
	private static final String notebookDeleteUrl = AppConfig.apiBaseUrl + "/api/notebook/delete";
	private static final String notebookRestoreUrl = AppConfig.apiBaseUrl + "/api/notebook/restore";
	private static final String privateAlbumListUrl = AppConfig.apiBaseUrl + "/api/teacher/album/list/private";
	private static final String privateAlbumJoinUrl = AppConfig.apiBaseUrl + "/api/privateAlbum/join";
	private static final String projectInfoUrl = AppConfig.apiBaseUrl + "/api/project/info";
	private static final String projectAlbumsUrl = AppConfig.apiBaseUrl + "/api/project/albums";
	private static final String clickAdUrl = AppConfig.apiBaseUrl + "/api/statistics/clickAd";
	private static final String clickCountUrl = AppConfig.apiBaseUrl + "/api/statistics/clickCnt";
	private static final String clickDailyFreeUrl = AppConfig.apiBaseUrl + "/api/statistics/clickDailyFree";
	private static final String clickDailyRecommendUrl = AppConfig.apiBaseUrl + "/api/statistics/clickDailyRecommend";
	/**
	 * Shared by getStudentProfile, which uses GET, and postStudentProfile, which uses POST, each
	 * with its own data and response classes.
	 */
	private static final String studentProfileUrl = AppConfig.apiBaseUrl + "/api/student/profile";
	private static final String studentOrderListUrl = AppConfig.apiBaseUrl + "/api/student/order/list";
	private static final String passChangeUrl = AppConfig.apiBaseUrl + "/api/student/pass/change";
	private static final String oauth2BindUrl = AppConfig.apiBaseUrl + "/api/student/oauth2/bind";
	private static final String phoneBindUrl = AppConfig.apiBaseUrl + "/api/student/phone/bind";
	private static final String oauth2LoginUrl = AppConfig.apiBaseUrl + "/api/student/oauth2/login";
	private static final String channelUrl = AppConfig.apiBaseUrl + "/api/student/channel";
	private static final String exchangeCodeUrl = AppConfig.apiBaseUrl + "/api/exchangeCode/exchange";
	private static final String messageListUrl = AppConfig.apiBaseUrl + "/api/message/list";
	private static final String messageDeleteUrl = AppConfig.apiBaseUrl + "/api/message/delete";
	private static final String courseCommentsUrl = AppConfig.apiBaseUrl + "/api/course/comments";
	private static final String albumCommentsUrl = AppConfig.apiBaseUrl + "/api/album/comments";
	private static final String studentAlertUrl = AppConfig.apiBaseUrl + "/api/student/alert";
	private static final String teacherGroupsUrl = AppConfig.apiBaseUrl + "/api/teacher/groups";
	/**
	 * clock posts to this bare punch path; every punch sub-path below is reached with GET except
	 * punchPushUrl, which pushPunch posts to.
	 */
	private static final String punchUrl = AppConfig.apiBaseUrl + "/api/punch";
	private static final String punchOrderUrl = AppConfig.apiBaseUrl + "/api/punch/order";
	private static final String punchHomeListUrl = AppConfig.apiBaseUrl + "/api/punch/list/home";
	private static final String punchListUrl = AppConfig.apiBaseUrl + "/api/punch/list";
	private static final String punchLikeUrl = AppConfig.apiBaseUrl + "/api/punch/like";
	private static final String punchLikeCancelUrl = AppConfig.apiBaseUrl + "/api/punch/like/cancel";
	private static final String punchRejectUrl = AppConfig.apiBaseUrl + "/api/punch/reject";
	/**
	 * Most group paths use the plural segment groups, while the class paths and most task paths
	 * further down use the singular group; each string has to match its server route exactly.
	 */
	private static final String groupsUrl = AppConfig.apiBaseUrl + "/api/groups";
	private static final String allGroupsUrl = AppConfig.apiBaseUrl + "/api/groups/all";
	private static final String mineGroupsUrl = AppConfig.apiBaseUrl + "/api/groups/mine";
	private static final String groupDisturbUrl = AppConfig.apiBaseUrl + "/api/groups/member/disturb";
	private static final String groupQuitUrl = AppConfig.apiBaseUrl + "/api/groups/quit";
	private static final String groupMembersUrl = AppConfig.apiBaseUrl + "/api/groups/members";
	private static final String groupMemberUrl = AppConfig.apiBaseUrl + "/api/groups/member";
	private static final String groupPunchUrl = AppConfig.apiBaseUrl + "/api/groups/punch";
	private static final String groupMailUrl = AppConfig.apiBaseUrl + "/api/groups/mail";
	/**
	 * liveMailUrl and groupMailUrl receive the same GroupPushMsgData, posted by pushLiveMail and
	 * pushGroupMail respectively.
	 */
	private static final String liveMailUrl = AppConfig.apiBaseUrl + "/api/live/mail";
	private static final String groupGiftUrl = AppConfig.apiBaseUrl + "/api/groups/gift";
	private static final String punchFilterUrl = AppConfig.apiBaseUrl + "/api/punch/filter";
	private static final String groupNicknameUrl = AppConfig.apiBaseUrl + "/api/groups/member/nickname";
	private static final String groupRemoveUrl = AppConfig.apiBaseUrl + "/api/groups/remove";
	/**
	 * groupPresentUrl and groupPresentQueryUrl hold the same path; sendGroupPresent posts a JSON
	 * body to it while queryGroupPresent reads it with GET and expects a Gift.
	 */
	private static final String groupPresentUrl = AppConfig.apiBaseUrl + "/api/groups/present";
	private static final String livePresentUrl = AppConfig.apiBaseUrl + "/api/live/present";
	private static final String groupDisableUrl = AppConfig.apiBaseUrl + "/api/groups/disable";
	private static final String groupStatusUrl = AppConfig.apiBaseUrl + "/api/groups/status";
	/**
	 * Class slides are read with GET from the getSlides path and sent as a JSON POST to the
	 * postSlides path; both listeners are typed for ClassSlides.
	 */
	private static final String classSlidesGetUrl = AppConfig.apiBaseUrl + "/api/group/class/getSlides";
	private static final String classSlidesPostUrl = AppConfig.apiBaseUrl + "/api/group/class/postSlides";
	private static final String groupPresentQueryUrl = AppConfig.apiBaseUrl + "/api/groups/present";
	/**
	 * classStartUrl and classEndUrl are both reached with GET using one GroupClassData type, so
	 * only the path decides whether a class starts or ends.
	 */
	private static final String classStartUrl = AppConfig.apiBaseUrl + "/api/group/class/start";
	private static final String classEndUrl = AppConfig.apiBaseUrl + "/api/group/class/end";
	private static final String classVoicesPostUrl = AppConfig.apiBaseUrl + "/api/group/class/postVoices";
	private static final String groupNoticeUrl = AppConfig.apiBaseUrl + "/api/groups/notice";
	private static final String scheduleListUrl = AppConfig.apiBaseUrl + "/api/groups/schedule/list";
	private static final String scheduleSaveUrl = AppConfig.apiBaseUrl + "/api/groups/schedule/save";
	private static final String scheduleDeleteUrl = AppConfig.apiBaseUrl + "/api/groups/schedule/delete";
	private static final String albumOrderDelUrl = AppConfig.apiBaseUrl + "/api/album/order/del";
	private static final String allMineGroupsUrl = AppConfig.apiBaseUrl + "/api/groups/all/mine";
	private static final String albumFreeCoursesUrl = AppConfig.apiBaseUrl + "/api/album/free/courses";
	private static final String courseCatalogUrl = AppConfig.apiBaseUrl + "/api/course/catalog";
	private static final String courseReportNewUrl = AppConfig.apiBaseUrl + "/api/course/report/new";
	private static final String coursePageShareSignUrl = AppConfig.apiBaseUrl + "/api/course/page/share/sign";
	private static final String hotWordsUrl = AppConfig.apiBaseUrl + "/api/query/hotwords";
	private static final String querySuggestUrl = AppConfig.apiBaseUrl + "/api/query/suggest";
	private static final String queryRecommendUrl = AppConfig.apiBaseUrl + "/api/query/recommend";
	private static final String courseRelatedUrl = AppConfig.apiBaseUrl + "/api/course/related";
	private static final String courseRewardMineUrl = AppConfig.apiBaseUrl + "/api/course/reward/mine";
	private static final String orderRewardUnionUrl = AppConfig.apiBaseUrl + "/api/student/order/reward/union";
	private static final String courseRewardListUrl = AppConfig.apiBaseUrl + "/api/course/reward/list";
	/**
	 * getMineChatroomList reads this teacher live list path, not a chatroom path.
	 */
	private static final String teacherLiveListUrl = AppConfig.apiBaseUrl + "/api/live/list/teacher";
	/**
	 * liveUrl and liveDetailUrl hold the same path; updateChatroom posts JSON to it and
	 * getLiveDetail reads it with GET.
	 */
	private static final String liveUrl = AppConfig.apiBaseUrl + "/api/live";
	private static final String liveUpdateUrl = AppConfig.apiBaseUrl + "/api/live/update";
	private static final String liveAddressUrl = AppConfig.apiBaseUrl + "/api/live/address";
	/**
	 * liveDeleteUrl and liveDeleteMineUrl hold the same path; deleteLive and deleteMyLive both
	 * post to it, with DeleteLiveData and DeleteMyLiveData respectively.
	 */
	private static final String liveDeleteUrl = AppConfig.apiBaseUrl + "/api/live/delete";
	private static final String liveMembersUrl = AppConfig.apiBaseUrl + "/api/live/members";
	private static final String liveMuteSingleUrl = AppConfig.apiBaseUrl + "/api/live/mute/single";
	/**
	 * Both ranking paths are read with the same GetLiveRewardRankingData request and
	 * LiveRewardRankingResponse listener type; only the live or groups prefix differs.
	 */
	private static final String liveRewardRankingUrl = AppConfig.apiBaseUrl + "/api/live/reward/ranking";
	private static final String groupRewardRankingUrl = AppConfig.apiBaseUrl + "/api/groups/reward/ranking";
	private static final String albumViewIncrUrl = AppConfig.apiBaseUrl + "/api/album/view/incr";
	private static final String courseViewIncrUrl = AppConfig.apiBaseUrl + "/api/course/view/incr";
	private static final String albumCreateUrl = AppConfig.apiBaseUrl + "/api/album/create";
	private static final String questionAnswerUrl = AppConfig.apiBaseUrl + "/api/question/answer";
	private static final String batchAnswerUrl = AppConfig.apiBaseUrl + "/api/question/batch/answer";
	private static final String courseFeedNewUrl = AppConfig.apiBaseUrl + "/api/course/feed/new";
	private static final String courseReportUrl = AppConfig.apiBaseUrl + "/api/course/report";
	private static final String queryUrl = AppConfig.apiBaseUrl + "/api/query";
	private static final String versionUpgradeUrl = AppConfig.apiBaseUrl + "/api/version/upgrade";
	private static final String bannerListUrl = AppConfig.apiBaseUrl + "/api/banner/list";
	private static final String courseGetUrl = AppConfig.apiBaseUrl + "/api/course/get";
	private static final String albumOrderUrl = AppConfig.apiBaseUrl + "/api/album/order";
	private static final String versionGetUrl = AppConfig.apiBaseUrl + "/api/version/get";
	private static final String devicetokenUrl = AppConfig.apiBaseUrl + "/api/student/devicetoken";
	private static final String tokenRefreshUrl = AppConfig.apiBaseUrl + "/api/student/token/refresh";
	private static final String albumRemindUrl = AppConfig.apiBaseUrl + "/api/album/remind";
	private static final String liveListUrl = AppConfig.apiBaseUrl + "/api/live/list";
	private static final String liveDetailUrl = AppConfig.apiBaseUrl + "/api/live";
	private static final String liveStudentListUrl = AppConfig.apiBaseUrl + "/api/live/list/student";
	private static final String liveDeleteMineUrl = AppConfig.apiBaseUrl + "/api/live/delete";
	private static final String liveRemindUrl = AppConfig.apiBaseUrl + "/api/live/remind";
	private static final String complaintUrl = AppConfig.apiBaseUrl + "/api/feedback/complaint";
	private static final String liveCategoriesUrl = AppConfig.apiBaseUrl + "/api/live/categories";
	private static final String liveMuteUrl = AppConfig.apiBaseUrl + "/api/live/mute";
	/**
	 * packageUrl and packageFreeCourseUrl back getTryStudyEntrance and getTryStudy, both read with
	 * GET, each with its own data class.
	 */
	private static final String packageUrl = AppConfig.apiBaseUrl + "/api/package";
	private static final String packageFreeCourseUrl = AppConfig.apiBaseUrl + "/api/package/course/free";
	private static final String shareFreeListUrl = AppConfig.apiBaseUrl + "/api/share/free/list";
	private static final String shareFreeUrl = AppConfig.apiBaseUrl + "/api/share/free";
	private static final String shareFreeQuoteUrl = AppConfig.apiBaseUrl + "/api/share/free/quote";
	private static final String shareFreePresentUrl = AppConfig.apiBaseUrl + "/api/share/free/present";
	private static final String liveMsgUrl = AppConfig.apiBaseUrl + "/api/live/msg";
	private static final String groupRemoveAllUrl = AppConfig.apiBaseUrl + "/api/groups/remove/all";
	private static final String groupRemoveListUrl = AppConfig.apiBaseUrl + "/api/groups/remove/list";
	/**
	 * The today and history student task lists use different request classes but share the
	 * GetStudentTaskListData.GiveStudentTaskListData listener type.
	 */
	private static final String taskTodayListUrl = AppConfig.apiBaseUrl + "/api/group/task/student/today/list";
	private static final String taskReviewUrl = AppConfig.apiBaseUrl + "/api/group/task/review";
	private static final String taskHistoryListUrl = AppConfig.apiBaseUrl + "/api/group/task/student/history/list";
	private static final String taskListUrl = AppConfig.apiBaseUrl + "/api/group/task/list";
	private static final String taskTeacherListUrl = AppConfig.apiBaseUrl + "/api/group/task/teacher/list";
	/**
	 * groupTaskCourseUrl is the task path under groups rather than group; getGroupTaskCourse sends
	 * it GetGroupGiftListData, the same request and response types getGroupGifts uses.
	 */
	private static final String groupTaskCourseUrl = AppConfig.apiBaseUrl + "/api/groups/task/course";
	/**
	 * groupTaskUrl and taskUpdateUrl both receive PostNewGroupTaskData as a JSON POST, from
	 * createGroupTask and updateGroupTask.
	 */
	private static final String groupTaskUrl = AppConfig.apiBaseUrl + "/api/group/task";
	private static final String taskUpdateUrl = AppConfig.apiBaseUrl + "/api/group/task/update";
	private static final String taskJoinUrl = AppConfig.apiBaseUrl + "/api/group/task/join";
	private static final String groupCategoriesUrl = AppConfig.apiBaseUrl + "/api/groups/categories";
	private static final String teacherCategoriesUrl = AppConfig.apiBaseUrl + "/api/teacher/categories";
	private static final String taskDeleteUrl = AppConfig.apiBaseUrl + "/api/group/task/delete";
	private static final String couponSelectUrl = AppConfig.apiBaseUrl + "/api/coupon/select";
	private static final String popupsUrl = AppConfig.apiBaseUrl + "/api/popups";
	/**
	 * The four paths below /api/question/answer/ (question group, link question, voice test group,
	 * voice dialog) are each sent a JSON POST, while the base answer path itself gets a non-JSON
	 * POST from answerQuestion.
	 */
	private static final String questionGroupUrl = AppConfig.apiBaseUrl + "/api/question/answer/questionGroup";
	private static final String couponListUrl = AppConfig.apiBaseUrl + "/api/coupon/list";
	private static final String couponMineUrl = AppConfig.apiBaseUrl + "/api/coupon/mine";
	private static final String audioUploadTokenUrl = AppConfig.apiBaseUrl + "/api/file/upload/audio/token";
	private static final String punchCountUrl = AppConfig.apiBaseUrl + "/api/punch/count";
	private static final String punchPushUrl = AppConfig.apiBaseUrl + "/api/punch/push";
	private static final String linkQuestionUrl = AppConfig.apiBaseUrl + "/api/question/answer/linkQuestion";
	/**
	 * voiceTestGroupUrl and voiceDialogUrl receive the same GetSpokenEvaluateReportData and return
	 * the same response type, so the path alone separates the spoken evaluation from the dialog
	 * practice.
	 */
	private static final String voiceTestGroupUrl = AppConfig.apiBaseUrl + "/api/question/answer/voiceTestGroup";
	private static final String voiceDialogUrl = AppConfig.apiBaseUrl + "/api/question/answer/voiceDialog";

	/**
	 * Private so that the only instance comes from getInstance; the object carries no fields, so
	 * the single instance serves only as a shared handle for the request methods.
	 */
	private ApiService() {
	}

	/**
	 * Stays null until the first getInstance call and is never reset afterwards.
	 */
	private static ApiService instance = null;

	/**
	 * Synchronized on the class, so two threads making the first call at the same moment still end
	 * up with one object; every later call also takes the lock before returning the stored
	 * instance.
	 */
	public synchronized static ApiService getInstance() {
		if (instance == null) {
			instance = new ApiService();
		}
		return instance;
	}

	// method: 0 = GET, 1 = POST
	private BaseRequest<BaseResponseData> sendRequest(int method, String url, BaseRequestData data, BaseRequest.BaseResponseListener<? extends BaseResponseData> listener) {
		// The raw BaseRequest constructor lets a listener typed for any BaseResponseData subclass
		// be passed while the result is still declared as BaseRequest<BaseResponseData>; the
		// conversion is unchecked, so the compiler does not match the listener's type to the
		// response at this point.
		BaseRequest<BaseResponseData> request = new BaseRequest(method, url, data, listener);
		// The request is sent before it is returned, so callers never start it themselves; what
		// happens to the reply is up to BaseRequest and the listener, and the returned object is
		// only a handle.
		request.sendRequest();
		return request;
	}

	// method: 0 = GET, 1 = POST
	private BaseJsonRequest<BaseResponseData> sendJsonRequest(int method, String url, BaseJsonRequestData data, BaseRequest.BaseResponseListener<? extends BaseResponseData> listener) {
		// Same shape as sendRequest but for JSON data objects and BaseJsonRequest; every JSON call
		// in this class passes POST as the method.
		BaseJsonRequest<BaseResponseData> request = new BaseJsonRequest(method, url, data, listener);
		request.sendRequest();
		return request;
	}

	// 登录
	public BaseRequest<BaseResponseData> login(DoLoginData loginApi, BaseRequest.BaseResponseListener<DoLoginData.LoginData> listener) {
		// Posts the DoLoginData through the non-JSON helper to the login path; the listener is
		// declared for DoLoginData.LoginData, and the request handle goes back to the caller.
		return sendRequest(1, loginUrl, loginApi, listener);
	}

	// 获得专辑列表
	public BaseRequest<BaseResponseData> getIndexAlbums(GetIndexAlbumData indexApi, BaseRequest.BaseResponseListener<GetIndexAlbumData.IndexAlbumData> listener) {
		// Sent with GET; GetIndexAlbumData is handed to BaseRequest as the request data and the
		// listener expects GetIndexAlbumData.IndexAlbumData.
		return sendRequest(0, indexUrl, indexApi, listener);
	}

	// 获得老师/某个专辑 列表
	public BaseRequest<BaseResponseData> getTeacherAlbums(GetTeacherAlbumData teacherAlbumApi, BaseRequest.BaseResponseListener<GetTeacherAlbumData.AlbumData> listener) {
		return sendRequest(0, teacherAlbumListUrl, teacherAlbumApi, listener);
	}

	// 获得购买专辑列表
	public BaseRequest<BaseResponseData> getAlbumOrders(GetAlbumData albumApi, BaseRequest.BaseResponseListener<GetAlbumData.AlbumData> listener) {
		// Reads the purchased album list with GET; getCollectedAlbums sends the same types to the
		// collection list path.
		return sendRequest(0, albumOrderListUrl, albumApi, listener);
	}

	// 获得收藏专辑列表
	public BaseRequest<BaseResponseData> getCollectedAlbums(GetAlbumData albumApi, BaseRequest.BaseResponseListener<GetAlbumData.AlbumData> listener) {
		// Same request and response types as getAlbumOrders; only the collection list path
		// differs.
		return sendRequest(0, collectionListUrl, albumApi, listener);
	}

	// 获得专辑详情
	public BaseRequest<BaseResponseData> getAlbumDetail(GetAlbumDetailData detailApi, BaseRequest.BaseResponseListener<GetAlbumDetailData.AlbumDetailData> listener) {
		// Read with GET; getAlbumDetailStudy reuses the same data and listener types against the
		// study variant of the path.
		return sendRequest(0, albumDetailUrl, detailApi, listener);
	}

	// 获得专辑详情(学习页)
	public BaseRequest<BaseResponseData> getAlbumDetailStudy(GetAlbumDetailData detailApi, BaseRequest.BaseResponseListener<GetAlbumDetailData.AlbumDetailData> listener) {
		// Identical to getAlbumDetail except for the study path.
		return sendRequest(0, albumDetailStudyUrl, detailApi, listener);
	}

	// 获得已关注老师列表
	public BaseRequest<BaseResponseData> getFollowedTeachers(GetMyFollowedTeacherData followedApi, BaseRequest.BaseResponseListener<GetMyFollowedTeacherData.FollowedTeachersData> listener) {
		// Reads the follow teacher path with GET; the listener expects
		// GetMyFollowedTeacherData.FollowedTeachersData.
		return sendRequest(0, followTeacherUrl, followedApi, listener);
	}

	// 获得课程内容
	public BaseRequest<BaseResponseData> getCourseDetail(GetCourseDetailData courseDetailApi, BaseRequest.BaseResponseListener<GetCourseDetailData.CourseDetailData> listener) {
		// Reads the course content path with GET, whatever the method name suggests; the listener
		// expects GetCourseDetailData.CourseDetailData.
		return sendRequest(0, courseContentUrl, courseDetailApi, listener);
	}

	// 添加新课到专辑
	public BaseRequest<BaseResponseData> addCourseToAlbum(AddCourseToAlbumData addCourseToAlbumData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Sent with GET; deleteCourseFromAlbum takes the same AddCourseToAlbumData type, so the
		// path is the only thing telling add from delete.
		return sendRequest(0, albumCourseAddUrl, addCourseToAlbumData, listener);
	}

	// 收藏专辑
	public BaseRequest<BaseResponseData> collectAlbum(DoCollectAlbumData ayncTaskApi, final BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Sends DoCollectAlbumData with GET to the album copy path; the listener gets only
		// BaseResponseData.
		return sendRequest(0, albumCopyUrl, ayncTaskApi, listener);
	}

	// 删除专辑课程
	public BaseRequest<BaseResponseData> deleteCourseFromAlbum(AddCourseToAlbumData deleteCourseFromAlbumData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Same data type and verb as addCourseToAlbum, aimed at the album course delete path.
		return sendRequest(0, albumCourseDeleteUrl, deleteCourseFromAlbumData, listener);
	}

	// 提交答题
	public BaseRequest<BaseResponseData> answerQuestion(PostAnswerQuestionData addNoteApi, final BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST of one answer to the base question answer path; answerAllQuestions uses
		// the JSON helper for the batch path instead.
		return sendRequest(1, questionAnswerUrl, addNoteApi, listener);
	}

	// 批量提交答题
	public BaseJsonRequest<BaseResponseData> answerAllQuestions(final PostAllAnswerQuesitonData addAllNoteApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// JSON POST of the batch data object; the returned handle is a BaseJsonRequest rather than
		// a BaseRequest, so callers holding it need that type.
		return sendJsonRequest(1, batchAnswerUrl, addAllNoteApi, listener);
	}

	// 添加笔记本
	public BaseJsonRequest<BaseResponseData> addNotebook(DoAddNotebookData addNotebookApi, BaseRequest.BaseResponseListener<DoAddNotebookData.AddNotebookData> listener) {
		// JSON POST to the notebook add path; the listener expects
		// DoAddNotebookData.AddNotebookData, unlike deleteNotebook and restoreNotebook, which get
		// only the base response.
		return sendJsonRequest(1, notebookAddUrl, addNotebookApi, listener);
	}

	// 推送学习结果
	public BaseRequest<BaseResponseData> feedMyResult(FeedMyResultData myResultAckApi, BaseRequest.BaseResponseListener<FeedMyResultData.FeedMyResultResponseData> listener) {
		// Sent with GET to the course feed path; the listener expects
		// FeedMyResultData.FeedMyResultResponseData.
		return sendRequest(0, courseFeedNewUrl, myResultAckApi, listener);
	}

	// 搜索专辑
	public BaseRequest<BaseResponseData> search(DoSearchData searchApi, BaseRequest.BaseResponseListener<DoSearchData.SearchResponseData> listener) {
		// Reads the bare query path with GET; queryHotWords, querySuggest and querySuggestCourse
		// each read a sibling sub-path of it.
		return sendRequest(0, queryUrl, searchApi, listener);
	}

	// 获得镜像课程
	public BaseRequest<BaseResponseData> getMirrorCourse(DoGetMirrorCourseData getMirrorCourseApi, BaseRequest.BaseResponseListener<DoGetMirrorCourseData.MirrorCourseDetailData> listener) {
		// Reads the course mirror path with GET; the listener expects
		// DoGetMirrorCourseData.MirrorCourseDetailData.
		return sendRequest(0, courseMirrorUrl, getMirrorCourseApi, listener);
	}

	// 获得笔记
	public BaseRequest<BaseResponseData> getNotes(DoGetNotesData getNotesApi, BaseRequest.BaseResponseListener<DoGetNotesData.GetNotesData> listener) {
		// Fetches notebook pages with POST, although most list reads in this class use GET.
		return sendRequest(1, notebookPagesUrl, getNotesApi, listener);
	}

	// 获得老师首页
	public BaseRequest<BaseResponseData> getRecommendTeachers(DoGetRecommendTeacherData getRecommendTeacherDataApi, BaseRequest.BaseResponseListener<DoGetRecommendTeacherData.GetRecommendTeacherData> listener) {
		// Reads the teacher index path with GET; getTeacherList sends the same
		// DoGetRecommendTeacherData type and expects the same response type.
		return sendRequest(0, teacherIndexUrl, getRecommendTeacherDataApi, listener);
	}

	// 获得老师列表
	public BaseRequest<BaseResponseData> getTeacherList(DoGetRecommendTeacherData getTeacherDataApi, BaseRequest.BaseResponseListener<DoGetRecommendTeacherData.GetRecommendTeacherData> listener) {
		// Same types as getRecommendTeachers, aimed at the teacher list path.
		return sendRequest(0, teacherListUrl, getTeacherDataApi, listener);
	}

	// 获得消息
	public BaseRequest<BaseResponseData> getTeacherMessages(DoGetTeacherMsgData getTeacherMsgApi, BaseRequest.BaseResponseListener<DoGetTeacherMsgData.GetTeacherMsgData> listener) {
		// Reads the bare teacher path with GET, using DoGetTeacherMsgData.
		return sendRequest(0, teacherUrl, getTeacherMsgApi, listener);
	}

	// 提交正在学习的课程
	public BaseRequest<BaseResponseData> postStudyingCourse(PostStudyingCourseData studyingCourseApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the course studying path; the listener receives only the base response
		// type.
		return sendRequest(1, courseStudyingUrl, studyingCourseApi, listener);
	}

	// 发送短信验证码
	public BaseRequest<BaseResponseData> sendSmsCaptcha(DoSendSMSData sendSMSApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the SMS captcha path; no typed payload comes back.
		return sendRequest(1, smsCaptchaUrl, sendSMSApi, listener);
	}
	
	// 重置密码
	public BaseRequest<BaseResponseData> resetPassword(DoResetPassData resetApi, final BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST of DoResetPassData to the password reset path.
		return sendRequest(1, passResetUrl, resetApi, listener);
	}

	// 注册
	public BaseRequest<BaseResponseData> register(DoRegisteData doRegisteApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the register path; the listener gets only BaseResponseData, unlike
		// login, which has a typed LoginData.
		return sendRequest(1, registerUrl, doRegisteApi, listener);
	}

	// 删除收藏的专辑
	public BaseRequest<BaseResponseData> deleteCollectAlbum(DeleteCollectAlbumData deleteCollectAlbumApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST of DeleteCollectAlbumData to the album delete path.
		return sendRequest(1, albumDeleteUrl, deleteCollectAlbumApi, listener);
	}

	// 专辑内容介绍
	public BaseRequest<BaseResponseData> getAlbumDesc(GetAlbumDescData getDescApi, BaseRequest.BaseResponseListener<GetAlbumDescData.GetAlbumDescReponse> listener) {
		return sendRequest(0, albumDescUrl, getDescApi, listener);
	}

	// 课程内容介绍
	public BaseRequest<BaseResponseData> getCourseDesc(GetCourseDescData getDescApi, BaseRequest.BaseResponseListener<GetCourseDescData.GetCourseDescResponse> listener) {
		// Follows the same GET pattern as getAlbumDesc and getTeacherDesc, each with its own
		// request and response classes.
		return sendRequest(0, courseDescUrl, getDescApi, listener);
	}

	// 出题老师介绍
	public BaseRequest<BaseResponseData> getTeacherDesc(GetTeacherDescData getDescApi, BaseRequest.BaseResponseListener<GetTeacherDescData.GetTeacherDescReponse> listener) {
		return sendRequest(0, teacherDescUrl, getDescApi, listener);
	}

	// 获得相关课程
	public BaseRequest<BaseResponseData> getCourseRelated(GetCourseRelatedData courseRelatedApi, BaseRequest.BaseResponseListener<GetCourseRelatedData.RelatedCourseData> listener) {
		return sendRequest(0, courseRelatedUrl, courseRelatedApi, listener);
	}

	// 获得分类专辑
	public BaseRequest<BaseResponseData> getCategoryAlbums(GetCategoryAlbumData cateApi, BaseRequest.BaseResponseListener<GetCategoryAlbumData.CategoryAlbumData> listener) {
		// Reads the category album path with GET; getCategoryTree reads the category tree path
		// with its own types.
		return sendRequest(0, categoryAlbumUrl, cateApi, listener);
	}

	// 获得分类目录
	public BaseRequest<BaseResponseData> getCategoryTree(GetCategoryTreeData cateApi, BaseRequest.BaseResponseListener<GetCategoryTreeData.CategoryTreeData> listener) {
		return sendRequest(0, categoryTreeUrl, cateApi, listener);
	}

	// 下单
	public BaseRequest<BaseResponseData> getOrder(GetOrderData getOrderApi, BaseRequest.BaseResponseListener<GetOrderData.OrderData> listener) {
		// Non-JSON POST to the shared order path; the listener expects GetOrderData.OrderData, and
		// getOrderResult reads that same path with GET.
		return sendRequest(1, studentOrderUrl, getOrderApi, listener);
	}

	// 调起支付
	public BaseRequest<BaseResponseData> getPayParams(GetPayParamsData payParamsApi, BaseRequest.BaseResponseListener<GetPayParamsData.PayParamsData> listener) {
		// Non-JSON POST to the pay info path; the listener expects GetPayParamsData.PayParamsData.
		return sendRequest(1, payInfoUrl, payParamsApi, listener);
	}

	// 查询订单状态
	public BaseRequest<BaseResponseData> getOrderResult(GetOrderResultData orderResultApi, BaseRequest.BaseResponseListener<GetOrderResultData.OrderResultData> listener) {
		// GET on the same order path that getOrder posts to; the listener expects
		// GetOrderResultData.OrderResultData.
		return sendRequest(0, orderResultUrl, orderResultApi, listener);
	}

	// 提交反馈
	public BaseRequest<BaseResponseData> sendPayFeedback(PayFeedbackData resultFeedbackApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST of PayFeedbackData to the feedback path; getComplaint reads the complaint
		// sub-path of feedback.
		return sendRequest(1, feedbackUrl, resultFeedbackApi, listener);
	}

	// 发送直播赠礼
	public BaseJsonRequest<BaseResponseData> sendLivePresent(PostSendCourseData encouragingApi, BaseRequest.BaseResponseListener<PostSendCourseData.SendCourseData> listener) {
		// JSON POST of PostSendCourseData to the live present path; sendGroupPresent sends the
		// same type to the groups present path.
		return sendJsonRequest(1, livePresentUrl, encouragingApi, listener);
	}

	// 获得我所在的讨论组列表
	public BaseRequest<BaseResponseData> getMineChatroomList(GetMineChatroomListData minePublicGroupMembersApi, BaseRequest.BaseResponseListener<GetMineChatroomListData.MineChatroomListData> listener) {
		// Reads the teacher live list path with GET, using GetMineChatroomListData as the request
		// data.
		return sendRequest(0, teacherLiveListUrl, minePublicGroupMembersApi, listener);
	}

	// 更新讨论组信息
	public BaseJsonRequest<BaseResponseData> updateChatroom(UpdateChatroomData updateChatroomApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// JSON POST of UpdateChatroomData to the bare live path; updateLive posts the same data
		// type to the live update path but expects UpdateChatroomResponse.
		return sendJsonRequest(1, liveUrl, updateChatroomApi, listener);
	}

	// 获取live的推流地址
	public BaseRequest<BaseResponseData> getLiveAddress(GetLiveAddressData getUrlApi, BaseRequest.BaseResponseListener<GetLiveAddressData.LiveAddressResponse> listener) {
		// Reads the live address path with GET; the listener expects
		// GetLiveAddressData.LiveAddressResponse.
		return sendRequest(0, liveAddressUrl, getUrlApi, listener);
	}

	// 删除live
	public BaseRequest<BaseResponseData> deleteLive(DeleteLiveData deleteLiveApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the live delete path, which deleteMyLive also posts to with a different
		// data class.
		return sendRequest(1, liveDeleteUrl, deleteLiveApi, listener);
	}

	// 获取直播间成员列表
	public BaseRequest<BaseResponseData> getLiveMembers(GetLiveMembersData memberApi, BaseRequest.BaseResponseListener<GetGroupMembersData.GroupMemberData> listener) {
		// Reads the live members path with GET; the listener reuses
		// GetGroupMembersData.GroupMemberData, the type getGroupMembers expects.
		return sendRequest(0, liveMembersUrl, memberApi, listener);
	}

	// 禁言直播间单人
	public BaseRequest<BaseResponseData> muteLiveSingle(MuteLiveSingleData muteSingleApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to silence one member; muteAllLive covers the whole room through the live
		// mute path.
		return sendRequest(1, liveMuteSingleUrl, muteSingleApi, listener);
	}

	// 获取直播间赠礼排行榜
	public BaseRequest<BaseResponseData> getLiveRewardRanking(GetLiveRewardRankingData rankApi, BaseRequest.BaseResponseListener<GetLiveRewardRankingData.LiveRewardRankingResponse> listener) {
		// Reads the live reward ranking with GET; getGroupRewardRanking uses identical types.
		return sendRequest(0, liveRewardRankingUrl, rankApi, listener);
	}

	// 获取课程里面直播间赠礼排行榜
	public BaseRequest<BaseResponseData> getGroupRewardRanking(GetLiveRewardRankingData rankApi, BaseRequest.BaseResponseListener<GetLiveRewardRankingData.LiveRewardRankingResponse> listener) {
		// Same data and response types as getLiveRewardRanking, aimed at the groups reward ranking
		// path.
		return sendRequest(0, groupRewardRankingUrl, rankApi, listener);
	}

	// 删除単个笔记
	public BaseRequest<BaseResponseData> deleteNotebook(DeleteNotebookData deleteNotebookApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the notebook delete path; restoreNotebook posts its own data type to
		// the restore path.
		return sendRequest(1, notebookDeleteUrl, deleteNotebookApi, listener);
	}

	// 恢复单个笔记
	public BaseRequest<BaseResponseData> restoreNotebook(RestoreNotebookData restoreNotebookApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		return sendRequest(1, notebookRestoreUrl, restoreNotebookApi, listener);
	}

	// 获取专家下的秘密花园
	public BaseRequest<BaseResponseData> getPrivateAlbum(SecretAlbumData albumApi, BaseRequest.BaseResponseListener<SecretAlbumData.GetSecretAlbumData> listener) {
		// Non-JSON POST to the private album list path; the listener expects
		// SecretAlbumData.GetSecretAlbumData.
		return sendRequest(1, privateAlbumListUrl, albumApi, listener);
	}

	// 输入码进入秘密花园
	public BaseRequest<BaseResponseData> joinPrivateAlbum(final JoinPrivateAlbumData doAlbumApi, final BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST of JoinPrivateAlbumData to the private album join path; only the base
		// response comes back.
		return sendRequest(1, privateAlbumJoinUrl, doAlbumApi, listener);
	}

	// 专题信息
	public BaseRequest<BaseResponseData> getTopicInfo(GetTopicInfoData getTopicInfoApi, BaseRequest.BaseResponseListener<GetTopicInfoData.TopicInfoData> listener) {
		// Reads the project info path with GET, using GetTopicInfoData.
		return sendRequest(0, projectInfoUrl, getTopicInfoApi, listener);
	}

	// 专题下的专辑集合
	public BaseRequest<BaseResponseData> getTopicAlbums(GetTopicAlbumsData getTopicAlbumsApi, BaseRequest.BaseResponseListener<GetTopicAlbumsData.TopicAlbumsData> listener) {
		// Reads the project albums path with GET; the listener expects
		// GetTopicAlbumsData.TopicAlbumsData.
		return sendRequest(0, projectAlbumsUrl, getTopicAlbumsApi, listener);
	}

	// 广告统计
	public BaseRequest<BaseResponseData> clickAd(ClickAdData clickAd, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Sent with GET to the ad click statistics path; none of the four statistics calls expects
		// a typed payload.
		return sendRequest(0, clickAdUrl, clickAd, listener);
	}

	// 点击次数统计
	public BaseRequest<BaseResponseData> clickStatis(ClickStatisData clickStatis, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		return sendRequest(0, clickCountUrl, clickStatis, listener);
	}

	// 点击每日免费按钮统计
	public BaseRequest<BaseResponseData> clickDailyFree(ClickDailyData clickDaily, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Sent with GET using ClickDailyData; clickDailyRecommend sends the same type to the
		// recommend variant.
		return sendRequest(0, clickDailyFreeUrl, clickDaily, listener);
	}

	// 点击每日推荐图片统计
	public BaseRequest<BaseResponseData> clickDailyRecommend(ClickDailyData clickDaily, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Same data type as clickDailyFree, aimed at the daily recommend statistics path.
		return sendRequest(0, clickDailyRecommendUrl, clickDaily, listener);
	}

	// 查看用户信息
	public BaseRequest<BaseResponseData> getStudentProfile(GetStudentProfile profile, BaseRequest.BaseResponseListener<GetStudentProfile.StudentProfileData> listener) {
		// Reads the profile path with GET; postStudentProfile posts to the same path.
		return sendRequest(0, studentProfileUrl, profile, listener);
	}

	// 检查更新
	public BaseRequest<BaseResponseData> checkNewVersion(DoCheckNewVersionData checkNewVersionData, BaseRequest.BaseResponseListener<DoCheckNewVersionData.CheckVersionData> listener) {
		// Reads the version get path with GET; the listener expects
		// DoCheckNewVersionData.CheckVersionData.
		return sendRequest(0, versionGetUrl, checkNewVersionData, listener);
	}

	// 上传devicetoken
	public BaseRequest<BaseResponseData> uploadDevicetoken(UploadDevicetokenData devicetokenData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST of the device token data; only the base response comes back.
		return sendRequest(1, devicetokenUrl, devicetokenData, listener);
	}

	// 修改用户信息
	public BaseRequest<BaseResponseData> postStudentProfile(PostStudentProfile profile, BaseRequest.BaseResponseListener<PostStudentProfile.StudentProfileData> listener) {
		// Non-JSON POST to the profile path that getStudentProfile reads with GET; the response
		// type is PostStudentProfile.StudentProfileData.
		return sendRequest(1, studentProfileUrl, profile, listener);
	}

	// 修改密码
	public BaseRequest<BaseResponseData> changePassword(PostChangePass pass, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the password change path, separate from the reset path resetPassword
		// uses.
		return sendRequest(1, passChangeUrl, pass, listener);
	}

	// 获取学生的订单记录列表
	public BaseRequest<BaseResponseData> getStudentOrders(GetStudentOrder order, BaseRequest.BaseResponseListener<GetStudentOrder.GetStudentOrderData> listener) {
		// Reads the student order list path with GET; the listener expects
		// GetStudentOrder.GetStudentOrderData.
		return sendRequest(0, studentOrderListUrl, order, listener);
	}

	// 第三方登录绑定之前,登录态下
	public BaseRequest<BaseResponseData> bindOauth2(BindOauth2Data bindOauthData, BaseRequest.BaseResponseListener<BindOauth2Data.BindOauth2> listener) {
		// Non-JSON POST to the oauth2 bind path; loginOauth2 posts the same BindOauth2Data type to
		// the oauth2 login path and expects the same BindOauth2 response.
		return sendRequest(1, oauth2BindUrl, bindOauthData, listener);
	}

	// 第三方登录,未登陆态
	public BaseRequest<BaseResponseData> loginOauth2(BindOauth2Data bindOauth2Data, BaseRequest.BaseResponseListener<BindOauth2Data.BindOauth2> listener) {
		// Same data and response types as bindOauth2, aimed at the oauth2 login path.
		return sendRequest(1, oauth2LoginUrl, bindOauth2Data, listener);
	}

	// 手机登录绑定之前,登录态下
	public BaseRequest<BaseResponseData> bindPhone(BindPhoneData bindPhoneData, BaseRequest.BaseResponseListener<BindPhoneData.BindPhone> listener) {
		// Non-JSON POST to the phone bind path; the listener expects BindPhoneData.BindPhone.
		return sendRequest(1, phoneBindUrl, bindPhoneData, listener);
	}

	// 提交渠道来源
	public BaseRequest<BaseResponseData> postChannel(PostChannelData postChannelApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the channel path; only the base response comes back.
		return sendRequest(1, channelUrl, postChannelApi, listener);
	}

	// 兑换
	public BaseRequest<BaseResponseData> exchangeCode(PostExchangeData postExchangeData, BaseRequest.BaseResponseListener<PostExchangeData.ExchangeData> listener) {
		// Sent with GET to the exchange code path; the listener expects
		// PostExchangeData.ExchangeData.
		return sendRequest(0, exchangeCodeUrl, postExchangeData, listener);
	}

	// 刷新token
	public BaseRequest<BaseResponseData> refreshToken(RefreshTokenData token, BaseRequest.BaseResponseListener<RefreshTokenData.RefreshToken> listener) {
		// Sent with GET to the token refresh path; the listener expects
		// RefreshTokenData.RefreshToken.
		return sendRequest(0, tokenRefreshUrl, token, listener);
	}

	// 催更专辑
	public BaseRequest<BaseResponseData> remindAlbum(RemindAlbumData remindAlbumApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the album remind path.
		return sendRequest(1, albumRemindUrl, remindAlbumApi, listener);
	}

	// 删除消息
	public BaseRequest<BaseResponseData> deleteMessage(DeleteMessageData delete, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Sent with GET to the message delete path; the listener gets only the base response.
		return sendRequest(0, messageDeleteUrl, delete, listener);
	}

	// 消息列表
	public BaseRequest<BaseResponseData> getMessageList(GetMessageListData list, BaseRequest.BaseResponseListener<GetMessageListData.MessageListData> listener) {
		// Reads the message list path with GET; the listener expects
		// GetMessageListData.MessageListData.
		return sendRequest(0, messageListUrl, list, listener);
	}

	// 获得课程的评论列表
	public BaseRequest<BaseResponseData> getCourseComments(GetCommentsData comment, BaseRequest.BaseResponseListener<GetCommentsData.CommentData> listener) {
		// Reads the course comments path with GET; getAlbumComments uses the same GetCommentsData
		// and CommentData types.
		return sendRequest(0, courseCommentsUrl, comment, listener);
	}

	// 获得专辑的评论列表
	public BaseRequest<BaseResponseData> getAlbumComments(GetCommentsData comment, BaseRequest.BaseResponseListener<GetCommentsData.CommentData> listener) {
		// Same types as getCourseComments, aimed at the album comments path.
		return sendRequest(0, albumCommentsUrl, comment, listener);
	}

	// 获得闹钟列表
	public BaseRequest<BaseResponseData> getStudentAlert(GetStudentAlertData alertData, BaseRequest.BaseResponseListener<GetStudentAlertData.StudetnAlertData> listener) {
		return sendRequest(0, studentAlertUrl, alertData, listener);
	}

	// 获得老师的讨论组列表
	public BaseRequest<BaseResponseData> getTeacherGroups(GetTeacherGroupsData groups, BaseRequest.BaseResponseListener<GetTeacherGroupsData.TeacherGroupsData> listener) {
		return sendRequest(0, teacherGroupsUrl, groups, listener);
	}

	// 打卡
	public BaseRequest<BaseResponseData> clock(ClockData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST of ClockData to the bare punch path.
		return sendRequest(1, punchUrl, data, listener);
	}

	// 获取讨论组信息
	public BaseRequest<BaseResponseData> getGroupDetail(GetGroupDetailData groupApi, BaseRequest.BaseResponseListener<Group> listener) {
		// Reads the bare groups path with GET; the listener is typed for the Group bean directly
		// rather than a nested response class.
		return sendRequest(0, groupsUrl, groupApi, listener);
	}

	// 获得所有讨论组列表
	public BaseRequest<BaseResponseData> getAllGroups(GetAllGroupsData groupsData, BaseRequest.BaseResponseListener<GetAllGroupsData.AllGroupsData> listener) {
		return sendRequest(0, allGroupsUrl, groupsData, listener);
	}

	// 获得我的讨论组列表
	public BaseRequest<BaseResponseData> getMyGroups(GetMyGroupMessageData groupsData, BaseRequest.BaseResponseListener<GetMyGroupMessageData.MyGroupMessageData> listener) {
		// Reads the mine groups path with GET, using GetMyGroupMessageData; getAllMyGroups reads
		// the all/mine path instead.
		return sendRequest(0, mineGroupsUrl, groupsData, listener);
	}

	// 设置讨论组消息屏蔽
	public BaseRequest<BaseResponseData> setGroupDisturb(SetDisturbData setDtData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the member disturb setting path.
		return sendRequest(1, groupDisturbUrl, setDtData, listener);
	}

	// 退出讨论组
	public BaseRequest<BaseResponseData> quitGroup(QuitGroupData quitGroupData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the groups quit path; only the base response comes back.
		return sendRequest(1, groupQuitUrl, quitGroupData, listener);
	}

	// 获得讨论组成员列表
	public BaseRequest<BaseResponseData> getGroupMembers(GetGroupMembersData memberData, BaseRequest.BaseResponseListener<GetGroupMembersData.GroupMemberData> listener) {
		// Reads the group members path with GET; getLiveMembers expects the same response type.
		return sendRequest(0, groupMembersUrl, memberData, listener);
	}

	// 获得讨论组成员详情
	public BaseRequest<BaseResponseData> getGroupMember(GetGroupMemberData memberData, BaseRequest.BaseResponseListener<GroupMember> listener) {
		// Reads the single member path with GET; the listener is typed for the GroupMember bean.
		return sendRequest(0, groupMemberUrl, memberData, listener);
	}

	// 设置讨论组打卡消息
	public BaseRequest<BaseResponseData> setGroupPunchTime(SetGroupPunchTimeData setPunchData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the groups punch path with SetGroupPunchTimeData.
		return sendRequest(1, groupPunchUrl, setPunchData, listener);
	}

	// 讨论组群发消息
	public BaseRequest<BaseResponseData> pushGroupMail(GroupPushMsgData pushMsgData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST of GroupPushMsgData to the group mail path; pushLiveMail sends the same
		// type to the live mail path.
		return sendRequest(1, groupMailUrl, pushMsgData, listener);
	}

	// 直播间群发消息
	public BaseRequest<BaseResponseData> pushLiveMail(GroupPushMsgData pushMsgData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Same data type as pushGroupMail, aimed at the live mail path.
		return sendRequest(1, liveMailUrl, pushMsgData, listener);
	}

	// 更改讨论组成员呢称
	public BaseRequest<BaseResponseData> changeGroupNickname(ChangeGroupNickData changeData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the member nickname path.
		return sendRequest(1, groupNicknameUrl, changeData, listener);
	}

	// 讨论组礼物列表
	public BaseRequest<BaseResponseData> getGroupGifts(GetGroupGiftListData groupGifts, BaseRequest.BaseResponseListener<GetGroupGiftListData.GroupGiftData> listener) {
		// Reads the group gift path with GET; getGroupTaskCourse uses the same request and
		// response types.
		return sendRequest(0, groupGiftUrl, groupGifts, listener);
	}

	// 获取筛选打过点的学生列表
	public BaseRequest<BaseResponseData> getClockStudents(GetClockStudentData clock, BaseRequest.BaseResponseListener<GetClockStudentData.ClockStudentData> listener) {
		// Reads the punch filter path with GET; the listener expects
		// GetClockStudentData.ClockStudentData.
		return sendRequest(0, punchFilterUrl, clock, listener);
	}

	// 移除讨论组成员
	public BaseRequest<BaseResponseData> removeGroupMember(RemoveMemberData memberData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST of one RemoveMemberData; removeGroupMemberList sends a batch as JSON to
		// the remove list path.
		return sendRequest(1, groupRemoveUrl, memberData, listener);
	}

	// 发送课程赠礼
	public BaseJsonRequest<BaseResponseData> sendGroupPresent(PostSendCourseData encouragingApi, BaseRequest.BaseResponseListener<PostSendCourseData.SendCourseData> listener) {
		// JSON POST to the groups present path; queryGroupPresent reads the same path with GET.
		return sendJsonRequest(1, groupPresentUrl, encouragingApi, listener);
	}

	// 课程里面的音频上传
	public BaseJsonRequest<BaseResponseData> uploadGroupAudio(PostUploadGroupAudioData uploadData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// JSON POST to the class postVoices path; only the base response comes back.
		return sendJsonRequest(1, classVoicesPostUrl, uploadData, listener);
	}

	// 课堂幻灯片上传
	public BaseJsonRequest<BaseResponseData> postClassSlides(PostChangeGroupSlideData postData, BaseRequest.BaseResponseListener<ClassSlides> listener) {
		// JSON POST to the class postSlides path; the listener expects a ClassSlides, the same
		// type getClassSlides returns.
		return sendJsonRequest(1, classSlidesPostUrl, postData, listener);
	}

	// 设置全体禁言
	public BaseRequest<BaseResponseData> disableGroupGagAll(GroupGagAllData gagData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST of GroupGagAllData to the groups disable path.
		return sendRequest(1, groupDisableUrl, gagData, listener);
	}

	// 课程课程状态
	public BaseRequest<BaseResponseData> getGroupStatus(GetGroupStatusData getData, BaseRequest.BaseResponseListener<GroupStatus> listener) {
		// Reads the groups status path with GET; the listener is typed for the GroupStatus bean.
		return sendRequest(0, groupStatusUrl, getData, listener);
	}

	// 获取幻灯片url集合
	public BaseRequest<BaseResponseData> getClassSlides(GetGroupClassSlidesData getData, BaseRequest.BaseResponseListener<ClassSlides> listener) {
		return sendRequest(0, classSlidesGetUrl, getData, listener);
	}

	// 获取单个赠礼
	public BaseRequest<BaseResponseData> queryGroupPresent(QueryGroupPresentData queryData, BaseRequest.BaseResponseListener<Gift> listener) {
		// GET on the same path that sendGroupPresent posts to; the listener is typed for the Gift
		// bean.
		return sendRequest(0, groupPresentQueryUrl, queryData, listener);
	}

	// 开始课堂
	public BaseRequest<BaseResponseData> startClass(GroupClassData classData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Sent with GET; endClass takes the same GroupClassData and only the path differs.
		return sendRequest(0, classStartUrl, classData, listener);
	}

	// 结束课堂
	public BaseRequest<BaseResponseData> endClass(GroupClassData classData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Same data type and verb as startClass, aimed at the class end path.
		return sendRequest(0, classEndUrl, classData, listener);
	}

	// 获得打卡数据
	public BaseRequest<BaseResponseData> getPunchOrder(GetPunchOrderData getPunchOrder, BaseRequest.BaseResponseListener<GetPunchOrderData.PunchOrderData> listener) {
		// Reads the punch order path with GET; the listener expects
		// GetPunchOrderData.PunchOrderData.
		return sendRequest(0, punchOrderUrl, getPunchOrder, listener);
	}

	// 获取打卡列表
	public BaseRequest<BaseResponseData> getMemberPunchList(GetMemberPunchListData clocksData, BaseRequest.BaseResponseListener<GetMemberPunchListData.GetMemberPunchListResponse> listener) {
		// Reads the punch home list path with GET; getGroupPunchList reads the plain punch list
		// path with its own types.
		return sendRequest(0, punchHomeListUrl, clocksData, listener);
	}

	// 获取讨论组打卡列表
	public BaseRequest<BaseResponseData> getGroupPunchList(GetGroupPunchListData clocksData, BaseRequest.BaseResponseListener<GetGroupPunchListData.GetGroupPunchListResponse> listener) {
		return sendRequest(0, punchListUrl, clocksData, listener);
	}

	// 获取讨论组日程安排
	public BaseRequest<BaseResponseData> getGroupSchedule(GetGroupSheduleData getGroupSheduleApi, BaseRequest.BaseResponseListener<GetGroupSheduleData.GroupSheduleData> listener) {
		// Reads the schedule list with GET; saving goes through saveGroupSchedule as JSON and
		// deleting through deleteGroupSchedule as a non-JSON POST.
		return sendRequest(0, scheduleListUrl, getGroupSheduleApi, listener);
	}

	// 在历史记录中删除专辑
	public BaseRequest<BaseResponseData> deleteMyAlbum(DeleteMyAlbumData deleteMyAlbumData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Sent with GET to the album order delete path.
		return sendRequest(0, albumOrderDelUrl, deleteMyAlbumData, listener);
	}

	// 打卡点赞
	public BaseRequest<BaseResponseData> likePunch(PunchLikeData punchLike, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Sent with GET; cancelPunchLike and rejectPunch pass the same PunchLikeData type, so the
		// three differ only by path.
		return sendRequest(0, punchLikeUrl, punchLike, listener);
	}

	// 取消打卡点赞
	public BaseRequest<BaseResponseData> cancelPunchLike(PunchLikeData punchLikeCancel, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Same data type and verb as likePunch, aimed at the like cancel path.
		return sendRequest(0, punchLikeCancelUrl, punchLikeCancel, listener);
	}

	// 打卡打回
	public BaseRequest<BaseResponseData> rejectPunch(PunchLikeData punchLikeCancel, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Same data type and verb as likePunch, aimed at the punch reject path.
		return sendRequest(0, punchRejectUrl, punchLikeCancel, listener);
	}

	// 删除讨论组日程安排
	public BaseRequest<BaseResponseData> deleteGroupSchedule(DeleteGroupScheduleData deleteGroupSheduleApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the schedule delete path.
		return sendRequest(1, scheduleDeleteUrl, deleteGroupSheduleApi, listener);
	}

	// 修改讨论组公告
	public BaseRequest<BaseResponseData> changeGroupNotice(ChangeGroupNoticeData changeGroupNoticeData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the groups notice path.
		return sendRequest(1, groupNoticeUrl, changeGroupNoticeData, listener);
	}

	// 保存讨论组日程安排
	public BaseJsonRequest<BaseResponseData> saveGroupSchedule(final SaveGroupSheduleData saveGroupSheduleData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// JSON POST to the schedule save path, while the list and delete calls for schedules use
		// the non-JSON helper.
		return sendJsonRequest(1, scheduleSaveUrl, saveGroupSheduleData, listener);
	}

	// 获取讨论组全部信息(我的讨论组)
	public BaseRequest<BaseResponseData> getAllMyGroups(GetAllMyGroupsData apiData, BaseRequest.BaseResponseListener<GetAllMyGroupsData.GetAllMyGroupResponse> listener) {
		// Reads the all/mine groups path with GET; the listener expects
		// GetAllMyGroupsData.GetAllMyGroupResponse.
		return sendRequest(0, allMineGroupsUrl, apiData, listener);
	}

	// 专辑读免费课程(试听页)
	public BaseRequest<BaseResponseData> getAlbumFreeCourses(GetAlbumFreeCourseData apiData, BaseRequest.BaseResponseListener<GetAlbumFreeCourseData.AlbumFreeCourseResponseData> listener) {
		// Reads the album free courses path with GET.
		return sendRequest(0, albumFreeCoursesUrl, apiData, listener);
	}

	// 课程目录(学习页)
	public BaseRequest<BaseResponseData> getCourseCatalog(GetCourseCataLogData apiData, BaseRequest.BaseResponseListener<GetCourseCataLogData.CourseCatalogResponseData> listener) {
		// Reads the course catalog path with GET; the listener expects
		// GetCourseCataLogData.CourseCatalogResponseData.
		return sendRequest(0, courseCatalogUrl, apiData, listener);
	}

	// 课程报告(学习页)
	public BaseRequest<BaseResponseData> getNewCourseReport(GetNewCourseReportData apiData, BaseRequest.BaseResponseListener<GetNewCourseReportData.NewCourseReportResponseData> listener) {
		// Reads the new course report path with GET.
		return sendRequest(0, courseReportNewUrl, apiData, listener);
	}

	// 课程页分享签名
	public BaseRequest<BaseResponseData> getCoursepageSign(GetCoursepageSignData signData, BaseRequest.BaseResponseListener<GetCoursepageSignData.CoursepageSignResponseData> listener) {
		// Reads the course page share sign path with GET.
		return sendRequest(0, coursePageShareSignUrl, signData, listener);
	}

	// 搜索热词
	public BaseRequest<BaseResponseData> queryHotWords(QueryHotWordsData apiData, BaseRequest.BaseResponseListener<QueryHotWordsData.QueryHotWordsResponse> listener) {
		// Reads the hot words query path with GET.
		return sendRequest(0, hotWordsUrl, apiData, listener);
	}

	// 搜索建议词
	public BaseRequest<BaseResponseData> querySuggest(QuerySuggestData apiData, BaseRequest.BaseResponseListener<QuerySuggestData.QuerySuggestResponse> listener) {
		// Reads the query suggest path with GET; querySuggestCourse uses the recommend path
		// instead.
		return sendRequest(0, querySuggestUrl, apiData, listener);
	}

	// 搜索推荐课程
	public BaseRequest<BaseResponseData> querySuggestCourse(QuerySuggestCourseData apiData, BaseRequest.BaseResponseListener<QuerySuggestCourseData.QuerySuggestCourseResponse> listener) {
		// Reads the query recommend path with GET, whatever the method name suggests.
		return sendRequest(0, queryRecommendUrl, apiData, listener);
	}

	// 获取用户赠礼收到的赠课(我的赠课)
	public BaseRequest<BaseResponseData> getMineCourseReward(GetMineCourseRewardData mineRewardData, BaseRequest.BaseResponseListener<GetMineCourseRewardData.MineCourseRewardResponse> listener) {
		// Reads the reward mine path with GET; the listener expects
		// GetMineCourseRewardData.MineCourseRewardResponse.
		return sendRequest(0, courseRewardMineUrl, mineRewardData, listener);
	}

	// 获取学生统一订单赠礼(我的赠课)
	public BaseRequest<BaseResponseData> getStudentRewardOrder(GetStudentRewordOrderData studentRewordOrderData, BaseRequest.BaseResponseListener<GetStudentRewordOrderData.StudentRewordOrderResponse> listener) {
		// Reads the order reward union path with GET.
		return sendRequest(0, orderRewardUnionUrl, studentRewordOrderData, listener);
	}

	// 获取赠课列表(我的课程-赠课)
	public BaseRequest<BaseResponseData> getCourseRewardList(GetCourseRewardListData rewardListData, BaseRequest.BaseResponseListener<GetCourseRewardListData.CourseRewardListResponse> listener) {
		// Reads the course reward list path with GET.
		return sendRequest(0, courseRewardListUrl, rewardListData, listener);
	}

	// 获取直播推荐列表
	public BaseRequest<BaseResponseData> getLiveRecommendList(GetLiveRecommedListData apiData, BaseRequest.BaseResponseListener<GetLiveRecommedListData.LiveRecommedListData> listener) {
		// Reads the live list path with GET; the listener expects
		// GetLiveRecommedListData.LiveRecommedListData.
		return sendRequest(0, liveListUrl, apiData, listener);
	}

	// 获取直播详情
	public BaseRequest<BaseResponseData> getLiveDetail(GetLiveDetailData apiData, BaseRequest.BaseResponseListener<GetLiveDetailData.LiveDetailData> listener) {
		// GET on the bare live path, the same string updateChatroom posts to.
		return sendRequest(0, liveDetailUrl, apiData, listener);
	}

	// 获取我的直播
	public BaseRequest<BaseResponseData> getMyLives(GetMyLiveData apiData, BaseRequest.BaseResponseListener<GetMyLiveData.MyLiveListData> listener) {
		// Reads the student live list path with GET.
		return sendRequest(0, liveStudentListUrl, apiData, listener);
	}

	// 删除自己的直播
	public BaseRequest<BaseResponseData> deleteMyLive(DeleteMyLiveData apiData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the shared live delete path.
		return sendRequest(1, liveDeleteMineUrl, apiData, listener);
	}

	// 提醒直播间开始
	public BaseRequest<BaseResponseData> remindLive(LiveRemindData remindData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the live remind path.
		return sendRequest(1, liveRemindUrl, remindData, listener);
	}

	// 获取举报原因
	public BaseRequest<BaseResponseData> getComplaint(GetComplaintData apiData, BaseRequest.BaseResponseListener<GetComplaintData.ComplaintData> listener) {
		// Reads the feedback complaint path with GET.
		return sendRequest(0, complaintUrl, apiData, listener);
	}

	// 获取直播分类
	public BaseRequest<BaseResponseData> getLiveCategories(GetLiveCategoriesData apiData, BaseRequest.BaseResponseListener<GetLiveCategoriesData.LiveCategoriesData> listener) {
		return sendRequest(0, liveCategoriesUrl, apiData, listener);
	}

	// 更新直播信息
	public BaseJsonRequest<BaseResponseData> updateLive(UpdateChatroomData apiData, BaseRequest.BaseResponseListener<UpdateChatroomData.UpdateChatroomResponse> listener) {
		// JSON POST of UpdateChatroomData to the live update path; the listener expects
		// UpdateChatroomResponse, unlike updateChatroom.
		return sendJsonRequest(1, liveUpdateUrl, apiData, listener);
	}

	// 禁言整个直播间
	public BaseRequest<BaseResponseData> muteAllLive(LiveMuteAllData apiData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the live mute path.
		return sendRequest(1, liveMuteUrl, apiData, listener);
	}

	// 获取试学入口
	public BaseRequest<BaseResponseData> getTryStudyEntrance(GetTryStudyEntrenceData apiData, BaseRequest.BaseResponseListener<GetTryStudyEntrenceData.TryStudyEntrenceData> listener) {
		// Reads the bare package path with GET.
		return sendRequest(0, packageUrl, apiData, listener);
	}

	// 获取试学课程
	public BaseRequest<BaseResponseData> getTryStudy(GetTryStudyData apiData, BaseRequest.BaseResponseListener<GetTryStudyData.TryStudyData> listener) {
		// Reads the package free course path with GET.
		return sendRequest(0, packageFreeCourseUrl, apiData, listener);
	}

	// 获取捎课记录列表
	public BaseRequest<BaseResponseData> getGiveShareRecords(GetGiveShareRecordListData apiData, BaseRequest.BaseResponseListener<GetGiveShareRecordListData.GiveShareRecordListData> listener) {
		// Reads the share free list path with GET.
		return sendRequest(0, shareFreeListUrl, apiData, listener);
	}

	// 获取捎课记录详情
	public BaseRequest<BaseResponseData> getGiveShareRecordDetail(GetGiveShareRecordDetailData apiData, BaseRequest.BaseResponseListener<GetGiveShareRecordListData.GiveShareRecordListData.DataBean> listener) {
		// Reads the share free path with GET; the listener is typed for the DataBean nested inside
		// the record list response class.
		return sendRequest(0, shareFreeUrl, apiData, listener);
	}

	// 获取直播消息
	public BaseRequest<BaseResponseData> getLiveMessages(GetLiveMsgData apiData, BaseRequest.BaseResponseListener<GetLiveMsgData.LiveMsgResponseData> listener) {
		// Reads the live msg path with GET.
		return sendRequest(0, liveMsgUrl, apiData, listener);
	}

	// 请帖编辑
	public BaseRequest<BaseResponseData> getGiveShareQuote(GetGiveShareQuoteData apiData, BaseRequest.BaseResponseListener<GetGiveShareQuoteData.GiveShareQuoteData> listener) {
		// Reads the share free quote path with GET.
		return sendRequest(0, shareFreeQuoteUrl, apiData, listener);
	}

	// 获取赠课的csID
	public BaseRequest<BaseResponseData> getGiveShareMessageId(GetGiveShareMessageIdData apiData, BaseRequest.BaseResponseListener<GetGiveShareMessageIdData.GiveShareMessageIdData> listener) {
		// Non-JSON POST to the share free present path; the listener expects
		// GetGiveShareMessageIdData.GiveShareMessageIdData.
		return sendRequest(1, shareFreePresentUrl, apiData, listener);
	}

	// 批量踢出群成员
	public BaseJsonRequest<BaseResponseData> removeGroupMemberList(PostRemoveGroupMemberData apiData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// JSON POST of the batch to the groups remove list path.
		return sendJsonRequest(1, groupRemoveListUrl, apiData, listener);
	}

	// 获取课程的任务列表
	public BaseRequest<BaseResponseData> getGroupTasks(GetGroupTasksData apiData, BaseRequest.BaseResponseListener<GetGroupTasksData.GetGroupTasksResponse> listener) {
		// Reads the teacher task list path with GET.
		return sendRequest(0, taskTeacherListUrl, apiData, listener);
	}

	// 获取课程任务
	public BaseRequest<BaseResponseData> getGroupTaskCourse(GetGroupGiftListData apiData, BaseRequest.BaseResponseListener<GetGroupGiftListData.GroupGiftData> listener) {
		// Reads the groups task course path with GET, using the gift list request and response
		// types.
		return sendRequest(0, groupTaskCourseUrl, apiData, listener);
	}

	//获取今日任务列表
	public BaseRequest<BaseResponseData> getStudentTodayTasks(GetStudentTaskListData apiData, BaseRequest.BaseResponseListener<GetStudentTaskListData.GiveStudentTaskListData> listener) {
		return sendRequest(0, taskTodayListUrl, apiData, listener);
	}

	//获取历史任务列表
	public BaseRequest<BaseResponseData> getStudentTaskHistory(GetStudentTaskListHistoryData apiData, BaseRequest.BaseResponseListener<GetStudentTaskListData.GiveStudentTaskListData> listener) {
		// Reads the history task list path with GET; the listener uses the same response type as
		// getStudentTodayTasks.
		return sendRequest(0, taskHistoryListUrl, apiData, listener);
	}

	// 创建任务
	public BaseJsonRequest<BaseResponseData> createGroupTask(PostNewGroupTaskData dataApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// JSON POST to the bare group task path; updateGroupTask posts the same type to the update
		// path.
		return sendJsonRequest(1, groupTaskUrl, dataApi, listener);
	}

	// 任务编辑
	public BaseJsonRequest<BaseResponseData> updateGroupTask(PostNewGroupTaskData dataApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Same data type and verb as createGroupTask, aimed at the task update path.
		return sendJsonRequest(1, taskUpdateUrl, dataApi, listener);
	}

	// 学生加入任务
	public BaseRequest<BaseResponseData> joinGroupTask(JoinGroupTaskData dataApi, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the task join path.
		return sendRequest(1, taskJoinUrl, dataApi, listener);
	}

	// 讨论组分类
	public BaseRequest<BaseResponseData> getGroupCategories(GetGroupsCategoriesData dataApi, BaseRequest.BaseResponseListener<GetGroupsCategoriesData.GroupCategoryResponseData> listener) {
		return sendRequest(0, groupCategoriesUrl, dataApi, listener);
	}

	// 老师分类
	public BaseRequest<BaseResponseData> getTeacherCategories(GetTeacherCategoriesData dataApi, BaseRequest.BaseResponseListener<GetTeacherCategoriesData.TeacherCategoryResponseData> listener) {
		return sendRequest(0, teacherCategoriesUrl, dataApi, listener);
	}

	//删除任务
	public BaseRequest<BaseResponseData> deleteGroupTask(DeleteGroupTaskData taskData, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the task delete path.
		return sendRequest(1, taskDeleteUrl, taskData, listener);
	}

	// 获取首页弹窗
	public BaseRequest<BaseResponseData> getEventInfo(final EventInforData eventInforData, final BaseRequest.BaseResponseListener<EventInforData.EventInforBean> listener) {
		// Reads the popups path with GET; the listener expects EventInforData.EventInforBean.
		return sendRequest(0, popupsUrl, eventInforData, listener);
	}

	// 获取批改任务
	public BaseRequest<BaseResponseData> getStudentTaskReview(GetStudentTaskReviewData reviewData, BaseRequest.BaseResponseListener<GetStudentTaskReviewData.GiveStudentTaskReviewData> listener) {
		// Reads the task review path with GET.
		return sendRequest(0, taskReviewUrl, reviewData, listener);
	}

	// 获取题目组
	public BaseJsonRequest<BaseResponseData> getQuestionGroup(GetQuestionGroupData dataApi, BaseRequest.BaseResponseListener<GetQuestionGroupData.GetQuestionGroupReportResponse> listener) {
		// Fetches the question group with a JSON POST rather than a GET.
		return sendJsonRequest(1, questionGroupUrl, dataApi, listener);
	}

	//我的优惠券
	public BaseRequest<BaseResponseData> getMyCoupons(GetMyCouponsRequest dataApi, BaseRequest.BaseResponseListener<GetMyCouponsRequest.MyCouponResponse> listener) {
		return sendRequest(0, couponMineUrl, dataApi, listener);
	}

	//使用上的优惠券的课程
	public BaseRequest<BaseResponseData> getCouponCourses(GetCouponCourseRequest dataApi, BaseRequest.BaseResponseListener<GetCouponCourseRequest.CouponListResponse> listener) {
		return sendRequest(0, couponListUrl, dataApi, listener);
	}

	//成功页获取可用优惠券列表
	public BaseRequest<BaseResponseData> getPayCouponList(GetPayCouponListData dataApi, BaseRequest.BaseResponseListener<GetPayCouponListData.GivePayCouponListData> listener) {
		return sendRequest(0, couponSelectUrl, dataApi, listener);
	}

	//获取上传token
	public BaseRequest<BaseResponseData> getUploadToken(GetUploadTokenData dataApi, BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData> listener) {
		// Reads the audio upload token path with GET; the listener expects
		// GetUploadTokenData.UploadTokenData.
		return sendRequest(0, audioUploadTokenUrl, dataApi, listener);
	}

	// 获得打卡统计数据
	public BaseRequest<BaseResponseData> getPunchStatistics(GetPunchStatisticsData getPunchData, BaseRequest.BaseResponseListener<GetPunchStatisticsData.GetPunchStatisticsResponse> listener) {
		// Reads the punch count path with GET.
		return sendRequest(0, punchCountUrl, getPunchData, listener);
	}

	//打卡push
	public BaseRequest<BaseResponseData> pushPunch(GetPunchPushData data, BaseRequest.BaseResponseListener<BaseResponseData> listener) {
		// Non-JSON POST to the punch push path, the only punch sub-path sent with POST.
		return sendRequest(1, punchPushUrl, data, listener);
	}

	//提交题组接口
	public BaseJsonRequest<BaseResponseData> linkQuestionAnswer(PostLinkQuestionAnswerData data, BaseRequest.BaseResponseListener<PostLinkQuestionAnswerData.LinkQuestionAnswerResponseData> listenner) {
		// JSON POST to the link question path; the listener parameter is handed on exactly like
		// the others.
		return sendJsonRequest(1, linkQuestionUrl, data, listenner);
	}

	//语音评测
	public BaseJsonRequest<BaseResponseData> getSpokenEvaluateReport(GetSpokenEvaluateReportData data, BaseRequest.BaseResponseListener<GetSpokenEvaluateReportData.GetSpokenEvaluateReportResponse> listener) {
		// JSON POST to the voice test group path; getVoiceDialog uses the same types.
		return sendJsonRequest(1, voiceTestGroupUrl, data, listener);
	}

	//情景对话练习
	public BaseJsonRequest<BaseResponseData> getVoiceDialog(GetSpokenEvaluateReportData data, BaseRequest.BaseResponseListener<GetSpokenEvaluateReportData.GetSpokenEvaluateReportResponse> listener) {
		// Same data and response types as getSpokenEvaluateReport, aimed at the voice dialog path.
		return sendJsonRequest(1, voiceDialogUrl, data, listener);
	}
}
