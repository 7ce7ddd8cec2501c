/*
 * Binds entries from the pay-coupon list response to rows that show title, validity dates, price,
 * description and a check icon. Row views are reused through a holder kept in the view's tag, and
 * items come from the DataListAdapter base through getItem.
 */
package com.welrovex.jdxk.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.net.data.GetPayCouponListData;
import com.welrovex.jdxk.utils.CalendarUtils;

public class PayCouponAdapter extends DataListAdapter<GetPayCouponListData.GivePayCouponListData.CouponResultListBean> {
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GetPayCouponListData.GivePayCouponListData.CouponResultListBean item = getItem(position);

        CouponHolder holder;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_select_coupon, null);
            holder = new CouponHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CouponHolder) convertView.getTag();
        }


        holder.titleText.setText(item.title);
        // Start and end dates are each formatted as year.month.day and joined by a hyphen.
        holder.dateText.setText(CalendarUtils.formatTime(item.startDate,"yyyy.MM.dd")+"-"+
                                        CalendarUtils.formatTime(item.endDate,"yyyy.MM.dd"));

        // The price is divided by 100 for display. When it is an exact multiple of 100, the
        // quotient is cast to int so it prints as a whole number (2000 shows 20); any other value
        // shows the raw quotient.
        if (item.price % 100 == 0) {
            holder.priceText.setText(String.valueOf((int) (item.price / 100)));
        } else {
            holder.priceText.setText(String.valueOf(item.price /100));
        }
        holder.descriptionText.setText(item.description);

        // Both branches set an image, so a reused row never keeps the previous coupon's check
        // state.
        if (item.isCheck) {
            holder.checkIcon.setImageResource(R.drawable.coupon_check);
        } else {
            holder.checkIcon.setImageResource(R.drawable.coupon_uncheck);
        }

        return convertView;
    }

    /**
     * Looks up the five child views once, when a row is inflated, so later binds only set values.
     */
    public static class CouponHolder {
        public TextView titleText;
        public TextView dateText;
        public TextView priceText;
        public TextView descriptionText;
        public ImageView checkIcon;

        public CouponHolder(View convertView) {
            titleText = (TextView) convertView.findViewById(R.id.isc_tv_coupon_title);
            dateText = (TextView) convertView.findViewById(R.id.isc_tv_coupon_date);
            priceText = (TextView) convertView.findViewById(R.id.isc_tv_price);
            descriptionText = (TextView) convertView.findViewById(R.id.isc_tv_coupon_des);
            checkIcon = (ImageView) convertView.findViewById(R.id.isc_iv_coupon_check);
        }
    }
}
