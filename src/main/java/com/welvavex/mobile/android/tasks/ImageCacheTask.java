/*
 * Caches a file under "images" through FileCacheTask, then shows it as an ImageView's background
 * once the task finishes.
 */
package com.welvavex.mobile.android.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.welvavex.mobile.SuccessFailListener;

public class ImageCacheTask extends FileCacheTask {
	ImageView viewToUpdate;
	
	public ImageCacheTask(Context ctxt, String cacheFile, ImageView viewToUpdate, SuccessFailListener fileCacheTaskListener){
		super(ctxt, cacheFile, "images", fileCacheTaskListener);
		this.viewToUpdate = viewToUpdate;
	}

	@Override
	protected void onPostExecute(Object result) {
		// The superclass's post-execution step runs before the view is touched.
		super.onPostExecute(result);
		
		// A null view means the file is only cached and no UI is updated.
		if (viewToUpdate != null) {
			Resources res = context.getResources();
			// The cached file is decoded from disk into a bitmap and set as the view's background,
			// and the view is then made visible.
			viewToUpdate.setBackgroundDrawable(new BitmapDrawable(res, BitmapFactory.decodeFile(cacheFile.getAbsolutePath())));
			viewToUpdate.setVisibility(View.VISIBLE);
		}
	}
}
