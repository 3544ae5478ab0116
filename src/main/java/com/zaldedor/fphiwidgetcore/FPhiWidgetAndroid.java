/*
 * Hosts a face-capture widget as an Activity. It reads a WidgetConfiguration from the launching
 * intent and builds an FPhiWidgetPreview from the drawer and graph resource the concrete subclass
 * supplies. The camera is opened each time the activity resumes. The preview drives the capture
 * and reports back through WidgetPreviewListener, and onFinish turns its final state, error and
 * extracted frames into a WidgetResult for the caller, storing bitmaps in WidgetPersistentData.
 * StartCameras chooses cameraId, and onResume and requestCamera open that camera. Pause, stop and
 * destroy each stop extraction and have the preview release the camera.
 */
package com.zaldedor.fphiwidgetcore;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.imaging.ImageFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Subclasses only provide the drawer and the graph resource; the camera, lifecycle and result
 * plumbing all live here.
 */
public abstract class FPhiWidgetAndroid extends Activity implements WidgetPreviewListener {


    /**
     * Opened in onResume or requestCamera and set to null once the preview has released it.
     * onFinish also reads its preview format when converting NV21 frames.
     */
    Camera camera;
    FrameLayout mainLayout;
    FPhiWidgetPreview mPreview;
    WidgetConfiguration conf;

    int mNumberOfCameras;

    /**
     * True asks StartCameras for the front-facing camera. onCreate overwrites it from the
     * configuration, and onResume ignores it in Authenticate mode with the QR flag set.
     */
    boolean preferredCamera = true;
    /**
     * Index chosen by StartCameras. If no camera matches the requested facing, it keeps its
     * previous value, which is 0 before any assignment.
     */
    int cameraId;

    /**
     * Receives the liveness mode after onCreate has rewritten passive liveness to none, so a
     * drawer never sees LIVENESS_PASSIVE.
     */
    protected abstract FPhiWidgetDrawerAbstract getDrawer(WidgetResourceManager rm, WidgetMode widgetMode, WidgetLivenessMode livenessMode, boolean QRFlag, boolean tutorialFlag);
    protected abstract int getGraphResourceId(Context context);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mainLayout = new FrameLayout(this);
        final FrameLayout.LayoutParams layoutParamsMainLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(layoutParamsMainLayout);

        Bundle previewBundle = new Bundle();



        Intent intent = getIntent();
        // Lets the Parcelable configuration be unmarshalled from the extras with the widget's own
        // class loader.
        intent.setExtrasClassLoader(WidgetConfiguration.class.getClassLoader());
        // The configuration may come wrapped in a "bundle" extra or directly as a "configuration"
        // extra. The wrapped form is tried first, and a default configuration is used when neither
        // yields one.
        Bundle extras = intent.getBundleExtra("bundle");

        if (extras != null) {
            conf = extras.getParcelable("configuration");
        } else {
            conf = intent.getParcelableExtra("configuration");
        }
        if (conf == null) {
            conf = new WidgetConfiguration();
        }
        previewBundle.putParcelable("configuration", conf);


        // Resets the shared WidgetPersistentData before this session; onFinish later fills it with
        // the best image and, when logging is on, every frame.
        WidgetPersistentData.Reset();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);


        // Window features have to be requested before setContentView, which is why this runs here,
        // ahead of the preview being attached.
        if (conf.getFullscreen()) {
            //Change layout to hide status bar and no title
            if (hasNotch() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            } else {

                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
                if (getActionBar() != null) {
                    getActionBar().hide();
                }
            }
        }

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        try {

            // Passive liveness in Authenticate mode forces stabilization, a 1280x720 desired
            // camera size and the isPassive parameter. The setResolutionDesired* calls below read
            // these parameters back.
            if (conf.getLivenessMode() == WidgetLivenessMode.LIVENESS_PASSIVE && conf.getMode() == WidgetMode.Authenticate)
            {
                conf.setStabilizationMode(true);
                conf.setParam("DesiredCameraWidth","1280");
                conf.setParam("DesiredCameraHeight","720");
                conf.setParam("isPassive","y");
            }
            // Passive liveness is then downgraded to none for everything after this point. Both
            // checks read the mode, so this one must stay after the one above.
            if (conf.getLivenessMode() == WidgetLivenessMode.LIVENESS_PASSIVE)
            {
                conf.setLivenessMode(WidgetLivenessMode.LIVENESS_NONE);
            }
            // One resource manager is shared by the preview and the drawer.
            WidgetResourceManager rm = new WidgetResourceManager(conf.getResourcesPath(), conf.getLocale(), this);

            mPreview = new FPhiWidgetPreview(
                this,
                getWindowManager().getDefaultDisplay().getRotation(),
                previewBundle,
                this.getContentResolver(),
                getGraphResourceId(this),
                rm,
                getDrawer(rm, conf.getMode(), conf.getLivenessMode(), conf.getQRFlag(), conf.getTutorialFlag()));

            mPreview.setMode(conf.getMode(), conf.getLivenessMode(), conf.getStabilizationMode(), conf.getQRFlag(), conf.getTutorialFlag(), conf.getUserTags(), conf.getPreferredCamera());
            mPreview.setDebug(conf.getDebug());


            mPreview.setForcedLivenessMoveDirection(conf.getParam("LivenessMoveDirection"));

            mPreview.setResolutionDesiredWidth(conf.getParam("DesiredCameraWidth"));
            mPreview.setResolutionDesiredHeight(conf.getParam("DesiredCameraHeight"));
            mPreview.setResolutionDesiredTolerance(conf.getParam("DesiredCameraTolerance"));

            preferredCamera = conf.getPreferredCamera();
            // UCNothing marks a fresh start; onResume compares the state against it to decide
            // whether the widget needs regenerating.
            mPreview.graph.setInitialState("UCNothing");



        } catch (WidgetException e) {
            e.printStackTrace();
            Intent retData = new Intent();
            retData.putExtra("result", new WidgetResult(e));
            setResult(Activity.RESULT_CANCELED, retData);
            finish();
            return;
        }
        catch (Exception e){
            e.printStackTrace();
            Intent retData = new Intent();
            retData.putExtra("result", new WidgetResult(new WidgetException(e.getMessage(), e)));
            setResult(Activity.RESULT_CANCELED, retData);
            finish();
            return;
        }

        mainLayout.addView(mPreview);
        setContentView(mainLayout);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any state other than UCNothing means the graph has already advanced, for example after
        // the app returns from the background. The widget is then regenerated before the camera is
        // reopened.
        if (!mPreview.getState().equals("UCNothing"))
        {
            mPreview.RegenerateWidget(getBaseContext());
        }


        // Locks the requested orientation to whatever the display currently shows, including the
        // reverse variants.
        this.setRequestedOrientation(getScreenOrientation(this));

        boolean flagActivarCamaraFrontal = false;

        // Authenticate mode with the QR flag keeps the back camera (false); in every other case
        // the configured preference decides.
        if (conf.getMode() == WidgetMode.Authenticate && conf.getQRFlag())
        {
            // Use the back camera
        }
        else
        {
            flagActivarCamaraFrontal = preferredCamera;
        }

        // StartCameras only picks cameraId. The camera is opened only when the permission is
        // already granted; otherwise checkCameraPermission requests it, and a denial is handled in
        // onRequestPermissionsResult.
        StartCameras(flagActivarCamaraFrontal);
        try {
            if (checkCameraPermission()) {
                camera = Camera.open(cameraId);
                mPreview.setCamera(camera, cameraId);
            }
        }catch (RuntimeException e){
            e.printStackTrace();
            mPreview.throwError(WidgetExceptionType.HardwareError, e.getMessage());
            return;
        }

        mPreview.setCameraFocus(flagActivarCamaraFrontal);

    }

    @Override
    protected void onPause() {
        super.onPause();



        // Stops extraction first and then has the preview release the camera. The field is nulled
        // even if that release throws, so the next resume opens a new instance.
        if (mPreview != null)
            mPreview.stopExtracting();

        if (camera != null) {
            try {

                if (mPreview != null)
                    mPreview.releaseCamera();

                camera = null;
            } catch (Exception e) {
                camera = null;
            }
        }
    }

    @Override
    protected void onStop() {
        // Repeats the onPause teardown. After a normal onPause the camera field is already null,
        // so only stopExtracting runs again.
        super.onStop();
        if (mPreview != null)
            mPreview.stopExtracting();

        if (camera != null) {
            try {

                if (mPreview != null)
                    mPreview.releaseCamera();

                camera = null;
            } catch (Exception e) {
                camera = null;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Same teardown as onStop, followed by cleanup of the preview and dropping the reference
        // to it.
        super.onDestroy();
        if (mPreview != null)
            mPreview.stopExtracting();

        if (camera != null) {
            try {

                if (mPreview != null)
                    mPreview.releaseCamera();

                camera = null;
            } catch (Exception e) {
                camera = null;
            }
        }
        if (mPreview != null) {
            mPreview.cleanup();
            mPreview = null;
        }

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onBackPressed() {


        // super is not called, so Back closes the activity only if the preview acts on it.
        mPreview.onBackPressed();
    }

    /**
     * Maps rotation codes 1, 2 and 3 to 90, 180 and 270 degrees. Any other code, including 0,
     * leaves the matrix as identity and returns a bitmap of the same size. For example, a 640x480
     * bitmap with code 1 comes back 480x640.
     */
    private Bitmap RotateImage(Bitmap bmp, int rotation) {

        Matrix matrix = new Matrix();

        switch (rotation)
        {
            case 1:
                matrix.postRotate(90);
                break;
            case 2:
                matrix.postRotate(180);
                break;
            case 3:
                matrix.postRotate(270);
                break;
        }

        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

    }

    @Override
    public void onFinish() {

        System.gc();
        Intent retData = new Intent();




        // Result priority: a recorded widget error first, then a user cancel, then a timeout, and
        // only after those a successful extraction. The first three all return RESULT_CANCELED.
        if (mPreview.lastWidgetError != null && mPreview.lastWidgetError.getExceptionType() != WidgetExceptionType.None)
        {
            retData.putExtra("result", new WidgetResult(mPreview.lastWidgetError));
            setResult(Activity.RESULT_CANCELED, retData);
        }
        else if (mPreview.getState().equals("UCCancelByUser")) {
            retData.putExtra("result", new WidgetResult(new WidgetException(WidgetExceptionType.StoppedManually)));
            setResult(Activity.RESULT_CANCELED, retData);
        } else if (mPreview.getState().equals("UCTimeout")) {
            retData.putExtra("result", new WidgetResult(new WidgetException(WidgetExceptionType.Timeout)));
            setResult(Activity.RESULT_CANCELED, retData);
        } else {

            // An ExtractorException replaces whatever result was built by then with an error, sent
            // with RESULT_CANCELED.
            WidgetResult result = null;
            int resultCode = Activity.RESULT_OK;

            ExtractParams lastImage = mPreview.lastImage;

            try {

                // The diagnostic and templates come from the last extracted frame. Liveness, QR
                // data and statistics come from the preview.
                result = new WidgetResult(
                        lastImage.getExtractionResult().getFinalDiagnostic(),
                        lastImage.getExtractionResult().getTemplate(),
                        lastImage.getExtractionResult().getTemplateRaw(),
                        lastImage.getExtractionResult().getTemplateInfo(),
                        mPreview.getLivenessDiagnostic(),
                        mPreview.getQRData(),
                        lastImage.getExtractionResult().getFacialScoreDiagnostic(),
                        mPreview.getStatFinalString());


                // With image logging on, every frame the preview kept is converted to a bitmap and
                // appended to the persistent data in order.
                if (WidgetPersistentData.getInstance().isLogImages()) {
                    for (int i = 0; i < mPreview.getResults().size(); i++) {

                        ExtractParams image = mPreview.getResults().get(i);

                        Bitmap bmb;
                        if (image.getFormat() == ImageFormat.YUV_NV21) {

                            // NV21 frames are compressed to JPEG and decoded back into a Bitmap.
                            // The configured quality is a fraction scaled to 0 to 100, so 0.9
                            // becomes 90.
                            YuvImage yuvImage = new YuvImage(image.getExtractImageData(), camera.getParameters().getPreviewFormat(), image.getWidth(), image.getHeight(), null);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            yuvImage.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), (int) (conf.getJPGQuality() * 100), stream);
                            byte[] imageBytes = stream.toByteArray();
                            bmb = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                        } else {
                            // Other formats are copied as raw ARGB_8888 pixels, so the data must
                            // hold width*height*4 bytes; copyPixelsFromBuffer throws if the buffer
                            // is smaller.
                            bmb = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                            bmb.copyPixelsFromBuffer(ByteBuffer.wrap(image.getExtractImageData()));
                        }

                        // Recortar imagen
                        if (mPreview.getExtractionConfig().getCropImageDebug()) {
                            // Cropping happens before rotation because the face rectangle is in
                            // the coordinates of the unrotated frame.
                            bmb = cropBitmap(bmb, image.getExtractionResult().getFace());
                        }



                        //propagar la rotacion
                        bmb = RotateImage(bmb, image.getExtractRotation());
                        FPhiImage fphilastImage = new FPhiImage(bmb, image.getExtractionResult(),image.getTime(),0);
                        WidgetPersistentData.getInstance().addImage(fphilastImage);
                    }
                }


                // Get best image data
                ExtractParams bestImage = mPreview.getBestResult();
                // The best frame yields two independent bitmaps, one kept whole and one cropped to
                // the face. Both are rotated and stored separately.
                if (bestImage != null) {

                    Bitmap bmbBest;
                    Bitmap cropBmbBest;
                    if (bestImage.getFormat() == ImageFormat.YUV_NV21) {

                        YuvImage yuvImage = new YuvImage(bestImage.getExtractImageData(), camera.getParameters().getPreviewFormat(), bestImage.getWidth(), bestImage.getHeight(), null);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The best frame is always encoded at quality 100, unlike the logged
                        // frames, which use the configured JPEG quality.
                        yuvImage.compressToJpeg(new Rect(0, 0, bestImage.getWidth(), bestImage.getHeight()), 100, stream);
                        byte[] imageBytes = stream.toByteArray();
                        bmbBest = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                        cropBmbBest = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                    } else {
                        bmbBest = Bitmap.createBitmap(bestImage.getWidth(), bestImage.getHeight(), Bitmap.Config.ARGB_8888);
                        bmbBest.copyPixelsFromBuffer(ByteBuffer.wrap(bestImage.getExtractImageData()));
                        cropBmbBest = Bitmap.createBitmap(bestImage.getWidth(), bestImage.getHeight(), Bitmap.Config.ARGB_8888);
                        cropBmbBest.copyPixelsFromBuffer(ByteBuffer.wrap(bestImage.getExtractImageData()));
                    }

                    bmbBest = RotateImage(bmbBest, bestImage.getExtractRotation());
                    FPhiImage fphilastImage = new FPhiImage(bmbBest, bestImage.getExtractionResult(), bestImage.getTime(), 0);
                    WidgetPersistentData.getInstance().setBestImage(fphilastImage);


                    // Recortar imagen
                    Bitmap cropBitmapBest = cropBitmap(cropBmbBest, bestImage.getExtractionResult().getFace());
                    cropBitmapBest = RotateImage(cropBitmapBest, bestImage.getExtractRotation());
                    FPhiImage fphiCropLastImage = new FPhiImage(cropBitmapBest, bestImage.getExtractionResult(), bestImage.getTime(), 0);
                    WidgetPersistentData.getInstance().setBestImageCropped(fphiCropLastImage);

                }


            } catch (ExtractorException e) {
                e.printStackTrace();
                result = new WidgetResult(new WidgetException(e.getMessage(), e));
                resultCode = Activity.RESULT_CANCELED;
            }

            retData.putExtra("result", result);
            setResult(resultCode, retData);

        }

        // After finishing, the preview is hidden and the exit animation is suppressed.
        finish();

        mPreview.setVisibility(View.GONE);
        overridePendingTransition(0, 0);


    }

    @Override
    public void requestCamera(boolean front) {

        StartCameras(front);
        camera = Camera.open(cameraId);
        mPreview.setCamera(camera, cameraId);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent retData) {

        // Request code 2 returns a WidgetPermissions result in the "permission" extra. A camera or
        // settings denial ends the activity with RESULT_CANCELED, and any other value leaves it
        // running.
        if (requestCode == 2) {

            WidgetPermissions.PermissionResultType permResult = (WidgetPermissions.PermissionResultType) retData.getSerializableExtra("permission");
            switch (permResult)
            {
                case Camera_Denied:
                    retData = new Intent();
                    retData.putExtra("result", new WidgetResult(new WidgetException(WidgetExceptionType.CameraPermissionDenied, "Camera permission denied")));
                    setResult(Activity.RESULT_CANCELED, retData);
                    finish();
                    break;
                case Settings_Denied:
                    retData = new Intent();
                    retData.putExtra("result", new WidgetResult(new WidgetException(WidgetExceptionType.SettingsPermissionDenied, "Settings permission denied")));
                    setResult(Activity.RESULT_CANCELED, retData);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Request code 201 has to match the case handled in onRequestPermissionsResult.
     */
    private boolean checkCameraPermission() {
        //Check for the camera permission for the runtime

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 201);
            return false;
        } else {
            return true;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // An empty grantResults array, as happens when the request is interrupted, counts as a
            // denial. On a grant nothing happens here; the permission dialog pauses the activity,
            // and the following onResume opens the camera.
            case 201:
            {
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    Intent retData = new Intent();
                    retData.putExtra("result", new WidgetResult(new WidgetException(WidgetExceptionType.CameraPermissionDenied, "Camera permission denied")));
                    setResult(Activity.RESULT_CANCELED, retData);
                    finish();
                }
                return;
            }
            // Write-storage denial ends the activity the same way, with its own exception type.
            case 225: {
                if (grantResults.length <= 0|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Intent retData = new Intent();
                    retData.putExtra("result", new WidgetResult(new WidgetException(WidgetExceptionType.WriteStoragePermissionDenied, "Write storage permission denied")));
                    setResult(Activity.RESULT_CANCELED, retData);
                    finish();
                }
            }
        }
    }



    /**
     * The last camera with the requested facing wins. For example, with cameras 0 back, 1 front
     * and 2 back and pref false, cameraId becomes 2.
     */
    private void StartCameras(boolean pref) {


        // Find the total number of cameras available
        mNumberOfCameras = Camera.getNumberOfCameras();

        // Pick the front camera if pref is set, the back camera otherwise
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < mNumberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && pref){
                cameraId = i;
            }
            else{
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !pref){
                    cameraId = i;
                }
            }

        }

    }

    /**
     * In portrait, rotations 0 and 270 count as portrait and any other rotation as reverse
     * portrait. In landscape, rotations 0 and 90 count as landscape and any other as reverse
     * landscape. For example, portrait at ROTATION_180 gives REVERSE_PORTRAIT. An undefined
     * orientation returns -1, which is SCREEN_ORIENTATION_UNSPECIFIED.
     */
    protected static int getScreenOrientation(Activity activity)
    {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_270)
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_90)
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return -1;
    }

    /**
     * Grows the face box by the configured percentage around its centre and clamps it to the
     * bitmap. For example, a face rectangle of 100,100 to 200,300 with percentage 1.5 becomes
     * 150x300 centred at 150,200, giving 75,50 to 225,350. An empty face rectangle returns the
     * input bitmap unchanged.
     */
    private Bitmap cropBitmap(Bitmap bitmapParam, Rect faceRec){

        if (faceRec.width() > 0 && faceRec.height() > 0) {

            double percentage = mPreview.getExtractionConfig().getCropImagePercent();
            double faceWidth = faceRec.width() * percentage;
            double faceHeight = faceRec.height() * percentage;

            Rect cropRectBitmap = new Rect((int) (faceRec.centerX() - (faceWidth / 2)), (int) (faceRec.centerY() - (faceHeight / 2)),
                    (int) (faceRec.centerX() + (faceWidth / 2)), (int) (faceRec.centerY() + (faceHeight / 2)));
            if (cropRectBitmap.left < 0)
                cropRectBitmap.left = 0;
            if (cropRectBitmap.top < 0)
                cropRectBitmap.top = 0;
            if (cropRectBitmap.right >= bitmapParam.getWidth())
                cropRectBitmap.right = bitmapParam.getWidth() - 1;
            if (cropRectBitmap.bottom >= bitmapParam.getHeight())
                cropRectBitmap.bottom = bitmapParam.getHeight() - 1;
            bitmapParam = Bitmap.createBitmap(bitmapParam, cropRectBitmap.left, cropRectBitmap.top, cropRectBitmap.width(), cropRectBitmap.height());

        }

        return bitmapParam;

    }

    /**
     * Compares the system status bar height with the 24dp default. A height that is non-zero and
     * different from the default counts as a notch. At density 3 the default is 72px, so 72 gives
     * false and 96 gives true.
     */
    private boolean hasNotch() {

        int notchSize = 0;
        int defaultStatusBarHeight = Math.round(24 * Resources.getSystem().getDisplayMetrics().density);
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            notchSize = getResources().getDimensionPixelSize(resourceId);
        }
        return !(notchSize == 0 || notchSize == defaultStatusBarHeight);
    }

    // Returns the given bitmap unchanged; the other arguments are ignored
    public static Bitmap GetBitmap(int width, int height, Bitmap bmbBest, Bitmap.Config argb8888) {
        return bmbBest;
    }
}
