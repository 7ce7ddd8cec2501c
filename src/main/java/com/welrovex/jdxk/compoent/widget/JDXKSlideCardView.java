/*
 * Shows adapter pages as a deck of cards that is swiped sideways, and keeps only four card views
 * alive in a ring of slots. The slot at currentIndex is the front card. The slot before it holds
 * the previous item, parked off the left edge and tilted. The other two sit stacked below, shifted
 * down by verticalOffset and scaled to 95%. Touch moves drive dragForward or dragBackward, which
 * place the moving card by hand. finishSwipe, or the end of animateToNext, then commits or undoes
 * the move, refills one slot from the adapter and reports the new front card to the listener.
 */
package com.welrovex.jdxk.compoent.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welrovex.jdxk.compoent.adapter.PageAdapter;
import com.welrovex.jdxk.compoent.listener.ItemActionListener;
import com.welrovex.jdxk.utils.CommonUtils;

public class JDXKSlideCardView extends FrameLayout {


    /**
     * Slot in cardViews, 0 to 3, that holds the front card; previousIndex and nextIndex move it
     * around the ring.
     */
    private int                 currentIndex=0;

    /**
     * Tilt in degrees of the parked previous card, and of the front card once it has been dragged
     * a full card width.
     */
    private int                 maxMoveDegree=25;
    /**
     * 0 while idle, -1 while dragging toward the next item, 1 while pulling the previous card
     * back; only finishSwipe and the end of animateToNext set it back to 0.
     */
    private int                 dragState = 0;
    /**
     * Downward shift in pixels of the two stacked cards behind the front card.
     */
    private int                 verticalOffset=80;
    private int                 cardWidth;
    private int                 cardHeight;
    private boolean             dragable=true;

    private ItemActionListener  listener;
    /**
     * Four slots, so currentIndex+3 wraps to previousIndex(currentIndex); that is why a forward
     * move can reuse the parked slot for the new farthest stacked card.
     */
    private View                cardViews[]=new View[4];
    private PageAdapter         adapter;



    private int                 marginLeft;
    private int                 marginRight;
    private int                 marginTop;
    private int                 marginBottom;

    private int                 measuredWidth;
    private int                 measuredHeight;

    /**
     * Adapter position of the front card, as opposed to currentIndex, which is a slot number.
     */
    private int                 currentItem;


    public JDXKSlideCardView(Context context,AttributeSet attrs){
        super(context,attrs);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setFocusableInTouchMode(true);
        setFocusable(true);
        setClickable(true);

        // Default card margins in raw pixels; setCardMargins replaces them.
        marginLeft=80;
        marginRight=80;
        marginTop=80;
        marginBottom=80;

    }

    public JDXKSlideCardView(Context context) {
        this(context,null);
    }



    /**
     * Card size is the measured size minus the margins, e.g. 1080 x 1920 with 80 px margins gives
     * 920 x 1760 cards.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
     {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

          int width = this.measureSize(widthMeasureSpec);
          int height = this.measureSize(heightMeasureSpec);
         
          // Recomputed only when the measured size changes and an adapter is set, so margins
          // changed later resize the cards only after the view's own size changes.
          if((width != this.measuredWidth || height != this.measuredHeight) && adapter !=null) {

              this.measuredWidth = width;
              this.measuredHeight = height;
              cardWidth=measuredWidth-marginLeft-marginRight;
              cardHeight=measuredHeight-marginTop-marginBottom;
              // Uses the child position as the slot number, which holds only while the four slot
              // views are the only children.
              for(int index=getChildCount()-1; index>=0; index--){
                  FrameLayout.LayoutParams params=(LayoutParams) cardViews[index].getLayoutParams();
                  params.width=cardWidth;
                  params.height=cardHeight;

                  cardViews[index].setLayoutParams(params);

                  updateViewLayout(cardViews[index],params);

              }
          }
  
     }


    /**
     * Places the front card inside the margins, parks the previous card far to the left with its
     * tilt, and stacks the other two lower and at 95% scale.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b)
     {

        if(dragState != 0) {
            return; //在拖动状态不重新layout
        }
        // Before setAdapter the slots are null, so the catch keeps that early layout pass from
        // throwing.
        try {
            for (int i = 0; i < cardViews.length; i++) {
                cardViews[i].postInvalidate();
                cardViews[i].invalidate();
                if(i==currentIndex){
                    cardViews[i].layout(marginLeft, marginTop, marginLeft + cardWidth,
                            marginTop + cardHeight);
                }else if(i==(previousIndex(currentIndex))){
                    // Shift of cardHeight·cos(deg) + cardWidth·sin(deg); for a 920 x 1760 card at
                    // 25 degrees it is about 1983 px, which puts the card at -1903..-983, wholly
                    // left of the view.
                    double offset = cardHeight * Math.cos((maxMoveDegree) * Math.PI / 180D)
                                    + cardWidth * Math.
                                            cos((90 - maxMoveDegree) * Math.PI / 180D);
                    cardViews[i].
                            layout(-(int) offset + marginLeft, marginTop, -(int) offset + cardWidth + marginLeft,
                                    marginTop + cardHeight);
                    cardViews[i].setRotation(maxMoveDegree);

                }else{
                    cardViews[i].
                            layout(marginLeft, marginTop+verticalOffset, marginLeft + cardWidth,
                                    marginTop + cardHeight+verticalOffset);
                    cardViews[i].setScaleY(0.95f);
                    cardViews[i].setScaleX(0.95f);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
     }

    /**
     * EXACTLY uses the given size, AT_MOST caps it at 200 px, and UNSPECIFIED gives 200 px.
     */
    private int measureSize(int measureSpec) {
        int defaultSize = 200;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int result;
        switch(mode)
        {
            case MeasureSpec.EXACTLY:
                result = size;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(defaultSize, size);
                break;
            case MeasureSpec.UNSPECIFIED:
                result = defaultSize;
                break;
            default:result = defaultSize;
        }

        return result;
    }






    public void setAdapter(PageAdapter adapter,int startItem){
        this.adapter=adapter;
        // The cards of an adapter set before are dropped, so only the four new slots are children.
        removeAllViews();
        initCards(startItem);
    }
    private void initCards(int startItem) {

        // Slot 0 always starts as the front card, so slots 1 and 2 are the stacked ones and slot 3
        // is the parked one.
        currentIndex=0;
        currentItem=startItem;
        for(int index=3;index>=0 ;index--){
            // Uses the card size known now; before the first measure this is 0 x 0, and onMeasure
            // resizes the cards once a size arrives.
            ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(cardWidth,cardHeight);
            // Slot 3 comes before slot 0 in the ring, so it holds the previous item.
            int item=index==3?currentItem-1:currentItem+index;
            View view=null;
            if(index==0) {
                view = adapter.getView(null, item, false);
            }else{
                view = adapter.getView(null, item, true);
            }
            view.setTag(index);
            cardViews[index]=view;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                view.setElevation(CommonUtils.dpToPx( 5f));
            }
                view.setLayoutParams(params);
                addView(view, params);
            final int cardIndex=index;
            final View cardView=view;
            // Runs after the first layout pass so these positions override it, stacking slots 1 and
            // 2 below the front card. Slot 3 stays parked where onLayout put it.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(cardIndex==2||cardIndex==1){
                        cardView.layout(marginLeft,marginTop+verticalOffset,marginLeft+cardWidth,marginTop+cardHeight+verticalOffset);
                        cardView.setScaleX(0.95f);
                        cardView.setScaleY(0.95f);
                    }else if(cardIndex==0){
                        cardView.layout(marginLeft,marginTop,marginLeft+cardWidth,marginTop+cardHeight);
                    }
                }
            },50);

            // Slots past the last item stay invisible, e.g. with 2 items and startItem 0, the card
            // for item 2 in slot 2 is hidden.
            if(item>=adapter.getCount()){
                view.setVisibility(View.INVISIBLE);
            }

        }
        // Reports the front card after the 50 ms placements above have run.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if(listener!=null){
                    listener.onItemDrag(cardViews[currentIndex],currentItem);
                }
            }
        },100);

    }

    public int getCurrentItem(){
        return currentItem;
    }

    /**
     * Returns null before an adapter is set, because there are no children yet.
     */
    public View getCurrentView(){
        if(getChildCount()>currentIndex&&currentIndex>=0){
           return cardViews[currentIndex];
        }
        return null;
    }


   /**
    * Touch origin, written by both onInterceptTouchEvent and onTouchEvent; drag fractions are
    * measured from it.
    */
   float touchDownX=0;
   float touchDownY=0;
   float dragOffset=0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(dragable){
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                touchDownX=event.getX();
                touchDownY=event.getY();
                dragOffset=0;
            }else if (event.getAction()==MotionEvent.ACTION_MOVE) {
                if(event.getX()<touchDownX) {
                    dragForward(event.getX());
                }else if(event.getX()>touchDownX) {
                    dragBackward(event.getX());
                }

            }else if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
                // No drag started, as on a tap, so there is nothing to settle and the default
                // click handling gets the event.
                if(dragState==0){
                    return super.onTouchEvent(event);
                }

                    finishSwipe(event.getX());
                }

        }

        return super.onTouchEvent(event);
    }

    /**
     * A swipe commits only if it covered at least a sixth of the view width, e.g. 1080/6 = 180 px,
     * and an item lies that way. Otherwise the dragged card goes back to where it started.
     */
    private void finishSwipe(float x) {
        if(x>touchDownX){

            // Finger ended right of where it went down, so this settles a pull of the previous
            // card.
            final View prevView=cardViews[previousIndex(currentIndex)];
            double offset = cardHeight * Math.cos((maxMoveDegree) * Math.PI / 180D)
                            + cardWidth *
                                    Math.cos((90 - maxMoveDegree) * Math.PI / 180D);
            if(x-touchDownX>=measuredWidth/6&&currentItem-1>=0){
                currentItem--;
                prevView.layout(marginLeft,marginTop,marginLeft+cardWidth,marginTop+cardHeight);
                prevView.setRotation(0);

                final View currentView=cardViews[currentIndex];
                currentView.layout(marginLeft,marginTop+verticalOffset,marginLeft+cardWidth,marginTop+cardHeight+verticalOffset);
                currentView.setScaleY(0.95f);
                currentView.setScaleX(0.95f);

                // Once the front moves back one slot, the slot before it held the farthest stacked
                // card (old item +2). That slot is refilled with item currentItem-1 and parked at
                // the left, so the ring again holds previous, front and two stacked items.
                currentIndex=previousIndex(currentIndex);
                removeView(cardViews[previousIndex(currentIndex)]);
                final View view=adapter.getView(null, currentItem-1, false);
                cardViews[previousIndex(currentIndex)]=view;
                final LayoutParams params=new LayoutParams(cardWidth,cardHeight);
                view.setLayoutParams(params);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    view.setElevation(CommonUtils.dpToPx( 5f));
                }
                addView(view, params);
                view.layout(-(int)offset+marginLeft,marginTop,-(int)offset+cardWidth+marginLeft,marginTop+cardHeight);
                view.setRotation(maxMoveDegree);
                view.setScaleX(1);
                view.setScaleY(1);
                view.setVisibility(VISIBLE);
                if(listener!=null){
                    listener.onItemDrag(prevView,currentItem);
                }

            }else{
                // Below the threshold, or with no earlier item, the pulled card goes back to its
                // parked spot.
                prevView.layout(-(int)offset+marginLeft, marginTop, -(int)offset+cardWidth+marginLeft, marginTop+cardHeight);
            }
        }else if(x<=touchDownX){
            // Finger ended at or left of where it went down, so this settles a drag of the front
            // card.
            final View currentView=cardViews[currentIndex];
         double offset = cardHeight * Math.cos((maxMoveDegree) * Math.PI / 180D)
                            + cardWidth *
                                    Math.cos((90 - maxMoveDegree) * Math.PI / 180D);
            if(touchDownX-x>=measuredWidth/6&&currentItem+1<adapter.getCount()){
                currentView.layout(-(int)offset+marginLeft, marginTop, -(int)offset+cardWidth+marginLeft, marginTop+cardHeight);
                currentItem++;
                // The parked slot, which held the old previous item, is reused for item
                // currentItem+2, the new farthest stacked card.
                removeView(cardViews[previousIndex(currentIndex)]);
                final View nextView=adapter.getView(null, currentItem+2, false);
                cardViews[previousIndex(currentIndex)]=nextView;
                final LayoutParams params=new LayoutParams(cardWidth,cardHeight);
                nextView.setLayoutParams(params);
                addView(nextView, params);
                nextView.layout(marginLeft,marginTop+verticalOffset,marginLeft+cardWidth,marginTop+cardHeight+verticalOffset);
                nextView.setScaleX(0.95f);
                nextView.setScaleY(0.95f);
                nextView.setRotation(0);
                if(currentItem==adapter.getCount()-1){
                    nextView.setVisibility(INVISIBLE);
                }else {
                    nextView.setVisibility(VISIBLE);
                }

                // The first stacked card, old item +1, is raised to the front position at full
                // scale.
                View model=cardViews[nextIndex(currentIndex)];
                model.setRotation(0);
                model.layout(marginLeft,marginTop,marginLeft+cardWidth,marginTop+cardHeight);
                model.setScaleX(1);
                model.setScaleY(1);
                model.offsetTopAndBottom(0);

                currentIndex=nextIndex(currentIndex);


                final View neView=cardViews[nextIndex(currentIndex)];
                neView.layout(marginLeft,marginTop+verticalOffset,marginLeft+cardWidth,marginTop+cardHeight+verticalOffset);
                neView.setScaleX(0.95f);
                neView.setScaleY(0.95f);
                neView.setRotation(0);

                // After these three calls the order is, from the top down: parked card, front
                // card, first stacked card, then the newly added card. Each card therefore covers
                // the one behind it.
                neView.bringToFront();

                cardViews[currentIndex].bringToFront();
                cardViews[previousIndex(currentIndex)].bringToFront();

                // On the last item there is no next card, so the stacked card behind the front is
                // hidden.
                if(currentItem==adapter.getCount()-1){
                    neView.setVisibility(INVISIBLE);
                }else {
                    neView.setVisibility(VISIBLE);
                }

                if(listener!=null){
                    listener.onItemDrag(model,currentItem);
                }
            }else{

                currentView.layout(marginLeft,marginTop,marginLeft+cardWidth,marginTop+cardHeight);
                currentView.setRotation(0);
            }

        }
        // Back to idle, so the next layout pass places the cards again.
        dragState=0;

    }

    /**
     * Moves the front card off as if it were dragged a full width over 300 ms, then advances the
     * deck the same way as a committed forward swipe; does nothing on the last item.
     */
    public void animateToNext(){

        if(currentItem+1>=adapter.getCount()){
            return;
        }

        // Keeps the slot fixed so the animation moves the same card for its whole run.
        final int index=currentIndex;

        Animation animation=new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);

                View currentView=cardViews[index];
                // interpolatedTime stands in for the drag fraction, so the card follows the path
                // of a full finger drag.
                double offsetLeft= computeLeftOffset(interpolatedTime);

                currentView.layout((int) offsetLeft, marginTop, (int) offsetLeft + cardWidth, marginTop + cardHeight);
                currentView.setRotation(-maxMoveDegree * interpolatedTime);
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {




                // Same slot rotation as the forward commit in finishSwipe: refill the parked slot
                // with item currentItem+2, raise the next card, shift currentIndex and restack.
                final View prevView=cardViews[currentIndex];
                currentItem++;

                final View currentView=cardViews[previousIndex(currentIndex)];
                removeView(cardViews[previousIndex(currentIndex)]);
                final View nextView=adapter.getView(null, currentItem+2, false);
                cardViews[previousIndex(currentIndex)]=nextView;
                final LayoutParams params=new LayoutParams(cardWidth,cardHeight);
                nextView.setLayoutParams(params);
                addView(nextView, params);
                nextView.layout(marginLeft,marginTop+verticalOffset,marginLeft+cardWidth,marginTop+cardHeight+verticalOffset);
                nextView.setScaleX(0.95f);
                nextView.setScaleY(0.95f);
                nextView.setRotation(0);
                if(currentItem==adapter.getCount()-1){
                    nextView.setVisibility(INVISIBLE);
                }else {
                    nextView.setVisibility(VISIBLE);
                }

                View model=cardViews[nextIndex(currentIndex)];
                model.setRotation(0);
                model.layout(marginLeft,marginTop,marginLeft+cardWidth,marginTop+cardHeight);
                model.setScaleX(1);
                model.setScaleY(1);
                model.offsetTopAndBottom(0);

                currentIndex=nextIndex(currentIndex);


                final View neView=cardViews[nextIndex(currentIndex)];
                neView.layout(marginLeft,marginTop+verticalOffset,marginLeft+cardWidth,marginTop+cardHeight+verticalOffset);
                neView.setScaleX(0.95f);
                neView.setScaleY(0.95f);
                neView.setRotation(0);

                neView.bringToFront();

                cardViews[currentIndex].bringToFront();
                cardViews[previousIndex(currentIndex)].bringToFront();

                if(currentItem==adapter.getCount()-1){
                    neView.setVisibility(INVISIBLE);
                }else {
                    neView.setVisibility(VISIBLE);
                }

                if(listener!=null){
                    listener.onItemDrag(model,currentItem);
                }

                dragState=0;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(300);
        // The animation runs on this container only to get timed applyTransformation calls; the
        // card itself is moved by the layout calls inside it.
        startAnimation(animation);

    }

    /**
     * Wraps 0 to 3.
     */
    private int previousIndex(int index){
        index--;
        if(index<0){
            index=3;
        }
        return index;
    }
    /**
     * Wraps 3 to 0.
     */
    private int nextIndex(int index){
        index++;
        if(index>3){
            index=0;
        }
        return index;
    }

    /**
     * Ignored on the last item, so the front card cannot be dragged away when no next card exists.
     */
    private void dragForward(float x) {

        if(currentItem+1>=adapter.getCount()){
            return;
        }
        if(dragState!=-1){
            dragState=-1;
        }

        View currentView=cardViews[currentIndex];
        // Fraction of a card width the finger has moved left, e.g. 460 px on a 920 px card gives
        // 0.5 and a tilt of -12.5 degrees; it is not clamped, so the card keeps moving past 1.
        double  drag=(touchDownX -x)/(currentView.getWidth());
        double offsetLeft = computeLeftOffset(drag);

        currentView.layout((int) offsetLeft, marginTop, (int) offsetLeft + cardWidth, marginTop + cardHeight);
        currentView.setRotation((float) (-drag * maxMoveDegree));
    }

    private void dragBackward(float x) {
        // Ignored on the first item, because no previous card is parked.
        if(currentItem-1<0){
            return;
        }
        if(dragState!=1){
            dragState=1;
        }

        View currentView=cardViews[previousIndex(currentIndex)];
        // Fraction of a card width moved right; 0 leaves the card at its starting edge and 1
        // brings it to the front position.
        double  drag=(x-touchDownX)/(currentView.getWidth());
        double  offsetRight=computeRightOffset(drag);
        currentView.layout((int)(offsetRight-cardWidth),marginTop,(int)offsetRight, marginTop+cardHeight);
        currentView.setRotation((float)(-(1 - drag) * maxMoveDegree));
    }

    /**
     * Left edge of the front card at drag fraction d; d = 0 gives marginLeft. Full travel is the
     * tilted card's bounding width at maxMoveDegree plus marginLeft, and the last step re-centres
     * for the bounding width at the current tilt. At d = 1 the tilted card's bounding box ends
     * exactly at x = 0, e.g. left about -1248 for a 920 x 1760 card at 25 degrees.
     */
    private double computeLeftOffset(double drag){
        double offset= cardHeight * Math.cos((90 - maxMoveDegree) * Math.PI / 180D) +
                cardWidth * Math.cos((maxMoveDegree) * Math.PI / 180D)+marginLeft;
        double currentDegree=drag*maxMoveDegree;
        double currentLeft=marginLeft-drag*offset;
        offset=cardHeight * Math.cos((90 - currentDegree) * Math.PI / 180D) +
                cardWidth * Math.cos((currentDegree) * Math.PI / 180D);
        currentLeft=currentLeft+(offset-cardWidth)/2;

        return currentLeft;

    }
    /**
     * Right edge of the pulled card at drag fraction d. At d = 0 its tilted bounding box ends at x
     * = 0. At d = 1 the tilt is zero and the edge is marginLeft + cardWidth, the front position.
     */
    private double computeRightOffset(double drag){
        double currentDegree=(1-drag)*maxMoveDegree;
        double currentRight=drag*(cardWidth+marginLeft);
        double offset=cardHeight * Math.cos((90 - currentDegree) * Math.PI / 180D) +
                cardWidth * Math.cos((currentDegree) * Math.PI / 180D);
        currentRight=currentRight-(offset-cardWidth)/2;


        return currentRight;

    }




    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(event.getAction()==MotionEvent.ACTION_DOWN){
            touchDownX=event.getX();
            touchDownY=event.getY();

        }else if(event.getAction()==MotionEvent.ACTION_MOVE){
            if(Math.abs(touchDownX -event.getX())/1>Math.abs(touchDownY -event.getY())&&Math.abs(touchDownX -event.getX())>ViewConfiguration.get(getContext()).getScaledTouchSlop()){
                return true;
            }

        }
        return super.onInterceptTouchEvent(event);
    }


    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Read again on each layout and drag, so it takes effect on the next one.
     */
    public void setMaxMoveDegree(int maxMoveDegree) {
        this.maxMoveDegree = maxMoveDegree;
    }

    /**
     * Used by the next layout, but the card size changes only when onMeasure sees a new view size.
     */
    public void setCardMargins(int left,int top,int right,int bottom) {
        this.marginLeft = left;
        this.marginRight = right;
        this.marginTop = top;
        this.marginBottom = bottom;

    }

    public void setVerticalOffset(int verticalOffset) {
        this.verticalOffset = verticalOffset;
    }


    /**
     * Only gates onTouchEvent; when false, onInterceptTouchEvent still takes horizontal moves away
     * from children.
     */
    public void setDragable(boolean dragable) {
        this.dragable = dragable;
    }
}
