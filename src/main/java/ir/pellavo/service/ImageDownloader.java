/*
 * Background service that takes a serialized question list and a result receiver from its intent
 * and asks the image loader for each question's normal image. Progress goes back through the
 * receiver: each completed image sends UPDATE_PROGRESS with the running count under PROGRESS, and
 * each failure sends DOWNLOAD_FAILED with an empty bundle. A cancelled load retries the question
 * most recently handed to the loader. That question is held in a field shared by the loop and the
 * listener.
 */
package ir.pellavo.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.rest.Question;
import ir.pellavo.util.Logger;

import java.util.List;
import java.util.UUID;

public class ImageDownloader extends IntentService{

	private static final String CLASS_NAME="ImageDownloader";

	public static final String EXTRA_RECEIVER="receiver";
	public static final String EXTRA_QUESTIONLIST="questoinList";
	public static final int UPDATE_PROGRESS=120;
	public static final int DOWNLOAD_FAILED=230;
	public static final String PROGRESS="progress";
	private ImageLoadingListener imageLoadingListener; 
	private boolean tabletSize;
	/**
	 * Reset for each handled intent, so progress counts start again from zero.
	 */
	private int downloadedImagesCount = 0;
	private Question currentDownloadedQuestion;
	private static String TAG = CLASS_NAME;
	
	
	public ImageDownloader() {
		super(CLASS_NAME);
	}
	public ImageDownloader(String name) {
		super(name);
	}
	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
		// The tag is static and therefore shared by all instances; the random suffix gives each
		// handled intent its own log tag.
		TAG = CLASS_NAME+ UUID.randomUUID();
		downloadedImagesCount = 0;
		List<Question> questionList=(List<Question>)intent.getSerializableExtra(EXTRA_QUESTIONLIST);
		final ResultReceiver receiver=intent.getParcelableExtra(EXTRA_RECEIVER);
		
		imageLoadingListener=new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				Logger.d(TAG, "download failed");
				receiver.send(DOWNLOAD_FAILED, new Bundle());
			}
			@Override
			public synchronized void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// The image loader calls this from several threads at once, hence the lock. The
				// log shows the count before the increment; the receiver gets the running total,
				// e.g. 3 after the third image.
				Logger.d(TAG, "downloaded "+downloadedImagesCount+ " image");
				downloadedImagesCount++;
				Bundle bundle=new Bundle();
				bundle.putInt(PROGRESS, downloadedImagesCount);
				receiver.send(UPDATE_PROGRESS, bundle);
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				Logger.d(TAG, "download canceled");
				reFetchQuestion();
			}
		};
		
		for(Question question : questionList){
			try{
				// Recorded before each request so that reFetchQuestion knows what to retry. Once
				// the loop has finished, this holds the last question in the list.
				currentDownloadedQuestion=question;
				if(tabletSize) {
					ImageLoaderHelper.downloadImage(this,question.getNormalImage(), imageLoadingListener);
				} else {
					ImageLoaderHelper.downloadImage(this, question.getNormalImage(), imageLoadingListener);
				}
			}catch(Exception e){
				// A request that throws is reported as a failure, and the loop continues with the
				// next question.
				receiver.send(DOWNLOAD_FAILED, new Bundle());
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Requests the image again with the same listener, so the retry's result feeds the same
	 * progress count. If no question has been recorded yet, it only logs.
	 */
	public void reFetchQuestion() {
		if(currentDownloadedQuestion != null){
		if(tabletSize) {
			ImageLoaderHelper.downloadImage(this,currentDownloadedQuestion.getNormalImage(), imageLoadingListener);
		} else {
			ImageLoaderHelper.downloadImage(this, currentDownloadedQuestion.getNormalImage(), imageLoadingListener);
		}
		}else{
			Logger.d(TAG, "currentDownloadedQuestion is null");
		}
	}
	
}
