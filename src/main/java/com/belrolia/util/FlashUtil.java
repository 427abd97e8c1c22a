/*
 * Keeps the torch state in the static camera handle. Turning on opens the camera and sets torch
 * mode, turning off sets it back and releases the camera, and isFlashLightOn only checks whether a
 * handle is held. Each action has a reduced retry that runs when the first attempt throws.
 */
package com.belrolia.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

public class FlashUtil {
    public static Camera cam = null;
    public static Camera.Parameters params = null;

    public static boolean isFlashLightOn(Context context) {
        return cam != null;
    }

    /**
     * The torch counts as off only once release succeeds. The retry skips stopPreview. When the
     * torch is already off, params is null, and both attempts throw and only log.
     */
    public static void turnFlashLightOff(Context context) {
        try {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cam.setParameters(params);
            cam.stopPreview();
            cam.release();
            cam = null;
            params = null;
        } catch (Throwable e) {
            try {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                cam.setParameters(params);
                cam.release();
                cam = null;
                params = null;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void turnFlashLightOn(Context context) {
        try {
            cam = Camera.open();
            params = cam.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            cam.setParameters(params);

            // The preview is started on an off-screen texture, so no visible surface is needed.
            SurfaceTexture surfaceTexture = new SurfaceTexture(0);

            cam.setPreviewTexture(surfaceTexture);
            cam.startPreview();
        } catch (Throwable e) {
            // The retry opens the camera again and sets torch mode without starting a preview; a
            // failure here is only printed.
            try {
                cam = Camera.open();
                params = cam.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cam.setParameters(params);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
}
