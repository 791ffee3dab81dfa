/*
 * Runs a download queue as a foreground service: each start command adds a URL, and only the URL
 * at the head of the queue is fetched, through OkHttp's asynchronous call. The response callback
 * writes the body to a file named after the last URL segment and reports an outcome code to
 * handleResult. That code picks the next step: fetch the next queued URL, fetch the same one
 * again, or post a final notice, broadcast it and stop. The queue and retry counter are touched by
 * start commands and by OkHttp callback threads, so both entry points synchronize on the service.
 */
package com.daldanor.azan.zikr.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;

import com.daldanor.azan.zikr.R;
import com.daldanor.azan.zikr.api.ApiClient;
import com.google.firebase.FirebaseApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads queued URLs one at a time into filesDir/audio while running in the foreground. A
 * network or IO failure or an error status is retried, and any final outcome ends the service.
 */
public class DownloadService extends Service {

    /**
     * Shared client from ApiClient, set in onCreate; every download, including each retry, is
     * enqueued on it.
     */
    OkHttpClient httpClient;
    /**
     * Pending URLs. The head is the one in flight and is removed only on success, so a retry peeks
     * the same URL again. Null until the first start command creates it.
     */
    private Queue<String> downloadQueue;
    /**
     * Failed attempts of the current head URL; compared against 3 in handleResult and reset to 0
     * after each successful file.
     */
    private int retryCount = 0;
    /**
     * Full-mode Wi-Fi lock held from onCreate until onDestroy, so the radio stays awake while a
     * download runs with the screen off.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Progress and max of the last notice actually posted. Both start at 0, and showNotification
     * returns early when a call repeats them, so an unchanged percentage does not re-post the
     * notice.
     */
    private int lastProgress;
    private int lastMax;

    public DownloadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        httpClient = ApiClient.getInstance().getHttpClient();
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "downloadLock");
        wifiLock.acquire();
        // Progress -1 differs from the initial 0/0, so this first notice is shown and the service
        // is in the foreground even when the download fails before any data arrives.
        showNotification(getString(R.string.please_wait), getString(R.string.wait_downloading), 0, -1, true);

    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        final String url = intent.getStringExtra("url");
        // The first start creates the queue and begins downloading at once. Later starts only
        // append, and a new URL is fetched when handleResult reaches it after the earlier URLs
        // succeed.
        if (downloadQueue == null) {
            downloadQueue = new LinkedList<>();
            downloadQueue.add(url);
            startDownload(downloadQueue.peek());
        } else {
            downloadQueue.add(url);
        }
        // Not sticky: after the process is killed, the system does not recreate the service until
        // it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // isHeld guards the release, since releasing a lock that is not held throws.
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Fetches one URL asynchronously. Each completed path of the callback reports one result code
     * to handleResult, which may call this method again for a retry or for the next URL.
     */
    private void startDownload(String url) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .tag("AudioDownload");
        // mkdirs returns false when the directory already exists, so its result is ignored and the
        // next line works either way.
        new File(getFilesDir().getAbsolutePath() + "/audio/").mkdirs();
        // The target is the last path segment of the URL: ".../sounds/a1.mp3" is saved as
        // filesDir/audio/a1.mp3. A later URL that ends in the same name reuses or overwrites that
        // file.
        final File file = new File(getFilesDir().getAbsolutePath() + "/audio/" + getFileName(url));
        try {
            Request request = builder.build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // No response at all, such as a failed connection, counts as result 4 and is
                    // retried.
                    handleResult(4);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        try {
                            // contentLength is -1 when the server sends no length. hasEnoughSpace
                            // then passes, since any free space exceeds -1, and an existing file
                            // never has length -1, so it is deleted and downloaded again.
                            long fileLengthServer = response.body().contentLength();
                            if (!hasEnoughSpace(fileLengthServer)) {
                                handleResult(2);
                                return;
                            } else if (file.exists()) {
                                if (file.length() == fileLengthServer) {
                                    handleResult(1);
                                    return;
                                } else if (!file.delete()) {
                                    handleResult(3);
                                    return;
                                }
                            }
                            InputStream input = response.body().byteStream();
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
                            // Opening the stream truncates the file, so each write starts from
                            // byte 0.
                            FileOutputStream fos = new FileOutputStream(file);
                            int i = 0;
                            // A 1 KB buffer: with the fifth-chunk refresh, progress is posted at
                            // chunks 0, 5, 10 and so on, roughly every 5 KB read.
                            byte[] buffer = new byte[1024];
                            int len;
                            long downloaded = 0;
                            while ((len = bufferedInputStream.read(buffer)) != -1) {
                                // downloaded is counted before the write, so the posted progress
                                // already includes the chunk about to be written.
                                downloaded += len;
                                // refresh the progress notification every fifth chunk
                                if (i++ % 5 == 0) {
                                    updateProgress(downloaded, fileLengthServer);
                                }
                                fos.write(buffer, 0, len);
                            }
                            fos.flush();
                            fos.close();
                            bufferedInputStream.close();
                            // Result 1 is reported only after the output has been flushed and
                            // closed.
                            handleResult(1);
                        } catch (IOException e) {
                            // A read or write error partway leaves a partial file. The retry then
                            // finds a length mismatch and deletes it before downloading again.
                            handleResult(4);
                        } finally {
                            response.close();
                        }
                    } else {
                        response.close();
                        // 416 means the requested range is not satisfiable. The stale file is
                        // removed first. Like any other error status, the URL is retried through
                        // result 4.
                        if (response.code() == 416 && !file.delete())
                            handleResult(3);
                        else
                            handleResult(4);
                    }
                }
            });
        } catch (Exception e) {
            // A failure while building or enqueuing the request is handled like a network error
            // and retried.
            handleResult(4);
        }
    }

    /**
     * Result codes: 1 success, 2 not enough space, 3 file could not be deleted, 4 network or IO
     * error or error status. Only 4 is retried, up to 3 times, which gives 4 attempts per URL. The
     * counter resets on each success. Codes 2 and 3, or exhausted retries, stop the service and
     * drop the rest of the queue.
     */
    private synchronized void handleResult(int resultCode) {
        // Success drops the finished head and moves on. With the queue empty, the final notice
        // stops the service.
        if (resultCode == 1) {
            retryCount = 0;
            downloadQueue.poll();
            if (downloadQueue != null && downloadQueue.size() > 0) {
                startDownload(downloadQueue.peek());
            } else {
                showFinalNotification(R.string.download_done, R.string.download_done);
            }
        } else if (resultCode == 4) {
            if (retryCount < 3) {
                retryCount++;
                startDownload(downloadQueue.peek());
            } else {
                showFinalNotification(R.string.download_failed, R.string.download_failed);
            }
        } else if (resultCode == 2) {
            showFinalNotification(R.string.download_failed, R.string.download_failed_disk_error);
        } else if (resultCode == 3) {
            showFinalNotification(R.string.download_failed, R.string.download_failed_permission);
        }
    }

    /**
     * Ends the run: it replaces the foreground notice, tells receivers of the "notify_adapter"
     * action which title was shown, and stops the service. The Wi-Fi lock is then released in
     * onDestroy.
     */
    private void showFinalNotification(int titleRes, int msgRes) {
        // The foreground notification is removed first. The final notice then goes through
        // notify(), because foreground is false.
        stopForeground(true);
        showNotification(getString(titleRes), getString(msgRes), -1, -1, false);
        Intent intent = new Intent("notify_adapter");
        // The extra is the string resource id of the title, not of the message, so receivers can
        // tell done from failed.
        intent.putExtra("msgRes", titleRes);
        sendBroadcast(intent);
        stopSelf();
    }

    public void updateProgress(long downloaded, long length) {
        // For example, 512,000 of 1,024,000 bytes gives 50. With no length (-1) there is no
        // percentage: max 0 keeps the first notice, which has no bar.
        final int progress = length > 0 ? (int) ((1.0 * downloaded / (1.0 * length)) * 100) : -1;
        showNotification(getString(R.string.please_wait),
                getString(R.string.wait_downloading), length > 0 ? 100 : 0, progress, true);
    }

    /**
     * Posts one notification under id 789, either as the foreground notice or as a plain one.
     * Every caller uses that id, so each post replaces the previous notice.
     */
    private void showNotification(String title, String text, int max, int progress, boolean foreground) {
        // A bar is drawn only for a positive max that is not below progress: 100 and 50 draw a
        // half bar, while 0 and -1 draw none.
        boolean isProgressBar = max > 0 && max >= progress;

        // For example, two calls at 42 of 100 post only once; the second returns here before
        // building anything.
        if (lastProgress == progress && lastMax == max)
            return;

        lastProgress = progress;
        lastMax = max;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O. Creating a channel again with the same id keeps the
        // existing one and does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("download",
                    "download",
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getString(R.string.app_name));
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this, "download")
                .setSmallIcon(R.drawable.ic_download)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(title)
                .setContentText(text);

        if (isProgressBar) {
            notifyBuilder.setProgress(max, progress, false);
        }
        // A SecurityException from either call is swallowed, and the download goes on without that
        // notice.
        try {
            // Calling startForeground again with the same id updates the foreground notice in
            // place.
            if (foreground) {
                startForeground(789, notifyBuilder.build());
            } else {
                notificationManager.notify(789, notifyBuilder.build());
            }
        } catch (SecurityException e) {
        }
    }

    /**
     * Compares the free bytes of the filesystem holding filesDir with the expected length. If
     * StatFs fails, the space is taken as sufficient.
     */
    private boolean hasEnoughSpace(long fileLength) {

        double sdAvailSize;
        try {
            StatFs stat = new StatFs(getFilesDir().getAbsolutePath());
            // The product is computed in double, so large volumes do not overflow: 1,000,000 free
            // blocks of 4,096 bytes give 4,096,000,000 bytes.
            sdAvailSize = (double) stat.getAvailableBlocks()
                    * (double) stat.getBlockSize();
        } catch (Exception e) {
            return true;
        }

        // The comparison is strict: a file exactly as large as the free space is refused with
        // result 2.
        return sdAvailSize > fileLength;
    }

    /**
     * Returns the text after the last slash: "a/b/c.mp3" gives "c.mp3", "x/c.mp3?k=1" keeps
     * "c.mp3?k=1", a URL ending in "/" gives an empty name, and a string without a slash is
     * returned whole.
     */
    public static String getFileName(String url) {
        int index = url.lastIndexOf("/");
        if (index != -1) {
            return url.substring(index + 1);
        } else
            return url;
    }
}
