package ir.syrorix.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SaveImageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager downloads = app.getSystemService(DownloadManager.class);

    /** Opens the save link; returns the id that it queued, or -1. */
    private long save(String url) {
        // Clears the log first so the lookup below sees only this call's lines, since one test
        // saves twice.
        ShadowLog.clear();
        SaveImageActivity activity = Robolectric.buildActivity(SaveImageActivity.class,
                new Intent(Intent.ACTION_VIEW,
                        Uri.parse("studio://save-image?url=" + Uri.encode(url)))).setup().get();
        assertTrue(activity.isFinishing());
        // Parses the id from the second word of the first "queued " line, and returns -1 when
        // there is no such line.
        return ShadowLog.getLogsForTag("SaveImage").stream()
                .filter(l -> l.msg.startsWith("queued "))
                .mapToLong(l -> Long.parseLong(l.msg.split(" ")[1])).findFirst().orElse(-1);
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        // Unwraps the DownloadManager.Request to Robolectric's shadow, which exposes its uri, MIME
        // type and destination.
        return shadowOf(shadowOf(downloads).getRequest(id));
    }

    private static boolean logged(String text) {
        // Requires an exact match, unlike the substring check in the payment tests.
        return ShadowLog.getLogsForTag("SaveImage").stream().anyMatch(l -> l.msg.equals(text));
    }

    @Test
    public void anArvanStorageImageIsQueuedIntoTheAlbum() {
        ShadowDownloadManager.ShadowRequest request =
                request(save("https://cdn.arvanstorage.ir/shots/photo.PNG"));
        assertEquals("https://cdn.arvanstorage.ir/shots/photo.PNG", request.getUri().toString());
        assertEquals("image/png", request.getMimeType());
        String path = request.getDestination().getPath();
        assertTrue(path, path.matches(".*/Pictures/Studio/studio-\\d+\\.png"));
    }

    @Test
    public void otherEndingsAreSavedAsWebpOrJpeg() {
        ShadowDownloadManager.ShadowRequest webp = request(save("https://arvanstorage.ir/a.webp"));
        // The query string does not count as part of the ending. .gif is not one of the recognised
        // endings, so it falls back to JPEG with a .jpg name.
        ShadowDownloadManager.ShadowRequest gif = request(save("https://arvanstorage.ir/a.gif?x=1"));
        assertEquals("image/webp", webp.getMimeType());
        assertTrue(webp.getDestination().getPath().endsWith(".webp"));
        assertEquals("image/jpeg", gif.getMimeType());
        assertTrue(gif.getDestination().getPath().endsWith(".jpg"));
    }

    @Test
    public void otherHostsAndPlainHttpAreRefused() {
        // Plain http, an empty url, and a look-alike host that merely ends in the domain name all
        // queue nothing.
        assertEquals(-1, save("http://cdn.arvanstorage.ir/a.png"));
        assertEquals(-1, save(""));
        assertEquals(-1, save("https://xarvanstorage.ir/a.png"));
        assertTrue(logged("refused host xarvanstorage.ir"));
        // A count of 0 confirms that none of the refused links reached DownloadManager.
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void theReceiverLogsAFinishedDownload() throws Exception {
        // Enqueues directly through DownloadManager, so the receiver is tested apart from the
        // activity.
        long ok = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://arvanstorage.ir/a.png")));
        long failed = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://arvanstorage.ir/b.png")));
        shadowOf(shadowOf(downloads).getRequest(ok)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(shadowOf(downloads).getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        for (long id : new long[] {ok, failed}) {
            Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            // Robolectric doesn't deliver to manifest receivers: this does, as Android would.
            for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(done, 0)) {
                ((BroadcastReceiver) Class.forName(r.activityInfo.name)
                        .getDeclaredConstructor().newInstance()).onReceive(app, done);
            }
        }
        assertTrue(logged("saved " + ok));
        // 16 is DownloadManager.STATUS_FAILED, as set above.
        assertTrue(logged("download failed: status 16 reason 0"));
    }
}
