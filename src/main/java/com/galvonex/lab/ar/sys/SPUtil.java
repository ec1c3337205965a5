/*
 * Collects static helpers for an Android AR app: bitmap decoding, scaling, tinting and recycling;
 * camera-frame YUV to RGB conversion; conversion between plane coordinates and latitude/longitude,
 * with bearing and distance helpers; URL query parsing, rebuilding and encoding; HMAC-SHA1 signing
 * and nonces; and dialog, cookie and view-layout helpers. The only shared static state is the
 * Base64 and EXIF availability flags set once by the static initializer, the unique-int counter,
 * and the ringer mode saved between the two camera callbacks. Image paths go through decodeBitmap,
 * which asks findBestDensityImageFile for a density-suffixed variant and stamps the matching
 * density on the result. The query helpers come in two families: the Bundle-based ones sort keys,
 * and the LinkedHashMap-based ones keep the order found in the URL.
 */
package com.galvonex.lab.ar.sys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvonex.lab.ar.PointD;
import com.galvonex.lab.ar.SPCameraManager;
import com.galvonex.lab.ar.SPCameraView;
import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.SPFile;
import com.galvonex.lab.ar.SPWrapBase64;
import com.galvonex.lab.ar.SPWrapExifInterface;
import com.galvonex.lab.ar.map.SPLatLng;
import com.google.android.maps.GeoPoint;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * General utility library
 */
public final class SPUtil {

	private static final String className = SPUtil.class.getSimpleName();
	/**
	 * getUniqueInt returns the value before incrementing, so the first call yields 0. Past
	 * Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE, following Java int overflow.
	 */
	private static int uniqueIntCounter = 0;
	/**
	 * 62 symbols: the digits, then lowercase, then uppercase letters. getNewNonce picks from it by
	 * random index.
	 */
	private static final char[] nonceAlphabet = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	
	/**
	 * Stays false unless the static initializer confirms SPWrapBase64 can be loaded. While false,
	 * the commons-codec encoder is used instead, and it ignores the flag argument.
	 */
	static private boolean base64Available = false;
	static public String base64EncodeToString(byte[] input, int flag){
		if(base64Available)
			return SPWrapBase64.encodeToString(input, flag);
		else
			return new String(Base64.encodeBase64(input));
	}
	
	static private boolean exifAvailable = false;
	/**
	 * Returns null whenever the EXIF wrapper could not be loaded, so callers must handle null as
	 * well as any value the wrapper returns.
	 */
	static public String exifGetAttribute(String fileName){
		if(exifAvailable)
			return new SPWrapExifInterface(fileName).getOrientation();
		else
			return null;//ExifInterface is not supported!
	}
	
	static {
		// Catching Throwable rather than Exception means a class-loading Error from the probe,
		// such as NoClassDefFoundError, leaves the flag false instead of failing initialization of
		// this whole class.
		try {
			SPWrapBase64.checkAvailable();
			base64Available = true;
		}catch(Throwable t){
			base64Available = false;
		}
		
		try {
			SPWrapExifInterface.checkAvailable();
			exifAvailable = true;
		}
		catch(Throwable t){
			exifAvailable = false;
		}
	}
	
	private SPUtil() {
	}
	
	/**
	 * The filter is set on the caller's drawable only while it is rendered into a new bitmap.
	 * clearColorFilter afterwards leaves the drawable with no filter at all, even if it had one
	 * before the call.
	 */
	static public Bitmap makeColorFilterBitmap(Drawable target, int color, PorterDuff.Mode mode) {
		target.setColorFilter(new PorterDuffColorFilter(color, mode));
		Bitmap colorizedBitmap = drawableToBitmap(target);
		target.clearColorFilter();
		return colorizedBitmap;
	}
	
	/**
	 * SRC_ATOP draws the overlay color only where the drawable already has pixels, so transparent
	 * areas stay transparent in the pressed image.
	 */
	static public Bitmap makeClickBitmap(Drawable target) {
		return makeColorFilterBitmap(target, 0x33000000, PorterDuff.Mode.SRC_ATOP);
	}
	static public Bitmap makeClickBitmap(Drawable target, int color) {
		return makeColorFilterBitmap(target, color, PorterDuff.Mode.SRC_ATOP);
	}
	/**
	 * A StateListDrawable uses the first state set that matches, so pressed wins over selected,
	 * and selected over focused. The empty set matches every state and must stay last, or it would
	 * hide the entries after it.
	 */
	static public StateListDrawable makeStateListDrawable(Drawable pressed, Drawable selected, Drawable focused, Drawable normal){
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[]{android.R.attr.state_pressed}, pressed);
		states.addState(new int[]{android.R.attr.state_selected}, selected);
		states.addState(new int[]{android.R.attr.state_focused}, focused);
		states.addState(new int[]{}, normal);
		return states;
	}
	/**
	 * Swaps the image for a state list whose pressed, selected and focused states show a tinted
	 * copy. If the image already is a state list, only its current frame is kept as the normal
	 * state and its other states are dropped. Callbacks are cleared so the old drawables are
	 * detached before reuse.
	 */
	static public void makeClickEffect(Context context, ImageView imageView) {
		Drawable target = imageView.getDrawable();
		StateListDrawable stateDrawable = null;
		if(target instanceof StateListDrawable) {
			stateDrawable = (StateListDrawable)target;
			target = stateDrawable.getCurrent();
		}
		Bitmap clickBitmap = makeClickBitmap(target);
		if(clickBitmap != null){
			BitmapDrawable clickDrawable = new BitmapDrawable(clickBitmap);
			target.setCallback(null);
			if(stateDrawable != null)
				stateDrawable.setCallback(null);
			stateDrawable = makeStateListDrawable(clickDrawable, clickDrawable, clickDrawable, target);
		}
		imageView.setImageDrawable(stateDrawable);
	}
	
	/**
	 * Same as the ImageView variant but works on the background. When no state list was built, the
	 * original background is put back unchanged.
	 */
	static public void makeClickEffect(Context context, View view){
		Drawable target = view.getBackground();
		StateListDrawable stateDrawable = null;
		if(target instanceof StateListDrawable) {
			stateDrawable = (StateListDrawable)target;
			target = stateDrawable.getCurrent();
		}
		
		Bitmap clickBitmap = makeClickBitmap(target);
		if(clickBitmap != null){
			BitmapDrawable clickDrawable = new BitmapDrawable(clickBitmap);
			target.setCallback(null);
			if(stateDrawable != null)
				stateDrawable.setCallback(null);
			stateDrawable = makeStateListDrawable(clickDrawable, clickDrawable, clickDrawable, target);
		}
		view.setBackgroundDrawable(stateDrawable != null ? stateDrawable : target);
	}
	/**
	 * The cache bitmap is copied into an immutable ARGB_8888 bitmap before destroyDrawingCache and
	 * clearBitmap recycle it. When the view produced no cache, the result is null.
	 */
	static public Bitmap snapshot(Context context, View view) {
		view.buildDrawingCache();
		Bitmap cachedBitmap = view.getDrawingCache();
		Bitmap bitmap = cachedBitmap != null ? cachedBitmap.copy(Bitmap.Config.ARGB_8888, false) : cachedBitmap;
		view.destroyDrawingCache();
		clearBitmap(cachedBitmap);
		return bitmap;
	}
	
	/**
	 * Saves the current drawing cache as a JPEG at quality 90, named by the current time in
	 * milliseconds. The toast text is looked up by resource name. An IOException only skips the
	 * toast; the cache is released either way.
	 */
	static public void screenshot(Context context, View view) {
		SPFile.createDirs(SPEnv.SCREENSHOT_PATH);
		
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		try {
			SPFile.saveData(bitmap, SPEnv.SCREENSHOT_PATH + File.separator + System.currentTimeMillis() + ".jpg", 90);
			int resid = SPEnv.getResourceId(context, "string", "screen_capture");
			Toast.makeText(context, context.getString(resid), Toast.LENGTH_SHORT).show();
		}
		catch (IOException e) {
		}
		clearBitmap(bitmap);
		view.destroyDrawingCache();
	}	
	/**
	 * Decodes in two passes. The bounds-only pass fills outWidth/outHeight; the second pass
	 * decodes with integer sample size min(width/reqWidth, height/reqHeight). Example: a 2048x1536
	 * image with a 1024x768 request gives min(2, 2) = 2, a 1024x768 bitmap. When the image is
	 * smaller than the request the size is 0, which BitmapFactory treats as 1.
	 */
	public static Bitmap scaleBitmap(byte[] data, int reqWidth, int reqHeight){
		BitmapFactory.Options option = new BitmapFactory.Options();
		Bitmap bitmap = null;
		try {
			option.inJustDecodeBounds = true;
			if (data != null) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);
				clearBitmap(bitmap);
			}
			// Null or undecodable data leaves the bounds at 0, so the second pass is skipped and
			// null is returned. A zero reqWidth or reqHeight throws ArithmeticException, which the
			// catch also turns into null.
			if (option.outWidth > 0 && option.outHeight > 0) {
				option.inJustDecodeBounds = false;
				option.inSampleSize = Math.min(option.outWidth / reqWidth, option.outHeight / reqHeight);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);
			}
		}catch (Exception e) {
			bitmap = null;			
		}
		return bitmap;
	}
	
	/**
	 * File variant of the same two-pass decode. A missing or unreadable file leaves the bounds at
	 * 0 and returns null.
	 */
	public static Bitmap scaleBitmap(File file, int reqWidth, int reqHeight){
		BitmapFactory.Options option = new BitmapFactory.Options();
		Bitmap bitmap = null;
		try {
			option.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), option);
			clearBitmap(bitmap);
			
			if (option.outWidth > 0 && option.outHeight > 0) {
				option.inJustDecodeBounds = false;
				option.inSampleSize = Math.min(option.outWidth / reqWidth, option.outHeight / reqHeight);
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), option);
			}
		} catch (Exception e) {
			bitmap = null;			
		}
		return bitmap;
	}
	
	/**
	 * Written in onShutter and restored in onPictureTaken. It only holds the right mode when the
	 * shutter callback of the same capture ran first.
	 */
	static private int savedRingerMode;
	/**
	 * Does nothing when cameraView is null. Otherwise the shutter callback silences the ringer and
	 * vibrates for 100 ms. The picture callback restores the ringer, downsamples the JPEG to
	 * screen size, and sets it as the view background so the drawing cache composes the frame
	 * under the view's children. It then saves that composite as a JPEG and restarts the preview.
	 */
	static public void screenshot(final Context context, final View view, SPCameraView cameraView) {		
		if (cameraView != null) {
			cameraView.takePicture(new Camera.ShutterCallback() {
				
				@Override
				public void onShutter() {
					AudioManager am  = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
					savedRingerMode = am.getRingerMode();
					am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(100);
				}
			}, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					AudioManager am  = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
					am.setRingerMode(savedRingerMode);
					SPFile.createDirs(SPEnv.SCREENSHOT_PATH);
					
					int shortEdge = 0;
					int longEdge = 0;
					if(SPEnv.screenWidthPixels > SPEnv.screenHeightPixels){
						shortEdge = SPEnv.screenWidthPixels;
						longEdge = SPEnv.screenHeightPixels;
					}else{
						shortEdge = SPEnv.screenHeightPixels;
						longEdge = SPEnv.screenWidthPixels;
					}
					Bitmap cameraBitmap = SPUtil.scaleBitmap(data, shortEdge, longEdge);
					// Only when the camera manager reports orientation support and a portrait
					// display is the frame treated as portrait. Both this rotation and the one
					// applied to the cache below depend on it.
					boolean portrait = SPCameraManager.getInstance().isCameraOrientationAvailable() &&
							SPCameraManager.getInstance().getPortraitDisplay();
					
					if(cameraBitmap != null){
						// Rotates the frame 90 degrees into a new bitmap and recycles the decoded
						// one, so only one full frame stays alive.
						if(portrait){
							Matrix mat = new Matrix();
							mat.postRotate(90);
							Bitmap rotatedBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(), cameraBitmap.getHeight(), mat, true);
							clearBitmap(cameraBitmap);
							cameraBitmap = rotatedBitmap;
						}
					}
					
					BitmapDrawable bmd = null;
					if(cameraBitmap != null)
						bmd = new BitmapDrawable(cameraBitmap);
					// The frame must be the background while the cache is built. Afterwards the
					// background is set to null, leaving the view with no background, and the
					// frame bitmap is recycled.
					view.setBackgroundDrawable(bmd);
					view.buildDrawingCache();
					Bitmap cachedBitmap = view.getDrawingCache();
					if(bmd != null){
						bmd.setCallback(null);
						view.setBackgroundDrawable(null);
					}
					SPUtil.clearBitmap(cameraBitmap);
					
					// In portrait the frame was already rotated, so the composite is saved upright
					// (0 degrees). Otherwise the whole composite is rotated 90 degrees here
					// instead.
					Matrix mat = new Matrix();
					mat.postRotate(portrait ? 0 : 90);
					Bitmap temp = Bitmap.createBitmap(cachedBitmap,0,0,cachedBitmap.getWidth(),
							cachedBitmap.getHeight(), mat, true);
					SPUtil.clearBitmap(cachedBitmap);
					view.destroyDrawingCache();
					
					try {
						SPFile.saveData(temp, SPEnv.SCREENSHOT_PATH + File.separator + System.currentTimeMillis() + ".jpg", 90);
					}catch (IOException e) {
						
					}
					clearBitmap(temp);
					// takePicture stops the camera preview, so it is restarted after the file has
					// been written.
					camera.startPreview();
				}
			});
		}
	}
	
	/**
	 * Example: 1023 gives "1023b" and 1536 gives "1.50k". Sizes in the megabyte range still use k.
	 * String.format uses the default locale, so the decimal separator can differ.
	 */
	static public String sizeTextUnit(long bytes) {
		String sizeText;
		if (bytes > 1023)
			sizeText = String.format("%.2fk", bytes / 1024f);
		else
			sizeText = bytes + "b";
		return sizeText;
	}
	
	/**
	 * Takes the original path in slot 0 and writes the chosen variant path into slot 1. It returns
	 * the suffix-list index, or -1 when no variant exists. Each suffix builds parent/name + suffix
	 * + extension; each existing file replaces the earlier choice, and a ratio equal to the
	 * display density ends the search at once.
	 */
	static public int findBestDensityImageFile(String[] filePathBuffer){
		int bestRatioIndex = -1;
		int count = 0;
		List<JSONObject> suffixList = SPEnv.getInstance().getImageSuffixList();
		count = suffixList.size();
		
		File originFile = new File(filePathBuffer[0]);
		String parent = originFile.getParent();
		String originalName = originFile.getName();
		// A file name without a dot makes lastIndexOf return -1 and substring throw, so paths must
		// carry an extension.
		int extNameHead = originalName.lastIndexOf(".");//find extension head
		String pureName = originalName.substring(0, extNameHead);
		String extension = originalName.substring(extNameHead);
		float displayDensity = SPEnv.getDisplayDensity();
		
		for(int i = 0; i < count; i++){
			JSONObject imageSuffixObject = suffixList.get(i);
			String suffix = imageSuffixObject.optString("suffix");
			double ratio = imageSuffixObject.optDouble("ratio");
			
			String filePathName = parent + File.separator + pureName + suffix + extension;
			if(SPFile.fileExists(filePathName)){
				bestRatioIndex = i;
				filePathBuffer[1] = filePathName;
					
				// Exact equality between the float density and the double ratio, so a match needs
				// both to hold the same value, such as 2.0.
				if(displayDensity == ratio)
					return i;
			}
		}
		return bestRatioIndex;	
	}
	
	/**
	 * Returns null when nothing could be decoded. hdpi is false, so the density set by
	 * decodeBitmap is kept.
	 */
	static public BitmapDrawable decodeBitmapDrawable(Context context, String pathName){
		BitmapDrawable drawable = null;
		Bitmap bitmap = decodeBitmap(context, pathName);	
		
		if(bitmap != null)
			drawable = bitmapToDrawable(context, bitmap, false);
		
		return drawable;
	}
	
	/**
	 * Decodes the best density variant if one exists, otherwise the given path with ratio 1.0. The
	 * bitmap density is then set to 160 times the ratio. Example: a variant with ratio 2.0 gets
	 * density 320; no variant keeps 160.
	 */
	static public Bitmap decodeBitmap(Context context, String pathName){
		Bitmap bitmap = null;
		String targetFilePath = pathName;
		String bestFilePath = null;
		int targetIndex = -1;
		double targetRatio = 1.0;
		List<JSONObject> suffixList = SPEnv.getInstance().getImageSuffixList();
		
		if(suffixList.size() > 0){
			String[] filePathBuffer = {pathName, null};
			targetIndex = findBestDensityImageFile(filePathBuffer);
			bestFilePath = filePathBuffer[1];
		}
		if(targetIndex >= 0){
			JSONObject imageSuffixObject = suffixList.get(targetIndex);
			targetRatio = imageSuffixObject.optDouble("ratio");
			targetFilePath = bestFilePath;
		}
		bitmap = BitmapFactory.decodeFile(targetFilePath);
		if (bitmap != null) {
			SPReflect.setDensity(bitmap, (int) (160 * targetRatio));
		}
		return bitmap;
	}
	
	/**
	 * After recycling, the pixel memory is freed and the bitmap must not be drawn again. Null and
	 * already recycled bitmaps are skipped, so repeated calls are harmless. Each real recycle also
	 * requests a garbage collection.
	 */
	static public void clearBitmap(Bitmap bitmap) {
		if(bitmap == null || bitmap.isRecycled())
			return;
		bitmap.recycle();
		System.gc();
	}
	
	/**
	 * Recycles each element in iteration order. The collection still holds the recycled entries,
	 * and null elements are skipped by the single-bitmap overload.
	 */
	static public void clearBitmap(Collection<Bitmap> bitmaps) {
		if (bitmaps == null)
			return;
		Iterator<Bitmap> iter = bitmaps.iterator();
		while (iter.hasNext())
			clearBitmap(iter.next());
	}
	
	static public void clearBitmap(Map<?,Bitmap> bitmapMap) {
		if (bitmapMap == null)
			return;
		clearBitmap(bitmapMap.values());
	}
	
	static public int getUniqueInt() {
		return uniqueIntCounter++;
	}
	
	/**
	 * Transform latitude/longitude into 2D coordinate on real earth.<br/>
	 * <b>WARNING:It is only designed for Taiwan!</b>
	 */
	static public PointD geo2Plane(double lat, double lng) {
		// Converts degrees to plane meters with series expansions in the longitude offset from 121
		// degrees. The east value is the offset series scaled by 0.9999 plus 250000. The north
		// value is the meridian arc length plus correction terms, scaled by 0.9999.
		double pi = Math.PI;
		double a = 6378137;	//Equatorial radius
		double scale = 0.9999;	//Transformation scale
		double e2 = 0.006694380022900787;	//Squared eccentricity
		
		//Get radian degree
		double phi = lat / 180 * pi;
		double diff = (lng - 121) / 180 * pi;
		
		double sinp = Math.sin(phi);
		double cosp = Math.cos(phi);
		double tanp = Math.tan(phi);
		
		//Latitude transforming  緯度變換
		//6335439.327083875 is a * (1 - e2)
		double pho = 6335439.327083875 / Math.pow( (1 - e2 * sinp * sinp), (3.0/2.0) );
		// ny2 is the prime-vertical radius of curvature and pho above is the meridional radius at
		// phi. Their ratio enters the cubic term of the east series.
		double ny2 = a / Math.sqrt((1 - e2 * sinp * sinp));
		double y =	(ny2 * cosp * diff)
				   	+ 1.0 / 6.0 * ny2 * Math.pow(cosp, 3) * ((ny2/pho) - (tanp * tanp))*Math.pow(diff, 3)
				   	+ 1.0 / 120.0 * ny2 * Math.pow(cosp, 5) * (5 - (18 * tanp * tanp) + Math.pow(tanp, 4))*Math.pow(diff, 5);
		
		//Meridian arc coefficients
		double m0 = 0.9983242984445848;
		double m2 = -0.0025146070728448195;
		double m4 = 0.0000026390466202308984;
		double m6 = -0.000000003418046136775213;
		// Meridian arc length from the equator to phi: the sine series with the coefficients
		// above, times the equatorial radius.
		double fi = (   m0*phi
			       + m2*Math.sin(2*phi)
			       + m4*Math.sin(4*phi)
			       + m6*Math.sin(6 * phi)
			       ) * a;
		
		double x = fi + 
				   1.0 / 2.0 * ny2 * sinp * cosp * Math.pow(diff, 2) +
				   1.0/ 24.0 * ny2 * sinp * Math.pow(cosp, 3) * (5 - tanp*tanp)*Math.pow(diff, 4);
		// The scale is applied before the 250000 offset, so plane2Geo must subtract the offset
		// before dividing by the scale.
		x = (x * scale);
		y = (250000 + (y * scale));
		
		// The east value is the first PointD argument and the north value the second.
		// plane2Geo(PointD) reads them back as x and y in that same order.
		return new PointD(y, x);
	}
	
	static public PointD geo2Plane(GeoPoint geoPoint){
		// GeoPoint stores micro-degrees, so dividing by 1e6 gives degrees.
		return geo2Plane(geoPoint.getLatitudeE6() / 1000000.0, geoPoint.getLongitudeE6() / 1000000.0);
	}
	
	/**
	 * Transform real earth coordinate into latitude/longitude.<br/>
	 * <b>WARNING:It is only designed for Taiwan!</b>
	 */
	static public SPLatLng plane2Geo(double x, double y) {
		// Inverse of geo2Plane, where x is the east value carrying the 250000 offset and y the
		// north value. It first finds the footpoint latitude whose meridian arc equals y, then
		// applies series corrections for the east distance to get latitude and the longitude
		// offset from 121 degrees.
		double m0 = 0.9983242984445848;
		double m2 = -0.0025146070728448195;
		double m4 = 0.0000026390466202308984;
		double m6 = -0.000000003418046136775213;

		double a = 6378137;	//Equatorial radius
		
		double pi = Math.PI;
		
		double e2 = 0.006694380022900787;     // squared eccentricity

		double scale = 0.9999;	//Transformation scale
		
		double mx = (x-250000)/scale;
		double my = (y)/scale;
		//Calculating latitude by bisection
		double lat1;
		double k0 = 0;
		double phit = 89.999;
		double phif = -89.999;
		// Bisects between -89.999 and 89.999 degrees for at most 1000 rounds. Setting i to 1000
		// ends the loop early once the arc is within 0.001 m of my. An arc that is too large
		// lowers the upper bound; one that is too small raises the lower bound. k0 keeps the last
		// midpoint, in radians.
		for(int i = 0; i < 1000; i++){
			lat1 = (phit + phif) * 0.5;	//Middle value
			k0 = (lat1 / 180) * pi;
			
			//Meridian arc formula
			double m = a * ((m0 * k0) + (m2 * Math.sin(2*k0)) + (m4 * Math.sin(4*k0))
					+ (m6 * Math.sin(6*k0)));	
			if((m - my) > 0){
				if((m - my) < 0.001){
					i = 1000;
				}
				else{
					phit = lat1;
				}
			}
			else if((m - my) > -0.001){
				i = 1000;
			}
			else{
				phif = lat1;
			}
		}
		
		// The trig values and radii below are taken at the footpoint latitude k0, not at the final
		// latitude.
		double sinp = Math.sin(k0);
		double cosp = Math.cos(k0);
		double tanp = Math.tan(k0);
		double csp = 1 / cosp;
		//6335439.327083875 is a * (1 - e2)
		double pho = 6335439.327083875 / (Math.pow(1 - e2 * sinp * sinp, 3.0/2.0));
		// ny1 is the prime-vertical radius at the footpoint, used in every term of both series
		// below.
		double ny1 = a / Math.sqrt(1 - sinp * (e2 * sinp));
		
		//Calculate latitude
		double de = k0
				- ((mx * mx * tanp) / (2 * pho * ny1))
				+ (Math.pow(mx, 4) / (24 * pho * ny1 * ny1 * ny1)) * (5 + 3 * (tanp*tanp)) * tanp;
		
		//Calculate longitude
		double dw = (Math.pow(mx, 5) / (Math.pow(ny1, 5) * 120))
				* csp * ((24 * Math.pow(tanp, 4)) + 5 + 28 * (tanp*tanp))
				+ ((mx*csp/ny1)-(((mx*mx*mx)/(6*Math.pow(ny1, 3))) * csp) * ((ny1/pho)+(2*(tanp*tanp))));
		
		//Transform back to latitude/longitude using restored radian degree
		double dw2 = (dw / pi) * 180 + 121;
		double de2 = (de / pi) * 180;
			
		// Passes latitude first, then longitude.
		return new SPLatLng(de2, dw2);
	}
	
	/**
	 * x is the east value and y the north value, the order geo2Plane stores them in.
	 */
	static public SPLatLng plane2Geo(PointD coordinate){
		return plane2Geo(coordinate.x, coordinate.y);
	}
	
	/**
	 * Every Java platform must support UTF-8, so the fallback to the default charset only runs if
	 * that lookup fails.
	 */
	static public String convert2UTF8(byte[] bytes) {
		String ret = null;
		try {
			ret = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ret = new String(bytes);
		}
		return ret;
	}
	
	static public double rad2Deg(double angle) {
		return Math.toDegrees(angle);
	}
	
	static public double deg2Rad(double angle) {
		return Math.toRadians(angle);
	}
	
	/**
	 * atan2 takes the x span as its first argument, so the angle is 0 along +y and grows toward
	 * +x. Equal points give atan2(0, 0) = 0.
	 */
	static public double bearing(double x1, double y1, double x2, double y2) {
		double spanX = x2 - x1;
		double bearing = Math.toDegrees(Math.atan2(spanX, y2 - y1));
		// The angle is measured clockwise from +y. Example: to (1,1) gives 45, and to (-1,1)
		// gives -45 + 360 = 315.
		bearing = (bearing + 360) % 360;
		return bearing;
	}
	
	/**
	 * 
	 * @param src
	 * @param dst
	 * @return [0, 360)
	 */
	static public double bearing(SPLatLng src, SPLatLng dst) {
		// Location.distanceBetween writes the distance into result[0] and the initial bearing, in
		// degrees from -180 to 180, into result[1]. Adding 360 modulo 360 maps -90 to 270 and
		// leaves 90 as 90.
		float[] result = new float[2];
		Location.distanceBetween(src.lat, src.lng, dst.lat, dst.lng, result);
		float bearing = (result[1] + 360) % 360;
		return bearing;
	}
	
	static public double bearing(GeoPoint src, GeoPoint dst) {
		return bearing(SPLatLng.fromGeoPoint(src), SPLatLng.fromGeoPoint(dst));
	}
	
	/**
	 * Example: 999 gives "999m" and 1500 gives "1.50km". The default locale sets the decimal
	 * separator.
	 */
	static public String distanceTextUnit(int meters) {
		String distanceText;
		if (meters > 999)
			distanceText = String.format("%.2fkm", meters / 1000f);
		else
			distanceText = meters + "m";
		return distanceText;
	}
	
	static public double distance(SPLatLng src, SPLatLng dst) {
		return distance(src.lat, src.lng, dst.lat, dst.lng);
	}
	
	/**
	 * The distance is in meters, taken from result[0] of Location.distanceBetween.
	 */
	static public double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
		float[] result = new float[1];
		Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, result);
		return result[0];
	}
	
	/**
	 * Convert yuv420sp into RGB565 format, two pixels of a row sharing one chroma pair
	 */
	static public void YUV420ToRGB565(byte[] yuvData, int width, int height, byte[] rgbOutput){
		// Reads luma two pixels at a time and writes two output bytes per pixel, so rgbOutput
		// needs 2 x width x height bytes and width must be even. The interleaved chroma plane
		// starts at width x height. In each pair the first byte is used as Cr and the second as
		// Cb.
		int sz = width * height;
		int pixPtr = 0;
		int yPtr = 0;
		int uvPtr = sz;
		int rowEnd = width;
		int Y0, Y1, Cr, Cb;
		int R, G, B;

		while (true) {
			// At each row end the method returns after the last row; otherwise uvPtr moves to the
			// chroma row for the next luma row. Example with width 4: rows 2 and 3 (yPtr 8 and 12)
			// both map to sz + 4, and row 1 (yPtr 4) to sz.
			if (yPtr == rowEnd) {
				if (yPtr == sz)
					return;
				// Each chroma row is shared by two luma rows
				uvPtr = (yPtr >> 1) / width * width + sz;
				rowEnd += width;
			}
			Y0 = yuvData[yPtr++] & 0xff;
			Y1 = yuvData[yPtr++] & 0xff;
			Cr = (yuvData[uvPtr++] & 0xff) - 128;
			Cb = (yuvData[uvPtr++] & 0xff) - 128;

			// Fixed-point math: each product is shifted right by 8, dividing the coefficients 454,
			// 88, 183 and 359 by 256. Each channel is clamped to 0..255 before packing.
			B = (Cb * 454 >> 8) + Y0;
			if (B < 0) B = 0; else if (B > 255) B = 255;
			G = Y0 - (Cb * 88 + Cr * 183 >> 8);
			if (G < 0) G = 0; else if (G > 255) G = 255;
			R = (Cr * 359 >> 8) + Y0;
			if (R < 0) R = 0; else if (R > 255) R = 255;

			//RGB565, saves 1/3 memory
			rgbOutput[pixPtr++] = (byte) ((B >> 3) | ((G & 0x3c) << 3));
			rgbOutput[pixPtr++] = (byte) ((R & 0xf8) | (G >> 5));

			B = (Cb * 454 >> 8) + Y1;
			if (B < 0) B = 0; else if (B > 255) B = 255;
			G = Y1 - (Cb * 88 + Cr * 183 >> 8);
			if (G < 0) G = 0; else if (G > 255) G = 255;
			R = (Cr * 359 >> 8) + Y1;
			if (R < 0) R = 0; else if (R > 255) R = 255;

			rgbOutput[pixPtr++] = (byte) ((B >> 3) | ((G & 0x3c) << 3));
			rgbOutput[pixPtr++] = (byte) ((R & 0xf8) | (G >> 5));
		}
	}
	
	//decode Y, U, and V values on the YUV 420 buffer described as YCbCr_422_SP by Android
	public static void decodeYUV(int[] out, byte[] fg, int width, int height)
			throws NullPointerException, IllegalArgumentException {
		// Writes one int per pixel into out. The chroma pair for pixel (i, j) is read at sz +
		// (j/2) x width + (i/2) x 2, on even i, and reused for the odd pixel after it. Null or
		// short buffers throw before any write.
		int sz = width * height;
		if (out == null)
			throw new NullPointerException("buffer 'out' is null");
		if (out.length < sz)
			throw new IllegalArgumentException("buffer 'out' size " + out.length
					+ " < minimum " + sz);
		if (fg == null)
			throw new NullPointerException("buffer 'fg' is null");
		if (fg.length < sz)
			throw new IllegalArgumentException("buffer 'fg' size " + fg.length
					+ " < minimum " + sz * 3 / 2);
		int i, j;
		int Y, Cr = 0, Cb = 0;
		int pixPtr = 0;
		int jDiv2 = 0;
		int R, G, B;
		int cOff = sz;
		for (j = 0; j < height; j++) {
			pixPtr = j * width;
			jDiv2 = j >> 1;
			for (i = 0; i < width; i++) {
				Y = fg[pixPtr];
				if (Y < 0)
					Y += 255;
				if ((i & 0x1) != 1) {
					int cOff2 = cOff + jDiv2 * width + (i >> 1) * 2;
					Cb = fg[cOff2];
					if (Cb < 0)
						Cb += 127;
					else
						Cb -= 128;
					Cr = fg[cOff2 + 1];
					if (Cr < 0)
						Cr += 127;
					else
						Cr -= 128;
				}
				//ITU-R BT.601 conversion
				//
				//R = 1.164*(Y-16) + 1.596*(Cr-128) 
				//G = 1.164*(Y-16) - 0.813*(Cr-128) - 0.391*(Cb-128) 
				//B = 1.164*(Y-16)                  + 2.018*(Cb-128)
				//
				//Avoiding floating number...
				R = Y + Cr + (Cr >> 2) + (Cr >> 3) + (Cr >> 5);
				// The R shift terms add up to (1 + 1/4 + 1/8 + 1/32) = 1.40625 times Cr.
				// Arithmetic shifts round negative values toward minus infinity.
				if (R < 0)
					R = 0;
				else if (R > 255)
					R = 255;
				// The Cb terms add up to -1/4 + 1/16 + 1/32 = -0.15625 times Cb. The Cr terms add
				// up to -1/2 + 1/8 + 1/16 + 1/32 = -0.28125 times Cr.
				G = Y - (Cb >> 2) + (Cb >> 4) + (Cb >> 5) - (Cr >> 1)
						+ (Cr >> 3) + (Cr >> 4) + (Cr >> 5);
				if (G < 0)
					G = 0;
				else if (G > 255)
					G = 255;
				// The B shift terms add up to (1 + 1/2 + 1/4 + 1/64) = 1.765625 times Cb.
				B = Y + Cb + (Cb >> 1) + (Cb >> 2) + (Cb >> 6);
				if (B < 0)
					B = 0;
				else if (B > 255)
					B = 255;
				
				// Blue goes into bits 16-23 and red into bits 0-7, under alpha 0xff.
				out[pixPtr++] = 0xff000000 + (B << 16) + (G << 8) + R;
			}
		}
	}
	
	//decode Y, U, and V values on the YUV 420 buffer described as YCbCr_420_SP by Android
	public static void decodeYUV420SP(byte[] rgbBuf, byte[] yuv420sp, int width,
			int height) {
		// Writes three bytes per pixel, in R, G, B order, at index yp x 3. Both buffers are
		// size-checked first, so an undersized array fails with a message rather than partway
		// through. Luma is offset by 16 and floored at 0. Each chroma row serves two luma rows:
		// the first byte of a pair is V, the second U.
		final int frameSize = width * height;

		if (rgbBuf == null)
			throw new NullPointerException("buffer 'rgbBuf' is null");
		if (rgbBuf.length < frameSize * 3)
			throw new IllegalArgumentException("buffer 'rgbBuf' size "
					+ rgbBuf.length + " < minimum " + frameSize * 3);

		if (yuv420sp == null)
			throw new NullPointerException("buffer 'yuv420sp' is null");

		if (yuv420sp.length < frameSize * 3/2)
			throw new IllegalArgumentException("buffer 'yuv420sp' size " + yuv420sp.length
					+ " < minimum " + frameSize * 3 / 2);

		int i = 0, y = 0;
		int uvp = 0, u = 0, v = 0;
		int y1192 = 0, r = 0, g = 0, b = 0;

		for (int j = 0, yp = 0; j < height; j++) {
			uvp = frameSize + (j >> 1) * width;
			u = 0;
			v = 0;
			for (i = 0; i < width; i++, yp++) {
				y = (0xff & ((int) yuv420sp[yp])) - 16;
				if (y < 0) y = 0;
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}

				// Coefficients are scaled by 1024. Clamping to 262143 (2^18 - 1) and shifting
				// right by 10 leaves 0..255. Example: y = 100 with u = v = 0 gives 119200 >> 10 =
				// 116.
				y1192 = 1192 * y;
				r = (y1192 + 1634 * v);
				g = (y1192 - 833 * v - 400 * u);
				b = (y1192 + 2066 * u);
				//Clip colors to the 18-bit range
				r = r < 0 ? 0 : ((r > 262143) ? 262143 : r);
				g = g < 0 ? 0 : ((g > 262143) ? 262143 : g);
				b = b < 0 ? 0 : ((b > 262143) ? 262143 : b);

				r = (r >> 10);
				g = (g >> 10);
				b = (b >> 10);

				//Setup R, G, and B for RGB888
				rgbBuf[yp * 3] = (byte)r;
				rgbBuf[yp * 3 + 1] = (byte)g;
				rgbBuf[yp * 3 + 2] = (byte)b;
			}
		}
	}
	
	/**
	 * Same math as the byte variant but packs opaque ARGB ints. It has no size checks, so short
	 * arrays throw ArrayIndexOutOfBoundsException.
	 */
	static public void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int width, int height) {
		final int frameSize = width * height;
		
		int i = 0, y = 0;
		int uvp = 0, u = 0, v = 0;
		int y1192 = 0, r = 0, g = 0, b = 0;
		
		for (int j = 0, yp = 0; j < height; j++) {
			uvp = frameSize + (j >> 1) * width;
			u = 0;
			v = 0;
			for (i = 0; i < width; i++, yp++) {
				y = (0xff & ((int) yuv420sp[yp])) - 16;
				if (y < 0) y = 0;
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;					
				}
				
				y1192 = 1192 * y;
				r = (y1192 + 1634 * v);
				g = (y1192 - 833 * v - 400 * u);
				b = (y1192 + 2066 * u);
				//Clip colors to the 18-bit range
				r = r < 0 ? 0 : ((r > 262143) ? 262143 : r);
				g = g < 0 ? 0 : ((g > 262143) ? 262143 : g);
				b = b < 0 ? 0 : ((b > 262143) ? 262143 : b);
				
				//Shift colors into place for ARGB8888
				r = r << 6 & 0xff0000;
				g = g >> 2 & 0xff00;
				b = b >> 10 & 0xff;
				
				rgba[yp] = (0xff000000) | r | g | b;
			}
		}
	}
	
	/**
	 * Numbers starting with "080" or "09" are returned unchanged, as are numbers longer than 10
	 * characters. Otherwise hyphens are inserted at positions chosen by area and length. At 7
	 * characters or fewer, one hyphen goes at index 4, e.g. "1234567" becomes "1234-567". pn needs
	 * at least 3 characters or substring throws.
	 */
	public static String formatPhoneNumber(int area, String pn) {
		int length = pn.length();
		StringBuffer buffer = new StringBuffer(pn);
		String format = pn.substring(0,3);
		if(!( format.equals("080") || format.startsWith("09")))
			switch (area) {
			case 8:
			case 12:
			case 20:
			case 22:
			case 23:

				if (length <= 10)
					if (length <= 7)
						for (int i = 0; i < length; i++) {
							if (i == 3)
								buffer.insert(4, "-");
						}
					else
						for (int i = 0; i < length; i++) {
							if (i == 3)
								buffer.insert(3, "-");
							if (i == 6)
								buffer.insert(6, "-");
						}

				pn = buffer.toString();
				break;

			default:

				if (length <= 10)
					if (length <= 7) 
						for (int i = 0; i < length; i++) {
							if (i == 3)
								buffer.insert(4, "-");
						}
					else
						for (int i = 0; i < length; i++) {
							if (i == 2)
								buffer.insert(2, "-");
							if (i == 6)
								buffer.insert(7, "-");
						}

				pn = buffer.toString();
				break;
			}
		return pn;
	}
	
	/**
	 * Scales so the longer side equals border, keeping the aspect ratio, and returns the same
	 * instance when both sides already fit. Example: 1000x500 with border 400 gives 400x200.
	 * Square images take the height branch. Scaling is unfiltered.
	 */
	static public Bitmap resizeBitmap(Bitmap bitmap, int border) {
		int originalWidth = bitmap.getWidth();
		int originalHeight = bitmap.getHeight();
		int scaledWidth = originalWidth;
		int scaledHeight = originalHeight;
		
		if (originalWidth > originalHeight) {
			if (originalWidth > border) {
				scaledWidth = border;
				scaledHeight = (int) (originalHeight / (originalWidth * 1.0f) * border);
			}
		}
		else {
			if (originalHeight > border) {
				scaledHeight = border;
				scaledWidth = (int) (originalWidth / (originalHeight * 1.0f) * border);
			}
		}
		
		return originalWidth != scaledWidth || originalHeight != scaledHeight ? Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false): bitmap;
	}
	
	/**
	 * Returns defaultValue when the key is missing, instead of letting the JSONException escape.
	 */
	static public String getJSONString(JSONObject json, String key, String defaultValue) {
		try {
			return json.getString(key);
		}catch (JSONException e){
			return defaultValue;
		}
	}
	
	/**
	 * Returns defaultValue when the key is missing or its value cannot be read as a number.
	 */
	static public int getJSONInt(JSONObject json, String key, int defaultValue){
		try {
			return json.getInt(key);
		}catch(JSONException e){
			return defaultValue;
		}
	}
	
	/**
	 * Encode string to proper URL format
	 */
	static public String encodeURL(String raw){
		return encodeURL(raw, null, "UTF-8");
	}
	
	static public String encodeURL(String raw, String onFailed){
		return encodeURL(raw, onFailed, "UTF-8");
	}
	
	/**
	 * Because every exception is caught, onFailed is returned for an unknown encoding and also for
	 * a null raw, which URLEncoder rejects. Encoding is form style, so spaces become '+'.
	 */
	static public String encodeURL(String raw, String onFailed, String encoding){
		String encodedURL = onFailed;
		try {
			encodedURL = URLEncoder.encode(raw, encoding);
		}catch(Exception e){
		}
		return encodedURL;
	}
	
	static public String decodeURL(String encodedURL){
		return decodeURL(encodedURL, null, "UTF-8");
	}
	
	static public String decodeURL(String encodedURL, String onFailed){
		return decodeURL(encodedURL, onFailed, "UTF-8");
	}
	
	/**
	 * Null input returns onFailed without calling the decoder. Only UnsupportedEncodingException
	 * is caught, so malformed percent escapes reach the caller as IllegalArgumentException.
	 */
	static public String decodeURL(String encodedURL, String onFailed, String encoding){
		String rawURL = onFailed;
		try {
			if(encodedURL != null)
				rawURL = URLDecoder.decode(encodedURL, encoding);
		}catch(UnsupportedEncodingException e){
		}
		return rawURL;
	}
	
	static public void showAlertDialog(Context context, String title, String message){
		Dialog dialog = createAlertDialog(context, title, message);
		dialog.show();
    }
	
	/**
	 * A null title or message is simply not set. The single OK button dismisses the dialog.
	 */
	static public Dialog createAlertDialog(Context context, String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if(title != null) builder.setTitle(title);
        if(message != null) builder.setMessage(message);
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
        return builder.create();
	}
	
	static public void showLoadingDialog(Context context, String messageText) {
		Dialog dialog = createLoadingDialog(context, messageText);
		dialog.show();
	}
	
	/**
	 * The dialog is indeterminate and cannot be cancelled by the user, so the caller must keep it
	 * and dismiss it.
	 */
	static public Dialog createLoadingDialog(Context context, String messageText) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
		dialog.setIndeterminate(true);
		if (messageText != null)
			dialog.setMessage(messageText);
		return dialog;
	}
	
	static public void removeAllCookies(Context context) {
		// The sync manager is created before CookieManager is fetched. removeAllCookie then clears
		// the WebView cookie store.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
	
	/**
	 * Splits on ';' and then on '=', trimming both sides. Insertion order is kept, and a later
	 * duplicate name overwrites the earlier value. Example: "a=1; b=2" gives {a=1, b=2}. A pair
	 * with nothing after '=' makes keyValue[1] throw.
	 */
	static public Map<String,String> parseCookie(String cookie) {
		String[] pairs = cookie.split(";");
		int pairCount = pairs.length;
		if (pairCount > 0) {
			Map<String,String> dict = new LinkedHashMap<String, String>();
			for (int i = 0; i < pairCount; i++) {
				String[] keyValue = pairs[i].split("=");
				dict.put(keyValue[0].trim(), keyValue[1].trim());
			}
			return dict;
		}
		return null;
	}
	
	/**
	 * Clearing each callback detaches the drawable from the view it was drawn in. Null elements
	 * would throw.
	 */
	static public void unbindDrawables(Collection<Drawable> drawables) {
		if (drawables == null)
			return;
		Iterator<Drawable> iter = drawables.iterator();
		while (iter.hasNext())
			iter.next().setCallback(null);
	}
	
	static public void unbindDrawables(Map<?,Drawable> drawableMap) {
		if (drawableMap == null)
			return;
		unbindDrawables(drawableMap.values());
	}
	
	/**
	 * Decodes a string of signed, varint-style deltas into points. Latitude and longitude
	 * alternate, and each is added to a running total. A truncated string throws
	 * StringIndexOutOfBoundsException.
	 */
	public final List<GeoPoint> decodePoints(String encodedPoints) { 
		List<GeoPoint> poly = new ArrayList<GeoPoint>();
		int index = 0, len = encodedPoints.length(); 
		int lat = 0, lng = 0; 

		while (index < len) { 
			int b, shift = 0, result = 0;
			// Each character minus 63 carries 5 value bits, low chunk first. Bit 0x20 set means
			// another chunk follows.
			do { 
				b = encodedPoints.charAt(index++) - 63; 
				result |= (b & 0x1f) << shift; 
				shift += 5; 
			} while (b >= 0x20); 
			// The low bit marks a negative value, stored as the bitwise inverse. Example: result 3
			// gives ~1 = -2, and result 4 gives 2.
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1)); 
			lat += dlat; 

			shift = 0; 
			result = 0; 
			do { 
				b = encodedPoints.charAt(index++) - 63; 
				result |= (b & 0x1f) << shift; 
				shift += 5; 
			} while (b >= 0x20); 
			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1)); 
			lng += dlng; 

			// The running totals are in 1e-5 degrees; multiplying by 10 gives the micro-degree
			// units GeoPoint takes.
			GeoPoint g = new GeoPoint(lat*10,lng*10);
			poly.add(g); 
		}
		return poly; 
	}
	
	public final List<Integer> decodeLevels(String encodedLevels) {
		List<Integer> decodedLevels = new ArrayList<Integer>();
		int len = encodedLevels.length();
		for (int i=0; i<len; i++) {
			// Each character minus 63 is one level. Example: '?' (63) gives 0 and '@' gives 1.
			int level = (int)encodedLevels.charAt(i) - 63;
			decodedLevels.add(level);
		}
		return decodedLevels;
	}
	
	/**
	 * Opaque drawables get RGB_565 and others ARGB_8888, so alpha is kept only where needed.
	 * setBounds changes the caller's drawable permanently. A drawable with no intrinsic size
	 * reports -1, which createBitmap rejects.
	 */
	static public Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * When hdpi is true, the bitmap's density is set to 160 first. If SPReflect returns null, it
	 * falls back to the resource-less BitmapDrawable constructor.
	 */
	static public BitmapDrawable bitmapToDrawable(Context context, Bitmap bitmap, boolean hdpi) {
		if (hdpi)
			SPReflect.setDensity(bitmap, 160);
		BitmapDrawable bmd = SPReflect.BitmapDrawable(context.getResources(), bitmap);
		if (bmd == null)
			bmd = new BitmapDrawable(bitmap);
		return bmd;
	}
	
	/**
	 * Any exception from Uri.parse, such as one for null input, yields null.
	 */
	static public Uri parseUri(String uriStr) {
		Uri uri = null;
		try {
			uri = Uri.parse(uriStr);
		}catch(Exception e) {
		}
		return uri;
	}
	
	public static String getValueEncodedUrl(String url){
		try {
			URL netUrl = new URL(url);
			String query = netUrl.getQuery();
			if(query != null && query.length() > 0){
				String proc = joinParams(parseUrlParams(url, netUrl.getProtocol()), "=", "&", true);
				url = url.replace(query, proc);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Same as getValueEncodedUrl without encoding. The effect is sorted keys, pairs without a
	 * value dropped, and only the last value kept for a repeated key.
	 */
	public static String getUniParamUrl(String url){
		try {
			URL netUrl = new URL(url);
			String query = netUrl.getQuery();
			if(query != null && query.length() > 0){
				String proc = joinParams(parseUrlParams(url, netUrl.getProtocol()), "=", "&", false);
				url = url.replace(query, proc);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Get escaping URL by returning common form of URI
	 */
	public static URL getEscapingUrl(String url){
		URL escaped = null;
		try{
			url = URLDecoder.decode(url, "UTF-8");
			URL temp = new URL(url);
			URI uri = new URI(temp.getProtocol(), temp.getUserInfo(), temp.getHost(), temp.getPort(), temp.getPath(), temp.getQuery(), temp.getRef());
			escaped = uri.toURL();
		}catch(Exception e){
			
		}
		return escaped;
	}

	static public Bundle parseUrlParams(String url, String protocol){
		// Swaps the scheme for http so java.net.URL, which rejects schemes it has no handler for,
		// can parse the query. Only the scheme is replaced.
		url = "http" + url.substring(url.indexOf(':'));
		Bundle params = null;
		try{
			URL netUrl = new URL(url);
			String query = netUrl.getQuery();
			// Values stay percent-encoded because needDecoding is false here.
			params = splitParams(query, "=", "&", false);
		}catch(MalformedURLException e){
			params = null;
		}
		return params;
	}

	/**
	 * A null Bundle gives "". Keys are sorted with String.compareTo, so uppercase comes before
	 * lowercase. With needEncoding, each value goes through encodeURL, and a null value becomes
	 * the text "null".
	 */
	public static String joinParams(Bundle params, String keyValueSeperator, String paramSeperator, boolean needEncoding){
		String encodedParams;
		if(params == null)
			encodedParams = "";
		else{
			StringBuilder encodedPairs = new StringBuilder();
			boolean first = true;
			List<String> keys = new ArrayList<String>(params.keySet());
			Collections.sort(keys);
			for(String key : keys){
				if(first)
					first = false;
				else
					encodedPairs.append(paramSeperator);
				String keyValue = params.getString(key);
				if(needEncoding)
					keyValue = encodeURL(keyValue, null);
				encodedPairs.append(key + keyValueSeperator + keyValue);
			}
			encodedParams = encodedPairs.toString();
		}
		return encodedParams;
	}

	/**
	 * Both separators are regular expressions for String.split; '&' and '=' match literally, but
	 * characters such as '|' or '.' would need escaping. Pieces with nothing after the key are
	 * skipped, and a repeated key keeps its last value.
	 */
	static public Bundle splitParams(String paramString, String keyValueSeperator, String paramSeperator, boolean needDecoding){
		Bundle params = new Bundle();
		if(paramString != null){
			String[] args = paramString.split(paramSeperator);
			for(String arg : args){
				String[] kv = arg.split(keyValueSeperator);
				if(kv.length > 1){
					String value = kv[1];
					String key = kv[0];
					if(needDecoding)
						value = decodeURL(value, null);
					params.putString(key, value);
				}
			}
		}
		return params;
	}
	
	/**
	 * Like getValueEncodedUrl, but keeps the parameters in the order they appear in the URL
	 * instead of sorting them.
	 */
	public static String getOrderedValueEncodedUrl(String url){
		try {
			URL netUrl = new URL(url);
			String query = netUrl.getQuery();
			if(query != null && query.length() > 0){
				String proc = joinOrderedParams(parseUrlOrderedParams(url, netUrl.getProtocol()), "=", "&", true);
				url = url.replace(query, proc);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Rewrites the query in original order with values left as they were. Pairs without a value
	 * and earlier duplicates are dropped.
	 */
	public static String getUniOrderedParamUrl(String url){
		try {
			URL netUrl = new URL(url);
			String query = netUrl.getQuery();
			if(query != null && query.length() > 0){
				String proc = joinOrderedParams(parseUrlOrderedParams(url, netUrl.getProtocol()), "=", "&", false);
				url = url.replace(query, proc);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	static public LinkedHashMap<String, String> parseUrlOrderedParams(String url, String protocol){
		// The scheme is replaced by "http" for the same parsing reason as in parseUrlParams.
		url = "http" + url.substring(url.indexOf(':'));
		LinkedHashMap<String, String> params = null;
		try{
			URL netUrl = new URL(url);
			String query = netUrl.getQuery();
			params = splitOrderedParams(query, "=", "&", false);
		}catch(MalformedURLException e){
			params = null;
		}
		return params;
	}

	/**
	 * LinkedHashMap keeps first-insertion order. A repeated key keeps its first position but takes
	 * the last value.
	 */
	public static LinkedHashMap<String, String> splitOrderedParams(String paramString, String keyValueSeperator, String paramSeperator, boolean needDecoding){
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		if(paramString != null){
			String[] args = paramString.split(paramSeperator);
			for(String arg : args){
				String[] kv = arg.split(keyValueSeperator);
				if(kv.length > 1){
					String value = kv[1];
					String key = kv[0];
					if(needDecoding)
						value = decodeURL(value, null);
					params.put(key, value);
				}
			}
		}
		return params;
	}

	/**
	 * Iterates the map's own order rather than sorting, which is what separates this from
	 * joinParams.
	 */
	public static String joinOrderedParams(LinkedHashMap<String,String> params, String keyValueSeperator, String paramSeperator, boolean needEncoding){
		String encodedParams;
		if(params == null)
			encodedParams = "";
		else{
			StringBuilder encodedPairs = new StringBuilder();
			boolean first = true;
			List<String> keys = new ArrayList<String>(params.keySet());
			for(String key : keys){
				if(first)
					first = false;
				else
					encodedPairs.append(paramSeperator);
				String keyValue = params.get(key);
				if(needEncoding)
					keyValue = encodeURL(keyValue, null);
				encodedPairs.append(key + keyValueSeperator + keyValue);
			}
			encodedParams = encodedPairs.toString();
		}
		return encodedParams;
	}
	
	/**
	 * Computes HMAC-SHA1 over the message with the key bytes and returns it Base64-encoded, or
	 * null if the algorithm or key is rejected. getBytes uses the platform default charset for
	 * both strings.
	 */
	static public final String getSignature(String baseString, String secretKeyString){
		String signature = null;
		SecretKeySpec signingKey = new SecretKeySpec(secretKeyString.getBytes(), "HmacSHA1");
		Mac mac;
		try {
			mac = Mac.getInstance(signingKey.getAlgorithm());
			mac.init(signingKey);
			byte[] rawHmac = mac.doFinal(baseString.getBytes());
			signature = base64EncodeToString(rawHmac, 0);
		} catch (NoSuchAlgorithmException e) {
			signature = null;
		} catch (InvalidKeyException e) {
			signature = null;
		}
		return signature;
	}
	
	/**
	 * Same HMAC-SHA1 as getSignature but returns the raw 20-byte MAC instead of Base64 text.
	 */
	static public final byte[] getByteSignature(String baseString, String secretKeyString){
		byte[] signature = null;
		SecretKeySpec signingKey = new SecretKeySpec(secretKeyString.getBytes(), "HmacSHA1");
		Mac mac;
		try {
			mac = Mac.getInstance(signingKey.getAlgorithm());
			mac.init(signingKey);
			byte[] rawHmac = mac.doFinal(baseString.getBytes());
			signature = rawHmac;
		} catch (NoSuchAlgorithmException e) {
			signature = null;
		} catch (InvalidKeyException e) {
			signature = null;
		}
		return signature;
	}
	
	static public int convert2Pixel(float dip){
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel. Example:
		// density 2.0 and 12.3 dip give 24.6 + 0.5 = 25.1, which becomes 25.
		return (int) (SPEnv.displayDensity * dip + 0.5f);
	}
	
	static public void setViewRect(View view, Rect rect){
		setViewRect(view, rect, false);
	}
	
	/**
	 * Positions the view by setting the padding of its parent, or of the view itself when inverse
	 * is true, to rect's left and top, and resets the right and bottom padding to 0. A negative
	 * right or bottom is passed through as-is, so -1 and -2 reach the layout params as
	 * MATCH_PARENT and WRAP_CONTENT. A null rect does nothing.
	 */
	static public void setViewRect(View view, Rect rect, boolean inverse){
		View pg = inverse? view : (View)view.getParent();
		if(rect != null){
			pg.setPadding(rect.left, rect.top, 0, 0);
			setViewSize(view, (rect.right < 0)? rect.right : rect.right - rect.left,
							(rect.bottom < 0)? rect.bottom : rect.bottom - rect.top);
		}
	}
	
	static public void setViewSize(View view, int width, int height){
		// The view must already have layout params; a view without any makes this throw a
		// NullPointerException.
		ViewGroup.LayoutParams sizeSpec = view.getLayoutParams();
		sizeSpec.width = width;
		sizeSpec.height = height;
		view.setLayoutParams(sizeSpec);
	}
	
	static public void setViewMargin(View view, int lm, int tm, int rm, int bm){
		// The view's layout params must be MarginLayoutParams, or this cast throws
		// ClassCastException.
		ViewGroup.MarginLayoutParams marginSpec = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		marginSpec.setMargins(lm, tm, rm, bm);
		view.setLayoutParams(marginSpec);
	}
	
	/**
	 * Generate a new secure custom-required length nonce code.
	 * @param length Length of the nonce code to be generated.
	 * @return The generated nonce code as a string.
	 */
	static public final String getNewNonce(int length){
		// Each character is drawn independently from a fresh SecureRandom. A length of 0 or less
		// returns an empty string.
		StringBuffer nonce = new StringBuffer();
		SecureRandom random = new SecureRandom();
		int max = nonceAlphabet.length;
		for(int i = 0; i < length; i++){
			int index = random.nextInt(max);
			nonce.append(nonceAlphabet[index]);
		}
		return nonce.toString();
	}

	static public Bitmap resizePow2Bitmap(Bitmap bitmap){
		int originalWidth = bitmap.getWidth();
		int originalHeight = bitmap.getHeight();
		
		// Rounds each side up to the next power of two. Example: 300x256 gives 512x256. Sides that
		// are already powers of two keep their size, and the same instance is returned when both
		// are.
		int scaledWidth = (int)Math.pow(2.0, Math.ceil(Math.log(originalWidth) / Math.log(2.0)));
		int scaledHeight = (int) Math.pow(2.0, Math.ceil(Math.log(originalHeight) / Math.log(2.0)));
		return originalWidth != scaledWidth || originalHeight != scaledHeight ? Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false): bitmap;
	}
	
	static public boolean isIntentAvailable(Context context, String intentString) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(intentString);
		// MATCH_DEFAULT_ONLY counts only activities that accept the DEFAULT category, which are
		// the ones an implicit startActivity can reach.
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return (activities.size() > 0);
	}
}
