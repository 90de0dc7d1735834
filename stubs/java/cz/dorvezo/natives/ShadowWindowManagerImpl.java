// Stands in for the display's compositor: once a window is shown, the SurfaceViews in it have their surfaces.
package cz.dorvezo.natives;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Tells each SurfaceView's holder callbacks that its surface was created when its window is
 * added, as the system does once the window is shown.
 */
@Implements(WindowManagerImpl.class)
public class ShadowWindowManagerImpl extends org.robolectric.shadows.ShadowWindowManagerImpl {
    @Override
    @Implementation
    public void addView(View view, ViewGroup.LayoutParams layoutParams) {
        super.addView(view, layoutParams);
        createSurfaces(view);
    }

    private static void createSurfaces(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                createSurfaces(((ViewGroup) view).getChildAt(i));
        }
        // a VideoView's shadow plays without a surface
        if (!(view instanceof SurfaceView) || Shadow.extract(view).getClass() != ShadowSurfaceView.class)
            return;
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // Only surfaceCreated is sent, during addView; Android follows it with surfaceChanged.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
    }
}
