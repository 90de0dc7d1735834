// Stand-in for androidx.camera.core (CameraX 1.0.0-alpha, not served by any registry): cameras come from CameraManager, binding is bookkeeping.
package androidx.camera.core;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.ali.AndroidUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds use cases to lifecycles. A bound use case stays live until it is unbound or its
 * lifecycle is destroyed.
 */
public final class CameraX {
    /** Which way a camera faces. */
    public enum LensFacing {
        FRONT,
        BACK
    }

    private static final Map<UseCase, LifecycleOwner> sBound = new HashMap<>();

    private static final LifecycleEventObserver sDestroyObserver = (owner, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) {
            sBound.values().removeIf(owner::equals);
            owner.getLifecycle().removeObserver(CameraX.sDestroyObserver);
        }
    };

    private CameraX() {
    }

    /**
     * Binds use cases to a lifecycle.
     *
     * @throws IllegalStateException when a use case is bound to another lifecycle
     */
    public static void bindToLifecycle(@NonNull LifecycleOwner owner, @NonNull UseCase... useCases) {
        for (UseCase useCase : useCases) {
            LifecycleOwner current = sBound.get(useCase);
            if (current != null && current != owner)
                throw new IllegalStateException("Use case already bound to a different lifecycle");
        }
        for (UseCase useCase : useCases)
            sBound.put(useCase, owner);
        owner.getLifecycle().addObserver(sDestroyObserver);
    }

    public static void unbind(@NonNull UseCase... useCases) {
        for (UseCase useCase : useCases)
            sBound.remove(useCase);
    }

    public static void unbindAll() {
        sBound.clear();
    }

    static boolean isBound(@NonNull UseCase useCase) {
        return sBound.containsKey(useCase);
    }

    /**
     * Returns the id of the first camera facing the given way.
     *
     * @throws CameraInfoUnavailableException when there is no such camera
     */
    @NonNull
    public static String getCameraWithLensFacing(@NonNull LensFacing lensFacing)
            throws CameraInfoUnavailableException {
        int wanted = lensFacing == LensFacing.FRONT
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        CameraManager manager = (CameraManager) AndroidUtil.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null)
            throw new CameraInfoUnavailableException("No camera service");
        try {
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == wanted)
                    return id;
            }
        } catch (CameraAccessException e) {
            throw new CameraInfoUnavailableException("Cannot read cameras", e);
        }
        throw new CameraInfoUnavailableException("No camera facing " + lensFacing);
    }
}
