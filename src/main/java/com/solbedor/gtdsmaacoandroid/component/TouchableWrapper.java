package com.solbedor.gtdsmaacoandroid.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map so its activity hears of a user's touch: when a finger lifts after touching the
 * map, the activity, if it is an UpdateMapAfterUserInteraction, is told.
 */
public class TouchableWrapper extends FrameLayout {

    public interface UpdateMapAfterUserInteraction {
        void onUpdateMapAfterUserInteraction();
    }

    public TouchableWrapper(Context context) {
        super(context);
    }

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP && getContext() instanceof UpdateMapAfterUserInteraction)
            ((UpdateMapAfterUserInteraction) getContext()).onUpdateMapAfterUserInteraction();
        return super.dispatchTouchEvent(ev);
    }
}
