/*
 * Wraps one FlipCardView in a FrameLayout, giving it the cards and the click listener. The align
 * string sets its placement: "right" and "center" are mapped explicitly, and any other value,
 * including null, falls back to left alignment.
 */
package com.welrovex.jdxk.compoent.compoentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.welrovex.jdxk.compoent.bean.FlipCard;
import com.welrovex.jdxk.compoent.widget.answertext.FlipCardView;

import java.util.ArrayList;

public class FlipCardLayout extends FrameLayout {

	ArrayList<FlipCard> cards;
	private FlipCardView flipCardView;

	public FlipCardLayout(Context context, ArrayList<FlipCard> cards, FlipCardView.OnFlipCardClickListener tagClickListener, String align) {
		this(context, null, cards, tagClickListener, align);
	}

	public FlipCardLayout(Context context, AttributeSet attrs, ArrayList<FlipCard> cards, FlipCardView.OnFlipCardClickListener tagClickListener, String align) {
		super(context, attrs);
		this.cards = cards;

		flipCardView = new FlipCardView(context);
		if ("right".equals(align)) {
			flipCardView.setGravity(Gravity.RIGHT);
		} else if ("center".equals(align)) {
			flipCardView.setAlign(Gravity.CENTER);
		} else {
			flipCardView.setAlign(Gravity.LEFT);
		}
		flipCardView.setTags(cards);
		flipCardView.setOnTagClickListener(tagClickListener);
		addView(flipCardView);
	}
}
