/*
 * Listens for DownloadManager completion broadcasts, looks up the finished download by id and logs
 * whether it succeeded, with status and reason when it did not. Any failure during the lookup is
 * logged and otherwise ignored.
 */
package ir.syrorix.studio;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/**
 * Logs the outcome of completed DownloadManager downloads.
 */
public class SaveImageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null
                || !DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // A missing id extra defaults to -1 and is ignored.
        if (id < 0) return;
        try {
            DownloadManager dm = (DownloadManager) context.getSystemService(
                    Context.DOWNLOAD_SERVICE);
            if (dm == null) return;
            try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id))) {
                // No row for the id, for example when the download was removed, ends silently.
                if (cursor == null || !cursor.moveToFirst()) return;
                // getColumnIndexOrThrow throws when a column is missing; the outer catch logs it.
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_STATUS));
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_REASON));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    Log.i(SaveImageActivity.TAG, "saved " + id);
                } else {
                    Log.w(SaveImageActivity.TAG, "download failed: status "
                            + status + " reason " + reason);
                }
            }
        } catch (Throwable t) {
            Log.w(SaveImageActivity.TAG, "completion lookup failed", t);
        }
    }
}
