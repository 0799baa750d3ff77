/*
 * Keeps one shared, date-ordered list of thermal images and videos read from the Android media
 * store, and tells registered listeners as items are counted, loaded, added or removed.
 * Registering a listener with a context asks the registry to start a background load. That load
 * queries images and videos by path pattern, builds one item per row, sorts the items by date
 * taken and then signals that loading has finished. The media scanner callback sends single new
 * files to the per-file add methods, which append to the same registry while holding its lock.
 * Index and count lookups read that shared registry, and real items come back only once a load has
 * reached the ready state.
 */
package com.midelin.Dalnolor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import dalnolor.Result;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * An image or video in the gallery
 *
 */
public abstract class MediaItem implements Serializable {

    private static final long serialVersionUID = -639152666226782435L;

    /**
     * The image width in pixels.
     *
     * @return width
     */
    public abstract int getWidth();

    /**
     * The image height in pixels
     *
     * @return height
     */
    public abstract int getHeight();

    public abstract boolean isThermalPlus();

    /**
     * Milliseconds value from the media store DATE_TAKEN column. It is the only key that
     * DateTakenComparator uses, both for sorting and for picking the newest item.
     */
    protected long dateTaken;

    /**
     * Media store _ID of the row the item was built from. It is also used to build the item's
     * content Uri and to fetch its thumbnail.
     */
    protected int id;

    /**
     * For videos, scanVideos fills this directly with the media store micro thumbnail.
     */
    protected Bitmap thumbnail;

    /**
     * Decoded once by the static initializer from a bundled resource. It stays null when the
     * resource is missing or cannot be decoded.
     */
    protected static transient Bitmap logoBitmap = null;
    /**
     * Filled the same way as logoBitmap, from the second bundled image.
     */
    protected static transient Bitmap standinBitmap = null;

    /**
     * This is a set, so registering the same listener twice delivers events once. addListener
     * ignores null. Copy-on-write, so a thread notifying the listeners iterates a snapshot while
     * others are added or removed.
     */
    protected static CopyOnWriteArraySet<MediaListener> listeners = new CopyOnWriteArraySet<MediaItem.MediaListener>();

    /**
     * Returned by getItem for an out-of-range index, or while no load is ready, so callers get an
     * item rather than an exception.
     */
    protected static ThermalImage emptyItem = new ThermalImage();
    /**
     * Single shared registry. The per-file add paths and removeItem hold its monitor across a list
     * change and the listener calls that follow it.
     */
    protected static MediaRegistry registry = new MediaRegistry();

    /**
     * Tell the listeners that the video folder changed
     */
    public static void notifyVideoFolder() {
        for(MediaListener listener: listeners) {
            listener.onFolderChanged(MediaListener.FolderType.VID_FOLDER);
        }
    }

    /**
     * Wraps one item in a new single-element list so it fits the list-based onItemsAdded callback;
     * removeItem is its caller.
     */
    private static void notifyAdded(MediaItem item) {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        items.add(item);
        for(MediaListener listener: listeners) {
            listener.onItemsAdded(items);
        }
    }

    /**
     * Both arguments are optional. A null listener only triggers a load, as the scanner callback
     * does, and a null context only registers the listener. startLoad may still refuse to run, so
     * adding a listener does not promise a fresh load.
     */
    public static synchronized void addListener(MediaListener listener, Context context) {
        if (listener != null) {
            listeners.add(listener);
        }
        if (context != null) {
            registry.startLoad(context);
        }
    }

    static synchronized void clearListeners() {
        listeners.clear();
    }

    public static synchronized void removeListener(MediaListener listener) {
        listeners.remove(listener);
    }

    /**
     * Update one media item when a new file appears in the file system
     *
     * @param context an application context
     * @param file The file just added
     */
    static synchronized void addImageFromFile(Context context, File file) {

        ContentResolver contentResolver = context.getContentResolver();
        // Looks up the exact file path in the image table. Only the first row is read, so the
        // DATE_TAKEN order matters only when several rows share the path.
        Cursor cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns,
                MediaStore.Images.Media.DATA + " = ? ",
                new String[] { file.getAbsolutePath() }, MediaStore.Images.Media.DATE_TAKEN + " ASC");
        try {
            // If the media store has no row for this path yet, nothing is added and listeners hear
            // nothing.
            if(cursor.moveToFirst()) {
                // Column indexes follow imageColumns: 0 _ID, 1 DATA, 3 DATE_TAKEN, 5 WIDTH, 6
                // HEIGHT.
                int id = cursor.getInt(0);
                String fullPath = cursor.getString(1);
                Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
                long date = cursor.getLong(3);
                int width = cursor.getInt(5);
                int height = cursor.getInt(6);
                try {
                    ThermalImage item;
                    item = new ThermalImage(id, new File(fullPath), context.getContentResolver());
                    item.setSize(width, height);
                    item.id = id;
                    item.dateTaken = date;
                    ArrayList<MediaItem> items = new ArrayList<>();
                    items.add(item);
                    // Holding the registry lock across the add and the notification means a
                    // removeItem thread, which locks the same object, cannot run between the two.
                    synchronized(registry) {
                        registry.add(item);
                        for(MediaListener listener : listeners) {
                            listener.onItemsLoaded(items);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while building the item is reported and swallowed, and the
                    // finally block still closes the cursor.
                    DalnolorManager.reportError(e);
                    e.printStackTrace();
                }
            } else {
                int count = cursor.getCount();
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Follows the same flow as addImageFromFile against the video table. The item keeps the
     * caller's File rather than the path stored in the row. A Uri that cannot become a
     * java.net.URI is reported, and the file is dropped.
     */
    static synchronized void addVideoFromFile(Context context, File file) {

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns,
                MediaStore.Video.Media.DATA + " = ? ",
                new String[] { file.getAbsolutePath() }, MediaStore.Video.Media.DATE_TAKEN + " ASC");
        try {
            if(cursor.moveToFirst()) {
                int id = cursor.getInt(0);
                String fullPath = cursor.getString(1);
                Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
                long date = cursor.getLong(3);
                int width = cursor.getInt(5);
                int height = cursor.getInt(6);

                // The content Uri is rebuilt from the row id. For example, id 42 gives the video
                // EXTERNAL_CONTENT_URI followed by /42, which is then converted to a java.net.URI
                // for the item.
                VideoFileStream item = new VideoFileStream(file, new URI(uri.toString()), width, height, id);
                item.dateTaken = date;

                ArrayList<MediaItem> items = new ArrayList<>();
                items.add(item);
                synchronized(registry) {
                    registry.add(item);
                    for(MediaListener listener : listeners) {
                        listener.onItemsLoaded(items);
                    }
                }
            } else {
                int count = cursor.getCount();
            }
        } catch(URISyntaxException e) {
            DalnolorManager.reportError(e);
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    /**
     * Remove an item from the registry, notify the listeners and delete it, on a background thread
     * @param item The MediaItem to be removed.
     * @param context an application context
     */
    public synchronized static Result removeItem(final MediaItem item, final Context context) {

        // Returns success as soon as the thread is started, and the work itself happens later
        // under the registry lock. A manager instance must already exist, because
        // getInstanceOrNull is dereferenced without a check. A null item is accepted and does
        // nothing.
        DalnolorManager.getInstanceOrNull().startThread(new StoppableThread(DalnolorManager.getInstanceOrNull()) {
            @Override
            public void run() {
                synchronized(registry) {
                    if(item != null) {
                        // The item leaves the registry before listeners are called and before its
                        // file is deleted, so a listener that reads the registry during the
                        // callback no longer finds it.
                        registry.remove(item);
                        notifyAdded(item);
                        item.delete(context);
                    }
                }
            } } ).start();
            return Result.DalnolorResultSuccess;
    }

    /**
     * Instruct the scanner to scan one file
     *
     * @param file File to be scanned
     *
     */
    static void reportFile(File file) {
        // Does nothing when no manager instance exists, so a call made before setup is ignored.
        if(DalnolorManager.getInstanceOrNull() != null) {

            DalnolorManager.getInstanceOrNull().scanFile(file);
        }
    }

    /**
     * Launch the scanner on a path
     *
     * @param path Path to be scanned
     */
    static void reportPath(String path) {
        if(DalnolorManager.getInstanceOrNull() != null) {
            DalnolorManager.getInstanceOrNull().scanPath(path);
        }
    }

    /**
     * removeItem calls this on a background thread while it holds the registry lock.
     */
    abstract void delete(Context context);

    public long getDateTaken() {
        return dateTaken;
    }

    public int getId() {
        return id;
    }

    /**
     * Connection client for the Android media scanner. On connect it schedules a delayed gallery
     * load, and for each scanned file it sends video and image paths to the per-file add methods.
     */
    public static class MediaScanCallback implements MediaScannerConnection.MediaScannerConnectionClient {
        public Context context;

        MediaScanCallback(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onMediaScannerConnected() {
            DalnolorManager.ensureSeekThermalFolders();
            DalnolorManager.getInstanceOrNull().startThread(new StoppableThread(DalnolorManager.getInstanceOrNull()) {
                @Override
                public void run() {
                    // Wait before loading the gallery.
                    try {
                        // Pauses four seconds before addListener(null, context), which starts a
                        // registry load without registering anything. startLoad still applies its
                        // own state check and its 3-second check.
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        DalnolorManager.reportError(e);
                        e.printStackTrace();
                    }
                    addListener(null, context);
                }
            }).start();
        }

        /**
         * Respond to the scanner reporting a file
         *
         * @param path Path to the file
         *
         */
        @Override
        public void onScanCompleted(String path, Uri uri) {
            if (path == null)
                return;
            boolean fileExists = new File(path).exists();

            // Any path containing _visible is ignored, even if it ends in an image extension.
            // Other paths are routed by extension: x.mp4 goes to addVideoFromFile, x.jpg goes to
            // addImageFromFile, and x.txt goes to neither.
            if (!isVisibleImage(path)) {
                if (isVideoFile(path)) {
                    addVideoFromFile(this.context, new File(path));
                } else if (isImageFile(path)) {
                    addImageFromFile(this.context, new File(path));
                }
            }
        }
    }

    static MediaScanCallback scanner;

    /**
     * Created lazily once. Later calls return the same instance and ignore their context argument,
     * so the first caller's context is the one kept.
     */
    static MediaScanCallback getScanner(Context context) {
        if(scanner == null) {
            scanner = new MediaScanCallback(context);
        }
        return scanner;
    }

    /**
     * Finds the media store row for the item's visibleFile by exact path and asks for that row's
     * micro thumbnail by id. Returns null for a null item, a null visibleFile, or a path the store
     * does not know.
     */
    protected static Bitmap getThumbnail(ContentResolver contentResolver, ThermalImage item) {
        Bitmap bitmap = null;
        if((item != null) && (item.visibleFile != null)) {
            Cursor cursor = contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns,
                    MediaStore.Images.Media.DATA + " = ? ",
                    new String[]{item.visibleFile.getAbsolutePath()},
                    MediaStore.Images.Media.DATE_TAKEN + " ASC");
            try {
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(0);
                    cursor.close();
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                }
            } finally {
                cursor.close();
            }
        }
        return bitmap;
    }

    public abstract Bitmap loadThumbnail();

    /**
     * Matching is case-sensitive, so photo.JPG is not treated as an image, and .jpeg is not in the
     * list.
     */
    private static boolean isImageFile(String filename) {
        if(filename.endsWith(".jpg"))
            return true;
        if(filename.endsWith(".png"))
            return true;
        if(filename.endsWith(".tif"))
            return true;
        return false;
    }

    /**
     * Also case-sensitive, so clip.MP4 matches neither this list nor the image list.
     */
    private static boolean isVideoFile(String filename) {
        if(filename.endsWith(".mp4"))
            return true;
        if(filename.endsWith(".avi"))
            return true;
        if(filename.endsWith(".mpg"))
            return true;
        if(filename.endsWith(".mpeg"))
            return true;
        return false;
    }

    /**
     * Tell the listeners that the picture folder changed
     */
    public static void notifyPictureFolder() {
        for(MediaListener listener: listeners) {
            listener.onFolderChanged(MediaListener.FolderType.PIC_FOLDER);
        }
    }

    /**
     * Return the media item at the given index.
     *
     * @param index The index of the item
     * @return The MediaItem
     */
    public static synchronized MediaItem getItem(int index) {
        return registry.getItem(index);
    }

    /**
     * Return the number of items in the media registry.
     *
     * @return The number of items
     */
    public static synchronized int getCount() {
        // During a load, the count can run ahead of the list, because load publishes the cursor
        // totals before any item is built.
        return registry.getCount();
    }

    /**
     * Each callback runs on the thread that triggered it. The load thread calls onLoadStarted,
     * onCountKnown and onLoadFinished. The callers of addImageFromFile and addVideoFromFile call
     * onItemsLoaded, the removeItem thread calls onItemsAdded, and the callers of the notify
     * methods call onFolderChanged.
     */
    public static interface MediaListener extends EventListener {

        public enum FolderType {
            NONE,
            PIC_FOLDER,
            VID_FOLDER, PERMISSION
        }
        void onLoadStarted();
        void onCountKnown(int count);
        void onItemsLoaded(List<MediaItem> newItems);
        void onItemsAdded(List<MediaItem> newItems);
        void onLoadFinished();
        void onFolderChanged(FolderType folder);
    }

    private static class DateTakenComparator implements Comparator<MediaItem> {

        @Override
        public int compare(MediaItem lhs, MediaItem rhs) {
            long d1 = lhs.dateTaken;
            long d2 = rhs.dateTaken;
            // Orders items oldest first. Comparing explicitly instead of subtracting keeps large
            // millisecond gaps from overflowing an int result; for example, 1000 against 2000
            // gives -1.
            return d1 == d2 ? 0 : d1 > d2 ? 1 : -1;
        }
    }

    private static boolean isVisibleImage(String filename) {
        // Matches the substring anywhere in the path, so a directory whose name contains _visible
        // excludes every file inside it.
        return filename.contains("_visible");
    }

    /**
     *
     * Registry is a singleton
     *
     */
    private static class MediaRegistry {
        /**
         * Wall-clock time of the last finished load, and startLoad refuses another load within
         * 3000 ms of it. The starting value of zero lets the first load begin at once.
         */
        protected long lastLoadTime = 0;
        /**
         * startLoad moves this from NONE or READY to PREPARING, load sets SCANNING once it has its
         * cursors, and the load thread sets READY after sorting.
         */
        protected LoadState state = LoadState.NONE;
        /**
         * A synchronized list, because the load thread fills it outside the registry monitor while
         * other threads read it.
         */
        protected List<MediaItem> items = Collections.synchronizedList(new ArrayList<MediaItem>());
        /**
         * Kept as fields so that load's finally block can close the cursors even when scanning
         * throws part way through.
         */
        protected Cursor imageCursor = null;
        protected Cursor videoCursor = null;
        protected Cursor spareCursor = null;
        protected Cursor extraCursor = null;
        /**
         * Holds the cursor totals from the last load, then moves by one on each add or remove.
         * getCount returns it whatever the state.
         */
        protected int count;

        private CursorLoader createImageLoader(Context context, String directory) {

            // LIKE pattern with % wildcards. For directory D it matches any path containing D/
            // followed later by _thermal, such as .../D/img_thermal.jpg. In LIKE, _ stands for any
            // single character.
            String query = "%" + directory + "/%_thermal%";
            return new CursorLoader(context,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns,
                    MediaStore.Images.Media.DATA + " like ? ",
                    new String[]{query}, MediaStore.Images.Media.DATE_TAKEN + " ASC");
        }

        private CursorLoader createVideoLoader(Context context, String directory) {

            // Matches paths containing D/thermalVideo, which means files in D whose names start
            // with thermalVideo, or entries under a subfolder with that name.
            String query = "%" + directory + "/thermalVideo%";
            return new CursorLoader(context,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns,
                    MediaStore.Video.Media.DATA + " like ? ",
                    new String[]{query}, MediaStore.Video.Media.DATE_TAKEN + " ASC");
        }

        /**
         * Walks the cursor from its current position and appends one item per row. It returns the
         * newest item seen, starting from the maxItem passed in. A row that fails to build is
         * reported and skipped.
         */
        private MediaItem scanImages(Context context, Cursor cursor, MediaItem maxItem) {

            DateTakenComparator comparator = new DateTakenComparator();

            while(cursor.moveToNext()) {
                int id = cursor.getInt(0);
                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
                String fullPath = cursor.getString(1);
                long date = cursor.getLong(3);
                int width = cursor.getInt(5);
                int height = cursor.getInt(6);

                try {
                    ThermalImage item;
                    item = new ThermalImage(id, new File(fullPath), context.getContentResolver());
                    item.setUri(uri);
                    item.setSize(width, height);
                    item.dateTaken = date;
                    // A strict less-than keeps the first of several items with equal dates as
                    // maxItem.
                    if (maxItem == null || comparator.compare(maxItem, item) < 0) {
                        maxItem = item;
                    }
                    items.add(item);
                } catch (Exception e) {
                    DalnolorManager.reportError(e);
                    e.printStackTrace();
                }
            }

            return maxItem;
        }

        /**
         * Unlike scanImages, this method does not catch a bad Uri row by row. A URISyntaxException
         * ends the whole scan and reaches the catch in load, and the list keeps whatever was added
         * before it.
         */
        private MediaItem scanVideos(Context context, Cursor cursor, MediaItem maxItem) throws URISyntaxException {

            DateTakenComparator comparator = new DateTakenComparator();

            while(cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String fullPath = cursor.getString(1);
                Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
                long date = cursor.getLong(3);
                int width = cursor.getInt(5);
                int height = cursor.getInt(6);

                // Skip entries whose file no longer exists.
                if (new File(fullPath).exists()) {
                    VideoFileStream item = new VideoFileStream(new File(fullPath), new URI(uri.toString()), width, height, id);

                    item.id = id;
                    item.dateTaken = date;

                    // The plus flag comes from the path alone: any path containing _plus marks the
                    // video as plus.
                    item.setPlus(fullPath.contains("_plus"));
                    // The thumbnail is fetched eagerly for each video, on the load thread.
                    item.thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                    if (maxItem == null || comparator.compare(maxItem, item) < 0) {
                        maxItem = item;
                    }
                    items.add(item);
                }
            }

            return maxItem;
        }

        /**
         * Load the thermal images and videos from the media store
         *
         * @param context an application context
         */
        private void load(Context context) {

            // Cleared first, so a reload rebuilds the whole list instead of merging with earlier
            // items.
            items.clear();
            MediaItem maxItem = null;
            try {
                CursorLoader imageLoader = createImageLoader(context, "Seek Thermal");
                CursorLoader videoLoader = createVideoLoader(context, "Seek Thermal");

                // add and remove lock the same monitor, so they cannot change count between this
                // reset and the listeners being told the new total.
                synchronized(this) {
                    imageCursor = imageLoader.loadInBackground();
                    videoCursor = videoLoader.loadInBackground();
                    state = LoadState.SCANNING;

                    // For example, 12 image rows and 3 video rows give 15 before any item is
                    // built.
                    int currentCount = imageCursor.getCount() + videoCursor.getCount();
                    int previousCount = count;
                    count = currentCount;
                    for(MediaListener listener : listeners) {
                        listener.onCountKnown(count);
                    }
                }

                // Load image files
                maxItem = scanImages(context, imageCursor, maxItem);

                maxItem = scanVideos(context, videoCursor, maxItem);

            } catch(Exception ex) {
                DalnolorManager.reportError(ex);
                ex.printStackTrace();
            } finally {
                // The cursors are closed whether or not scanning finished.
                if (imageCursor != null) imageCursor.close();
                if (videoCursor != null) videoCursor.close();
                if (spareCursor != null) spareCursor.close();
                if (extraCursor != null) extraCursor.close();
            }
        }

        /**
         * Start loading the media on a background thread
         *
         */
        public synchronized boolean startLoad(final Context context) {

            // If we haven't finished or are currently loading, don't reload
            if( (state != LoadState.NONE) && (state != LoadState.READY) ) {
                return false;
            }
            // Limit time between re-loads
            if(System.currentTimeMillis() < lastLoadTime + 3000) {
                // For example, a load that finished at t ms blocks new loads until t + 3000 ms.
                // Returning false tells the caller that nothing started.
                return false;
            }

            // Set before the thread exists, so a second caller that arrives now is turned away by
            // the state check.
            state = LoadState.PREPARING;
            Thread loadThread = DalnolorManager.getInstanceOrNull().startThread(new StoppableThread(DalnolorManager.getInstanceOrNull()) {
                @Override
                public void run() {
                    // Prepares a Looper on the new thread before any loader is created on it.
                    Looper.prepare();
                    for(MediaListener listener : listeners) {
                        listener.onLoadStarted();
                    }
                    MediaRegistry.this.load(context);
                    // The sort happens after load returns, so listeners get onLoadFinished with
                    // the items already in date order.
                    Collections.sort(items, new DateTakenComparator());
                    // READY is set and the 3-second window restarts even when load caught an
                    // exception.
                    state = LoadState.READY;
                    lastLoadTime = System.currentTimeMillis();
                    notifyLoadFinished();
                } } );
            if (state != LoadState.SCANNING) {
                loadThread.setPriority(Thread.MIN_PRIORITY);
                loadThread.start();
                return true;
            } else {
                return false;
            }
        }

        /**
         * Return the media item at the given index.
         *
         * @param index The index of the item
         * @return The MediaItem
         */
        private MediaItem getItem(int index) {
            // The index is checked against both count and the list size, because count can differ
            // from the list, for example right after the cursor totals are published.
            if ((index < 0) || (index >= getCount()) || (index >= items.size())) {
                return emptyItem;
            }
            if(state != LoadState.READY) {
                return emptyItem;
            }
            try {
                return items.get(index);
            } catch(IndexOutOfBoundsException e) {
                DalnolorManager.reportError(e);
                return emptyItem;
            }
        }

        private synchronized int getCount() {
            if((state == LoadState.NONE) || (state == LoadState.PREPARING)) {
                return count;
            }
            return count;
        }

        private void notifyLoadFinished() {
            for(MediaListener listener : listeners) {
                listener.onLoadFinished();
            }
        }

        /**
         * Keeps count in step with the list for single-file additions made after a load.
         */
        synchronized void add(MediaItem item) {
            items.add(item);
            count++;
        }

        synchronized void remove(MediaItem item) {
            items.remove(item);
            count--;
        }
    }

    public enum LoadState {NONE, PREPARING, SCANNING, READY}

    /**
     * The order fixes the column indexes the cursor code reads: 0 id, 1 path, 3 date taken, 5
     * width, 6 height. Columns 2 and 4 are fetched but not read here.
     */
    private static final String imageColumns[] = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT
    };

    /**
     * Uses the same order as imageColumns, so the image and video readers share the same indexes.
     */
    private static final String videoColumns[] = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT
    };

    // Static initializers
    static {
        // Resources are read through the class loader. A missing resource leaves the bitmap null
        // instead of failing class initialization, and an IOException from close is reported.
        try {
            InputStream stream = VideoStreamDisplay2.class.getClassLoader().getResourceAsStream("com/midelin/Dalnolor/logo.png");
            if (stream != null) {
                logoBitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            }
        } catch(IOException e) {
            DalnolorManager.reportError(e);
            e.printStackTrace();
        }
        try {
            InputStream stream = VideoStreamDisplay2.class.getClassLoader().getResourceAsStream("com/midelin/Dalnolor/standin_visible.jpg");
            if (stream != null) {
                standinBitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            }
        } catch(IOException e) {
            DalnolorManager.reportError(e);
            e.printStackTrace();
        }
    }
}
