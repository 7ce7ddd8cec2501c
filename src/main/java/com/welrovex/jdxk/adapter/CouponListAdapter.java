/*
 * Lists the coupons for one status tab fixed at construction: unused coupons show an action
 * button, while used and expired ones show a status stamp instead. The adapter starts empty and
 * shows rows only after setCoupons. Each row shows the price converted from cents, the title, the
 * description and the validity range.
 */
package com.welrovex.jdxk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.bean.Coupon;
import com.welrovex.jdxk.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CouponListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Values other than 0, 1 and 2 match no branch in getView, so the button and stamp keep their
     * inflated or recycled visibility.
     */
    private int status;//0未使用 1已使用 2已过期
    private ArrayList<Coupon> coupons;

    /**
     * One formatter per adapter, used for both ends of the date range.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    public CouponListAdapter(Context context, int status) {
        this.context = context;
        this.status = status;
        this.coupons = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return this.coupons.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        return this.coupons.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CouponViewHolder holder;
        if (view == null) {
            holder = new CouponViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_list_coupon, null);

            holder.priceView = (TextView) view.findViewById(R.id.isc_tv_price);
            holder.titleView = (TextView) view.findViewById(R.id.isc_tv_coupon_title);
            holder.dateView = (TextView) view.findViewById(R.id.isc_tv_coupon_date);
            holder.actionButton = (TextView) view.findViewById(R.id.text_btn);
            holder.statusView = (ImageView) view.findViewById(R.id.image_coupon_status);
            holder.descView = (TextView) view.findViewById(R.id.isc_tv_coupon_des);

            view.setTag(holder);
        } else {
            holder = (CouponViewHolder) view.getTag();
        }

        Coupon item = coupons.get(i);

        // Price is stored in cents; for example 1250 becomes 12.5, and its string form is passed
        // to trimTrailingZeros.
        double price = item.price / 100.0;
        holder.priceView.setText(CommonUtils.trimTrailingZeros("" + price));
        holder.descView.setText(item.description);

        holder.titleView.setText(item.title);
        // Both dates are epoch milliseconds, joined by a hyphen with no spaces.
        holder.dateView.setText(dateFormat.format(new Date(item.startDate)) + "-" + dateFormat.format(new Date(item.endDate)));

        if (this.status == 0) {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.statusView.setVisibility(View.GONE);
        } else if (this.status == 1) {
            holder.actionButton.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setImageResource(R.drawable.icon_coupon_inuse);
        } else if (this.status == 2) {
            holder.actionButton.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setImageResource(R.drawable.icon_coupon_invalid);
        }

        return view;
    }

    public void setCoupons(ArrayList<Coupon> coupons) {
        // A null list is ignored and the current rows stay.
        if (coupons != null) {
            this.coupons.clear();
            this.coupons.addAll(coupons);
            notifyDataSetChanged();
        }
    }

    private class CouponViewHolder {
        private TextView priceView;
        private TextView titleView;
        private TextView dateView;
        private TextView actionButton;
        private ImageView statusView;
        private TextView descView;
    }
}
