/*
 * Decodes an image file on its own thread and posts it to the given Handler, which sets it on the
 * ImageView and redraws it. If the main file fails to decode, the default file is tried. When
 * there is no default path, the thread stops without touching the view.
 */
package com.draviria.talkinganimals.asyncLoader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;

public class BitmapLoader extends Thread {
	private ImageView mView;
	private Handler mHandler;
	String path;
	String defaultPath;
	
	public BitmapLoader(Handler mHaldler, String path, String defaultPath, ImageView mView) {
		this.mView = mView;
		mHandler = mHaldler;
		this.path = path;
		this.defaultPath = defaultPath;
	}
	
	public BitmapLoader(Handler mHaldler, String basePath, String filename, String defaultBasePath, String defaultFilename, ImageView mView) {
		this.mView = mView;
		mHandler = mHaldler;
		this.path = new File(basePath, filename).getAbsolutePath();
		// defaultPath stays null unless both default parts are given, and that turns off the
		// fallback.
		if(!(defaultBasePath == null || defaultFilename == null))
			this.defaultPath = new File(defaultBasePath, defaultFilename).getAbsolutePath();
	}
	
	@Override
	public void run() {
		Bitmap bMap = BitmapFactory.decodeFile(path);
		if (bMap == null) {
			if(defaultPath == null)
				return;
			bMap = BitmapFactory.decodeFile(defaultPath);
		}
		
		final Bitmap bitmap = bMap;
		
		mHandler.post(new Runnable() {
			public void run() {
				mView.setImageBitmap(bitmap);
				mView.invalidate();
			}
		});
	}
}
