/*
 * Turns magnetometer readings into a live metal-detector display with a camera preview behind it.
 * onSensorChanged stores the clamped field magnitude in magneticField, which two main-thread
 * handler loops started in onResume read independently: one appends it to a scrolling graph and a
 * meter every 10 ms, the other beeps with a repeat delay that shrinks as the field grows. The
 * camera is opened from onSurfaceTextureAvailable only when camera permission is held, and its
 * parameters are cached in a static field so a recreated activity can reuse them. onPause stops
 * the sensor listener, both loops and sound, and onResume starts them again. Rotation and rating
 * choices persist in SharedPreferences.
 */
package com.briveria.metaldetector;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.facebook.ads.AudienceNetworkAds;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.IOException;
import java.util.List;

public class DetectorActivity extends AppCompatActivity implements SensorEventListener, TextureView.SurfaceTextureListener {
    /**
     * Width of the visible graph window in sample indexes; once scrolling starts the viewport
     * keeps this span while sliding right.
     */
    private final int maxXRange = 350;

    /**
     * Upper Y bound of the graph, kept above the 200 clamp in onSensorChanged so the largest
     * reading still fits inside the plot.
     */
    private final int maxYRange = 220;
    private SensorManager sensorManager;
    /**
     * Latest field magnitude, written by the sensor callback and read by both handler loops; it is
     * 0 until the first magnetic event arrives.
     */
    private double magneticField;
    private final Handler beepHandler = new Handler();
    private final Handler graphHandler = new Handler();
    /**
     * X coordinate of the next graph point, incremented once per graph tick; values past 250
     * switch the viewport into scrolling.
     */
    private int sampleIndex = 0;
    /**
     * Left edge of the viewport during scrolling; it grows by 1 per graph tick, in step with
     * sampleIndex.
     */
    private float scrollOffset = 0.0f;
    private Context context;
    /**
     * Delay in ms before the next beep tick, reassigned on every tick from the current field band.
     */
    public static int beepInterval = 20;
    /**
     * Static so the parameters chosen on the first surface setup outlive activity recreation and
     * are reapplied to each newly opened camera.
     */
    private static Camera.Parameters cameraParameters;
    /**
     * Flipped by toggleSound, which also swaps the sound button icon.
     */
    public static boolean soundEnabled = true;
    private LineGraphSeries<DataPoint> magnitudeSeries;
    private GraphView graphView;
    private Viewport graphViewport;
    private TextureView cameraView;
    private Camera.Size previewSize;
    private boolean previewing = false;
    /**
     * Cleared in onPause and onStop, so the next available surface picks a preview size again.
     */
    private boolean previewConfigured = false;
    private ImageView soundIcon;
    public static boolean paused;
    private Camera camera;
    private MeterLayout meterLayout;
    private Runnable graphRunnable;
    /**
     * Gates camera work in the surface callbacks; set when permission is already held, or always
     * below Android M, where the camera permission is granted at install time.
     */
    private boolean cameraPermitted = false;
    private final int permissionRequestCode = 101;
    /**
     * Static latch so at most one error dialog appears per process even if several camera steps
     * fail.
     */
    public static boolean errorDialogShown = false;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Magnitude is the Euclidean norm of the three axis readings in microtesla; for example
        // (30, 40, 0) gives 50.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            float aX = event.values[0];
            float aY = event.values[1];
            float aZ = event.values[2];
            magneticField = Math.sqrt(aX*aX + aY*aY + aZ*aZ);
            // Clamp at 200 so the graph and meter never see larger values; a reading of 260
            // becomes 200, which falls in the fastest beep band.
            if (magneticField > 200.0) {
                magneticField = 200.0;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request issued from onCreate is handled; a denied result leaves
        // cameraPermitted false, so no preview opens.
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraPermitted = true;
                // Restarting with the same intent runs onCreate again, where the granted branch
                // now attaches the surface listener.
                finish();
                startActivity(getIntent());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, otherwise Android throws when the content
        // view already exists.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_detector);
        AudienceNetworkAds.initialize(this);
        Container.overallCtx = this;
        Ads.showInterstitial(this);
        Ads.showBanner(this);
        context = this;

        // GET SAVED ROT
        SharedPreferences rotatePrefs = context.getSharedPreferences("ROTATE", 0);
        // 0 means normal orientation and anything else means flipped by 180 degrees;
        // toggleRotation only stores 0 or 1.
        int rotateType = rotatePrefs.getInt("ROTATE", 0);
        if (rotateType == 0) {
            Container.rot_x = 0;
        } else {
            Container.rot_x = 180;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Without permission the surface listener is not attached here;
                // onRequestPermissionsResult restarts the activity once the user grants it.
                requestPermissions(new String[] {android.Manifest.permission.CAMERA}, permissionRequestCode);
            } else {
                if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    cameraView = findViewById(R.id.dwnwe);
                    cameraView.setSurfaceTextureListener(this);
                    cameraPermitted = true;
                }
            }
        } else {
            cameraView = findViewById(R.id.dwnwe);
            cameraView.setSurfaceTextureListener(this);
            cameraPermitted = true;
        }

        // Looked up again after the branch so cameraView is set even when permission was only
        // requested.
        cameraView = findViewById(R.id.dwnwe);
        soundIcon = findViewById(R.id.fwejofh);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        graphView = findViewById(R.id.hihfwee);
        graphView.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphView.getGridLabelRenderer().setVerticalAxisTitle("µTesla");
        graphView.getGridLabelRenderer().setGridColor(getResources().getColor(R.color.colorgfewrhiuhua));
        graphView.getGridLabelRenderer().setHorizontalLabelsColor(getResources().getColor(R.color.colorgfewrhiuhua));
        graphView.getGridLabelRenderer().setVerticalLabelsColor(getResources().getColor(R.color.colorgfewrhiuhua));
        graphView.getGridLabelRenderer().setVerticalAxisTitleColor(getResources().getColor(R.color.colorgfewrhiuhua));
        graphView.getGridLabelRenderer().reloadStyles();
        magnitudeSeries = new LineGraphSeries<>();
        magnitudeSeries.setThickness(5);
        graphView.addSeries(magnitudeSeries);
        graphViewport = graphView.getViewport();
        graphViewport.setScrollable(true);
        // Manual bounds stop the graph from auto-fitting; X starts as 0..350 and Y stays 0..220.
        graphViewport.setXAxisBoundsManual(true);
        graphViewport.setYAxisBoundsManual(true);
        graphViewport.setMinX(0.0);
        graphViewport.setMaxX(maxXRange);
        graphViewport.setMinY(0.0);
        graphViewport.setMaxY(maxYRange);
        meterLayout = findViewById(R.id.fwehofhwe);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
        // Beep loop: reads the field, picks a delay by band, plays a note when above 85 and
        // reschedules itself. Above 150 gives 300 ms, above 120 gives 500 ms, above 105 gives 800
        // ms, above 85 gives 1000 ms; a field of 130 therefore beeps every 500 ms, while 85 or
        // less stays silent and re-checks after 20 ms.
        beepRunnable = new Runnable() {
            @Override
            public void run() {
                if (magneticField > 150) {
                    beepInterval = 300;
                    try {
                        // The shared player is created on the first beep; any failure is swallowed
                        // so the loop still reschedules.
                        if (Container.Soundn == null)
                        {Container.Soundn = new Soundn(R.raw.uidqwua, context);}
                        Container.Soundn.playNote();
                    } catch (Exception ex) {}
                } else if (magneticField > 120) {
                    beepInterval = 500;
                    try  {
                        if (Container.Soundn == null)
                        {Container.Soundn = new Soundn(R.raw.uidqwua, context);}
                        Container.Soundn.playNote();
                    } catch (Exception ex) {}
                } else if (magneticField > 105) {
                    beepInterval = 800;
                    try {
                        if (Container.Soundn == null)
                        {Container.Soundn = new Soundn(R.raw.uidqwua, context);}
                        Container.Soundn.playNote();
                    } catch (Exception ex) {}
                } else if (magneticField > 85) {
                    beepInterval = 1000;
                    try {
                        if (Container.Soundn == null)
                        {Container.Soundn = new Soundn(R.raw.uidqwua, context);}
                        Container.Soundn.playNote();
                    } catch (Exception ex) {}
                } else {
                    beepInterval = 20;
                }
                beepHandler.postDelayed(this, beepInterval);
            }
        };
        // Graph loop: every 10 ms appends the current magnitude at sampleIndex and pushes the same
        // value to the meter.
        graphRunnable = new Runnable() {
            @Override
            public void run() {
                // From sample 251 the window slides right by one unit per tick; at sample 300 the
                // offset has reached 49, so the view spans 49..399.
                if (sampleIndex > 250) {
                    graphViewport.setMinX(scrollOffset);
                    graphViewport.setMaxX(maxXRange + scrollOffset);
                    scrollOffset += 1.0f;
                }
                // appendData keeps at most 250 points, dropping the oldest; false leaves the
                // viewport under the manual scrolling above.
                magnitudeSeries.appendData(new DataPoint(sampleIndex++, magneticField), false, 250);
                meterLayout.setSpeedAndColor((float) magneticField);
                graphHandler.postDelayed(this, 10);
            }
        };
        // Both loops start after 1 ms and keep rescheduling themselves until onPause removes them.
        beepHandler.postDelayed(beepRunnable, 1);
        graphHandler.postDelayed(graphRunnable, 1);
        try {
            // Runs only when Container.hc is not empty and the recorded last activity differs from
            // this one; any exception is ignored.
            if (!(Container.hc.equals("")) && !(Container.lastActivity.equals(this.getClass().getSimpleName()))) {
                Container.lastActivity = this.getClass().getSimpleName();
                Container.doHC(Container.lastActivity);
            }
        } catch (Exception ex) {}
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (cameraPermitted) {
            try {
                camera = Camera.open();
                // Cached parameters from an earlier setup, for example before the permission
                // restart, are applied to the fresh camera.
                if (cameraParameters != null) {
                    camera.setParameters(cameraParameters);
                }
                // The preview is turned 90 degrees past the stored rotation: 90 when normal, 270
                // when flipped.
                camera.setDisplayOrientation(Container.rot_x + 90);
                if (camera == null) {
                    return;
                } camera.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] bytes, Camera camera) {
                        if (cameraParameters == null) {
                            return;
                        }
                    }
                }); if (previewing && !previewRestarting) {
                    // A preview already running is stopped before reconfiguring, unless a restart
                    // is flagged.
                    camera.stopPreview();
                }
                previewRestarting = false;
                // The preview size is chosen once per resume cycle, and the parameters read here
                // become the static cache.
                if (!previewConfigured) {
                    cameraParameters = camera.getParameters();
                    try {
                        if (cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        }
                    } catch (Exception ex) {}
                    // Passes the surface size, which chooseBestPreviewSize compares against each
                    // supported camera size.
                    previewSize = chooseBestPreviewSize(cameraParameters.getSupportedPreviewSizes(),
                            width, height);
                    if (previewSize != null) {
                        cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
                        camera.setParameters(cameraParameters);
                        previewConfigured = true;
                    }
                } try {
                    camera.setPreviewTexture(surfaceTexture);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // A failed texture attach still falls through to startPreview; the latch keeps
                    // the dialog to one showing.
                    if (!errorDialogShown) {
                        errorDialogShown = true;
                        showErrorDialog();
                    }
                }
                camera.startPreview();
                previewing = true;
            } catch (Exception e) {
                if (!errorDialogShown) {
                    errorDialogShown = true;
                    showErrorDialog();
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        try {
            if (camera != null) {
                // On resize the first supported size is applied instead of recomputing a best fit.
                cameraParameters.setPreviewSize(cameraParameters.getSupportedPreviewSizes().get(0).width, cameraParameters.getSupportedPreviewSizes().get(0).height);
                camera.setParameters(cameraParameters);
                camera.startPreview();
            }
        } catch (Exception ex) {}
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        try {
            if (cameraPermitted) {
                // The preview callback is cleared and preview stopped before release, which frees
                // the camera for other users.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                previewing = false; camera.release();
                }
        } catch (Exception e){
            if (!errorDialogShown) {
                errorDialogShown = true;
                showErrorDialog();
            }
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onBackPressed() {
        // Sound is stopped and the paused flag set before the return interstitial and the default
        // back handling.
        stopBeep();
        paused = true;
        Ads.showReturnInterstitial(this);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        Ads.destroyBanner(this);
        super.onDestroy();
    }

    private Runnable beepRunnable;
    private static boolean previewRestarting;

    @SuppressWarnings("SuspiciousNameCombination")
    private Camera.Size chooseBestPreviewSize(List<Camera.Size> sizes, int width, int height) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) height / width;
        if (sizes == null) {
            return null;
        }
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = height;
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        } if (optimalSize == null) {
            // When no size matches the ratio, the ratio is ignored and the size with the closest
            // height wins.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    } @Override

    protected void onStop() {
        super.onStop();
        // Clearing the flag here also covers a stop reached without the surface being rebuilt in
        // between.
        previewConfigured = false;
    } @Override

    public void onPause() {
        // Stops the sensor and both loops before silencing sound, so no beep tick can start a new
        // note afterwards.
        super.onPause();
        previewConfigured = false;
        sensorManager.unregisterListener(this);
        beepHandler.removeCallbacks(beepRunnable);
        graphHandler.removeCallbacks(graphRunnable);
        paused = true;
        stopBeep();
    }

    /**
     * Exceptions, such as no player created yet, are ignored.
     */
    public void stopBeep() {
        try {
            Container.Soundn.stopPlaying();
        } catch (Exception ex) {}
    }

    /**
     * Flips the stored flag between 0 and 1, updates the shared rotation and applies it at once to
     * an open camera; commit writes synchronously, so the next onCreate reads the new value.
     */
    public void toggleRotation(View view) {
        try {
            SharedPreferences rotatePrefs = context.getSharedPreferences("ROTATE", 0);
            SharedPreferences.Editor e = rotatePrefs.edit();
            int rotateType = rotatePrefs.getInt("ROTATE", 0);
            if (rotateType == 0) {
                e.putInt("ROTATE", 1).commit();
                Container.rot_x = 180;
            } else {
                e.putInt("ROTATE", 0).commit();
                Container.rot_x = 0;
            }
            if (camera != null) {
                camera.setDisplayOrientation(Container.rot_x + 90);
            }
        } catch (Exception ex) {}
    }

    /**
     * The dialog cannot be cancelled; its OK button sends the task back and ends the process.
     */
    public void showErrorDialog() {
        AlertDialog.Builder adialog = new AlertDialog.Builder(this);
        adialog.setTitle(getString(R.string.hiduqhiua));
        adialog.setMessage(getString(R.string.ihudqhiua));
        adialog.setCancelable(false);
        adialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
                errorDialogShown = false;
            }
        }).show();
    }

    /**
     * Turning sound off also stops any note that is playing.
     */
    public void toggleSound(View view) {
        if (soundEnabled) {
            soundIcon.setImageResource(R.drawable.s_off);
            stopBeep();
        } else {
            soundIcon.setImageResource(R.drawable.s_on);
        } soundEnabled = !soundEnabled;
    }

    /**
     * Informational only; the OK button just closes the dialog.
     */
    public void showAlreadyRatedDialog() {
        AlertDialog.Builder adialog = new AlertDialog.Builder(this);
        adialog.setTitle(getString(R.string.hiduqhiua));
        adialog.setMessage(getString(R.string.hiudqhiua));
        adialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * OPENTIMES works as a once-only flag: the first tap stores 1 and shows the rating dialog with
     * a transparent background, later taps show the already-rated message.
     */
    public void rateApp(View view) {
        try {
            SharedPreferences ratePrefs = context.getSharedPreferences("RATE", 0);
            SharedPreferences.Editor e = ratePrefs.edit();
            int numOpens = ratePrefs.getInt("OPENTIMES", 0);
            if (numOpens != 1) {
                e.putInt("OPENTIMES", 1).commit();
                DialogMessage rateDialog = new DialogMessage(this, context);
                rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                rateDialog.setCanceledOnTouchOutside(false);
                rateDialog.show();
            } else {
                showAlreadyRatedDialog();
            }
        } catch (Exception ex) {}
    }

    /**
     * Reads the same flag as rateApp without setting it; the market intent starts only if some
     * installed activity can handle it.
     */
    public void openMarket(View view) {
        try {
            SharedPreferences ratePrefs = context.getSharedPreferences("RATE", 0);
            int numOpens = ratePrefs.getInt("OPENTIMES", 0);
            if (numOpens != 1) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            } else {
                showAlreadyRatedDialog();
            }
        } catch (Exception ex) {}
    }
}
