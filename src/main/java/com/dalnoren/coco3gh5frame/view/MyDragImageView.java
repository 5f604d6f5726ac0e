/*
 * An ImageView that, while dragging is enabled, follows the finger across the screen within the
 * bounds held in Global, and still turns a touch that never moved past the touch slop into a
 * click. With dragging switched off, touches go to the normal ImageView handling.
 */
package com.dalnoren.coco3gh5frame.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.dalnoren.coco3gh5frame.data.Global;

/**
 * 可拖拽的 浮动 icon：可拖拽时 手指拖动 在屏幕内移动，没有移动的触摸 仍是一次点击
 */
public class MyDragImageView extends ImageView {

    private boolean isDragable = true;
    private boolean isMoved;
    private float mLastX;
    private float mLastY;
    private final int mTouchSlop;

    public MyDragImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragable(boolean dragable) {
        isDragable = dragable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isDragable) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isMoved = false;
                mLastX = event.getRawX();
                mLastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mLastX;
                float dy = event.getRawY() - mLastY;
                // Until the first move leaves the slop square, small jitters are ignored; with a
                // slop of 8 px, a move of 5 px stays a tap. Once isMoved is set, every later move
                // applies, even one of 1 px.
                if (!isMoved && Math.abs(dx) < mTouchSlop && Math.abs(dy) < mTouchSlop) break;
                isMoved = true;
                // Clamped to the range 0 to SCREEN_WIDTH - width. With a screen of 1080 and an
                // icon of 100, x 1000 plus dx 50 gives 980.
                setX(Math.max(0, Math.min(getX() + dx, Global.SCREEN_WIDTH - getWidth())));
                setY(Math.max(0, Math.min(getY() + dy, Global.SCREEN_HEIGHT - getHeight())));
                // The last point advances only after a move is applied, so the first applied move
                // carries the whole distance from the down point and the icon catches up with the
                // finger.
                mLastX = event.getRawX();
                mLastY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (!isMoved) performClick();
                break;
        }
        // Consuming every event keeps the later MOVE and UP events of the gesture coming to this
        // view.
        return true;
    }
}
