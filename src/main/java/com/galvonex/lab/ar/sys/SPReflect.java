/*
 * Looks up Android framework methods, constructors and fields by reflection once, in a static
 * initializer, and offers static wrappers that use them when present. A failed lookup leaves its
 * holder null. Most wrappers then return a default: 0, false, null, an orientation-based rotation
 * or a density of 1. getSupportedPreviewSizes, setRotation, setDisplayOrientation and
 * overridePendingTransition invoke without a null check, so a failed lookup there throws
 * NullPointerException. The isAvailable methods let callers test display orientation, pending
 * transition, rotation and density first. Reflective access errors are printed to standard error.
 * An unchecked exception thrown by the target itself is rethrown as it is.
 */
package com.galvonex.lab.ar.sys;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.LocationManager;
import android.view.Display;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SPReflect {

	private static final String TAG                           = SPReflect.class.getSimpleName();
	/**
	 * Each holder is written only by the static initializer, and null means the lookup failed.
	 */
	private static       Method supportedPreviewSizesMethod   ;
	private static       Method overridePendingTransitionMethod ;
	private static       Method setRotationMethod             ;
	private static       Method setDisplayOrientationMethod   ;
	private static       Method getRotationMethod             ;
	private static       Field  featureTelephonyField         ;
	private static       Method hasSystemFeatureMethod        ;
	private static       Field  passiveProviderField          ;
	private static       Method getDensityMethod              ;
	private static       Constructor<BitmapDrawable> drawableFromPathConstructor;
	private static       Constructor<BitmapDrawable> drawableFromBitmapConstructor;
	private static       Field  inDensityField                ;
	private static       Method setDensityMethod              ;

	static {

        try {
            // getMethod, getConstructor and getField find public members only. An empty Class
            // array selects the no-argument overload.
            supportedPreviewSizesMethod = Camera.Parameters.class.getMethod("getSupportedPreviewSizes", new Class[] {});
        } 
        catch (java.lang.NoSuchMethodException nsme) {
            // Silently fail, method won't exist.
        }
        try {
            setRotationMethod = Camera.Parameters.class.getMethod("setRotation", int.class);
        } 
        catch (java.lang.NoSuchMethodException nsme) {
            // Silently fail, method won't exist.
        }
        try {
        	setDisplayOrientationMethod = Camera.class.getMethod("setDisplayOrientation", int.class);
        } 
        catch (java.lang.NoSuchMethodException nsme) {
            // Silently fail, method won't exist.
        }

        try {
            drawableFromBitmapConstructor = BitmapDrawable.class.getConstructor(new Class[] {Resources.class, Bitmap.class});
        } 
        catch (java.lang.NoSuchMethodException nsme) {
            // Silently fail, constructor won't exist.
        }
        try {
        	drawableFromPathConstructor = BitmapDrawable.class.getConstructor(new Class[] {Resources.class, String.class});
        } 
        catch (java.lang.NoSuchMethodException nsme) {
            // Silently fail, constructor won't exist.
        }

        try {
        	// Field lookups also catch SecurityException and treat it like a missing field.
        	inDensityField = BitmapFactory.Options.class.getField("inDensity");
        } 
        catch (java.lang.SecurityException nsme) {
        	// Silently fail, field won't exist.
        } 
        catch (NoSuchFieldException nsme) {
        	// Silently fail, field won't exist.
        }

        try {
        	setDensityMethod = Bitmap.class.getMethod("setDensity", int.class);
        } 
        catch (java.lang.NoSuchMethodException nsme) {
            // Silently fail, method won't exist.
        }
        try {
        	getDensityMethod = Bitmap.class.getMethod("getDensity", new Class[] {});
        } 
        catch (java.lang.NoSuchMethodException nsme) {
            // Silently fail, method won't exist.
        }

        try {
        	featureTelephonyField = PackageManager.class.getField("FEATURE_TELEPHONY");
        } 
        catch (java.lang.SecurityException nsme) {
        	// Silently fail, field won't exist.
        } 
        catch (NoSuchFieldException nsme) {
        	// Silently fail, field won't exist.
        }
        try {
        	hasSystemFeatureMethod = PackageManager.class.getMethod("hasSystemFeature", String.class);
        } 
        catch (java.lang.NoSuchMethodException nsme) {
            // Silently fail, method won't exist.
        }
        
        try {
        	overridePendingTransitionMethod = Activity.class.getMethod("overridePendingTransition", int.class, int.class);
        } 
        catch (java.lang.NoSuchMethodException nsme) {
            // Silently fail, method won't exist.
        }

        try {
        	getRotationMethod = Display.class.getMethod("getRotation", new Class[] {});
        } 
        catch (java.lang.NoSuchMethodException nsme) {
            // Silently fail, method won't exist.
        }
        try {
        	passiveProviderField = LocationManager.class.getField("PASSIVE_PROVIDER");
        } 
        catch (java.lang.SecurityException nsme) {
        	// Silently fail, field won't exist.
        } 
        catch (NoSuchFieldException nsme) {
        	// Silently fail, field won't exist.
        }
    }
	
	public static void setDensity(Bitmap bitmap, int density) {

		// Does nothing when setDensity was not found.
		if (setDensityMethod != null) {

            try {
            	setDensityMethod.invoke(bitmap, density);
            } 
            catch (IllegalArgumentException e) {
                System.err.println("unexpected " + e);
            } 
            catch (IllegalAccessException e) {
                System.err.println("unexpected " + e);
            } 
            catch (InvocationTargetException e) {
                // InvocationTargetException wraps whatever the target threw. Runtime exceptions
                // and errors are rethrown unwrapped, and checked exceptions are wrapped in a
                // RuntimeException.
                Throwable cause = e.getCause();
                if      (cause instanceof RuntimeException)
                    throw (RuntimeException) cause                                   ;
                else if (cause instanceof Error          )
                    throw (Error          ) cause                                   ;
                else
                    throw new RuntimeException(e);
            }
        }
	}

	/**
	 * Returns 0 when the field is missing or cannot be read.
	 */
	public static int inDensity(BitmapFactory.Options options) {

		if (inDensityField != null) {

            try {
                return inDensityField.getInt(options);
            } 
            catch (IllegalArgumentException iae) {
            } 
            catch (IllegalAccessException iae) {
            } 
        }
		return 0;
	}

	/**
	 * Returns false when the method is missing or the reflective call fails. The cast unboxes the
	 * Boolean result.
	 */
	public static boolean hasSystemFeature(PackageManager packageManager, String feature) {

		if (hasSystemFeatureMethod != null) {

            try {
                return (Boolean) hasSystemFeatureMethod.invoke(packageManager, feature);
            } 
            catch (IllegalArgumentException e) {
                System.err.println("unexpected " + e);
            } 
            catch (IllegalAccessException e) {
                System.err.println("unexpected " + e);
            } 
            catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if      (cause instanceof RuntimeException)
                    throw (RuntimeException) cause                                   ;
                else if (cause instanceof Error          )
                    throw (Error          ) cause                                   ;
                else
                    throw new RuntimeException(e);
            }
        }
		return false;
	}

	/**
	 * Returns the constant's text, or null when the field is missing or unreadable.
	 */
	public static String featureTelephony(PackageManager packageManager) {

		if (featureTelephonyField != null) {

            try {
                // The field is static, and Field.get ignores its instance argument for static
                // fields.
                return featureTelephonyField.get(packageManager).toString();
            } 
            catch (IllegalArgumentException iae) {
            } 
            catch (IllegalAccessException iae) {
            } 
        }
		return null;
	}

	/**
	 * Returns the constant's text, or null when the field is missing or unreadable.
	 */
	public static String passiveProvider(LocationManager locationManager) {

		if (passiveProviderField != null) {

            try {
                // The field is static, so the instance argument is ignored.
                return passiveProviderField.get(locationManager).toString();
            } 
            catch (IllegalArgumentException iae) {
            } 
            catch (IllegalAccessException iae) {
            } 
        }
		return null;
	}
	
	/**
	 * Every failure yields null, including an exception thrown by the constructor itself, which
	 * the other wrappers would rethrow.
	 */
	public static BitmapDrawable BitmapDrawable(Resources res, String path)
	{
		if (drawableFromPathConstructor != null) 
		{
			try {
				return drawableFromPathConstructor.newInstance(res, path);
			} 
			catch (IllegalArgumentException e) 
			{
				// do nothing;
			} 
			catch (InstantiationException e)
			{
				// do nothing;
			} 
			catch (IllegalAccessException e) 
			{
				// do nothing;
			} 
			catch (InvocationTargetException e) 
			{
				// do nothing;
	        }
		}
		return null;
	}

	/**
	 * Same fallback as the path variant: any failure, including one inside the constructor, yields
	 * null.
	 */
	public static BitmapDrawable BitmapDrawable(Resources res, Bitmap bitmap) {

		if (drawableFromBitmapConstructor != null) 
		{
			try {
				return drawableFromBitmapConstructor.newInstance(res, bitmap);
			} 
			catch (IllegalArgumentException e) 
			{
				// do nothing;
			} 
			catch (InstantiationException e)
			{
				// do nothing;
			} 
			catch (IllegalAccessException e) 
			{
				// do nothing;
			} 
			catch (InvocationTargetException e) 
			{
				// do nothing;
	        }
		}
		return null;
	}
	
	/**
	 * Null is returned only after a reflective access error has been printed. The result cast is
	 * unchecked.
	 */
	public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters params) {

		try {
			return (List<Camera.Size>) supportedPreviewSizesMethod.invoke(params);
		} 
		catch (IllegalArgumentException e) 
		{
		    System.err.println("unexpected " + e);
		} 
		catch (IllegalAccessException e) 
		{
		    System.err.println("unexpected " + e);
		} 
		catch (InvocationTargetException e) 
		{
		    Throwable cause = e.getCause();
		    if      (cause instanceof RuntimeException)
		        throw (RuntimeException) cause                               ;
		    else if (cause instanceof Error          )
		        throw (Error          ) cause                               ;
		    else
		        throw new RuntimeException(e);
		}
		return null;
	}

	/**
	 * Invokes setRotation with no result.
	 */
	public static void setRotation(Camera.Parameters params, int rotation) {

		try {
			setRotationMethod.invoke(params, rotation);
		} 
		catch (IllegalArgumentException e) 
		{
		    System.err.println("unexpected " + e);
		} 
		catch (IllegalAccessException e) 
		{
		    System.err.println("unexpected " + e);
		} 
		catch (InvocationTargetException e) 
		{
		    Throwable cause = e.getCause();
		    if      (cause instanceof RuntimeException)
		        throw (RuntimeException) cause;
		    else if (cause instanceof Error          )
		        throw (Error          ) cause;
		    else
		        throw new RuntimeException(e);
		}
	}

	/**
	 * Check isSetDisplayOrientationAvailable first, since a missing method is not guarded here.
	 */
	public static void setDisplayOrientation(Camera camera, int orientation) {

		try {
			setDisplayOrientationMethod.invoke(camera, orientation);
		} 
		catch (IllegalArgumentException e) 
		{
		    System.err.println("unexpected " + e);
		} 
		catch (IllegalAccessException e) 
		{
		    System.err.println("unexpected " + e);
		} 
		catch (InvocationTargetException e) 
		{
		    Throwable cause = e.getCause();
		    if      (cause instanceof RuntimeException)
		        throw (RuntimeException) cause;
		    else if (cause instanceof Error          )
		        throw (Error          ) cause;
		    else
		        throw new RuntimeException(e);
		}
	}

	/**
	 * Check isOverridePendingTransitionAvailable first, since a missing method is not guarded
	 * here.
	 */
	public static void overridePendingTransition(Activity activity, int enter, int exist){

		try {
			overridePendingTransitionMethod.invoke(activity, enter, exist);
		} 
		catch (IllegalArgumentException e) 
		{
		    System.err.println("unexpected " + e);
		} 
		catch (IllegalAccessException e) 
		{
		    System.err.println("unexpected " + e);
		} 
		catch (InvocationTargetException e) 
		{
		    Throwable cause = e.getCause();
		    if      (cause instanceof RuntimeException)
		        throw (RuntimeException) cause;
		    else if (cause instanceof Error          )
		        throw (Error          ) cause;
		    else
		        throw new RuntimeException(e);
		}
	}

	public static int getRotation(Display display) {

		try {							  
			if (isGetRotationAvailable()) {
				// The boxed result is converted through its text. For example, Integer 3 becomes
				// "3" and then 3.
				return Integer.parseInt(getRotationMethod.invoke(display).toString());
			}
		} 
		catch (IllegalArgumentException e) 
		{
		    System.err.println("unexpected " + e);
		} 
		catch (IllegalAccessException e) 
		{
		    System.err.println("unexpected " + e);
		} 
		catch (InvocationTargetException e) 
		{
		    Throwable cause = e.getCause();
		    if      (cause instanceof RuntimeException)
		        throw (RuntimeException) cause;
		    else if (cause instanceof Error          )
		        throw (Error          ) cause;
		    else
		        throw new RuntimeException(e);
		}
		// The fallback collapses any nonzero orientation to 1, so an orientation of 3 yields 1.
		// This path is also reached after a printed reflective error.
		return display.getOrientation()==0?0:1;
	}

	/**
	 * Returns the bitmap's density when getDensity exists. Otherwise, or after a printed
	 * reflective error, it returns 1.
	 */
	public static int getDensity(Bitmap bitmap) {

		try {							  
			if (isGetDensityAvailable()) {
				// The result is parsed from the boxed value's text, as in getRotation.
				return Integer.parseInt(getDensityMethod.invoke(bitmap).toString());
			}
		} 
		catch (IllegalArgumentException e) 
		{
		    System.err.println("unexpected " + e);
		} 
		catch (IllegalAccessException e) 
		{
		    System.err.println("unexpected " + e);
		} 
		catch (InvocationTargetException e) 
		{
		    Throwable cause = e.getCause();
		    if      (cause instanceof RuntimeException)
		        throw (RuntimeException) cause;
		    else if (cause instanceof Error          )
		        throw (Error          ) cause;
		    else
		        throw new RuntimeException(e);
		}
		return 1;
	}
	
	/**
	 * These checks report the static initializer's results, which stay fixed for the life of the
	 * process.
	 */
	public static boolean isSetDisplayOrientationAvailable() {

		return setDisplayOrientationMethod != null ;
	}

	public static boolean isOverridePendingTransitionAvailable() {

		return overridePendingTransitionMethod != null ;
	}

	public static boolean isGetRotationAvailable() {

		return getRotationMethod != null ;
	}

	public static boolean isGetDensityAvailable() {

		return getDensityMethod != null ;
	}
}
