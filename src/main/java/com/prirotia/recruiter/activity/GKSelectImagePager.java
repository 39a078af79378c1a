/*
 * Lets the user pick an image from the gallery or the camera, optionally crops it to a square,
 * uploads it and reports the resulting URL to GKPlugin before closing. A button tap starts the
 * chooser, and onActivityResult passes the result to the ImageChooserManager, which calls back
 * onImageChosen or onError. A chosen image goes to the crop screen when isUserIcon is set and
 * straight to uploadSelectedImage otherwise; the crop result comes back through onActivityResult
 * again. An upload first fetches a token from the server, then sends the file through
 * QiNiuUploader. Both success and failure end in GKPlugin.callback and finish().
 */
package com.prirotia.recruiter.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.briderel.common.imagechooser.api.BChooserPreferences;
import com.briderel.common.imagechooser.api.ChooserType;
import com.briderel.common.imagechooser.api.ChosenImage;
import com.briderel.common.imagechooser.api.ImageChooserListener;
import com.briderel.common.imagechooser.api.ImageChooserManager;
import com.prirotia.recruiter.R;
import com.prirotia.recruiter.http.GKApi;
import com.prirotia.recruiter.http.GKHttpApi;
import com.prirotia.recruiter.http.OnJsonHttpCallback;
import com.prirotia.recruiter.plugin.GKPlugin;
import com.prirotia.recruiter.uploader.QiNiuUploader;
import com.prirotia.recruiter.views.ProgressWheel;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class GKSelectImagePager extends FragmentActivity implements
        android.view.View.OnClickListener, ImageChooserListener {

    private TextView mGalleryBtn;

    private TextView mCameraBtn;

    private TextView mCancelBtn;

    /**
     * Request code of the chooser that was last launched; it is saved with the instance state so
     * the manager can be rebuilt with the same type after the activity is recreated.
     */
    private int mChooserType;

    /**
     * Path returned by choose(); reinitialize() needs it so a rebuilt manager can find the file
     * the camera wrote.
     */
    private String mFilePath;

    /**
     * Null after the activity is recreated; onActivityResult rebuilds it from mChooserType and
     * mFilePath.
     */
    private ImageChooserManager mImageChooserManager;

    private ProgressWheel mProgressWheel;

    private LinearLayout mChooseLayout;

    /**
     * When true, a chosen image is routed through startPhotoZoom before upload instead of being
     * uploaded as is.
     */
    private boolean mIsSelectUserIcon;

    /**
     * onActivityResult uses this code to tell the crop result apart from the chooser's pick and
     * capture results.
     */
    private static final int REQUEST_CROP_PICTURE = 0;

    @Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gk_select_image_pager);
		
		// Defaults to false, so without the extra the chosen image is uploaded uncropped.
		mIsSelectUserIcon = getIntent().getBooleanExtra("isUserIcon", false);
		// A page rebuilt while the gallery or camera was in front gets back what choose() recorded.
		if (savedInstanceState != null) {
			mChooserType = savedInstanceState.getInt("chooserType");
			mFilePath = savedInstanceState.getString("filePath");
		}

        new BChooserPreferences(getApplicationContext()).setFolderName("Briderel");
        
        mChooseLayout = (LinearLayout) findViewById(R.id.ll_center);
        mProgressWheel = (ProgressWheel) findViewById(R.id.loading_progress);
        mGalleryBtn = (TextView) findViewById(R.id.from_gallery_btn);
        mCameraBtn = (TextView) findViewById(R.id.from_camare_btn);
        mCancelBtn = (TextView) findViewById(R.id.cancel_btn);
        mGalleryBtn.setOnClickListener(this);
        mCameraBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("chooserType", mChooserType);
		outState.putString("filePath", mFilePath);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

    @Override
    public void onClick(View v) {
        // The check runs before any branch, so no button, Cancel included, acts while external
        // storage is not mounted.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, "无存储设备或设备不可用，请检查！", Toast.LENGTH_LONG).show();
            return;
        }
        if (v == mGalleryBtn) {
            chooseImage();
        } else if (v == mCameraBtn) {
            takePicture();
        } else if (v == mCancelBtn) {
        	finish();
        }
    }

    /**
     * INVISIBLE keeps the choose buttons' space in the layout while the wheel shows; false
     * restores the buttons so the user can choose again.
     */
    private void toggleLayoutStatus(boolean showLoading) {
        if (showLoading) {
            mChooseLayout.setVisibility(View.INVISIBLE);
            mProgressWheel.setVisibility(View.VISIBLE);
        } else {
            mChooseLayout.setVisibility(View.VISIBLE);
            mProgressWheel.setVisibility(View.GONE);
        }
    }

    /**
     * Brings back the choose buttons rather than finishing, so the user can retry.
     */
    private void showChooseErrorWarning() {
        toggleLayoutStatus(false);
        Toast.makeText(this, "图片获取出错！", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled gallery, camera or crop screen just returns to the buttons; any other result
        // code other than OK counts as an error.
        if (resultCode == Activity.RESULT_CANCELED) {
            toggleLayoutStatus(false);
        } else if (resultCode != Activity.RESULT_OK) {
            showChooseErrorWarning();
        } else {
        	if (requestCode != REQUEST_CROP_PICTURE) {
        		if (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
        			// After recreation the manager is gone, so it is rebuilt with the saved type
        			// and path before the result is handed over.
        			if (mImageChooserManager == null) {
        				mImageChooserManager = new ImageChooserManager(this, mChooserType, true);
        				mImageChooserManager.setImageChooserListener(this);
        				mImageChooserManager.reinitialize(mFilePath);
        			}
        			// The library processes the returned data and answers through onImageChosen or
        			// onError.
        			mImageChooserManager.submit(requestCode, data);
        		}
        	} else {
        		// The crop screen returns the bitmap inline under "data" because startPhotoZoom
        		// asked for return-data.
        		Bitmap bm = data.getParcelableExtra("data");
        		if (bm == null) {
        			showChooseErrorWarning();
        		} else {
        			File dir = new File(Environment.getExternalStorageDirectory() + "/Briderel");
        			if (!dir.exists()) {
        				dir.mkdirs();
        			}
        			// Each crop overwrites the same userhead.jpg, so the old file is removed
        			// first.
        			File file = new File(Environment.getExternalStorageDirectory(), "Briderel/userhead.jpg");
        			if (file.exists()) {
        				file.delete();
        			}
        			try (FileOutputStream fos = new FileOutputStream(file)) {
        				 bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        				 fos.flush();
					} catch (Exception e) {
						e.printStackTrace();
						// A partly written file must not be uploaded as the head image.
						file.delete();
					}
        			// An empty or deleted file, for example after a failed write, shows the error
        			// instead of uploading.
        			if (file != null && file.length() > 0) {
        				String filePath = file.getAbsolutePath();
        				uploadSelectedImage(filePath);
        			} else {
        				showChooseErrorWarning();
        			}
        		}
        	}
        }
    }

    private void takePicture() {
        // The type is recorded before choose() so the saved state matches the chooser that is
        // about to open.
        mChooserType = ChooserType.REQUEST_CAPTURE_PICTURE;
        mImageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_CAPTURE_PICTURE, true);
        mImageChooserManager.setImageChooserListener(this);
        try {
            // The wheel is shown before the chooser opens; an exception from choose() brings the
            // buttons back.
            toggleLayoutStatus(true);
            mFilePath = mImageChooserManager.choose();
        } catch (Exception e) {
            showChooseErrorWarning();
        }
    }

    private void chooseImage() {
        mChooserType = ChooserType.REQUEST_PICK_PICTURE;
        mImageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_PICK_PICTURE, true);
        mImageChooserManager.setImageChooserListener(this);
        // Unlike takePicture, the gallery path clears files the chooser left from earlier runs
        // before opening.
        mImageChooserManager.clearOldFiles();
        try {
            toggleLayoutStatus(true);
            mFilePath = mImageChooserManager.choose();
        } catch (Exception e) {
            showChooseErrorWarning();
        }
    }

    /**
     * Starts the system crop action on the chosen file, asking for a 1:1 aspect, a 256 by 256
     * output and the bitmap returned in the result; onActivityResult handles it under
     * REQUEST_CROP_PICTURE.
     */
    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQUEST_CROP_PICTURE);
    }

    @Override
    public void onError(final String reason) {
        // The chooser can call back off the main thread, so UI work is posted to it.
        GKSelectImagePager.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showChooseErrorWarning();
            }
        });
    }

    @Override
    public void onImageChosen(final ChosenImage image) {
        GKSelectImagePager.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Only jpg and png extensions pass, compared case-insensitively, so "PNG" is
                // accepted and "gif" shows the error; the thumbnail path is used rather than the
                // full image.
                if (image != null && ("jpg".equals(image.getExtension().toLowerCase()) || "png".equals(image.getExtension().toLowerCase()))) {
                    String imagePath = image.getFileThumbnail();
                    if (mIsSelectUserIcon) {
                    	startPhotoZoom(Uri.fromFile(new File(imagePath)));
                    } else {
                    	uploadSelectedImage(imagePath);
                    }
                } else {
                    showChooseErrorWarning();
                }
            }
        });
    }

    /**
     * Two requests run in sequence: a GET for a token, which must arrive as a non-empty
     * detail.token, and then the file upload with that token. A null response, a missing detail
     * object, an empty token, a network failure, a cancelled upload and an upload error all end in
     * uploadFailed.
     */
    private void uploadSelectedImage(final String filePath) {
        OnJsonHttpCallback callback = new OnJsonHttpCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response == null) {
                    uploadFailed();
                } else if (response.optJSONObject("detail") == null) {
                    uploadFailed();
                } else if (TextUtils.isEmpty(response.optJSONObject("detail").optString("token"))) {
                    uploadFailed();
                } else {
                    String token = response.optJSONObject("detail").optString("token");
                    QiNiuUploader.init().upload(filePath, token, new QiNiuUploader.UploadCallback() {
                        @Override
                        public void onCompletion(String refUrl) {
                        	uploadSuccess(refUrl);
                        }

						@Override
						public void onCancelled() {
							uploadFailed();
						}

						@Override
						public void onError() {
							uploadFailed();
						}

						@Override
						public void onProgress(int progress) {
						}

						@Override
						public void onStart() {
						}
                    });
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                uploadFailed();
            }
        };

        GKHttpApi.getInstance().get(GKApi.GET_QINIU_TOKEN, "upload_image", true, callback);
    }

    /**
     * Hands the uploaded file's URL to the plugin and closes the page.
     */
    private void uploadSuccess(String refUrl) {
        mProgressWheel.setVisibility(View.GONE);
        GKPlugin.callback(refUrl);
        finish();
    }

    /**
     * A null callback tells the plugin that no image was uploaded; the page closes afterwards
     * instead of offering a retry.
     */
    private void uploadFailed() {
        mProgressWheel.setVisibility(View.GONE);
        GKPlugin.callback(null);
        Toast.makeText(this, "图片上传失败", Toast.LENGTH_SHORT).show();
        finish();
    }
}
