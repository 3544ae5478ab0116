/*
 * Shows the camera preview under a drawn overlay and drives a capture run. setCamera picks the
 * preview size and rotation and sends the message that starts the run. onPreviewFrame updates the
 * camera clock and hands each frame to the graph's current state. newState records when each state
 * begins, so timeouts are measured from it. The states and their worker threads read and write the
 * public fields directly; results and livenessImages are synchronized lists whose iteration needs
 * the list's lock. dispatchDraw paints the state's view on every invalidate, and RegenerateWidget
 * and cleanup stop the extraction worker before clearing what it fills.
 */
package com.zaldedor.fphiwidgetcore;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zaldedor.fphiwidgetcore.states.IWidgetState;
import com.zaldedor.sdk.extractor.ExtractionOptions;
import com.zaldedor.sdk.extractor.Extractor;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The capture view: the camera preview with the overlay the drawer paints on top. It takes the
 * camera's frames, runs the state graph on them and holds everything the states share. Fields
 * that the states' worker threads write are volatile.
 */
public class FPhiWidgetPreview extends FrameLayout implements FPhiWidgetGraph.IFPhiWidgetGraph, Camera.PreviewCallback, SurfaceHolder.Callback {

    /** Time with the face in the guide that an extraction takes, in ms. */
    private static final long EXTRACTION_DURATION = 1500;
    /** A warning shows once no good detection has come for this long, in ms. */
    private static final long WARNING_DELAY = 1000;
    /** How long the move instruction shows before the move is captured, in s. */
    private static final float MOVE_INSTRUCTION_SECONDS = 1.0f;
    /**
     * Used when no desired width or height was set (null or 0).
     */
    private static final int DEFAULT_CAMERA_WIDTH = 640;
    private static final int DEFAULT_CAMERA_HEIGHT = 480;

    /**
     * The hosting context itself; the constructor casts it, so it must implement
     * WidgetPreviewListener.
     */
    public final WidgetPreviewListener listener;
    public final FPhiWidgetGraph graph;
    public final FPhiWidgetDrawerAbstract drawer;
    public final WidgetResourceManager RM;
    /**
     * Replaced by generateExtractor and read from worker threads, hence volatile.
     */
    public volatile Extractor extractor;
    private final WidgetConfiguration configuration;
    private final SurfaceView surfaceView;
    /**
     * Quarter turns of the display; setCamera multiplies it by 90.
     */
    private final int displayRotation;

    // Camera
    private Camera camera;
    /** True between the preview surface's surfaceCreated and surfaceDestroyed. */
    private boolean surfaceReady;
    public Camera.Size mPreviewSize;
    /** Quarter turns that bring a camera frame upright. */
    public int rotationCamera;
    /**
     * 0 means unset, so the defaults apply.
     */
    private int resolutionDesiredWidth;
    private int resolutionDesiredHeight;
    private int resolutionDesiredTolerance;

    // Mode
    public WidgetMode mode;
    public WidgetLivenessMode livenessMode;
    public boolean stabilizationMode;
    private boolean qrFlag;
    private boolean tutorialFlag;
    public boolean frontCameraPreferred;
    public byte[] userTags;
    public boolean debug;
    public boolean isPassiveMode;

    // State and clocks (ms, System.currentTimeMillis)
    public volatile String state = "";
    /**
     * Set by newState from System.currentTimeMillis; isTimeout compares it against
     * actualTimeCamera, which uses the same clock.
     */
    public long stateTime;
    /**
     * Both clocks are set on every camera frame.
     */
    public volatile long actualTime;
    public volatile long actualTimeCamera;
    public long clockExtraction;
    public long clockExtractionGlobal;
    /**
     * dispatchDraw shows a warning only when more than WARNING_DELAY ms have passed since this
     * time, so setting it to now hides warnings for a second.
     */
    public volatile long clockShowWarning;
    public long clockShowResults;
    public long clockWizardCompleted;
    public long clockEyeDetection;
    public long clockEyeDetectionDetected;
    public long clockLivenessStep1;
    public long clockLivenessStep2;
    public volatile long clockLivenessStep3_finish;
    public long clockLivenessMoveStabilizing;
    public long clockLivenessMoveDetecting;
    public float fpse;
    public int fpseCount;
    public long fpseTime;

    // Extraction
    public long extractionDuration = EXTRACTION_DURATION;
    /**
     * Grows by the gap between consecutive frames while in UCExtracting with the face in bounds.
     */
    public long extractionTimePartial;
    public volatile long lastExtractionTime;
    public volatile ExtractParams threadExtractingImage;
    public volatile boolean threadExtractingMustFinish;
    public Thread threadExtracting;
    public Thread threadLiveness;
    /**
     * getBestResult holds this list's lock while scanning it.
     */
    public final List<ExtractParams> results = Collections.synchronizedList(new ArrayList<ExtractParams>());
    public volatile ExtractParams lastImage;
    public volatile ExtractParams bestResult;
    public volatile Rect lastFace = new Rect();
    public final Rect lastFaceInScreen = new Rect();
    public volatile Point lastLeftEyeInScreen;
    public volatile Point lastRightEyeInScreen;
    public volatile int eyesYLevel;
    public volatile int eyesDistance;
    public volatile float facePitch;
    public volatile float faceYaw;
    public float graphicalScoreMax;
    public volatile boolean faceOutOfBounds;
    public volatile boolean faceTooFar;
    public volatile boolean faceTooClose;
    public volatile boolean firstDetectionPerformed;
    public volatile boolean isEmulator;

    // Stabilization
    public volatile boolean faceStabilized;
    public volatile boolean faceStabilizedWithGlasses;
    public volatile int faceStabilizedStatus;
    public volatile int prevFaceStabilizedStatus;
    public final int[] faceStabilizedStatusHistory = new int[50];

    // Liveness
    public volatile LivenessDiagnostic resultLivenessDiagnostic = LivenessDiagnostic.NotRated;
    public final List<ExtractParams> livenessImages = Collections.synchronizedList(new ArrayList<ExtractParams>());
    public volatile boolean livenessProcessing;
    public volatile boolean livenessCalculating;
    public long livenessStep1Time = 1000;
    public long livenessStep2StartTime = 0;
    public long livenessStep3Time = 500;
    public int livenessTotalRetrains = 3;
    public volatile int livenessActualRetrain;
    public final LivenessTimer _livenessTimer = new LivenessTimer(100, 10);
    public float _livenessTimerDiagnostic;
    public final int _livenessMoveTimerTime = 1500;
    public final LivenessTimer livenessMoveTimer = new LivenessTimer(100, _livenessMoveTimerTime / 100);
    /**
     * -1 means no direction; setForcedLivenessMoveDirection also stores -1 for null.
     */
    public int livenessDirection = -1;
    public int forcedLivenessDirection = -1;
    public int livenessMoveSuccessfulAttempts = 1;
    public int livenessMoveFailedAttempts = 3;
    public volatile int livenessMoveActualSuccessfulAttempts;
    public volatile int livenessMoveActualFailedAttempts;
    public volatile boolean livenessMoveLastAttemptSuccessful;
    public volatile int livenessMoveNextIndexToProcess;
    public final int[] livenessMoveStatusHistory = new int[50];

    // Statistics
    public long stat_date;
    public String stat_language;
    public int stat_success_attemps;
    public int stat_fail_attemps;
    public String stat_final_status;
    public String stat_attempt_string;
    public String stat_final_string;
    public volatile long stat_attempt_stabilizing_time;
    public volatile int stat_attempt_stabilizing_result;
    public volatile long stat_attempt_movement_start;
    public volatile long stat_attempt_movement_end;
    public int stat_attempt_movement_result;

    // Outcome and the caller's classes
    public WidgetException lastWidgetError;
    public String qrData;
    public final IFPhiWidgetQR qrReader;
    private final IFPhiWidgetEventListener eventListener;
    public boolean recording;
    /**
     * Raw frame bytes are appended to this stream with no header while it is open.
     */
    private OutputStream video;

    /** The context is the activity that hosts the preview; the bundle carries its "configuration". */
    public FPhiWidgetPreview(Context context, int displayRotation, Bundle bundle, ContentResolver contentResolver,
                             int graphResourceId, WidgetResourceManager rm, FPhiWidgetDrawerAbstract drawer) {
        super(context);
        // Throws ClassCastException when the context does not implement WidgetPreviewListener.
        this.listener = (WidgetPreviewListener) context;
        this.displayRotation = displayRotation;
        // The bundle must hold a WidgetConfiguration under "configuration"; the reflective class
        // names below are read from it.
        this.configuration = bundle.getParcelable("configuration");
        this.RM = rm;
        this.drawer = drawer;

        surfaceView = new SurfaceView(context);
        // The callback is registered before the view is added, so surfaceCreated reaches this
        // class.
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
        // The listener reads graph only when a tap comes, after the constructor has assigned it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                graph.sendMessage("Tap");
            }
        });

        // Null when the class name is empty or the class can't be created; a class of another type
        // fails the cast here.
        qrReader = (IFPhiWidgetQR) newInstance(configuration.getIFPhiWidgetQR_classname());
        eventListener = (IFPhiWidgetEventListener) newInstance(configuration.getIFPhiWidgetEventListener_classname());
        graph = new FPhiWidgetGraph(context, graphResourceId, this);
    }

    private static Object newInstance(String className) {
        // Returns null for null or empty names, and for classes without an accessible no-argument
        // constructor; the error is only logged.
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Log.e("FPhiWidget", "Can't create " + className, e);
            return null;
        }
    }

    public void setMode(WidgetMode mode, WidgetLivenessMode livenessMode, boolean stabilizationMode, boolean qrFlag,
                        boolean tutorialFlag, byte[] userTags, boolean frontCameraPreferred) {
        this.mode = mode;
        this.livenessMode = livenessMode;
        this.stabilizationMode = stabilizationMode;
        this.qrFlag = qrFlag;
        this.tutorialFlag = tutorialFlag;
        this.userTags = userTags;
        this.frontCameraPreferred = frontCameraPreferred;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** The direction in degrees (0 up, 90 right, 180 down, 270 left); null leaves it to the attempt. */
    public void setForcedLivenessMoveDirection(String direction) {
        // Text that is not an integer throws NumberFormatException.
        forcedLivenessDirection = direction == null ? -1 : Integer.parseInt(direction);
    }

    public void setResolutionDesiredWidth(String width) {
        resolutionDesiredWidth = width == null ? 0 : Integer.parseInt(width);
    }

    public void setResolutionDesiredHeight(String height) {
        resolutionDesiredHeight = height == null ? 0 : Integer.parseInt(height);
    }

    /** Preview sizes within this many pixels of the desired one count as a match. */
    public void setResolutionDesiredTolerance(String tolerance) {
        resolutionDesiredTolerance = tolerance == null ? 0 : Integer.parseInt(tolerance);
    }

    public WidgetConfiguration getConfiguration() {
        return configuration;
    }

    public ExtractionConfig getExtractionConfig() {
        return configuration.getExtractionConfig();
    }

    public String getState() {
        return state;
    }

    /**
     * Takes the camera: the supported preview size nearest to the desired one (the largest of
     * those within the tolerance), turned upright on the display, frames to this view, the preview
     * once the surface is there, and, when the run has not started yet, the message that starts it.
     */
    public void setCamera(Camera camera, int cameraId) {
        this.camera = camera;
        // With nothing set, the target is 640x480.
        int width = resolutionDesiredWidth > 0 ? resolutionDesiredWidth : DEFAULT_CAMERA_WIDTH;
        int height = resolutionDesiredHeight > 0 ? resolutionDesiredHeight : DEFAULT_CAMERA_HEIGHT;
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        int bestDistance = 0;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Sizes within the tolerance all score 0: for 640x480 with tolerance 100, 720x480
            // scores max(0, 80 - 100) = 0, 640x360 scores 20 and 800x600 scores 180, so 720x480
            // wins; among equal scores the wider size wins.
            int distance = Math.max(0, Math.abs(size.width - width) + Math.abs(size.height - height) - resolutionDesiredTolerance);
            if (best == null || distance < bestDistance || (distance == bestDistance && size.width > best.width)) {
                best = size;
                bestDistance = distance;
            }
        }
        mPreviewSize = best;
        parameters.setPreviewSize(best.width, best.height);
        camera.setParameters(parameters);

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // A back camera mounted at 90 on display rotation 0 gives 90 - 0 + 360 = 450, so
        // rotationCamera 1 and display orientation 90; a front camera at 270 gives rotationCamera
        // 3 and, mirrored, display orientation 90.
        int displayDegrees = displayRotation * 90;
        int degrees = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? info.orientation + displayDegrees
                : info.orientation - displayDegrees + 360;
        rotationCamera = (degrees % 360) / 90;
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - degrees % 360) % 360 : degrees % 360);

        // The callback is set before the preview starts, so the first frame reaches
        // onPreviewFrame.
        camera.setPreviewCallback(this);
        // The surface and the camera can arrive in either order; surfaceCreated and this check
        // each start the preview once both exist.
        if (surfaceReady) {
            startPreview();
        }

        // The start message is sent only from UCNothing, so a camera taken again later in a run
        // does not start it twice; QR wins over the tutorial, and only in Authenticate mode.
        if (state.equals("UCNothing")) {
            if (qrFlag && mode == WidgetMode.Authenticate) {
                graph.sendMessage("StartQR");
            } else if (tutorialFlag) {
                graph.sendMessage("StartTutorial");
            } else {
                graph.sendMessage("Start");
            }
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
        } catch (IOException e) {
            // The checked IOException becomes unchecked and leaves setCamera or surfaceCreated.
            throw new RuntimeException(e);
        }
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes; the preview is stopped by releaseCamera.
        surfaceReady = false;
    }

    public void releaseCamera() {
        if (camera != null) {
            // The callback is removed first, so no frame arrives after release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Cleared so a second release does nothing and setCameraFocus returns early.
            camera = null;
        }
    }

    /** Continuous focus where the camera has it. */
    public void setCameraFocus(boolean frontCamera) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
    }

    /** The screen brightness, 0 to 1; a negative value gives it back to the system. */
    public void setBrightness(float brightness) {
        WindowManager.LayoutParams attributes = ((Activity) getContext()).getWindow().getAttributes();
        attributes.screenBrightness = brightness;
        ((Activity) getContext()).getWindow().setAttributes(attributes);
    }

    @Override
    public void newState(IWidgetState widgetGraphState, String actualState) {
        // The previous state is saved before the overwrite and passed to the graph's enter hook.
        String previousState = state;
        state = actualState;
        // Set before the enter hook runs, so the new state's timeouts count from now.
        stateTime = System.currentTimeMillis();
        drawer.setState(actualState, null);
        graph.widgetStateOnEnterState(this, previousState);
        invalidate();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        long now = System.currentTimeMillis();
        // The first frame adds nothing because actualTimeCamera is still 0; frames at 1000 and
        // 1100 ms in UCExtracting with the face in bounds add 100.
        if (state.equals("UCExtracting") && !faceOutOfBounds && actualTimeCamera > 0) {
            extractionTimePartial += now - actualTimeCamera;
        }
        actualTimeCamera = now;
        actualTime = now;

        if (video != null) {
            try {
                // A failed write is logged and the frame is still processed.
                video.write(data);
            } catch (IOException e) {
                Log.e("FPhiWidget", "Can't write the video", e);
            }
        }
        // Once more than 1 s has passed on the camera clock since entering
        // UCLivenessMoveStabilized, Timer is sent on every frame until the state changes.
        if (state.equals("UCLivenessMoveStabilized") && isTimeout(stateTime, MOVE_INSTRUCTION_SECONDS)) {
            graph.sendMessage("Timer");
        }
        // The clocks are updated before the state sees the frame.
        graph.widgetStateOnNewFrame(this, data, camera);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        drawer.setCanvasSize(getContext(), width, height);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        String warning = null;
        // Only one warning shows, in this order: too far, too close, out of bounds.
        if (System.currentTimeMillis() - clockShowWarning > WARNING_DELAY) {
            warning = faceTooFar ? "WarningTooFar" : faceTooClose ? "WarningTooClose" : faceOutOfBounds ? "WarningOutOfBounds" : null;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("warning", warning);
        drawer.draw(canvas, new RectF(lastFaceInScreen), drawer.getViewIdFromState(state), null, null, 1f, livenessDirection, null, params);
        // Null until the graph has entered a state.
        if (graph.widgetState != null) {
            graph.widgetState.onDraw(this, canvas);
        }
    }

    public void onBackPressed() {
        graph.sendMessage("Cancel");
    }

    /** True once more than the given seconds have passed on the camera clock since the given time. */
    public boolean isTimeout(long since, float seconds) {
        // Measured on the camera clock, so time stands still without frames: since 1000 and 1.5 s
        // give true once a frame at 2501 ms arrives.
        return actualTimeCamera - since > seconds * 1000;
    }

    public void throwError(WidgetExceptionType type, String message) {
        lastWidgetError = new WidgetException(type, message);
        // The error is stored before onFinish, so it is in place when the listener runs.
        listener.onFinish();
    }

    public void sendEvent(String type, String info) {
        Log.d("FPhiWidget", "Event " + type + ": " + info);
        if (eventListener != null) {
            eventListener.onEvent(type, info);
        }
    }

    public void generateExtractor() {
        // Each call replaces the extractor with a new one.
        extractor = new Extractor();
    }

    public ExtractionOptions initializeExtractionOptions(WidgetMode mode, WidgetLivenessMode livenessMode, byte[] userTags,
                                                         boolean templateRawOptimized, Camera.Size previewSize) {
        ExtractionOptions options = new ExtractionOptions();
        options.setUserTags(userTags);
        options.setTemplateRawOptimized(templateRawOptimized);
        return options;
    }

    /** Stops the extraction worker and waits for it. */
    public void stopExtracting() {
        // The flag is set before waiting.
        threadExtractingMustFinish = true;
        // When called from the worker itself it does not join, since a thread can't wait for
        // itself to end.
        if (threadExtracting != null && threadExtracting != Thread.currentThread()) {
            try {
                threadExtracting.join();
            } catch (InterruptedException e) {
                // An interrupted wait restores the interrupt flag and returns without waiting
                // further.
                Thread.currentThread().interrupt();
            }
        }
    }

    public void startRecording() {
        recording = true;
        try {
            // FileOutputStream truncates an existing file; if it can't be opened, video stays null
            // and onPreviewFrame writes nothing.
            video = new FileOutputStream(configuration.getVideoFilename());
        } catch (IOException e) {
            Log.e("FPhiWidget", "Can't record to " + configuration.getVideoFilename(), e);
        }
    }

    public void stopRecording() {
        recording = false;
        if (video != null) {
            try {
                video.close();
            } catch (IOException e) {
                Log.e("FPhiWidget", "Can't close the video", e);
            }
            video = null;
        }
    }

    /** Starts the run again from UCNothing, as after the activity comes back to the front. */
    public void RegenerateWidget(Context context) {
        // The worker is stopped before the lists it fills are cleared.
        stopExtracting();
        stopRecording();
        results.clear();
        livenessImages.clear();
        lastImage = null;
        bestResult = null;
        faceStabilized = false;
        faceStabilizedWithGlasses = false;
        livenessActualRetrain = 0;
        livenessMoveActualSuccessfulAttempts = 0;
        livenessMoveActualFailedAttempts = 0;
        _livenessTimer.reset();
        resultLivenessDiagnostic = LivenessDiagnostic.NotRated;
        // setCamera sends the start message only while the state is UCNothing.
        graph.setInitialState("UCNothing");
    }

    public void cleanup() {
        stopExtracting();
        stopRecording();
        results.clear();
        livenessImages.clear();
    }

    /** Adds the image and drops the oldest ones beyond max. */
    public void saveImageToResults(List<ExtractParams> list, ExtractParams image, int max) {
        // With max 3, [a, b, c] plus d becomes [b, c, d]; max 0 leaves the list empty.
        list.add(image);
        while (list.size() > max) {
            list.remove(0);
        }
    }

    public List<ExtractParams> getResults() {
        return results;
    }

    /** The image the liveness check chose, else the kept image with the best facial score. */
    public ExtractParams getBestResult() {
        // With no choice from the liveness check, every kept image needs an extraction result;
        // ties keep the earlier image, and an empty list gives null.
        if (bestResult != null) {
            return bestResult;
        }
        ExtractParams best = null;
        synchronized (results) {
            for (ExtractParams image : results) {
                if (best == null || image.getExtractionResult().getFacialScoreDiagnostic() > best.getExtractionResult().getFacialScoreDiagnostic()) {
                    best = image;
                }
            }
        }
        return best;
    }

    /** Null when the run made no liveness check. */
    public LivenessDiagnostic getLivenessDiagnostic() {
        // Null when the run made no liveness check.
        return livenessMode == WidgetLivenessMode.LIVENESS_NONE ? null : resultLivenessDiagnostic;
    }

    public String getQRData() {
        return qrData;
    }

    public String printStabilizedStatus(int status) {
        return "Face stabilized status " + status;
    }

    /** The statistics of the run, in the style of the attempts' string, which it lists. */
    public String getStatFinalString() {
        // Every value is quoted as a string, and stat_attempt_string is inserted as it is.
        stat_final_string = "{ \"Date\": \"" + stat_date + "\", "
                + "\"Language\": \"" + stat_language + "\", "
                + "\"Successful attempts\": \"" + stat_success_attemps + "\", "
                + "\"Failed attempts\": \"" + stat_fail_attemps + "\", "
                + "\"Final status\": \"" + stat_final_status + "\", "
                + "\"Attempts\": [ " + stat_attempt_string + "] }";
        return stat_final_string;
    }

    /**
     * Turns a rectangle of a frame as the camera gives it into the upright frame: rotation is in
     * quarter turns clockwise, and imageSize is the frame before turning.
     */
    public Rect rotateRect(Rect rect, Rect imageSize, int rotation) {
        int width = imageSize.width();
        int height = imageSize.height();
        switch (rotation) {
            case 1:
                // A 640x480 frame with (100, 50, 200, 150) and one turn gives (330, 100, 430, 200)
                // in the 480x640 upright frame.
                return new Rect(height - rect.bottom, rect.left, height - rect.top, rect.right);
            case 2:
                return new Rect(width - rect.right, height - rect.bottom, width - rect.left, height - rect.top);
            case 3:
                // Rotation values other than 1, 2 and 3 return an unchanged copy.
                return new Rect(rect.top, width - rect.right, rect.bottom, width - rect.left);
            default:
                return new Rect(rect);
        }
    }

    /** A rectangle of a camera frame in this view's coordinates: upright, stretched over the view as the preview is. */
    public Rect fromCameraToScreen(Rect rect, Rect imageSize, int rotation) {
        Rect upright = rotateRect(rect, imageSize, rotation);
        // An odd number of turns swaps width and height: a 640x480 frame turned once onto a
        // 1080x1440 view scales both axes by 2.25.
        boolean sideways = rotation % 2 == 1;
        float scaleX = getWidth() / (float) (sideways ? imageSize.height() : imageSize.width());
        float scaleY = getHeight() / (float) (sideways ? imageSize.width() : imageSize.height());
        // Math.round rounds halves up, so 330 * 2.25 = 742.5 becomes 743.
        return new Rect(Math.round(upright.left * scaleX), Math.round(upright.top * scaleY),
                Math.round(upright.right * scaleX), Math.round(upright.bottom * scaleY));
    }

    public Point fromCameraToScreen(Point point, Rect imageSize, int rotation) {
        // The point goes through as an empty rectangle, and its top-left corner is returned.
        Rect screen = fromCameraToScreen(new Rect(point.x, point.y, point.x, point.y), imageSize, rotation);
        return new Point(screen.left, screen.top);
    }
}
