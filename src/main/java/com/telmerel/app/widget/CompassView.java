/*
 * Shows a compass dial with an arrow that turns to point either at north or at a target location.
 * Accelerometer and magnetometer readings are copied into shared arrays as they arrive. Once more
 * than 50 ms have passed since the last processed reading, they are turned into a rotation matrix
 * and remapped for the screen rotation, and the azimuth is smoothed by a 10-sample AverageAngle.
 * The heading is corrected by magnetic declination when a current location is set, turned into an
 * arrow angle, stored in currentDegree and drawn by onDraw. Sensors are registered while the view
 * is attached and never in edit mode.
 */
package com.telmerel.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.telmerel.app.R;

public class CompassView extends View implements SensorEventListener {


    private static final int compassArrowId = R.drawable.compass_arrow_full;
    private static final int compassBackgroundId = R.drawable.compass;

    /**
     * arrow and compass are the decoded source images, while dArrow and dCompass are their copies
     * scaled to the view in onSizeChanged and drawn by onDraw.
     */
    private Bitmap arrow, compass, dArrow, dCompass;

    /**
     * Size of the arrow relative to the dial in the source images, applied to the scaled dial so
     * that both keep the same proportion.
     */
    private float wScale, hScale;

    private Sensor accelerometer;
    private Sensor magneticField;

    private SensorManager sensorManager;

    private WindowManager windowManager;

    /**
     * Latest readings of each sensor, allocated only by setupSensor and filled by onSensorChanged.
     */
    float[] gravity = null;
    float[] geomagnetic = null;

    float[] rotationMatrix = null;
    float[] remappedRotationMatrix = null;

    float[] inclinationMatrix = null;

    float[] orientationAngles = null;

    /**
     * Arrow angle in whole degrees, applied as a clockwise canvas rotation in onDraw.
     */
    float currentDegree = 0f;

    /**
     * time is when the last reading was processed, and frequency is the gap in milliseconds that
     * must be exceeded before the next one is processed.
     */
    long time = 0L;
    long frequency = 50L;

    AverageAngle mAzimuthRadians;

    private Location currentLocation;
    private Location targetLocation;


    //setup  -----------------------------------------------------------------------------------------
    public CompassView(Context context) {
        super(context);
		setup();
	}

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CompassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

	private void setup(){
		setupDraw();
		if(!isInEditMode())
			setupSensor();
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on each attach, since each detach unregisters. No sensors in edit mode.
        if (sensorManager != null) {
            sensorManager.registerListener(this,accelerometer,SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this,magneticField,SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this,accelerometer);
            sensorManager.unregisterListener(this,magneticField);
        }
    }

    private void setupDraw(){

			windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

			compass = BitmapFactory.decodeResource(getResources(), compassBackgroundId);
	        arrow = BitmapFactory.decodeResource(getResources(), compassArrowId);

	        wScale = (float)arrow.getWidth() / compass.getWidth();
	        hScale = (float)arrow.getHeight() / compass.getHeight();
    }

	//resize the bitmaps to fit the view size  -------------------------------------------------------
    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	//measure the view size
    	float vWidth = w;
    	float vHeight = h;

    	float bWidth = compass.getWidth();
    	float bHeight = compass.getHeight();

    	boolean isWidthBase;

    	// Fit to the side with the smaller scale so the whole dial stays visible with its aspect
    	// ratio kept. For example, view 400x600 and image 200x250 give scale 2, so the dial is 400x500.
    	if(vWidth / bWidth < vHeight / bHeight)//fit to the width
    		isWidthBase = true;
    	else //fit to the height
    		isWidthBase = false;

    	float scale;

    	if(isWidthBase)
    		scale = (vWidth) / bWidth;
    	else
    		scale = (vHeight) / bHeight;

		float width = isWidthBase ? vWidth : bWidth * scale;
		float height = isWidthBase ? bHeight * scale : vHeight;

    	//resize the base image
		dCompass = Bitmap.createScaledBitmap(compass, (int) (width),
                (int) (height), true);

        // The arrow keeps its source proportion to the dial: if the arrow is half the dial's
        // width, a 400-pixel dial gets a 200-pixel arrow.
        width = width * wScale;
        height = height * hScale;

        dArrow = Bitmap.createScaledBitmap(arrow, (int) (width),
                (int) (height), true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    	float vWidth = getWidth();
    	float vHeight = getHeight();

        //draw the compass
        canvas.drawBitmap(dCompass,vWidth/2 - dCompass.getWidth()/2 , vHeight /2 - dCompass.getHeight()/2,null);

		// The rotation about the view center affects only what is drawn after it, so the dial
		// stays fixed and only the arrow turns.
		canvas.rotate(currentDegree,vWidth/2, vHeight/2);

        //draw the arrow
        canvas.drawBitmap(dArrow, vWidth/2 - dArrow.getWidth()/2, vHeight /2 - dArrow.getHeight()/2, null);


    }

    //sensor ------------------------------------------------------------------------------------------
    private void setupSensor() {
        initSensorVariables();

        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    private void initSensorVariables() {
        gravity = new float[3];
        geomagnetic = new float[3];

        rotationMatrix = new float[9];
        remappedRotationMatrix = new float[9];

        inclinationMatrix = new float[9];

        orientationAngles = new float[3];

        // The azimuth is smoothed over the last 10 processed readings.
        mAzimuthRadians = new AverageAngle(10);
	}

    /**
     * The location is only stored here. The next processed sensor reading uses it for declination
     * and bearing, and no redraw is triggered.
     */
    public void setCurrentLocation(Location location){
		currentLocation = location;
	}

    public void setTargetLocation(Location target){
        targetLocation = target;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    	if(event.sensor == accelerometer){
    		// Copies into the preallocated arrays so that each one holds the latest reading of its
    		// sensor.
    		System.arraycopy(event.values, 0, gravity, 0, event.values.length);
    	}else if(event.sensor == magneticField){
    		System.arraycopy(event.values, 0, geomagnetic, 0, event.values.length);
    	} 
    	
    	if(gravity!=null && geomagnetic!=null){
    		//process the measurements using the rotation matrix every 50ms.
            if(time + frequency < System.currentTimeMillis()){
            	time = System.currentTimeMillis();
            	
            	// Returns false when the readings can't give a matrix, and then currentDegree and
            	// the drawing stay unchanged.
            	boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic);
            	
            	if(success){
            		//remap the coordinate system to account for device rotation
            		remapCoordinateSystem(rotationMatrix, remappedRotationMatrix);

                    //get the azimuth value (orientation[0]) in radians
            		SensorManager.getOrientation(remappedRotationMatrix,orientationAngles);

                    // orientationAngles[0] is the azimuth in radians, from -π to π.
                    mAzimuthRadians.putValue(orientationAngles[0]);

					float degree = (float) Math.toDegrees(mAzimuthRadians.getAverage());
            		
            		if(currentLocation!=null){
            		
            			GeomagneticField geoField = new GeomagneticField(
            					(float)currentLocation.getLatitude(),
            					(float)currentLocation.getLongitude(),
            					(float)currentLocation.getAltitude(),
            					currentLocation.getTime());
						// The declination for the current position turns the magnetic heading into
						// a true heading.
						degree += geoField.getDeclination();
            			if(targetLocation != null){
                            float bearing = currentLocation.bearingTo(targetLocation);
                            // This gives the arrow angle relative to the device: a heading of 30°
                            // and a bearing of 90° give 60°, so the arrow points 60° clockwise
                            // from the screen top.
                            degree = bearing - degree;

                        }

            		}
            		if(currentLocation == null || targetLocation == null){
            			// Without a target the arrow points at north, turned against the heading.
            			degree = -degree;
            		}
            		// Adding 360 and taking the remainder folds negative angles, so −30 becomes
            		// 330. The rounded int is stored back as a float.
            		currentDegree = (int)Math.round((degree + 360) % 360);
            		
					// This is the only place that redraws, after a processed reading.
					invalidate();
            	}
            }
    	}
    
    }

	/**
	 * Chooses the axes so that the azimuth is measured from the top of the screen as it is
	 * currently rotated; ROTATION_0 keeps the device axes.
	 */
	private void remapCoordinateSystem(float[] inR, float[] outR) {
		int X = SensorManager.AXIS_X;
        int Y = SensorManager.AXIS_Y;
        
		Display display = windowManager.getDefaultDisplay();
		int rotation = display.getRotation();

		switch (rotation) {
		case Surface.ROTATION_0:
			break;
			
		case Surface.ROTATION_90:
			X = SensorManager.AXIS_Y;
            Y = SensorManager.AXIS_MINUS_X;
			break;
			
		case Surface.ROTATION_180:
            X = SensorManager.AXIS_MINUS_X;
            Y = SensorManager.AXIS_MINUS_Y;
			break;
			
		case Surface.ROTATION_270:
            X = SensorManager.AXIS_MINUS_Y;
            Y = SensorManager.AXIS_X;
			break;
		}
		SensorManager.remapCoordinateSystem(inR, X, Y, outR);
	}


    /**
     * Circular mean over a ring buffer of the last frames angles. Values of 179° and −179° average
     * to 180° here, where a plain mean would give 0°.
     */
    public class AverageAngle {
        private double[] mValues;
        private boolean mIsFull;
        private int mNumberOfFrames;
        private int mCurrentIndex;
        /**
         * Stays NaN until the first putValue.
         */
        private double mAverageValue = Double.NaN;

        public AverageAngle(int frames) {
            mNumberOfFrames = frames;
            mCurrentIndex = 0;

            mValues = new double[frames];
        }

        public void putValue(double d) {
            mValues[mCurrentIndex] = d;

            // The index wraps to 0 after the last slot, so from then on the oldest value is
            // overwritten. mIsFull stays true once set.
            if (mCurrentIndex == mNumberOfFrames - 1) {
                mCurrentIndex = 0;

                mIsFull = true;
            } else {
                mCurrentIndex++;
            }

            updateAverageValue();
        }

        public double getAverage() {
            return mAverageValue;
        }

        private void updateAverageValue() {
            // Before the buffer is full, mCurrentIndex equals the count of stored values, because
            // every put advances it.
            int numberOfElementsToConsider = mNumberOfFrames;

            if (!mIsFull) {
                numberOfElementsToConsider = mCurrentIndex;
            }

            if (numberOfElementsToConsider == 1) {
                mAverageValue = mValues[0];
            } else {
                double Y = 0;
                double X = 0;

                for (int i = 0; i < numberOfElementsToConsider; i++) {
                    double v = mValues[i];

                    Y += Math.sin(v);
                    X += Math.cos(v);
                }

                // atan2 of the summed sines and cosines gives the mean direction in radians, from
                // -π to π.
                mAverageValue = Math.atan2(Y, X);
            }

        }
    }
}
