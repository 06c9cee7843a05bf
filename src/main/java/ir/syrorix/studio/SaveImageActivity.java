package ir.syrorix.studio;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

/**
 * Saves an image from an https arvanstorage.ir link into the album folder under
 * Pictures through DownloadManager, falling back to the browser.
 *
 * Below API 29 the write-storage permission is requested first.
 */
public class SaveImageActivity extends Activity {

    static final String TAG = "SaveImage";
    /** Album folder under Pictures; files are named studio-<timestamp>. */
    private static final String ALBUM = "Studio";
    /** Only this host and its subdomains are accepted. */
    private static final String ALLOWED_HOST_SUFFIX = "arvanstorage.ir";
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQ_WRITE_STORAGE = 72;

    private String url;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        url = readUrl(getIntent().getData());
        if (url == null) {
            finish(); // nothing usable arrived; stay invisible
            return;
        }
        // The permission is asked for only below API 29; from 29 on the save goes ahead without
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_WRITE_STORAGE);
            // The save resumes from onRequestPermissionsResult, or the activity finishes there on
            // denial.
            return;
        }
        startSave();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code != REQ_WRITE_STORAGE) return;
        // An empty result array, as when the request is interrupted, counts as denied.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            startSave();
        } else {
            Log.w(TAG, "storage permission denied");
            finish();
        }
    }

    private void startSave() {
        // A refused enqueue falls back to the browser; the activity finishes either way.
        if (!enqueue(url)) {
            openInBrowser(url); // last resort
        }
        finish();
    }

    /** @return true when DownloadManager accepted the request. */
    private boolean enqueue(String imageUrl) {
        try {
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (dm == null) {
                Log.w(TAG, "download manager unavailable");
                return false;
            }
            String name = filenameFor(imageUrl);
            // Example: a link ending in photo.PNG is saved as Pictures/Studio/studio-<millis>.png
            // with type image/png.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(imageUrl))
                    .setTitle(name)
                    .setMimeType(mimeFor(name))
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_PICTURES, ALBUM + "/" + name);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Media scanning is requested only below API 29.
                req.allowScanningByMediaScanner();
            }
            long id = dm.enqueue(req);
            Log.i(TAG, "queued " + id + " " + name);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "enqueue failed", t);
            return false;
        }
    }

    private String filenameFor(String imageUrl) {
        // The extension follows the link's last path segment; jpg otherwise.
        String path = Uri.parse(imageUrl).getLastPathSegment();
        String ext = "jpg";
        if (path != null) {
            // Matching ignores case; any other ending, or no path, gives jpg.
            String lower = path.toLowerCase();
            if (lower.endsWith(".png")) ext = "png";
            else if (lower.endsWith(".webp")) ext = "webp";
        }
        return "studio-" + System.currentTimeMillis() + "." + ext;
    }

    private String mimeFor(String filename) {
        // Only names from filenameFor arrive here, so png, webp or jpg.
        if (filename.endsWith(".png")) return "image/png";
        if (filename.endsWith(".webp")) return "image/webp";
        return "image/jpeg";
    }

    private void openInBrowser(String imageUrl) {
        try {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl));
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(view);
        } catch (Throwable t) {
            Log.w(TAG, "browser fallback failed", t);
        }
    }

    /**
     * Returns the url query parameter when it is an https link on an
     * arvanstorage.ir host, else null. The opening link's own path is not checked.
     */
    private String readUrl(Uri uri) {
        if (uri == null) return null;
        String target = uri.getQueryParameter("url");
        if (target == null || target.isEmpty()) return null;
        Uri parsed = Uri.parse(target);
        String host = parsed.getHost();
        // The scheme must be exactly lowercase https; a link without a host is refused.
        if (!"https".equals(parsed.getScheme()) || host == null) return null;
        host = host.toLowerCase();
        // Exact host or a dot-prefixed subdomain: cdn.arvanstorage.ir passes, xarvanstorage.ir
        // does not.
        if (!host.equals(ALLOWED_HOST_SUFFIX)
                && !host.endsWith("." + ALLOWED_HOST_SUFFIX)) {
            Log.w(TAG, "refused host " + host);
            return null;
        }
        return target;
    }
}
