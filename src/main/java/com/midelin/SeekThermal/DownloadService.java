/*
 * Downloads a versioned set of files into the app's private storage on a background thread
 * whenever the service is started with command 0. onStartCommand posts a message to a
 * DownloadHandler that runs on its own HandlerThread. The handler asks the server for a version
 * string, fetches three JSON lists (files, images, libraries) and hands each entry to a ten-thread
 * pool. A CountDownLatch sized to the total entry count holds the handler until each queued task
 * has counted down. Only if every listed name then exists in the new version folder is the
 * installed version stored and a completion broadcast sent; the static activeVersion is non-null
 * while an update runs.
 */
package com.midelin.SeekThermal;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Patterns;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadService extends Service
{
    /**
     * Messages are handled one at a time on the looper passed in, so two updateFiles calls never
     * overlap, even though the downloads inside one call run in parallel on the pool.
     */
    private class DownloadHandler extends Handler
    {
        public DownloadHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Queues one task per map entry: the key is the source URL and the value is a file name
         * relative to folder. When dir is true and the same name already exists under the
         * installed version, the file is copied locally instead of downloaded. A name that
         * resolves outside folder clears downloadOk and is skipped.
         */
        private void enqueueDownloads(final Map<String, String> files, final String folder, final boolean dir)
        {
            if (files != null)
            {
                for (final String key : files.keySet())
                {
                    Runnable runner = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String fileName = files.get(key);
                            // Rejects a null name and names such as "../other/x" whose canonical
                            // path leaves the target folder.
                            if (!isInFolder(folder, fileName)) {
                                downloadOk = false;
                            } else if(dir && fileExists(installedVersion, fileName)) {
                                try {
                                    copyFile(fileName, folder);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }else {
                                // The destination is built from the same folder and name that
                                // isInFolder just accepted.
                                if (!ConnectivityHelper.downloadFile(DownloadService.this, Uri.parse(key), (getFilesDir().getAbsolutePath() + "/" + folder + "/" + fileName))) {
                                    downloadOk = false;
                                }
                            }
                            // Each task must count down exactly once, or updateFiles stays blocked
                            // in await.
                            pendingDownloads.countDown();
                        }
                    };

                    // At most ten tasks run at once; the rest wait in the pool's queue.
                    downloadExecutor.execute(runner);
                }
            }
        }

        /**
         * False both for a name that escapes folder and for one whose file is absent.
         */
        private boolean fileExists(String folder, String fileName){
            return isInFolder(folder, fileName) && new File(getFilesDir().getAbsolutePath() + "/"
                    + folder + "/" + fileName).exists();
        }

        /**
         * Canonical paths resolve "." and ".." and symbolic links before the prefix test. Example:
         * folder "7" and name "../8/a" give target files/8/a, which lacks the prefix files/7/, so
         * the result is false. A name resolving to the folder itself, such as ".", also fails,
         * because the separator is appended to the base.
         */
        private boolean isInFolder(String folder, String fileName) {
            if (fileName == null)
                return false;
            try {
                File base = new File(getFilesDir().getAbsolutePath() + "/" + folder).getCanonicalFile();
                File target = new File(base, fileName).getCanonicalFile();
                return target.getPath().startsWith(base.getPath() + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * An empty collection counts as failure, so an update is recorded only when all three
         * lists have at least one entry.
         */
        private boolean allFilesExist(String folder, Collection<String> fileNames) {
            if(fileNames.size() == 0){
                return false;
            }
            for(String fileName : fileNames){
                if(!fileExists(folder, fileName)){
                    return false;
                }
            }
            return true;
        }

        /**
         * Requests the server URL for urlString followed by the URL-encoded version, and parses a
         * 200 response body as a flat JSON object mapping URLs to file names. Every failure path
         * returns an empty map, never null: a null version, an encoding error, a URL rejected by
         * WEB_URL, a non-200 status, or an I/O or JSON error. Callers therefore see such failures
         * as zero entries. Example: version "1 2" is encoded as "1+2".
         */
        private Map<String,String> fetchFileList(String newVersion, String urlString) {
            Map<String, String> result = new HashMap<String, String>();
            if (newVersion == null)
                return result;

            HttpClient client = new DefaultHttpClient();
            String encodedUrl = null;
            try {
                encodedUrl = AppPrefs.serverUrl(DownloadService.this, urlString) + URLEncoder.encode(newVersion, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (encodedUrl == null || !Patterns.WEB_URL.matcher(encodedUrl).matches())
                return result;

            HttpGet httpGet = new HttpGet(encodedUrl);
            BufferedReader bufferedReader = null;
            try
            {
                HttpResponse response = client.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200)
                {
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    bufferedReader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder builder = new StringBuilder();
                    String line = null;
                    // Lines are joined without separators, which leaves the JSON meaning
                    // unchanged.
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        builder.append(line);
                    }

                    String jsonText = builder.toString();
                    Gson gson = new Gson();
                    // An empty body parses to null; the list then stays empty.
                    Map<String, String> parsed = gson.fromJson(jsonText, result.getClass());
                    if (parsed != null)
                        result = parsed;
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally
            {
                if (bufferedReader != null)
                {
                    try
                    {
                        bufferedReader.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        /**
         * Returns the last line of a 200 response for the given version type. Example: a body of
         * "12\n13" gives "13". An empty body, any other status or an exception gives null.
         */
        private String fetchVersion(int version) {
            String result = null;
            HttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(AppPrefs.serverUrl(DownloadService.this, versionUrl) + version);
            BufferedReader bufferedReader = null;
            try {
                HttpResponse response = client.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    bufferedReader = new BufferedReader(new InputStreamReader(is));
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        result = line;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        /**
         * Stops early when the server gives no version or the same one already installed. The
         * library list is fetched with the library version, which is looked up separately from
         * newVersion.
         */
        private void updateFiles(String newVersion) {
            long startTime = System.currentTimeMillis();
            String newLibraryVersion = fetchVersion(libraryVersionType);
            installedVersion = AppPrefs.getInstalledVersion(DownloadService.this);
            if (newVersion == null || newVersion.equals(installedVersion))
                return;

            // Stays set while the folder is rebuilt and the downloads run. It is reset to null
            // when nothing is listed and again after the wait.
            activeVersion = newVersion;
            File folder = new File(DownloadService.this.getFilesDir().getAbsolutePath() + "/" + newVersion);
            // Emptying the folder first keeps files left by an earlier failed attempt from
            // satisfying allFilesExist.
            FileUtils.deleteRecursive(folder);
            folder.mkdir();
            final Map<String, String> fileList = fetchFileList(newVersion, fileListUrl);
            final Map<String, String> imageList = fetchFileList(newVersion, imageListUrl);
            final Map<String, String> libraryList = fetchFileList(newLibraryVersion, libraryListUrl);
            int numberOfDownloads = fileList.size() + imageList.size() + libraryList.size();
            if (numberOfDownloads == 0) {
                activeVersion = null;
                return;
            }
            if (!newVersion.equals("") && numberOfDownloads > 0) {
                downloadOk = true;
            }
            // The latch is created before any task is queued, so each task counts down the latch
            // of this update.
            pendingDownloads = new CountDownLatch(numberOfDownloads);
            enqueueDownloads(fileList, newVersion, false);
            enqueueDownloads(imageList, newVersion, true);
            enqueueDownloads(libraryList, newVersion, false);
            try {
                pendingDownloads.await();
                // Success is judged by files on disk in the new folder, not by downloadOk.
                if(allFilesExist(newVersion, fileList.values()) && allFilesExist(newVersion, imageList.values()) && allFilesExist(newVersion, libraryList.values())) {
                    AppPrefs.setInstalledVersion(DownloadService.this, newVersion);
                    Intent completedIntent = new Intent();
                    completedIntent.setAction("downloadService.action.download.completed");
                    DownloadService.this.sendBroadcast(completedIntent);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            activeVersion = null;
        }

        /**
         * Copies name from the installed version folder into folder in 1 KB chunks; a missing
         * source throws IOException, which the calling task catches.
         */
        public void copyFile(String fileName, String folder) throws IOException {
            File src = new File(DownloadService.this.getFilesDir().getAbsolutePath() + "/"
                    + installedVersion + "/" + fileName);
            File dst = new File(DownloadService.this.getFilesDir().getAbsolutePath() + "/"
                    + folder + "/" + fileName);
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }

        /**
         * Only what 0 starts an update. With no installed version, version "0" is installed first,
         * then the version reported for the stage type.
         */
        @Override
        public void handleMessage(Message msg)
        {
            // 0 is the update command
            if(msg.what == 0){
                if(AppPrefs.getInstalledVersion(DownloadService.this) == null) {
                    updateFiles("0");
                }
                updateFiles(fetchVersion(stageVersionType));
            }
        }
    }

    private Handler handler;
    final String TAG = "DownloadService";
    ExecutorService downloadExecutor;
    /**
     * Volatile because pool threads write it while the handler thread reads it.
     */
    private volatile boolean downloadOk;

    final String versionUrl = "https://updates.example/sdlpack/version_get.php?what=";
    final String fileListUrl = "https://updates.example/sdlpack/file_list.php?page=";
    final String imageListUrl = "https://updates.example/sdlpack/image_list.php?page=";
    final String libraryListUrl = "https://updates.example/sdlpack/library_list.php?ver=";

    final int stageVersionType = 1;
    final int libraryVersionType = 4;

    /**
     * Replaced for each update and counted down from the pool threads.
     */
    private CountDownLatch pendingDownloads = null;
    /**
     * Read by copy tasks to find the source folder, so it is set before any task is queued.
     */
    private String installedVersion;
    /**
     * Static and volatile so other classes and threads can see which version is downloading, or
     * null when idle.
     */
    public volatile static String activeVersion;

    @Override
    public void onCreate() {
        super.onCreate();
        // One pool and one worker thread exist per service instance; onDestroy shuts the pool
        // down.
        downloadExecutor = Executors.newFixedThreadPool(10);
        HandlerThread thread = new HandlerThread("DownloadWorker");
        thread.start();
        handler = new DownloadHandler(thread.getLooper());
    }

    @Override
    public void onDestroy()
    {
        // shutdown lets queued tasks finish but refuses new ones.
        downloadExecutor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind; they use startService instead.
        return null;
    }

    /*
     * Queues an update check on the worker thread when started with the update command (0).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        int command = intent.getIntExtra("COMMAND", -1);
        // The Messenger extra travels with the message as its obj.
        Messenger messenger = (Messenger) intent.getExtras().get("MESSENGER");
        if(command==0)
        {
            Message msg = handler.obtainMessage(0, messenger);
            handler.sendMessage(msg);
        }
        // START_REDELIVER_INTENT makes the system deliver the last intent again if the process is
        // killed before the command completes.
        return Service.START_REDELIVER_INTENT;
    }




}
