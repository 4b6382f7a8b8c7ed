/*
 * Encodes a string into a QR bitmap on a background thread and sets it on an ImageView on the UI
 * thread. Both context and view are held weakly, so a task that outlives its screen does nothing.
 * With no context no bitmap is made, and with no view the result is dropped.
 */
package com.taltedex.reader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import java.lang.ref.WeakReference;

public class QRCodeThread extends AsyncTask<String, Void, Bitmap> {

	private WeakReference<Context> context;

	private WeakReference<ImageView> imageView;
	
	public QRCodeThread(Context context,ImageView imageView) {
		super();
		this.context = new WeakReference<Context>(context);
		this.imageView = new WeakReference<ImageView>(imageView);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		Context context = this.context.get();
		if(context!=null){
			// Only params[0] is encoded, at a size of 150 dp converted to pixels for this context.
			bitmap= QRCodeEncoder.syncEncodeQRCode(params[0], BGAQRCodeUtil.dp2px(context, 150));
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		ImageView imageView = this.imageView.get();
		if(result!=null && imageView !=null){
			imageView.setImageBitmap(result);
		}
	}
	
	

}
