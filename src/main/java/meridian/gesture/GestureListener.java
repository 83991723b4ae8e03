package meridian.gesture;

/**
 * Listens to gesture events
 */
public interface GestureListener
{
    /**
     * called when user touches the screen
     */
    void onDown(float x, float y);

    /**
     * called when user taps with two fingers
     */
    void onZoomOut(float x, float y);

    /**
     * called when user finishes the gesture
     */
    void onUp(float x, float y);

    /**
     * called when gesture is canceled
     */
    void onCancel(float x, float y);
}
