/*
 * Measures a pulse with the back camera. start opens the camera, turns on the torch if the camera
 * supports it, picks the smallest preview size and starts the preview with this object as the
 * frame callback. Each NV21 frame is subsampled into a mean red value and a mean green value. A
 * frame that looks like a lit finger goes to the HRProcessor as a timed sample, and any other
 * frame as a no-signal event. A non-null mCamera is the running state that start, stop, release
 * and onPreviewFrame share, and the listener gets the start, stop and error events.
 */
package com.tellalio.android.instantheartrate.dsp;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import java.util.List;

/**
 * Camera heart-rate engine: lights the finger with the torch, averages the red channel of each preview frame
 * and feeds it to the {@link HRProcessor}.
 */
public class HeartBeat implements Camera.PreviewCallback {
    /**
     * Only every fourth pixel in each direction is read, so a 176x144 preview gives 44 x 36 = 1584
     * pixels per frame instead of 25344.
     */
    private static final int SUBSAMPLING = 4;
    /**
     * The lowest mean red value, on the 0 to 255 scale, at which a frame counts as a finger on the
     * lens.
     */
    private static final int MIN_FINGER_RED = 90;

    private final VideoView mPreviewSurface;
    private final HRProcessor mHrProcessor = new HRProcessor();
    private BeatListener mListener;
    private Camera mCamera;
    private SurfaceTexture mSurfaceTexture;
    private long mStartedAt;
    private int mFrames;

    public HeartBeat(VideoView previewSurface, Activity activity) {
        mPreviewSurface = previewSurface;
    }

    public void setBPMListener(BeatListener listener) {
        mListener = listener;
        // The same listener goes to the processor, so processor events and camera events reach one
        // object.
        mHrProcessor.setListener(listener);
    }

    public void enableNewAlgorithm(boolean enable) {
        mHrProcessor.setSmoothing(enable);
    }

    public boolean isRunning() {
        return mCamera != null;
    }

    /** No frame-rate optimizer runs: frames are taken at the rate the camera gives. */
    public boolean isOptimizerEnabled() {
        return false;
    }

    public HRProcessor getHrProcessor() {
        return mHrProcessor;
    }

    /** Frames per second since the start. */
    public int getFramerate() {
        long elapsed = SystemClock.elapsedRealtime() - mStartedAt;
        // Gives whole frames per second: 300 frames over 10000 ms gives 300 * 1000 / 10000 = 30.
        // Before any time has passed it returns 0 instead of dividing by zero.
        return elapsed > 0 ? (int) (mFrames * 1000L / elapsed) : 0;
    }

    public void start() {
        if (mCamera != null) {
            // Already running, so a second start does not open the camera again.
            return;
        }
        // Declared outside the try so the error callback gets whatever parameters were read before
        // the failure, or null if opening the camera failed.
        Camera.Parameters parameters = null;
        try {
            mCamera = Camera.open();
            if (mCamera == null) {
                throw new IllegalStateException("No back-facing camera");
            }
            parameters = mCamera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            // The smallest preview by pixel count keeps the averaging cheap for each frame, and a
            // mean colour needs no resolution.
            Camera.Size smallest = null;
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    if (smallest == null || size.width * size.height < smallest.width * smallest.height) {
                        smallest = size;
                    }
                }
            }
            if (smallest != null) {
                parameters.setPreviewSize(smallest.width, smallest.height);
            }
            mCamera.setParameters(parameters);
            // A valid on-screen surface shows the preview. Otherwise an off-screen SurfaceTexture
            // serves as the preview target, since the camera needs one to deliver frames.
            SurfaceHolder holder = mPreviewSurface == null ? null : mPreviewSurface.getHolder();
            if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
                mCamera.setPreviewDisplay(holder);
            } else {
                mSurfaceTexture = new SurfaceTexture(0);
                mCamera.setPreviewTexture(mSurfaceTexture);
            }
            mCamera.setPreviewCallback(this);
            // The processor, frame count and clock are reset before startPreview, so the first
            // frame's time is measured from this start.
            mHrProcessor.reset();
            mFrames = 0;
            mStartedAt = SystemClock.elapsedRealtime();
            mCamera.startPreview();
            mListener.onHBStart();
        } catch (Exception e) {
            // Frees whatever was opened before the failure, leaving isRunning false.
            release();
            mListener.onCameraError(e, parameters);
        }
    }

    public void stop() {
        if (mCamera != null) {
            release();
            mListener.onHBStop();
        }
    }

    private void release() {
        if (mCamera != null) {
            // The callback is removed before stopping so no more frames arrive. onPreviewFrame
            // also drops frames once mCamera is null.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    /** Averages red and green of an NV21 frame; a finger on the lit lens gives a bright, red-dominated image. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mCamera == null || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width, height = size.height;
        // An NV21 frame holds width*height luma bytes followed by width*height/2 interleaved V,U
        // bytes, so a shorter buffer is skipped.
        if (data.length < width * height * 3 / 2) {
            return;
        }
        long red = 0, green = 0, count = 0;
        for (int y = 0; y < height; y += SUBSAMPLING) {
            // Chroma has half the vertical resolution, so pixel row y reads chroma row y/2, and
            // each chroma row is width bytes long.
            final int uvRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x += SUBSAMPLING) {
                final int luma = data[y * width + x] & 0xFF;
                // Clearing the low bit rounds down to the even offset of the V,U pair that two
                // neighbouring pixels share. NV21 stores V first, then U.
                final int uvIndex = uvRow + (x & ~1);
                final int v = (data[uvIndex] & 0xFF) - 128;
                final int u = (data[uvIndex + 1] & 0xFF) - 128;
                // Converts YUV to RGB with the BT.601 coefficients and clamps the result to
                // 0..255.
                red += Math.max(0, Math.min(255, luma + (int) (1.402f * v)));
                green += Math.max(0, Math.min(255, luma - (int) (0.344f * u + 0.714f * v)));
                count++;
            }
        }
        mFrames++;
        final double meanRed = (double) red / count;
        final double meanGreen = (double) green / count;
        final long now = SystemClock.elapsedRealtime() - mStartedAt;
        // A finger pressed on the lit lens gives a bright, red-dominated image. Red 180 with green
        // 140 is rejected because 140 > 0.7 * 180 = 126, while red 180 with green 100 passes.
        if (meanRed < MIN_FINGER_RED || meanGreen > meanRed * 0.7) {
            mHrProcessor.onNoSignal();
            return;
        }
        // Passes the time since start, the wall-clock time and the mean red value.
        mHrProcessor.addSample(now, System.currentTimeMillis(), meanRed);
    }
}
