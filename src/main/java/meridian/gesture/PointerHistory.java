/*
 * Keeps the last four pointer samples in a fixed ring and averages the ones recorded within the
 * past second, smoothing position, span and angle readings. addSample overwrites the slots in
 * turn, and clear empties the ring so samples from an earlier gesture stop counting. The age test
 * compares against SystemClock.uptimeMillis, so sample timestamps must come from that same clock.
 */
package meridian.gesture;

import android.graphics.PointF;
import android.os.SystemClock;

public final class PointerHistory
{
    //------------------------------------------------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------------------------------------------------
    private final int       capacity    = 4;

    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------
    private PointerSample[] samples;
    /**
     * Slot for the next sample; it wraps to 0 after the last slot, so once the ring is full the
     * oldest sample is replaced.
     */
    private int             nextIndex   = 0;

    //------------------------------------------------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------------------------------------------------
    public PointerHistory()
    {
        samples = new PointerSample[capacity];
    }

    public final void clear()
    {
        for (int i = 0; i < samples.length; ++i)
            samples[i] = null;
        nextIndex = 0;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------------------
    public final void addSample(PointerSample sample)
    {
        samples[nextIndex] = sample;
        // With capacity 4 the index runs 0, 1, 2, 3, 0, so the fifth sample overwrites the first.
        nextIndex = (nextIndex + 1) % capacity;
    }

    public final PointF averagePosition()
    {
        PointF position         = new PointF();
        long   oldestPermitted  = SystemClock.uptimeMillis() - 1000L;
        int    count            = 0;
        for (int i = 0; i < samples.length; ++i)
          if (samples[i] != null)
            if (samples[i].timestamp >= oldestPermitted && samples[i].position != null)
            {
                ++count;
                position.set(position.x + samples[i].position.x, position.y + samples[i].position.y);
            }
        if (count > 0)
            position.set(position.x / count, position.y / count);
        // Needs more than three fresh samples, which with four slots means all of them: three
        // samples from the last second plus one older one give null, even though the average was
        // computed.
        return (count > 3) ? position : null;
    }

    public final float averageSpan()
    {
        long    oldestPermitted = SystemClock.uptimeMillis() - 1000L;
        float   span            = 0.0f;
        int     count           = 0;
        for (int i = 0; i < samples.length; ++i)
          if (samples[i] != null && samples[i].timestamp >= oldestPermitted)
          {
            ++count;
            span += samples[i].span;
          }
        // At least three fresh samples are required; spans of 10, 12 and 14 from the last second
        // give 12, while only two fresh samples give 0.
        return (count > 2) ? span / count : 0.0f;
    }

    public final float averageAngle()
    {
        long    oldestPermitted = SystemClock.uptimeMillis() - 1000L;
        float   angle           = 0.0f;
        int     count           = 0;
        for (int i = 0; i < samples.length; ++i)
          if (samples[i] != null && samples[i].timestamp >= oldestPermitted)
          {
              ++count;
              angle += samples[i].angle;
          }
        // Uses the same three-sample rule as averageSpan, and angles are averaged as plain
        // numbers.
        return (count > 2) ? angle / count : 0.0f;
    }
}
