/*
 * Lays out FlipCard objects as a flowing group of FilpCardItemView cards, each child tagged with
 * its card so listeners get the card back from the tapped view. The cards list and the children
 * are changed together by addCard and replaceCards, keeping them in the same order. Clicks and
 * long clicks are forwarded to a single OnFlipCardClickListener, always with a null TextView
 * argument.
 */
package com.welrovex.jdxk.compoent.widget.answertext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.welrovex.jdxk.R;
import com.welrovex.jdxk.compoent.bean.FlipCard;

import java.util.ArrayList;
import java.util.List;

public class FlipCardView extends FlowLayout {

    private OnFlipCardClickListener onTagClickListener;
    /**
     * Mirrors the card children in insertion order; getTags returns this same list.
     */
    private final List<FlipCard> cards = new ArrayList();

    public FlipCardView(Context context) {
        super(context);
        init();
    }

    public FlipCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlipCardView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
        init();
    }

    private void init() {
    }

    /**
     * Forwards to the FlowLayout gravity setter, which controls where cards sit within the layout.
     */
    public void setAlign(int gravity){
        setGravity(gravity);
    }

    private void addCardView(final FlipCard card,boolean needAnim) {

        final FilpCardItemView filpCardItemView = new FilpCardItemView(getContext());
        filpCardItemView.setText(card.getContent());
        filpCardItemView.setTag(card);
        // The dip dimension is truncated to int first, so with 3px per dip this is 15 and each
        // card gets 30px left and top margins.
        int spacing = (int) this.getResources().getDimension(R.dimen.size_1dip) * 5;

        filpCardItemView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(v instanceof FilpCardItemView){
                        FlipCard filpCard = (FlipCard) v.getTag();
                        if (onTagClickListener != null) {
                            onTagClickListener.onCardClick(null, filpCard);
                        }
                }
            }
        });
        filpCardItemView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false even after notifying the listener, so the press is not consumed
                // and the click listener also fires when the finger is lifted.
                if((v instanceof FilpCardItemView)){
                    FlipCard filpCard = (FlipCard) v.getTag();
                    if(onTagClickListener!=null){
                        onTagClickListener.onCardLongClick(null,filpCard);
                    }
                }
                return false;
            }
        });

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin =spacing*2;
        layoutParams.topMargin =spacing*2;
        filpCardItemView.setLayoutParams(layoutParams);
        this.addView(filpCardItemView, layoutParams);
    }

    /**
     * Appends to the list and to the children so both keep the same index for a card.
     */
    public void addCard(FlipCard blankAnswer,boolean needAnim) {
        this.cards.add(blankAnswer);
        this.addCardView(blankAnswer,needAnim);
    }

    public List<FlipCard> getTags() {
        return this.cards;
    }

    public void setOnTagClickListener(OnFlipCardClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }

    public void setTags(List<? extends FlipCard> blankAnswers){
        replaceCards(blankAnswers,false);
    }


    /**
     * Removes every child and clears the list first, so the layout ends up holding exactly the
     * given cards; an empty list leaves it empty.
     */
    public void replaceCards(List<? extends FlipCard> blankAnswers,boolean needAnim){
        this.removeAllViews();
        this.cards.clear();
        for (int i = 0; i < blankAnswers.size(); i ++){
            FlipCard tag = blankAnswers.get(i);
            this.addCard(tag,needAnim);
        }
    }

    /**
     * Both callbacks get null for the TextView from this class, so implementations must rely on
     * the FlipCard.
     */
    public interface OnFlipCardClickListener{
        void onCardLongClick(TextView textView,FlipCard blankAnswer);
        void onCardClick(TextView textView,FlipCard blankAnswer);
    }
}
