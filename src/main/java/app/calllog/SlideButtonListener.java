package app.calllog;

/**
 * Listener of the slide-to-confirm control (SlideButton): onSlideComplete runs once the thumb is
 * released past the end of the slide.
 */
public interface SlideButtonListener {
    void onSlideComplete();
}
