// Stands in for the platform's native key-frame interpolator (android.graphics.Interpolator), which the Android host
// leaves without a body: its values never reached their last key frame, so a scroll bar fading out (ScrollView,
// ListView) kept fading and asked for frame after frame. Values go straight from one key frame to the next.
package cz.dorvezo.natives;

import android.graphics.Interpolator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Key frames kept in the shadow; the values at a time run linearly between the frames around it.
 */
@Implements(Interpolator.class)
public class ShadowInterpolator {
    @RealObject private Interpolator mRealObject;
    private int[] mTimes = new int[0];
    private float[][] mFrames = new float[0][];

    @Implementation
    protected void setKeyFrame(int index, int msec, float[] values, float[] blend) {
        int count = mRealObject.getKeyFrameCount();
        if (mTimes.length != count) {
            mTimes = new int[count];
            mFrames = new float[count][];
        }
        mTimes[index] = msec;
        // The blend is ignored here, unlike Android, which uses it to curve the values between key
        // frames.
        mFrames[index] = values.clone();
    }

    @Implementation
    protected Interpolator.Result timeToValues(int msec, float[] values) {
        int last = mTimes.length - 1;
        if (last < 0 || mFrames[0] == null || mFrames[last] == null)
            return Interpolator.Result.NORMAL;
        if (msec <= mTimes[0]) {
            set(values, mFrames[0], mFrames[0], 0);
            return Interpolator.Result.FREEZE_START;
        }
        if (msec >= mTimes[last]) {
            set(values, mFrames[last], mFrames[last], 0);
            return Interpolator.Result.FREEZE_END;
        }
        int next = 1;
        while (msec > mTimes[next])
            next++;
        set(values, mFrames[next - 1], mFrames[next], (float) (msec - mTimes[next - 1]) / (mTimes[next] - mTimes[next - 1]));
        return Interpolator.Result.NORMAL;
    }

    private static void set(float[] values, float[] from, float[] to, float fraction) {
        if (values == null)
            return;
        for (int i = 0; i < Math.min(values.length, Math.min(from.length, to.length)); i++)
            values[i] = from[i] + fraction * (to[i] - from[i]);
    }
}
