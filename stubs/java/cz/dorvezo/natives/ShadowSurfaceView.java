// Stands in for the display's compositor: a SurfaceView's surface exists once the view is attached to a window.
package cz.dorvezo.natives;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

/**
 * Tells the holder's callbacks that the surface was created when the view is attached, as the
 * system does once the window is shown.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceView extends org.robolectric.shadows.ShadowSurfaceView {
    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceCreated(getFakeSurfaceHolder());
    }
}
