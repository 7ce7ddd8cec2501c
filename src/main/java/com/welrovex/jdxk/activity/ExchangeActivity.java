/*
 * Redeems a code the user types and lists what it unlocked. A button click checks that the field
 * is not empty, shows a loading dialog and sends the code through ApiService. The response
 * listener refills the albums, courses and coupon fields, posts footer text updates, and then
 * sends message 101 or 102 to the weak handler for handleMessage. handleMessage dismisses the
 * dialog and either toasts the error or calls showExchangedItems. That method rebuilds the
 * adapter's rows and reports each album and course to MyCourseFragment, and tapping a row opens
 * its album, course or coupon screen.
 */
package com.welrovex.jdxk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.jdxk.MessageCallback;
import com.welrovex.jdxk.R;
import com.welrovex.jdxk.WeakHandlers;
import com.welrovex.jdxk.activity.base.BaseActivity;
import com.welrovex.jdxk.activity.course.AlbumActivity;
import com.welrovex.jdxk.activity.course.CourseActivity;
import com.welrovex.jdxk.adapter.GoodsListAdapter;
import com.welrovex.jdxk.bean.Album;
import com.welrovex.jdxk.bean.Coupon;
import com.welrovex.jdxk.bean.Course;
import com.welrovex.jdxk.fragment.MyCourseFragment;
import com.welrovex.jdxk.manager.ApiService;
import com.welrovex.jdxk.net.BaseRequest;
import com.welrovex.jdxk.net.BaseRequestData;
import com.welrovex.jdxk.net.BaseResponse;
import com.welrovex.jdxk.net.data.PostExchangeData;
import com.welrovex.jdxk.utils.ToastHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ExchangeActivity extends BaseActivity implements MessageCallback{
    private EditText codeEditText;
    private Button exchangeButton;
    private LinearLayout exchangeLayout;
    private ListView listView;
    private GoodsListAdapter adapter;
    private TextView successText;
    private ArrayList<Album> albums;
    private ArrayList<Course> courses;
    private Coupon coupon;
    /**
     * The request listener routes its work through this handler; handleMessage acts only on what
     * codes 101 and 102.
     */
    private WeakHandlers.WeakHandler handler = new WeakHandlers.WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        // The dialog from showLoading is dismissed before either branch, so success and failure
        // both close it; any other what code also closes it but does nothing else.
        loadingDialog.dismiss();
        switch (msg.what) {
            case 101://兑换成功
                showExchangedItems();
                break;
            case 102://兑换失败
                ToastHelper.showToast(this, (String) msg.obj);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingTag = "优惠码兑换页";
        setContentView(R.layout.activity_exchange);
        initViews();

        // These lists are created once and reused: the response listener clears and refills them
        // instead of replacing them, so the references never change.
        albums = new ArrayList<>();
        courses = new ArrayList<>();

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // This fires once, 200 ms after onCreate. The task cancels the Timer after it runs.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                imm.showSoftInput(codeEditText, 0);
            }
        }, 200);
    }

    private void showExchangedItems() {
        // The field is emptied for the next code. exchangeLayout is made visible on the first
        // success and is never hidden again here.
        codeEditText.setText("");
        exchangeLayout.setVisibility(View.VISIBLE);

        // Rows are ordered albums, then courses, then the coupon. For example, 2 albums, 1 course
        // and a coupon give 4 rows, indexes 0 to 3, with the coupon at index 3.
        ArrayList<Object> objs = new ArrayList<>();
        if (albums != null) {
            objs.addAll(albums);
        }
        if (courses != null) {
            objs.addAll(courses);
        }
        // The coupon is null unless the latest successful response carries one.
        if (coupon != null) {
            objs.add(coupon);
        }
        adapter.setItems(objs);

        // Each album and course id goes to MyCourseFragment's static callbacks; the coupon is not
        // reported there.
        if (albums != null) {
            for (int i = 0; i < albums.size(); i++) {
                MyCourseFragment.onAlbumBought(albums.get(i).id);
            }
        }
        if (courses != null) {
            for (int i = 0; i < courses.size(); i++) {
                MyCourseFragment.onCoursePurchased(courses.get(i).id);
            }
        }
    }

    private void initViews() {
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("优惠码兑换");

        codeEditText = (EditText) findViewById(R.id.edit_exchange);
        exchangeButton = (Button) findViewById(R.id.exchange);
        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or zero-length text shows a prompt toast and sends nothing. Any other
                // text, including only spaces, is sent unchanged.
                if (codeEditText.getText() == null || codeEditText.getText().toString().length() <= 0) {
                    ToastHelper.showToast(ExchangeActivity.this, "请输入兑换码");
                } else {
                    showPermissionDialog(codeEditText.getText().toString());
                }
            }
        });
        exchangeLayout = (LinearLayout) findViewById(R.id.exchange_layout);
        listView = (ListView) findViewById(R.id.listview);
        adapter = new GoodsListAdapter(this);
        listView.setAdapter(adapter);

        // The footer holds successText, which the response listener recolours and relabels. The
        // view is inflated without a parent, so AbsListView params are set here to lay it out at
        // full width.
        View footer = LayoutInflater.from(this).inflate(R.layout.footer_exchange, null);
        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        successText = (TextView) footer.findViewById(R.id.text_exchange_success);
        listView.addFooterView(footer);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Footer rows fall outside the adapter's range. With no headers and 4 items, the
                // footer sits at position 4; onPosition 4 equals getCount, so the click is
                // ignored.
                int onPosition = position - listView.getHeaderViewsCount();
                if (onPosition >= 0 && onPosition < adapter.getCount()) {
                    Object object = adapter.getItem(onPosition);
                    if (object instanceof Album) {
                        Album album = (Album) object;
                        Intent intent = new Intent(ExchangeActivity.this, AlbumActivity.class);
                        intent.putExtra("albumId", album.id);
                        intent.putExtra("album", album);
                        startActivity(intent);
                    } else if (object instanceof Course) {
                        Course course = (Course) object;
                        Intent intent = new Intent(ExchangeActivity.this, CourseActivity.class);
                        intent.putExtra("courseId", course.id);
                        intent.putExtra("course", course);
                        startActivity(intent);
                    } else if (object instanceof  Coupon) {
                        Coupon coupon = (Coupon) object;
                        Intent intent = new Intent(ExchangeActivity.this, CouponCoursesActivity.class);
                        intent.putExtra("couponId", coupon.id);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    private void showPermissionDialog(final String code) {
        // The analytics event is logged on every attempt, before the loading dialog and the
        // request.
        MobclickAgent.onEvent(ExchangeActivity.this, "MyInfo_redeem_redeem");
        showLoading();

        PostExchangeData data = new PostExchangeData();
        data.code = code;
        // The request is registered through BaseActivity's addRequest. The listener hands its
        // results to handler instead of changing the list itself.
        addRequest(ApiService.getInstance().exchangeCode(data, new BaseRequest.BaseResponseListener<PostExchangeData.ExchangeData>() {
            @Override
            public void onResponse(BaseRequestData d, int statusCode, String obj, BaseResponse<PostExchangeData.ExchangeData> response) {
                // Success needs status 0 and at least one non-null album list, course list or
                // coupon. Status 0 with all three null takes the failure branch. Because the
                // status test comes first, response.data is read only when the status is 0.
                if (statusCode == 0 && (response.data.albumList != null || response.data.courseList != null || response.data.couponResult != null)) {
                    // Albums, courses and the coupon hold only the latest exchange.
                    albums.clear();
                    courses.clear();
                    coupon = null;
                    // An empty array still passes the check above, but it adds nothing here and
                    // leaves the footer text unchanged.
                    if (response.data.albumList != null && response.data.albumList.length > 0) {
                        Album[] list = response.data.albumList;
                        for (int i = 0; i < list.length; i++) {
                            albums.add(list[i]);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                successText.setTextColor(getResources().getColor(R.color.selected));
                                successText.setText("兑换内容已添加到已购课程");
                            }
                        });
                    }
                    if (response.data.courseList != null && response.data.courseList.length > 0) {
                        Course[] list = response.data.courseList;
                        for (int i = 0; i < list.length; i++) {
                            courses.add(list[i]);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                successText.setTextColor(getResources().getColor(R.color.selected));
                                successText.setText("兑换内容已添加到已购课程");
                            }
                        });
                    }
                    // All runnables go to the same handler in order. When albums and a coupon both
                    // come back, the coupon's grey text is posted last and is what stays on
                    // screen.
                    if (response.data.couponResult != null) {
                        coupon = response.data.couponResult;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                successText.setTextColor(Color.parseColor("#999999"));
                                successText.setText("兑换内容已添加到我的优惠");
                            }
                        });
                    }

                    // This message is queued after the posts, so showExchangedItems runs after the
                    // footer text is set and with the lists already refilled.
                    handler.sendEmptyMessage(101);
                } else {
                    // A null or empty server text is replaced with a default failure message, so
                    // handleMessage always gets a string to toast.
                    if (obj == null || obj.length() <= 0) {
                        obj = "兑换失败";
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = 102;
                    msg.obj = obj;
                    handler.sendMessage(msg);
                }
            }
        }));
    }

    /**
     * Shows BaseActivity's loadingDialog, centred, with an in-progress label. handleMessage is
     * where it is dismissed.
     */
    public void showLoading() {
        loadingDialog.show("兑换中...");
        loadingDialog.setGravity(Gravity.CENTER);
    }
}
