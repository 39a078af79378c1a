package com.prirotia.recruiter.uploader;

import android.text.TextUtils;

import com.prirotia.recruiter.http.GKHttpApi;
import com.prirotia.recruiter.utils.SecureUtils;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.Proxy;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;

import org.json.JSONObject;

public class QiNiuUploader {

	public interface UploadCallback {
		public void onStart();
		public void onProgress(int pcnt);
		public void onCompletion(final String url);
		public void onError();
		public void onCancelled();
	}
	
	private UploadManager mUploadManager;
	
	private boolean mIsCancelled = false;
	
	private static QiNiuUploader instance = null;
	
	private QiNiuUploader() {
		// With the server setting, uploads go to that server, never through the SDK's own DNS. It
		// is the proxy as well, since the SDK drops the port from the address when it joins the
		// blocks of a larger file.
		String server = System.getProperty(GKHttpApi.SERVER_PROPERTY);
		if (server == null) {
			mUploadManager = new UploadManager();
		} else {
			ServiceAddress address = new ServiceAddress(server);
			mUploadManager = new UploadManager(new Configuration.Builder()
					.zone(new Zone(address, address)).dns(null)
					.proxy(new Proxy(address.address.getHost(), address.address.getPort(), "", "")).build());
		}
	}

	/**
	 * Lazily creates the one shared instance, so every caller shares a single UploadManager and a
	 * single cancel flag.
	 */
	public static QiNiuUploader init() {
		if (instance == null) {
			synchronized (QiNiuUploader.class) {
				if (instance == null) {
					instance = new QiNiuUploader();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Only sets the flag polled by the running upload's cancellation signal; the next upload()
	 * clears it again.
	 */
	public void cancelUpload() {
		mIsCancelled = true;
	}
	
	public void upload(String filePath, String token, final UploadCallback callback) {
		upload(new File(filePath), token, callback);
	}
	
	public void upload(File file, String token, final UploadCallback callback) {
		// Invalid input reports onError without onStart; the callback may be null throughout.
		if (file == null || !file.exists()) {
			if (callback != null) {
				callback.onError();
			}
			return;
		}
		
		if (TextUtils.isEmpty(token)) {
			if (callback != null) {
				callback.onError();
			}
			return;
		}
		
		final String fileName = file.getName();
		int dotIndex = fileName.lastIndexOf(".");
		// Keeps the text from the last dot of the file's name, lower-cased: "/sdcard/Photo.JPG"
		// gives ".jpg", and a name without a dot gives no extension, whatever its folders hold.
		String extension = dotIndex >= 0 ? fileName.substring(dotIndex).toLowerCase() : "";
		String fileKey = SecureUtils.md5() + extension;
		
		// Cleared here so a cancel from an earlier upload does not stop this one.
		mIsCancelled = false;
		
		try {
			if (callback != null) {
				callback.onStart();
			}
			final UpProgressHandler progressHandler = new UpProgressHandler() {
				@Override
				public void progress(String key, double percent) {
					// Values above 1.0 are reported as 0; 0.573 becomes 57 after truncation.
					if (percent > 1.0) {
						percent = 0;
					}
					
					if (callback != null) {
						callback.onProgress((int)(percent * 100.0f));
					}
				}
			};
			final UpCancellationSignal cancelSignal = new UpCancellationSignal() {
				@Override
				public boolean isCancelled() {
					return mIsCancelled;
				}
			};
			
			UploadOptions options = new UploadOptions(null, null, 
					false, progressHandler, cancelSignal);
			
			final UpCompletionHandler completionHandler = new UpCompletionHandler() {
				@Override
				public void complete(String key, ResponseInfo info, JSONObject response) {
					// A cancelled upload has no response either, so it is told apart first.
					if (response == null && (info == null || info.statusCode != ResponseInfo.Cancelled)) {
						if (callback != null) {
							callback.onError();
						}
					} else {
						if (info != null && info.statusCode == 200) {
							// The key here is the stored object name, i.e. fileKey.
							String refUrl = "http://uploads.example/" + key;
							if (callback != null) {
								callback.onCompletion(refUrl);
							}
						} else if (info != null && info.statusCode == ResponseInfo.Cancelled) {
							if (callback != null) {
								callback.onCancelled();
							}
						} else {
							if (callback != null) {
								callback.onError();
							}
						}
					}
				}
			};
			
			// Qiniu's put takes the object key second and the upload token third.
			mUploadManager.put(file, fileKey, token, completionHandler, options);
			
		} catch (Exception ex) {
			if (callback != null) {
				callback.onError();
			}
		}
	}
}
