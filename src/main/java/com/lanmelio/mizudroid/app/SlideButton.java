/*
 * A SeekBar used as a slide-to-confirm control: a drag has to start on the thumb, a release past
 * progress 70 reports completion to the SlideButtonListener, and each release or cancel snaps the
 * bar back to 0.
 */
package com.lanmelio.mizudroid.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import app.calllog.AppCore;
import app.calllog.SlideButtonListener;

public class SlideButton extends SeekBar {

    /**
     * Kept by the setThumb override so onTouchEvent can test touches against its bounds; the field
     * has no initializer, so a thumb set while the SeekBar constructor runs is not overwritten
     * afterwards.
     */
    public Drawable thumb;
    public SlideButtonListener listener;

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlideButtonListener(SlideButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void setThumb(Drawable thumb_) {
        try {
            super.setThumb(thumb_);
            this.thumb = thumb_;
        }catch(Throwable e){AppCore.getInstance().log(2,"slidebutton setThumb",e);}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Returning false for a down outside the thumb means the view gets no more events of
            // that gesture, so the bar cannot be dragged from the track.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                //only start sliding when the thumb is touched
                if (!thumb.getBounds().contains((int) event.getX(), (int) event.getY())) return false;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Progress is compared as a raw value, so 70 means 70 of the bar's max: a release
                // at 85 fires onSlideComplete once, one at 70 does not, and a cancel never does.
                if(event.getAction() == MotionEvent.ACTION_UP && (int)getProgress() > 70) {
                    try {
                        listener.onSlideComplete();
                    } catch (Throwable e) {AppCore.getInstance().log(2, "slidebutton handleSlide", e);}

                }
                // super gets the up or cancel first so the SeekBar ends its own tracking before
                // progress is reset.
                super.onTouchEvent(event);
                setProgress(0);
                return true;
            }
            super.onTouchEvent(event);
        }catch(Throwable e){AppCore.getInstance().log(2,"slidebutton onTouchEvent",e);}
        // Other events are consumed after super handles them, so a drag that began on the thumb
        // keeps getting its moves.
        return true;
    }

}
