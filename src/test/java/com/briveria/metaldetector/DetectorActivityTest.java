/*
 * Robolectric tests that run DetectorActivity through its lifecycle with a simulated magnetometer,
 * a shadow camera and a shadow media player whose beep lasts 150 ms. Each test calls open, which
 * builds and sets up the activity, and then feed, which sends a reading and advances the main
 * looper so the activity's timed loops run. Assertions read the graph's newest point, the static
 * beep state, the preferences files and private fields, which are reached by reflection. setUp
 * resets the statics that tests change, so each test starts from the same values.
 */
package com.briveria.metaldetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DetectorActivityTest {

    /** A camera that another app holds: open() fails as it does on a device. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private Application app;
    private SensorManager sensorManager;
    private ActivityController<DetectorActivity> controller;
    private DetectorActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registers a magnetic field sensor, so getDefaultSensor(TYPE_MAGNETIC_FIELD) in feed
        // finds one.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // Gives the beep resource a 150 ms duration with no preparation delay, so the shadow
        // player can play it and isPlaying turns false after 150 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.uidqwua),
                new ShadowMediaPlayer.MediaInfo(150, 0));
        Container.Soundn = null;
        Container.hc = "";
        Container.lastActivity = "";
        DetectorActivity.soundEnabled = true;
        DetectorActivity.errorDialogShown = false;
    }

    private void open(boolean cameraPermitted) {
        // Granted before setup, because the activity already decides during start-up whether to
        // ask for the camera.
        if (cameraPermitted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(DetectorActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Sends one reading to every listener, then runs the main looper for millis ms. For example,
     * feed(30, 40, 0, 20) gives a field of sqrt(900 + 1600) = 50 µT.
     */
    private void feed(float x, float y, float z, int millis) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[] {x, y, z}).build());
        idle(millis);
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Series<?> series() {
        // The first series is the only one; screenOpensWithItsViewsAndTheSavedRotation checks that
        // there is exactly one.
        return ((GraphView) activity.findViewById(R.id.hihfwee)).getSeries().get(0);
    }

    private double newestGraphValue() {
        // The highest X is the latest point, and querying the range [newest, newest] returns just
        // that point.
        double newest = series().getHighestValueX();
        return series().getValues(newest, newest).next().getY();
    }

    private static boolean beepPlaying() {
        // Soundn stays null until the first beep, so null counts as not playing.
        return Container.Soundn != null && Container.Soundn.sound.isPlaying();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared in
        // that class and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private Camera surfaceAvailable(int width, int height) throws Exception {
        TextureView cameraView = activity.findViewById(R.id.dwnwe);
        // Robolectric creates no surface, so the test calls the listener directly; the result is
        // whatever camera the activity stored in its private camera field.
        cameraView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), width, height);
        return (Camera) field(activity, "camera");
    }

    private Intent storeIntent() {
        // The same store URI that DialogMessage builds.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
    }

    private void installStore() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        // With this entry, resolveActivity on the store intent returns non-null; the package name
        // and class name are only labels.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(storeIntent(), store);
    }

    private static String shownMessage() {
        // Reads the message TextView of the most recently created dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void screenOpensWithItsViewsAndTheSavedRotation() {
        // A saved ROTATE of 1 should come back as rot_x 180.
        app.getSharedPreferences("ROTATE", 0).edit().putInt("ROTATE", 1).commit();
        open(true);
        assertTrue(activity.findViewById(R.id.dwnwe) instanceof TextureView);
        assertTrue(activity.findViewById(R.id.fwehofhwe) instanceof MeterLayout);
        // The icon starts as s_on because setUp sets soundEnabled to true.
        assertEquals(R.drawable.s_on, shadowOf(((ImageView) activity.findViewById(R.id.fwejofh)).getDrawable()).getCreatedFromResId());
        assertEquals(1, ((GraphView) activity.findViewById(R.id.hihfwee)).getSeries().size());
        assertSame(activity, Container.overallCtx);
        assertEquals(180, Container.rot_x);
    }

    @Test
    public void readingReachesTheGraphAndTheMeterCappedAt200() throws Exception {
        open(true);
        MeterLayout meter = activity.findViewById(R.id.fwehofhwe);
        feed(30, 40, 0, 20);
        assertEquals(50.0, newestGraphValue(), 1e-6);
        assertEquals(50f, (float) field(meter, "currSpeed"), 1e-4f);
        // A field of 300 µT is capped at 200 on both the graph and the meter.
        feed(300, 0, 0, 20);
        assertEquals(200.0, newestGraphValue(), 1e-6);
        assertEquals(200f, (float) field(meter, "currSpeed"), 1e-4f);
    }

    @Test
    public void beepIntervalFollowsTheFieldBands() {
        open(true);
        // At 85 µT the interval is 20 ms and no beep player has been created yet.
        feed(85, 0, 0, 40);
        assertEquals(20, DetectorActivity.beepInterval);
        assertNull(Container.Soundn);
        feed(160, 0, 0, 40);
        assertEquals(300, DetectorActivity.beepInterval);
        assertTrue(beepPlaying());
        // At 150 µT the interval is 500 ms, a different interval from the 300 ms at 160 µT.
        feed(150, 0, 0, 1000);
        assertEquals(500, DetectorActivity.beepInterval);
    }

    @Test
    public void noBeepWhileSoundIsOff() {
        open(true);
        // Turned off after start-up, so the interval is still computed while nothing plays.
        DetectorActivity.soundEnabled = false;
        feed(160, 0, 0, 40);
        assertEquals(300, DetectorActivity.beepInterval);
        assertFalse(beepPlaying());
    }

    @Test
    public void toggleSoundFlipsTheIconAndStopsAPlayingBeep() {
        open(true);
        ImageView soundIcon = activity.findViewById(R.id.fwejofh);
        feed(160, 0, 0, 40);
        assertTrue(beepPlaying());
        soundIcon.performClick();
        assertFalse(DetectorActivity.soundEnabled);
        assertFalse(beepPlaying());
        assertEquals(R.drawable.s_off, shadowOf(soundIcon.getDrawable()).getCreatedFromResId());
        soundIcon.performClick();
        assertTrue(DetectorActivity.soundEnabled);
        assertEquals(R.drawable.s_on, shadowOf(soundIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void toggleRotationFlipsThePrefsAndTheOpenCamera() throws Exception {
        open(true);
        // A 480x640 surface with rot_x 0 gives a display orientation of 90. Each toggle shifts it
        // by 180, so it goes 90 → 270 → 90.
        Camera camera = surfaceAvailable(480, 640);
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // Called with a null View, since the handler gets no view here.
        activity.toggleRotation(null);
        assertEquals(1, app.getSharedPreferences("ROTATE", 0).getInt("ROTATE", 0));
        assertEquals(180, Container.rot_x);
        assertEquals(270, shadowOf(camera).getDisplayOrientation());
        activity.toggleRotation(null);
        assertEquals(0, app.getSharedPreferences("ROTATE", 0).getInt("ROTATE", 1));
        assertEquals(0, Container.rot_x);
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
    }

    @Test
    public void withoutPermissionTheScreenAsksRunsOnAndRestartsOnAGrant() {
        open(false);
        // Without the permission the activity asks with request code 101, installs no surface
        // listener and still graphs readings. A grant makes it finish and start its own component
        // again.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(((TextureView) activity.findViewById(R.id.dwnwe)).getSurfaceTextureListener());
        feed(30, 40, 0, 20);
        assertEquals(50.0, newestGraphValue(), 1e-6);
        activity.onRequestPermissionsResult(101, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getIntent().getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void aReadySurfaceStartsThePreviewAtTheBestSize() throws Exception {
        // The parameters are set through a camera that is opened and released first; the test
        // relies on the activity's camera seeing the same preview sizes and focus modes.
        Camera setUp = Camera.open();
        Camera.Parameters params = setUp.getParameters();
        shadowOf(params).initSupportedPreviewSizes();
        shadowOf(params).addSupportedPreviewSize(320, 240);
        shadowOf(params).addSupportedPreviewSize(640, 480);
        shadowOf(params).addSupportedPreviewSize(1280, 720);
        shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        setUp.setParameters(params);
        setUp.release();
        open(true);
        // A 3:4 portrait surface: 640x480 has the nearest height among the 4:3 sizes.
        Camera camera = surfaceAvailable(480, 640);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        // No size matches a 1:7 surface: the nearest height of all wins.
        ((TextureView) activity.findViewById(R.id.dwnwe)).getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        // Pausing and resuming after the surface is destroyed lets the next surface open a fresh
        // camera.
        controller.pause().resume();
        camera = surfaceAvailable(100, 700);
        // The heights 240, 480 and 720 lie 460, 220 and 20 away from 700, so 1280x720 is chosen.
        assertEquals(1280, camera.getParameters().getPreviewSize().width);
        assertFalse(DetectorActivity.errorDialogShown);
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aFailingCameraShowsTheErrorDialogOnce() throws Exception {
        open(true);
        // BusyCamera makes the open fail, so the error dialog shows with the ihudqhiua message.
        surfaceAvailable(480, 640);
        Dialog errorDialog = ShadowDialog.getLatestDialog();
        assertTrue(errorDialog.isShowing());
        assertEquals(activity.getString(R.string.ihudqhiua), shownMessage());
        // A second failure adds no dialog, because the static errorDialogShown already holds true;
        // setUp resets it for each test.
        surfaceAvailable(480, 640);
        assertSame(errorDialog, ShadowDialog.getLatestDialog());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rateAppShowsTheRatingDialogOnceThenTheAlreadyRatedOne() {
        installStore();
        open(true);
        // The first call sets OPENTIMES in the RATE preferences to 1 and shows a DialogMessage
        // that a touch outside it cannot cancel.
        activity.rateApp(null);
        assertEquals(1, app.getSharedPreferences("RATE", 0).getInt("OPENTIMES", 0));
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating instanceof DialogMessage);
        assertFalse(shadowOf(rating).isCancelableOnTouchOutside());
        rating.findViewById(R.id.dialog_rate).performClick();
        // Rate starts the store page and dismisses the dialog.
        assertEquals(storeIntent().getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(rating.isShowing());
        // With OPENTIMES at 1, the activity shows the hiudqhiua message instead of the rating
        // dialog.
        activity.rateApp(null);
        assertEquals(activity.getString(R.string.hiudqhiua), shownMessage());
    }

    @Test
    public void ratingDialogsLaterOnlyCloses() {
        installStore();
        open(true);
        activity.rateApp(null);
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.dialog_later).performClick();
        assertFalse(rating.isShowing());
        // Later starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openMarketStartsTheStorePageOnlyWhenAnAppHandlesItUntilRated() {
        open(true);
        // With no app handling the store intent, nothing starts. getNextStartedActivity takes the
        // intent off the queue, so each check sees only the start that follows the previous check.
        activity.openMarket(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        installStore();
        activity.openMarket(null);
        assertEquals(storeIntent().getData(), shadowOf(activity).getNextStartedActivity().getData());
        // Once OPENTIMES is 1, openMarket shows the message instead of opening the store.
        app.getSharedPreferences("RATE", 0).edit().putInt("OPENTIMES", 1).commit();
        activity.openMarket(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.hiudqhiua), shownMessage());
    }

    @Test
    public void backStopsTheBeepAndPauseStopsTheLoopsUntilResume() {
        open(true);
        feed(160, 0, 0, 40);
        assertTrue(beepPlaying());
        // Back stops the current beep, and no new beep starts within the next 1000 ms.
        activity.onBackPressed();
        assertFalse(beepPlaying());
        idle(1000);
        assertFalse(beepPlaying());
        // Pausing unregisters the sensor listener, and the graph's newest X then stays put through
        // 100 ms of idling. After resume, the graph advances again without any new reading.
        controller.pause();
        assertFalse(shadowOf(sensorManager).hasListener(activity));
        double newestX = series().getHighestValueX();
        idle(100);
        assertEquals(newestX, series().getHighestValueX(), 0);
        controller.resume();
        assertTrue(shadowOf(sensorManager).hasListener(activity));
        idle(100);
        assertTrue(series().getHighestValueX() > newestX);
    }

    @Test
    public void meterTakesTheLayoutsAttributesAndPicksTheColourBandWithinItsRange() throws Exception {
        open(true);
        MeterLayout meter = activity.findViewById(R.id.fwehofhwe);
        float sp = activity.getResources().getDisplayMetrics().scaledDensity;
        // The colours, the 32sp reading text, the 14sp scale text and the maximum all come from
        // the layout's attributes.
        assertEquals(activity.getResources().getColor(R.color.colorfwehooa), (int) field(meter, "offColor"));
        assertEquals(activity.getResources().getColor(R.color.colorfweaw), (int) field(meter, "onColor"));
        assertEquals(activity.getResources().getColor(R.color.colorgfewrhiuhua), (int) field(meter, "scaleColor"));
        assertEquals(32 * sp, ((Paint) field(meter, "readingPaint")).getTextSize(), 1e-3f);
        assertEquals(14 * sp, (float) field(meter, "fixScaleSize"), 1e-3f);
        assertEquals(MeterLayout.MAX_SPEED_VALUE, (float) field(meter, "speedMax"), 0f);
        // Pairs of reading and expected marker colour: 85 and 86 fall in different bands, as do
        // 105 and 106; 121 through 150 share a band, and 151 starts the next one.
        int[][] bands = {
                {85, R.color.colorfweaw}, {86, android.R.color.holo_orange_light}, {106, R.color.colordqda},
                {121, R.color.colorqwdwqa}, {150, R.color.colorqwdwqa}, {151, R.color.colorfwehiua}};
        for (int[] band : bands) {
            meter.setSpeedAndColor(band[0]);
            assertEquals("band of " + band[0], activity.getResources().getColor(band[1]), ((Paint) field(meter, "markerOn")).getColor());
        }
        // Values outside 0 to 200 are clamped, so 250 becomes 200 and -5 becomes 0.
        meter.setSpeedAndColor(250);
        assertEquals(200f, (float) field(meter, "currSpeed"), 0f);
        meter.setSpeedAndColor(-5);
        assertEquals(0f, (float) field(meter, "currSpeed"), 0f);
        // A meter built in code without attributes must still accept a value and draw without
        // throwing.
        MeterLayout made = new MeterLayout(activity);
        made.setSpeedAndColor(100);
        made.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        assertEquals(100f, (float) field(made, "currSpeed"), 0f);
    }

    @Test
    public void bannerSitsInItsContainerAndTheScreenRunsOnWithNoAd() {
        open(true);
        ViewGroup container = activity.findViewById(R.id.banner_container);
        // showBanner leaves exactly one AdView in the container. The readings still reach the
        // graph, and the lifecycle runs through to destroy without throwing.
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
        feed(30, 40, 0, 20);
        assertEquals(50.0, newestGraphValue(), 1e-6);
        controller.pause().stop().destroy();
    }

    @Test
    public void doHCCountsAVisitOnceForEachNewScreen() {
        // With hc set, doHC counts visits in the preferences file "visits" under the key
        // "DetectorActivity".
        Container.hc = "visits";
        open(true);
        // Resuming again with the same lastActivity does not count a second visit. Once
        // lastActivity names another screen, the next resume counts one, so the total becomes 2.
        controller.pause().resume();
        assertEquals(1, app.getSharedPreferences("visits", 0).getInt("DetectorActivity", 0));
        Container.lastActivity = "OtherScreen";
        controller.pause().resume();
        assertEquals(2, app.getSharedPreferences("visits", 0).getInt("DetectorActivity", 0));
    }
}
