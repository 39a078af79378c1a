/*
 * Tests QiNiuUploader against the test backend by having one shared callback write each event into
 * calls as text, so a single string check covers the order of start, progress percentages,
 * completion, error and cancel. token() fetches a real upload token through GKHttpApi and blocks
 * until it is answered. file() writes repeatable random bytes under the app's cache directory. The
 * tests reuse the callback and its fields, so each new upload first clears calls. The last test
 * checks that BChooserPreferences keeps its folder name.
 */
package com.prirotia.recruiter.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.briderel.common.imagechooser.api.BChooserPreferences;
import com.prirotia.recruiter.AppTestCase;
import com.prirotia.recruiter.http.GKApi;
import com.prirotia.recruiter.http.GKHttpApi;
import com.prirotia.recruiter.http.OnJsonHttpCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class QiNiuUploaderTest extends AppTestCase {
    /**
     * Event log such as "start 12 60 100 done"; setLength(0) empties it between uploads.
     */
    private final StringBuilder calls = new StringBuilder();
    /**
     * When set, onStart cancels the upload it reports, so that upload should end in onCancelled.
     */
    private boolean cancel;
    private String url;

    private final QiNiuUploader.UploadCallback callback = new QiNiuUploader.UploadCallback() {
        public void onStart() {
            calls.append("start ");
            if (cancel) {
                QiNiuUploader.init().cancelUpload();
            }
        }
        public void onProgress(int percent) { calls.append(percent).append(' '); }
        public void onCompletion(String url) { QiNiuUploaderTest.this.url = url; calls.append("done"); }
        public void onError() { calls.append("error "); }
        public void onCancelled() { calls.append("cancelled"); }
    };

    static String token() throws Exception {
        // One-element array so the anonymous callback can hand back a value; null means no answer
        // yet, and a failure stores "" so the wait still ends.
        final String[] token = new String[1];
        GKHttpApi.getInstance().get(GKApi.GET_QINIU_TOKEN, "test", true, new OnJsonHttpCallback() {
            public void onSuccess(JSONObject json) { token[0] = json.optJSONObject("detail").optString("token"); }
            public void onFailure(VolleyError error) { token[0] = ""; }
        });
        waitFor(() -> token[0] != null);
        return token[0];
    }

    static File file(String path, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), path);
        // The path may hold a folder, as in "com.prirotia.recruiter/resume_final", which has to
        // exist before the write.
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeding with the size makes the same size give the same bytes on every run.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void uploadReportsErrorsProgressCompletionAndCancel() throws Exception {
        File file = file("big.jpg", 512 * 1024);
        QiNiuUploader uploader = QiNiuUploader.init();
        // A missing file and an empty token must each report only onError, with no onStart, and
        // must do so before upload returns, since the assertion below does not wait.
        uploader.upload(new File(file.getParent(), "missing.jpg"), token(), callback);
        uploader.upload(file, "", callback);
        assertEquals("error error ", calls.toString());

        calls.setLength(0);
        uploader.upload(file, token(), callback);
        waitFor(() -> calls.toString().endsWith("done"));
        // The pattern demands at least one progress number between start and done.
        assertTrue(calls.toString(), calls.toString().matches("start (\\d+ )+done"));

        calls.setLength(0);
        cancel = true;
        uploader.upload(file, token(), callback);
        waitFor(() -> calls.toString().endsWith("cancelled"));
    }

    @Test
    public void largerFileGoesInBlocksAndANameWithoutDotGetsNoExtension() throws Exception {
        // 4 MiB + 700 KiB = 4,194,304 + 716,800 = 4,915,104 bytes, more than 4 MiB; the only dots
        // in this path sit in the folder name, and the file name has none.
        File file = file("com.prirotia.recruiter/resume_final", 4 * 1024 * 1024 + 700 * 1024);
        QiNiuUploader.init().upload(file, token(), callback);
        waitFor(() -> calls.toString().endsWith("done"));
        assertTrue(url, url.matches("http://uploads\\.example/[0-9a-f]{32}"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.uploaded(url.substring(23)));
    }

    @Test
    public void chooserFolderIsKeptUntilChanged() {
        BChooserPreferences preferences = new BChooserPreferences(RuntimeEnvironment.getApplication());
        // "bichooser" is the name before anything is set; the fresh instance below shows the new
        // name is stored, not only held in memory.
        assertEquals("bichooser", preferences.getFolderName());
        preferences.setFolderName("Briderel");
        assertEquals("Briderel", new BChooserPreferences(RuntimeEnvironment.getApplication()).getFolderName());
    }
}
