// Stands in for the device's camera (android.hardware.Camera): one back camera whose preview frames show the image file -Dcamera.image names.
package cz.dorvezo.natives;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * While the preview runs, a frame (NV21, the preview size) reaches the preview callback at once and
 * then every {@value #FRAME_MILLIS} ms: the image scaled to fit on white, or only white when no
 * image is named or it can't be read.
 */
@Implements(Camera.class)
public class ShadowCamera extends org.robolectric.shadows.ShadowCamera {
    private static final Log LOG = new Log(ShadowCamera.class);
    /** System property naming the image file the camera sees. */
    public static final String IMAGE_PROPERTY = "camera.image";
    private static final int FRAME_MILLIS = 200;
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private byte[] mFrame;

    @Implementation
    protected static int getNumberOfCameras() {
        // This stub always reports one camera, whatever the host has; Android reports as many
        // cameras as the device has.
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        // The cameraId is ignored here, so every id reads as a back camera turned 90°; Android
        // describes the camera with that id.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.getSupportedPreviewSizes() == null) {
            parameters.set("preview-size-values", WIDTH + "x" + HEIGHT);
            parameters.setPreviewSize(WIDTH, HEIGHT);
        }
        return parameters;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        Camera.Size size = getParameters().getPreviewSize();
        mFrame = frame(size.width, size.height);
        mHandler.post(this::deliver);
    }

    private void deliver() {
        if (!isPreviewing())
            return;
        invokePreviewCallback(mFrame.clone());
        mHandler.postDelayed(this::deliver, FRAME_MILLIS);
    }

    @NonNull
    private static byte[] frame(int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xff);
        // no colour: the chroma planes stay neutral
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null)
            return nv21;
        try {
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null)
                throw new IOException("not an image");
            BufferedImage gray = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D graphics = gray.createGraphics();
            graphics.setColor(java.awt.Color.WHITE);
            graphics.fillRect(0, 0, width, height);
            double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
            int w = (int) (image.getWidth() * scale);
            int h = (int) (image.getHeight() * scale);
            graphics.drawImage(image, (width - w) / 2, (height - h) / 2, w, h, null);
            graphics.dispose();
            gray.getRaster().getDataElements(0, 0, width, height, nv21);
        } catch (IOException e) {
            LOG.warning("Camera image %s can't be read: %s", path, e);
        }
        return nv21;
    }
}
