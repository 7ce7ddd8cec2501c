package com.welrovex.jdxk.adapter;

import android.view.View;

/**
 * HangGroup回调接口
 */
public interface HangGroupCallback {
    /**
     * Get hang item type.
     * @param groupPosition Group item position.
     * @param childPosition Child item position.
     */
    int getHangItemType(int groupPosition, int childPosition);

    /**
     * Update HangView
     * @param convertView The hang view.
     * @param groupPosition The group position of this hang view.
     * @param childPosition The child position of this hang view.
     * @param height The height of this hang view.
     */
    void updateHangView(View convertView, int groupPosition, int childPosition, int height);

    /**
     * Set hang group offset according to group position.
     * @param groupPosition Group position.
     * @param offset Offset to be set.
     * @param offsetX Horizontal offset.
     */
    void setHangOffset(int groupPosition, int offset, float offsetX);

    /**
     * Get hang group type.
     * @param groupPosition Group item position.
     */
    int getHangGroupType(int groupPosition);
}
