package com.ixneza;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.google.gson.Gson;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParsePushBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives snaps: a Parse push tells of new ones, which are fetched from the server, stored
 * through the content provider and downloaded with DownloadManager into DCIM/.ixneza. When a
 * download completes, its status goes into colImageDownloaded (8 shows it in the grid).
 */
public class SnapReceiver extends ParsePushBroadcastReceiver {

    private static final String CHANNEL_ID = "snaps";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            onDownloadComplete(context, intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        ImageID imageID = new Gson().fromJson(intent.getStringExtra(KEY_PUSH_DATA), ImageID.class);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.new_snaps), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_thumb_up_white_36dp)
                .setContentTitle(imageID.getAlert())
                .setContentText(imageID.getImageCaption())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        notificationManager.notify(1, builder.build());
        fetchNewImages(context.getApplicationContext(), goAsync());
    }

    private void fetchNewImages(final Context context, final PendingResult pendingResult) {
        ParseCloud.callFunctionInBackground("newImages", new HashMap<String, Object>(), new FunctionCallback<HashMap<String, ArrayList>>() {
            @Override
            public void done(HashMap<String, ArrayList> result, ParseException e) {
                if (e == null) {
                    ContentResolver contentResolver = context.getContentResolver();
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    for (Object item : result.get("imagedata")) {
                        HashMap<String, String> image = (HashMap) item;
                        String imageName = image.get("objectId") + ".jpg";
                        ContentValues values = new ContentValues();
                        values.put("colImageName", imageName);
                        values.put("colImageCaption", image.get("caption"));
                        values.put("colParseObjectID", image.get("objectId"));
                        values.put("colImageLikeDislike", 0);
                        values.put("colImageDownloaded", 0);
                        values.put("colImageURL", image.get("link"));
                        values.put("colLastModified", String.valueOf(System.currentTimeMillis()));
                        // null: the snap is known already, so it is neither stored nor fetched again.
                        if (contentResolver.insert(IxnezaImageContentProvider.CONTENT_URI, values) != null) {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(image.get("link")))
                                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DCIM, ".ixneza/" + imageName);
                            ContentValues requestValues = new ContentValues();
                            requestValues.put("colImageDownloadRequestID", String.valueOf(downloadManager.enqueue(request)));
                            contentResolver.update(IxnezaImageContentProvider.CONTENT_URI, requestValues,
                                    "colParseObjectID = ?", new String[]{image.get("objectId")});
                        }
                    }
                }
                pendingResult.finish();
            }
        });
    }

    private void onDownloadComplete(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("colImageDownloaded", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
            context.getContentResolver().update(IxnezaImageContentProvider.CONTENT_URI, values,
                    "colImageDownloadRequestID = ?", new String[]{String.valueOf(downloadId)});
        }
        cursor.close();
    }
}
