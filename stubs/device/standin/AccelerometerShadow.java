package standin;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Device stand-in for the accelerometer: Robolectric's sensor manager has no sensors. install()
 * adds an accelerometer, send() delivers a reading to the listeners registered for it, and the
 * sampling rate that the last listener asked for is kept.
 */
@Implements(SensorManager.class)
public class AccelerometerShadow extends ShadowSensorManager {

    public int samplingRate = -1;

    @Implementation
    @Override
    protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
        samplingRate = rate;
        return super.registerListener(listener, sensor, rate);
    }

    /** Adds an accelerometer to the device; call it before the activity resumes. */
    public static void install(Context context) {
        of(context).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    public static AccelerometerShadow of(Context context) {
        return of((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }

    public static AccelerometerShadow of(SensorManager sensorManager) {
        return Shadow.extract(sensorManager);
    }

    /** Delivers one reading in m/s² to the registered listeners, on the calling thread. */
    public void send(float x, float y, float z) {
        Sensor sensor = getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
        sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor)
                .setValues(new float[] {x, y, z})
                .setTimestamp(System.nanoTime())
                .build());
    }
}
