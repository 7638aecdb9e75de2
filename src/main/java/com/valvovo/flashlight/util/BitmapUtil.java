/*
 * Decodes images at a reduced size, rotates them, writes them out as JPEG and asks the media
 * scanner to index saved files. Each decode runs twice. A bounds-only pass fills the Options with
 * the image size, and ImageUtil.calculateInSampleSize picks a subsample factor from that size and
 * the requested width and height. A second pass then decodes the pixels. Both photo methods rotate
 * through BussinessUtils.getAdapterRotate with index 0 and reset the caller's Matrix, so the same
 * Matrix can be passed in again.
 */
package com.valvovo.flashlight.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

	/**
	 * The first decode returns no pixels because inJustDecodeBounds is set. If the file cannot be
	 * decoded, null is returned.
	 */
	public static Bitmap scaleBitmap(String filePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap b = BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = ImageUtil.calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		b = BitmapFactory.decodeFile(filePath, options);
		return b;
	}
	
	public static Uri insertDB(Context context,String fullPath,String displayName) throws NullPointerException{
		File imgFile = new File(fullPath);  
		// The broadcast only asks for a scan; the media store indexes the file later, on its own
		// schedule.
		Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",    
				Uri.fromFile(imgFile));
		context.sendBroadcast(localIntent); 
		// The Uri of the file whose scan was just asked for.
		return Uri.fromFile(imgFile);
	}
	
	public static void insertDB2(Context context,String fullPath,String displayName) throws NullPointerException{
		File imgFile = new File(fullPath);  
		Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",    
				Uri.fromFile(imgFile));
		context.sendBroadcast(localIntent); 
	}
	
	public static Uri queryLastImgUri(Activity activity){
		String[] projection = {
				MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns._ID,
				};
		// No selection or sort order is given, so the last row is simply the last one the provider
		// returns. The result is that row's _ID added as a path segment, for example id 42 gives
		// .../images/media/42.
		Uri imgUri=Uri.parse("content://media/external/images/media");
		// A null cursor or an empty result gives null; the cursor is closed after reading.
		Cursor cursor = activity.getContentResolver().query(imgUri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
		int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID); 
		if (!cursor.moveToLast()) {
			cursor.close();
			return null;
		}
		String imgPath = cursor.getString(pathIndex); // 路径  
		int _id = cursor.getInt(columnIndex); // 得到ID  
		cursor.close();
		return Uri.withAppendedPath(imgUri, "" + _id);
	}
	
	/**图片拍摄*/
	public static void ScaleTakePhoto(byte[] imgBytes, String fullPath, Matrix postMatrix, int width, int height){
		Bitmap bitmap = null;
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, bmpFactoryOptions);
		
		bmpFactoryOptions.inSampleSize = ImageUtil.calculateInSampleSize(bmpFactoryOptions, 
				width, height);
		bmpFactoryOptions.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, bmpFactoryOptions);
		// With index 0, getAdapterRotate returns 90 unless Build.MANUFACTURER equals the one name
		// it special-cases, in which case it returns -90.
		int orientationIndex = 0;
		postMatrix.postRotate(BussinessUtils.getAdapterRotate(orientationIndex));
		// After the second decode, outWidth and outHeight give the size of the subsampled bitmap,
		// so the whole bitmap is copied with the matrix applied. Passing true smooths the rotated
		// result.
		Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpFactoryOptions.outWidth, 
				bmpFactoryOptions.outHeight, postMatrix, true);
		bitmap.recycle();
		postMatrix.reset();
		bitmap = tempBitmap;
		System.gc();
		FileOutputStream fos =  null;
		try {
			// If the file cannot be opened, the error is printed and nothing is written.
			fos = new FileOutputStream(new File(fullPath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bitmap.recycle();
			return;
		}
		try {
			// Quality 100 is the highest JPEG setting. A compression error is printed, and the
			// stream is still flushed and closed below.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(bitmap != null) {
				bitmap.recycle();
			}
			System.gc();
		}
	}

	/**
	 * Reads the file back, scales the bitmap so its shorter side matches a target, rotates it, and
	 * overwrites the same path through ImageUtil. For example, a decoded 1600x1200 landscape
	 * bitmap with wParam 1080 gets scale 1080/1200 = 0.9, so its shorter side becomes 1080 before
	 * rotation.
	 */
	public void ScaleTakePhoto(String fullPath, Matrix postMatrix, int wParam, int hParam){
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fullPath, bmpFactoryOptions);
		bmpFactoryOptions.inSampleSize = ImageUtil.calculateInSampleSize(bmpFactoryOptions, wParam, hParam);
		bmpFactoryOptions.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(fullPath, bmpFactoryOptions);
		// Returns before touching the Matrix when the file cannot be decoded.
		if(bitmap == null) {
			return;
		}
		float scale = 1;
		if (bitmap.getWidth() > bitmap.getHeight()) {
			scale = (float) wParam /(float) bitmap.getHeight();
		} else {
			scale = (float) hParam /(float) bitmap.getWidth();
		}
		postMatrix.postScale(scale, scale);

		int index = 0;
		postMatrix.postRotate(BussinessUtils.getAdapterRotate(index));
		// Passing false skips bilinear filtering while scaling and rotating.
		Bitmap tempBitmap = bitmap != null ? Bitmap.createBitmap(bitmap, 0, 0, bmpFactoryOptions.outWidth, bmpFactoryOptions.outHeight, postMatrix, false) : bitmap;
		ImageUtil.saveCompressBitmapToLocalDir(tempBitmap, fullPath);
		postMatrix.reset();

	}
	
}
