package com.briveria.metaldetector;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The start, not a test (Surefire's test run leaves it out by its name): Robolectric is the app's
 * host here. It starts the manifest's launcher activity as Android would, with the camera
 * permitted, feeds the magnetometer the readings given as -Dreadings="x,y,z ..." (µT), lets the
 * screen's loops run for a moment after each, and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // The device's part: the beep lasts 150 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.uidqwua),
                new ShadowMediaPlayer.MediaInfo(150, 0));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        Series<?> series = ((GraphView) activity.findViewById(R.id.hihfwee)).getSeries().get(0);
        for (String reading : System.getProperty("readings", "30,40,0").trim().split("\\s+")) {
            String[] xyz = reading.split(",");
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
                    .setValues(new float[] {Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2])})
                    .build());
            // Past the end of a beep that an earlier reading started, then as long as the
            // longest interval, watching for a beep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            boolean beeps = false;
            for (int ms = 0; ms < 1010; ms += 10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                beeps |= Container.Soundn != null && Container.Soundn.sound.isPlaying();
            }
            double newest = series.getHighestValueX();
            System.out.printf("reading %s µT: graph %.1f µT, beep interval %d ms, beep %s%n", reading,
                    series.getValues(newest, newest).next().getY(), DetectorActivity.beepInterval, beeps ? "plays" : "silent");
        }
    }
}
