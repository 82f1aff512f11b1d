package com.zalledor.upmove.utilities;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MapDownloadManager {
    // Constants for setting up the tile download thread pool
    private static final int CORE_POOL_SIZE = 8;
    /**
     * With an unbounded LinkedBlockingQueue the pool never grows past the 8 core threads. Extra
     * tasks wait in the queue instead of being rejected.
     */
    private static final int MAXIMUM_POOL_SIZE = 8;

    /**
     * Only applies to threads above the core size, which never exist here.
     */
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT;
    /**
     * Static initializers run in textual order. This null is set first, then the static block
     * assigns the time unit and only after that builds the instance, because the executor needs a
     * non-null unit.
     */
    private static MapDownloadManager sInstance = null;

    private final BlockingQueue<Runnable> mDownloadWorkQueue;
    private final ThreadPoolExecutor mDownloadThreadPool;

    private MapDownloadManager() {

        mDownloadWorkQueue = new LinkedBlockingQueue<>();

        //Instantiates a new thread pool executor
        mDownloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDownloadWorkQueue);
    }

    /*
    static getters
     */
    public static MapDownloadManager getInstance() {
        // Non-null once the class is initialised.
        return sInstance;
    }

    static {
        // The time unit for "keep alive" is in seconds
        KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
        // Creates a single static instance of MapDownloadManager
        sInstance = new MapDownloadManager();
    }

    public static void startDownload(
        MapTileDownloadRunnable _runnable) {
        sInstance.mDownloadThreadPool.execute(_runnable);
    }
}
