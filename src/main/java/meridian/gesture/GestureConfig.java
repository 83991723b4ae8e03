package meridian.gesture;

/**
 * Configuration for defining how gestures should be detected and what are their
 * types
 */
public final class GestureConfig
{
    //------------------------------------------------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------------------------------------------------
    /**
     * Max time between down and up for a click
     */
    protected int maxDuration               = 900;

    /**
     * Maximum allowed scale
     */
    protected float maxScale                = 2f;

    /**
     * Minimum allowed scale
     */
    protected float minScale                = 0.5f;

    /**
     * True if scale should be detected
     */
    protected boolean scaleEnabled          = true;

    /**
     * True if rotation should be detected
     */
    protected boolean rotateEnabled         = false;

    /**
     * Max Rotation angle (radians)
     */
    protected float maxRotation             = (float) Math.PI;

    /**
     * Min rotation offset to detect a gesture
     */
    protected float rotationThreshold       = 0.34906584f;

    /**
     * Min rotation offset to detect a drag
     */
    protected  float rotationSlop           = (float) Math.toRadians(10);

    /**
     * Minimum scale to detect a drag
     */
    protected float scaleSlop               = 0.1f;

    /**
     * True if panning should be detected
     */
    protected boolean panEnabled            = false;

    /**
     * True if fling detection is required
     */
    protected boolean flingEnabled          = true;

    /**
     * How long should fling last?
     */
    protected long flingDuration            = 1000L;

    /**
     * Maximum fling distance
     */
    protected float maxFlingDistance        = 3000.0f;            //in pixels

    /**
     * Maximum distance for pan
     */
    protected float maxPanDistance          = 10.0f;

    /**
     * True if long press should be detected
     */
    protected boolean longPressEnabled      = false;

    /**
     * Min time to call a long press after touch start
     */
    protected long longPressTimeout         = 200L;

    /**
     * True if double tap should be detected
     */
    protected boolean doubleTapEnabled      = false;

    /**
     * Min time between 2 taps
     */
    protected long doubleTapTimeout         = 200L;

    /**
     * Time limit for tap
     */
    protected long tapTimeout               = 20L;

    /**
     * Min offset for a tap
     */
    protected float tapSlop                 = 5.0f;

    /**
     * Do we enable translation, scaling, rotation animation
     */
    protected boolean transformEnabled      = true;

    /**
     * Animate with given duration
     */
    protected float animationDuration       = 500.0f;

    //------------------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------------------
    /**
     * Returns minimum allowed scale
     *
     * @return min scale factor
     */
    public final float getMinScale()
    {
        // No check here or in the setters keeps minScale at or below maxScale; callers have to
        // keep the pair ordered.
        return minScale;
    }

    /**
     * set minimum allowed scale
     *
     * @return this configuration
     */
    public final GestureConfig setMinScale(float minScale)
    {
        // Returns this so that setter calls can be chained.
        this.minScale = minScale;
        return this;
    }

    /**
     * return the maximum allowed scale
     *
     * @return max scale factor
     */
    public final float getMaxScale()
    {
        return maxScale;
    }

    /**
     * set maximum allowed scale
     *
     * @return this configuration
     */
    public final GestureConfig setMaxScale(float maxScale)
    {
        // Returns this so that setter calls can be chained.
        this.maxScale = maxScale;
        return this;
    }
}
