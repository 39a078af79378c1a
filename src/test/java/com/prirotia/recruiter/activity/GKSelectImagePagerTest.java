package com.prirotia.recruiter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.prirotia.recruiter.AppTestCase;
import com.prirotia.recruiter.R;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Robolectric plays the gallery, camera and crop apps: each started intent is answered here. */
public class GKSelectImagePagerTest extends AppTestCase {
    /**
     * Main page whose web view receives the JavaScript callback that callback() parses.
     */
    private GKMainPager pager;
    private GKSelectImagePager select;
    /**
     * Kept so the camera test can recreate the picker mid-flow and replace select with the new
     * instance.
     */
    private ActivityController<GKSelectImagePager> screen;

    /** The web app asks the plugin for an image; the picker page opens. */
    void start(boolean userIcon) throws Exception {
        // Storage is marked mounted before the picker opens, because with unmounted storage a
        // picker button only shows a toast and starts nothing, as the last test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pager = mainPager();
        // The second JSON argument is the userIcon flag; with true, a picked image goes through a
        // crop step before upload.
        plugin(pager, "selectImage", "[\"cb-image\"," + userIcon + "]");
        select = (screen = build(GKSelectImagePager.class, nextStarted(pager)).setup()).get();
    }

    /**
     * Writes a real 64x48 image in the given format, creating parent folders first. For PNG the
     * quality value 90 is ignored, since that format is lossless.
     */
    static File picture(File file, Bitmap.CompressFormat format) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        out.close();
        return file;
    }

    ShadowActivity.IntentForResult click(int buttonId) throws Exception {
        select.findViewById(buttonId).performClick();
        // Returns the activity the click started for result, for the test to answer as the
        // external app.
        return nextStartedForResult(select);
    }

    /** The arguments of the latest JS callback: callback id, status, message, keep. */
    JSONArray callback() throws Exception {
        String url = shadowOf(webView(pager)).getLastLoadedUrl();
        assertTrue(url.startsWith("javascript:__dcloudCallback("));
        // Strips the 28-character prefix "javascript:__dcloudCallback(" and the closing
        // parenthesis, then wraps the argument list in brackets to parse it as a JSON array.
        return new JSONArray("[" + url.substring(28, url.length() - 1) + "]");
    }

    /** Waits for the page to close; the web app's callback got the uploaded file's URL. */
    void uploaded(String extension) throws Exception {
        waitFor(() -> select.isFinishing());
        JSONArray callback = callback();
        assertEquals("cb-image", callback.getString(0));
        // Status 1 marks success; the failed-upload case below gets 2 with a null message.
        assertEquals(1, callback.getInt(1));
        String url = callback.getString(2);
        // The uploaded name is 32 lowercase hex characters plus the expected extension.
        assertTrue(url.matches("http://uploads\\.example/[0-9a-f]{32}\\." + extension));
        assertNotNull(server.uploaded(url.substring(23)));
    }

    @Test
    public void galleryPictureIsCopiedUploadedAndHandedToTheWebApp() throws Exception {
        start(false);
        ShadowActivity.IntentForResult pick = click(R.id.from_gallery_btn);
        // The gallery request code is 291, the camera 294 and the crop 0; the tests pin these
        // values.
        assertEquals(291, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File png = picture(new File(select.getCacheDir(), "photo.png"), Bitmap.CompressFormat.PNG);
        shadowOf(select).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        uploaded("png");
        String[] copied = new File(Environment.getExternalStorageDirectory(), "Briderel").list();
        // A gallery upload leaves exactly two entries in the Briderel folder on external storage.
        assertEquals(2, copied.length);
    }

    /** Plays the media store, which the system asks to scan the camera's file:// output. */
    public static class MediaScanner extends ContentProvider {
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void cameraPictureIsUploaded() throws Exception {
        // Registered under the media store authority before the picker opens, so the scan of the
        // camera's output reaches this provider.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        start(false);
        ShadowActivity.IntentForResult capture = click(R.id.from_camare_btn);
        assertEquals(294, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.getPath().contains("/Briderel/"));
        // Writes the photo at the output path the picker chose, as a real camera would.
        picture(new File(output.getPath()), Bitmap.CompressFormat.JPEG);
        select = screen.recreate().get(); // the system rebuilds the page while the camera is in front
        // The camera returns no data intent, so the picker must find the photo from the output
        // path it kept across the recreation above.
        shadowOf(select).receiveResult(capture.intent, Activity.RESULT_OK, null);
        uploaded("jpg");
    }

    @Test
    public void userIconIsCroppedSavedAndUploaded() throws Exception {
        start(true);
        ShadowActivity.IntentForResult pick = click(R.id.from_gallery_btn);
        File jpg = picture(new File(select.getCacheDir(), "face.jpg"), Bitmap.CompressFormat.JPEG);
        shadowOf(select).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        // With userIcon set, a picked image starts a crop activity that asks for a 256-pixel wide
        // output.
        ShadowActivity.IntentForResult crop = nextStartedForResult(select);
        assertEquals(0, crop.requestCode);
        assertEquals(256, crop.intent.getIntExtra("outputX", 0));
        // The crop app answers with the bitmap itself under the "data" extra and not with a file.
        shadowOf(select).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)));
        uploaded("jpg");
        // The cropped icon is also saved as Briderel/userhead.jpg on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Briderel/userhead.jpg").length() > 0);
    }

    @Test
    public void wrongPictureCancelFailedTokenAndNoStorageAreHarmless() throws Exception {
        start(false);
        ShadowActivity.IntentForResult pick = click(R.id.from_gallery_btn);
        // The ll_center panel is hidden while an outside app is picking, and shown again when the
        // pick fails or is cancelled.
        assertEquals(View.INVISIBLE, select.findViewById(R.id.ll_center).getVisibility());
        // PNG content under a .gif name: only the name differs from the accepted photo.png further
        // down, yet the picker reports an error toast for it.
        File gif = picture(new File(select.getCacheDir(), "anim.gif"), Bitmap.CompressFormat.PNG);
        shadowOf(select).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gif)));
        waitFor(() -> "图片获取出错！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, select.findViewById(R.id.ll_center).getVisibility());

        pick = click(R.id.from_gallery_btn);
        // A cancelled pick leaves the picker open and its panel visible, with no callback.
        shadowOf(select).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, select.findViewById(R.id.ll_center).getVisibility());

        // The server stops issuing upload tokens, so the upload fails and the picker closes. The
        // finally block restores the flag even if the wait times out, so the following steps run
        // against a working server.
        server.data.put("issue_upload_tokens", false);
        try {
            pick = click(R.id.from_gallery_btn);
            File png = picture(new File(select.getCacheDir(), "photo.png"), Bitmap.CompressFormat.PNG);
            shadowOf(select).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            waitFor(() -> select.isFinishing());
        } finally {
            server.data.put("issue_upload_tokens", true);
        }
        assertEquals("图片上传失败", ShadowToast.getTextOfLatestToast());
        // A failed upload calls back with status 2, a null message and keep false.
        assertEquals("[\"cb-image\",2,null,false]", callback().toString());

        start(false);
        // Storage goes unmounted after the picker is already open, so the next click is refused
        // with a toast and starts no activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select.findViewById(R.id.from_gallery_btn).performClick();
        assertEquals("无存储设备或设备不可用，请检查！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(select).getNextStartedActivityForResult());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cancel button closes the picker at once.
        select.findViewById(R.id.cancel_btn).performClick();
        assertTrue(select.isFinishing());
    }
}
