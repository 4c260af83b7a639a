/*
 * Turns raw accelerometer samples into toy movement events and hands them to a SmartToyController
 * delegate. A single shared instance is created lazily; startDetectingMovements registers it with
 * the system sensor service and stopDetectingMovements unregisters it. Each sample is scaled to
 * units of g and pushed into a three-deep history per axis (previous, last, current). The
 * detectors read that history and keep their own counters, latches and trigger times between
 * calls. Several of them wait a fixed delay after _triggerTime before acting, and some push
 * _triggerTime forward themselves.
 */
package com.draletix;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.draletix.android.SmartToyApplication;
import com.draletix.util.Log;

import java.util.Date;
import java.util.Timer;

public class SmartToyAccelerometer implements SensorEventListener {

    /**
     * onSensorChanged reports only the shake, toss and impact values; the other constants are
     * never sent from this class's listener path.
     */
    public static enum EventType {
        kEventTypeShake, kEventTypeUpsideDown, kEventTypeDrop, kEventTypeFall, kEventTypeRoll, kEventTypeTumbleForward, kEventTypeTumbleBackward, kEventTypeToss, kEventTypeImpact
    };

    SensorManager _sensorManager = null;
    Sensor _accelerometer = null;

    private static final float kShakeSensitivity = (float) 0.8;
    private static final float kToyShakeSensitivity = (float) 0.15;
    private static final float kImpactSensitivity = (float) 1.50;
    private static final float kEventDelay = (float) 0.5;
    /**
     * Sentinel written into all nine history fields by init; detectors that compare _lx with it do
     * nothing until two real samples have been shifted in.
     */
    private static final float UNFEFINED_VALUE = (float) 999.99;
    SmartToyController _delegate;
    Timer timer;

    private static SmartToyAccelerometer sharedInstance = null;

    private boolean fallDetected = false;

    /**
     * Per-axis history in g: _p* holds the sample before last, _l* the last one and _c* the
     * current one, all shifted by setX, setY and setZ.
     */
    private float _px;
    private float _py;
    private float _pz;
    private float _lx;
    private float _ly;
    private float _lz;
    private float _cx;
    private float _cy;
    private float _cz;
    Date _triggerTime;
    int _shakeCount;
    int _downCount;
    int _upsideDownCount;
    boolean _downTriggered;
    boolean _updsideDownTriggered;
    boolean _toyIsUpright;
    Date _tumbleForwardTime;
    Date _tumbleBackwardTime;
    boolean _fallObserved;
    Date _fallTime;
    float _rotationXForward;
    float _rotationXBackward;

    float _lowPassAccelX;
    float _lowPassAccelY;
    float _lowPassAccelZ;

    Date _rollTime;
    Date _rollDelay;
    boolean _startDetectingRoll;

    /**
     * Reports a shake when any single axis changes by more than the sensitivity between the last
     * and current sample. For example, x moving from 0.1 to 1.0 g gives 0.9, which exceeds 0.8.
     */
    private static boolean isShaking(double lx, double ly, double lz, double cx, double cy, double cz, double sensitivity) {
        boolean shaking;
        double x = Math.abs(lx - cx);
        double y = Math.abs(ly - cy);
        double z = Math.abs(lz - cz);

        shaking = (x > sensitivity || y > sensitivity || z > sensitivity);
        return shaking;
    }

    /**
     * Lazily creates the one instance and runs init before returning it, so every caller shares
     * the same history, counters and delegate.
     */
    public static SmartToyAccelerometer sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SmartToyAccelerometer();
            sharedInstance.init();
        }
        return sharedInstance;
    }

    /**
     * Resets the history to the sentinel and starts the trigger and roll clocks at the current
     * time.
     */
    private void init() {
        _triggerTime = new Date();
        _px = _cx = _lx = UNFEFINED_VALUE; // no detection
        _py = _cy = _ly = UNFEFINED_VALUE;
        _pz = _cz = _lz = UNFEFINED_VALUE;
        _toyIsUpright = false;
        _rotationXForward = 0;
        _rotationXBackward = 0;
        _rollTime = new Date();
        _rollDelay = new Date();
        _startDetectingRoll = false;
    }

    /**
     * Registers at SENSOR_DELAY_GAME. If the device has no sensor service or no accelerometer,
     * nothing is registered and no error is logged; only a failed registration is logged.
     */
    public void startDetectingMovements() {
        _sensorManager = (SensorManager) SmartToyApplication.getInstance().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        if (_sensorManager != null) {
            _accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        } else {
            _accelerometer = null;
        }
        if (_accelerometer != null) {
            boolean registered = _sensorManager.registerListener(this, _accelerometer, SensorManager.SENSOR_DELAY_GAME);
            if (!registered) {
                Log.e("Could not register accelerometer sensor listener!");
            }
        }
    }

    public SmartToyController getDelegate() {
        return _delegate;
    }

    public void setDelegate(SmartToyController _delegate) {
        this._delegate = _delegate;
    }

    /**
     * Unregisters this listener and drops the sensor references, so a later
     * startDetectingMovements looks them up again.
     */
    public void stopDetectingMovements() {
        if (_sensorManager != null) {
            _sensorManager.unregisterListener(this);
            _sensorManager = null;
        }
        _accelerometer = null;
    }

    /**
     * Shifts the x history one step, so the oldest value is lost. setY and setZ do the same for
     * their axes, and all three must run for each sample to keep the axes in step.
     */
    public void setX(float sX) {
        _px = _lx;
        _lx = _cx;
        _cx = sX;
    }

    public void setY(float sY) {
        _py = _ly;
        _ly = _cy;
        _cy = sY;
    }

    public void setZ(float sZ) {
        _pz = _lz;
        _lz = _cz;
        _cz = sZ;
    }

    /**
     * Marks the toy upright when y exceeds 0.96 g in all three stored samples, and restarts the
     * forward rotation and its timestamp at that moment; the backward version below resets its own
     * pair the same way.
     */
    public boolean checkTumbleForwardFromSitting() {
        if (_lx == UNFEFINED_VALUE) {
            return false;
        } // don't proceed
        Date date = new Date();
        if (SmartToy.timeIntervalSinceDate(date, _triggerTime) < kEventDelay) {
            return false;
        }
        if (_cy > 0.96 && _ly > 0.96 && _py > 0.96) {
            _toyIsUpright = true;
            _rotationXForward = 0.0f;
            _tumbleForwardTime = date;
        } else if (!_toyIsUpright) {
            return false;
        }

        return false;
    }

    public boolean checkTumbleBackwardFromSitting() {
        if (_lx == UNFEFINED_VALUE) {
            return false;
        } // don't proceed
        Date date = new Date();
        if (SmartToy.timeIntervalSinceDate(date, _triggerTime) < kEventDelay) {
            return false;
        }
        if (_cy > 0.96 && _ly > 0.96 && _py > 0.96) {
            _toyIsUpright = true;
            _rotationXBackward = 0.0f;
            _tumbleBackwardTime = date;
        } else if (!_toyIsUpright) {
            return false;
        }

        return false;
    }

    /**
     * Detects a drop as a detected fall followed by an impact within an interval of 2 measured
     * from the fall. It waits kEventDelay after the last trigger and restarts that delay on
     * success.
     */
    public boolean checkDrop() {
        // fall followed by an impact
        if (_lx == UNFEFINED_VALUE) {
            return false;
        } // don't proceed
        Date date = new Date();
        if (SmartToy.timeIntervalSinceDate(date, _triggerTime) < kEventDelay) {
            return false;
        }
        // checkFall runs before the latch is tested, so its free-fall counter keeps advancing on
        // every call, even while a fall is already latched.
        if (checkFall() || fallDetected) {
            if (!fallDetected) {
                _fallObserved = true;
                fallDetected = true;
                _fallTime = new Date();
            }
            date = new Date();
            long interval = SmartToy.timeIntervalSinceDate(date, _fallTime);
            // The latch is dropped once the window has passed without an impact, so a later impact
            // needs a fresh fall.
            if (interval > 2) {
                fallDetected = false;
                _fallObserved = false;
            } else {
                if (checkImpact()) {
                    fallDetected = false;
                    _fallObserved = false;
                    _triggerTime = new Date();
                    return true;
                }
            }
        }

        return false;
    }


    private int freefallCount1 = 2;
    private int relaxation1 = 1;

    /**
     * Counts samples whose total magnitude is under 0.2 g. Two such samples report a toss and
     * reset the counters. relaxation1 allows one non-free-fall sample only right after a reset:
     * low, high, low still fires. Once relaxation1 is 0, the next non-free-fall sample restarts
     * the count at 2.
     */
    public boolean checkToss() {
        double vectorSum = Math.sqrt((this._cx * this._cx) + (this._cy * this._cy) + (this._cz * this._cz));
        if (vectorSum < 0.2f) {
            this.freefallCount1--;
            if (this.freefallCount1 == 0) {
                this.freefallCount1 = 2;
                this.relaxation1 = 1;
                return true;
            }
        } else {
            if (this.relaxation1 == 0) {
                this.freefallCount1 = 2;
                this.relaxation1 = 1;
            }
            this.relaxation1--;
        }

        return false;
    }

    private int freefallCount2 = 4;
    private int relaxation2  = 1;

    /**
     * Same free-fall counting as checkToss, but it needs four samples under 0.2 g and keeps its
     * own counters, so a toss can be reported before a fall.
     */
    public boolean checkFall() {

        double vectorSum = Math.sqrt((this._cx * this._cx) + (this._cy * this._cy) + (this._cz * this._cz));
        if (vectorSum < 0.2f) {
            this.freefallCount2--;
            if (this.freefallCount2 == 0) {
                this.freefallCount2 = 4;
                this.relaxation2 = 1;
                return true;
            }
        } else {
            if (this.relaxation2 == 0) {
                this.freefallCount2 = 4;
                this.relaxation2 = 1;
            }
            this.relaxation2--;
        }

        return false;
    }

    /**
     * Stateless test that the total magnitude exceeds 1.5 g (a resting toy reads about 1 g). Each
     * such sample returns true, because there is no counter or delay.
     */
    public boolean checkImpact() {
        double vectorSum = Math.sqrt(_cx * _cx + _cy * _cy + _cz * _cz);
        boolean isImpact = false;
        if (vectorSum > 1.5f) {
            isImpact = true;
        }
        return isImpact;
    }

    /**
     * Counts spaced samples with y below -0.7 g. Each counted sample restarts the kEventDelay
     * wait, so counts are at least that far apart. The fourth count returns true and latches until
     * y rises again, which clears both the count and the latch.
     */
    public boolean checkUpsideDown() {
        if (_lx == UNFEFINED_VALUE) {
            return false;
        } // don't proceed
        Date date = new Date();
        if (SmartToy.timeIntervalSinceDate(date, _triggerTime) < kEventDelay) {
            return false;
        }
        if (_cy < -0.7f) {
            if (_updsideDownTriggered == false) {
                _triggerTime = new Date();
                _upsideDownCount++;
                if (_upsideDownCount > 3) {
                    _updsideDownTriggered = true;
                    return true;
                }
            }
        } else {
            _upsideDownCount = 0;
            _updsideDownTriggered = false;
        }

        return false;
    }

    /**
     * Adds 90 per shaking sample and subtracts 1 per calm one, never going below 0, and fires
     * above 190. Three shaking samples in a row give 90, 180, 270; with one calm sample between,
     * 90, 89, 179, 269 also fires. The counter then restarts at 0.
     */
    public boolean checkShake(float senstivity) {
        if (_lx == UNFEFINED_VALUE) {
            return false;
        } // don't proceed

        if (isShaking(_lx, _ly, _lz, _cx, _cy, _cz, senstivity)) {
            _shakeCount += 90;
            if (_shakeCount > 190) {
                _shakeCount = 0;
                return true;
            }
        } else {
            _shakeCount--;
            if (_shakeCount < 0) {
                _shakeCount = 0;
            }
        }

        return false;
    }

    public boolean checkRoll() {
        if (_lx == UNFEFINED_VALUE) {
            return false;
        } // don't proceed
        Date date = new Date();
        if (SmartToy.timeIntervalSinceDate(date, _triggerTime) < kEventDelay) {
            return false;
        }

        float interval = SmartToy.timeIntervalSinceDate(date, _rollDelay);
        return false;
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Converts each reading from m/s² to g by dividing by 9.8, updates the history, then runs the
     * detectors.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // convert m/s^2 to units of g
        float vX = event.values[0] / 9.8F;
        float vY = event.values[1] / 9.8F;
        float vZ = event.values[2] / 9.8F;
        setX(vX);
        setY(vY);
        setZ(vZ);
        // The checks run in order and stop at the first true one, so a sample that reports a shake
        // does not advance the toss counters. Impact is only tested when neither shake nor toss
        // fired.
        if (checkShake(kShakeSensitivity) && _delegate != null) {
            Log.d("Shake detected!");
            _delegate.movementDetected(EventType.kEventTypeShake);
        } else if (checkToss() && _delegate != null) {
            Log.d("Toss detected!");
            _delegate.movementDetected(EventType.kEventTypeToss);
        } else if (checkImpact() && _delegate != null) {
            Log.d("Bump detected!");
            _delegate.movementDetected(EventType.kEventTypeImpact);
        }
    }

    /**
     * Mirrors checkUpsideDown with y above 0.7 g. Four spaced samples return true once, then it
     * latches until y drops back.
     */
    private boolean checkSensorEffect() {

        boolean ret = false;
        if (_lx == UNFEFINED_VALUE) {
        } else {
            Date date = new Date();
            if (SmartToy.timeIntervalSinceDate(date, _triggerTime) < kEventDelay) {
            } else {
                if (_cy > 0.7f) {
                    if (_downTriggered == false) {
                        _triggerTime = new Date();
                        _downCount++;
                        if (_downCount > 3) {
                            _downTriggered = true;
                            ret = true;
                        }
                    }
                } else {
                    _downCount = 0;
                    _downTriggered = false;
                }
            }
        }
        return ret;
    }
}
