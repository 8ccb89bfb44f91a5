/*
 * Keeps one process-wide manager that fetches resources by URI, either from a local cache file or
 * by download, and hands the translated result to listeners. Asynchronous register and unregister
 * calls become Task objects in a priority queue, which a single lazily started worker thread
 * drains. registerSync does the same lookup and download inline on the caller's thread. Waiting
 * listeners are CacheNote sets keyed by RequestInfo in mCacheNotes, beside one DownloadTask per
 * RequestInfo in mTasks. Download callbacks fan the result out to that set and clear both entries,
 * and listeners are reached either through a shared Handler or directly on the producing thread.
 */
package com.cydedex.android.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.liqucn.util.FileUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.NetworkUtil;
import android.liqucn.util.StringUtil;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cydedex.android.cache.exception.CacheException;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

@SuppressLint({"HandlerLeak", "DefaultLocale"})
public class CacheManager {

    /*协议*/
    private final static HashSet<String> sNetworkScheme = new HashSet<String>();

    static {
        sNetworkScheme.add("http");
        sNetworkScheme.add("ftp");
        sNetworkScheme.add("https");
    }

    // One download per RequestInfo, shared by every listener of that request; entries leave once
    // results are fanned out or an interrupting unregister cancels them.
    private final
    ConcurrentHashMap<RequestInfo, DownloadTask> mTasks;//下载任务缓存
    // Listeners waiting on each request; the whole set is taken out when the download reports
    // back.
    private final
    ConcurrentHashMap<RequestInfo, HashSet<CacheNote>> mCacheNotes;//下载任务监听者

    private final Context mContext;

    // Turns a file or content URI into the object handed to listeners; a null result from it is
    // reported as a parse failure.
    private IDataTranslator mDataTranslator;

    private IUrlTranslator mUrlTranslator;//url转换及解密

    // Set once by doHandleTask and never cleared, so at most one worker is ever started.
    private Thread mWorkerThread;

    // Ordered by sComparator, so the task with the lowest sTypeMap value is polled first, whatever
    // its arrival order.
    private final
    PriorityBlockingQueue<Task> mTaskQueue;

    // 表示匹配任意notifyID
    private static final int REQUEST_ID_IMPOSSIBLE = -55536;

    // Delivers queued callbacks on the Looper of the thread that created it, which is the first
    // thread with a Looper to call register.
    final class CallbackHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            handleCallBackMsg(msg);
        }

        private CallbackHandler() {
        }

    }

    private CacheManager(Context context) {
        super();
        if (context == null) {
            throw new IllegalArgumentException("Context is null,to get the CacheManager,Context is necessary");
        }
        mContext = context;
        mTaskQueue = new
                PriorityBlockingQueue<Task>
                (10, sComparator);
        mTasks = new ConcurrentHashMap<RequestInfo, DownloadTask>();
        mCacheNotes = new ConcurrentHashMap<RequestInfo, HashSet<CacheNote>>();
    }

    // Static and created once, so every note with mInUIThread set is delivered on that single
    // Looper, even if it was registered from a different Looper thread.
    static private CallbackHandler sCallbackHandler;

    // Validates the URI, then returns at once: network URIs are queued for the worker thread,
    // while other schemes are translated and answered right here. An empty URI or scheme is only
    // logged, and the listener is never called.
    public void register(int notifyID, RequestInfo info, OnCacheListener cacheHandler) {

        if (TextUtils.isEmpty(info.mUri)) {
            LQLog.logE("The download url is empty.");
            return;
        }

        Uri uri = Uri.parse(info.mUri);

        String scheme = uri.getScheme();

        if (TextUtils.isEmpty(scheme)) {
            LQLog.logE("The download url scheme is empty.");
            return;
        }

        // A note registered from a thread with a Looper asks for handler delivery; one from a
        // plain thread is called back on whichever thread produces the result.
        boolean needLoop = Looper.myLooper() != null;

        // Class-level lock so two threads cannot both create the static handler.
        synchronized (CacheManager.class) {
            if (sCallbackHandler == null && needLoop) {
                sCallbackHandler = new CallbackHandler();
            }
        }

        CacheNote note = new CacheNote(info, notifyID, cacheHandler, needLoop);

        if (sNetworkScheme.contains(scheme.toLowerCase())) { //http、https、ftp协议

            addRegisterTask(note);

        } else {
            makeCallBack(note, uri);
        }

        if (info.mParams == null) {
            LQLog.logD("LiquCache", "http request. url: " + info.mUri + ", params: []");
        } else {
            LQLog.logD("LiquCache", "http request. url: " + info.mUri + ", params: [" + StringUtil.join(info.mParams, ",") + "]");
        }
    }

    // Blocking variant: cache lookup, download and callback all run on the caller's thread, and
    // the listener is invoked before this returns. Unlike register it throws on a bad URI, and it
    // never touches mTasks or mCacheNotes, so it does not join a download already queued for the
    // same request.
    public void registerSync(int notifyID, RequestInfo info, OnCacheListener cacheHandler) {
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Can not be invoked registerSync in the Main Thread.");
        }
        if (TextUtils.isEmpty(info.mUri)) {
            throw new IllegalArgumentException("The download url is empty.");
        }

        Uri uri = Uri.parse(info.mUri);

        String scheme = uri.getScheme();

        if (TextUtils.isEmpty(scheme)) {
            throw new IllegalArgumentException("The download url scheme is empty.");
        }

        // A false UI flag makes _makeCallBack invoke the listener directly, keeping the callback
        // on this thread.
        CacheNote note = new CacheNote(info, notifyID, cacheHandler, false);

        if (sNetworkScheme.contains(scheme.toLowerCase())) { //http、https或ftp协议

            if (info.mParams == null) {
                LQLog.logD("LiquCache", "http sync request. url: " + info.mUri + ", params: []");
            } else {
                LQLog.logD("LiquCache", "http sync request. url: " + info.mUri + ", params: [" + StringUtil.join(info.mParams, ",") + "]");
            }

            // Unlike the worker path, mUseCache is not consulted here; an existing cache file is
            // always used.
            File cacheFile = CacheFiles.getCacheFile(mContext, this, info);

            if (cacheFile != null && cacheFile.exists()) {
                LQLog.logD("LiquCache", "find the cache file. url: " + info.mUri + ", params: [" + StringUtil.join(info.mParams, ",") + "]");
                makeCallBacks(info, cacheFile, note);
            } else {
                if (!NetworkUtil.isNetworkAvailable(mContext)) {
                    _makeCallBacks(info, note, new CacheException(CacheException.ERROR_CODE_NOT_NETWORK, "network is not available", null));
                    return;
                }
                String decodeUrl = Helpers.decodeUrl(mContext, this, info);
                Downloader downloader = new Downloader(mContext);
                File tempFile = downloader.downloadFile(info, decodeUrl);
                // A missing or empty download is passed as null, which ends up as an unable-parse
                // failure.
                if (tempFile == null || !tempFile.exists() || tempFile.length() <= 0) {
                    makeCallBacks(info, null, note);
                } else {
                    makeCallBacks(info, tempFile, note);
                }
            }

        } else {
            makeCallBack(note, uri);
        }
    }

    // Queues the note and makes sure the worker is running; the cache check happens later on the
    // worker.
    private void addRegisterTask(CacheNote note) {
        Task task = new Task(true);
        task.note = note;
        mTaskQueue.add(task);
        doHandleTask();
    }

    // Used for cache hits and non-network URIs: nothing is inserted into the cache, and only this
    // note is answered.
    private void makeCallBack(CacheNote note, Uri fileUri) {
        Object mResult = null;
        if (mDataTranslator != null && fileUri != null) {
            mResult = mDataTranslator.translator(mContext, note.mInfo, fileUri);
        }
        _makeCallBack(note, mResult);
    }

    // Translates the file and, when a result comes back, records the file in the cache index. For
    // api requests the text must first pass Helpers.checkResponse; a rejected response is not
    // cached and is delivered as its CacheException. A null note sends the result to every
    // listener of info.
    private void makeCallBacks(RequestInfo info, File cacheFile, CacheNote note) {
        if (info == null) {
            return;
        }
        Uri uri = null;
        Object mResult = null;
        if (cacheFile != null) {
            uri = Uri.fromFile(cacheFile);
            mResult = mDataTranslator.translator(mContext, info, uri);
        } else {
            uri = null;
        }
        if (mResult != null) {
            if (info.mType == ResType.api) {
                try {
                    Helpers.checkResponse((String) mResult);
                    CacheFiles.insertCache(mContext, info, cacheFile);
                } catch (CacheException ce) {
                    mResult = ce;
                    LQLog.logW("LiquCache", ce.toString(), ce);
                }
            } else {
                CacheFiles.insertCache(mContext, info, cacheFile);
            }
        }
        _makeCallBacks(info, note, mResult);
    }

    // With a note, answers just that one. With none, removes the request's listener set and
    // download entry before looping, so a later registration for the same request starts a fresh
    // set and download instead of joining a finished one.
    private void _makeCallBacks(RequestInfo info, CacheNote note, Object mResult) {
        synchronized (this) {
            if (note != null) {
                _makeCallBack(note, mResult);
            } else {
                HashSet<CacheNote> caches = mCacheNotes.get(info);
                if (caches != null) {
                    _unregister(info, false);
                    mTasks.remove(info);
                    Iterator<CacheNote> itr = caches.iterator();
                    while (itr.hasNext()) {
                        note = itr.next();
                        _makeCallBack(note, mResult);
                    }
                } else {
                    _unregister(info, false);
                    mTasks.remove(info);
                }
            }
        }
    }

    // Maps the result to a message: null becomes an ERROR_CODE_UNABLE_PARSE_RESPONSE exception,
    // and that or any CacheException is sent as MSG_CACHE_FAILED. Any other object is
    // MSG_CACHE_FETCHED. A note without a listener gets nothing.
    private void _makeCallBack(CacheNote note, Object mResult) {
        if (note.mCacheListener != null) {
            int what = MSG_CACHE_FAILED;
            if (mResult == null) {
                note.mResult = new CacheException(CacheException.ERROR_CODE_UNABLE_PARSE_RESPONSE, "unable parse response", null);
            } else {
                if (mResult instanceof CacheException) {
                    note.mResult = mResult;
                } else {
                    note.mResult = mResult;
                    what = MSG_CACHE_FETCHED;
                }
            }

            // Obtained even for inline delivery so both paths feed handleCallBackMsg the same
            // message; the inline path recycles it afterwards.
            Message m = Message.obtain(sCallbackHandler, what, note);

            // Only notes registered from a Looper thread are queued to the handler; otherwise the
            // listener runs on the thread that produced the result.
            if (note.mInUIThread && sCallbackHandler != null) {
                m.sendToTarget();
            } else {
                handleCallBackMsg(m);
                m.recycle();
            }
        }
    }

    private final static int MSG_CACHE_FAILED = 1;
    private final static int MSG_CACHE_FETCHED = 2;

    // Reads the payload from note.mResult; the failure cast holds because _makeCallBack stores a
    // CacheException whenever it picks MSG_CACHE_FAILED.
    private void handleCallBackMsg(Message msg) { //特别需要注意，线程错乱会导致数据错乱
        CacheNote note = (CacheNote) msg.obj;
        switch (msg.what) {
            case MSG_CACHE_FAILED:
                note.mCacheListener.onCacheFailed(note.mNotifyID, note.mInfo, (CacheException) note.mResult);
                break;
            case MSG_CACHE_FETCHED:
                if (note.mInfo.mType == ResType.api) {
                    LQLog.logD("LiquCache", note.mInfo.mUri + " content: " + note.mResult);
                }
                note.mCacheListener.onCacheSuccess(note.mNotifyID, note.mInfo, note.mResult);
                break;
            default:
        }
    }

    // Priority per resource type, taken from ThreadManager's table; lower values are polled first.
    private static HashMap<ResType, Integer> sTypeMap = ThreadManager.sTypeMap;

    // Register tasks carry their request in the note, unregister tasks in taskInfo, and a task
    // with no request ranks 0. Example: if sTypeMap maps one type to 1 and another to 3, compare
    // returns 1 - 3 = -2, and the first is polled before the second.
    private final static Comparator<Task> sComparator = new Comparator<Task>() {

        public int compare(Task object1, Task object2) {
            RequestInfo info1 = object1.addDownloadTask ? object1.note.mInfo : object1.taskInfo;
            RequestInfo info2 = object2.addDownloadTask ? object2.note.mInfo : object2.taskInfo;
            int type1 = info1 == null ? 0 : sTypeMap.get(info1.mType);
            int type2 = info2 == null ? 0 : sTypeMap.get(info2.mType);
            return type1 - type2;
        }

    };

    // Queued like a registration, so it runs on the worker in priority order. It removes notes
    // matching both notifyID and listener for this one request; interupt also cancels that
    // request's download.
    public void unregister(int notifyID, RequestInfo taskInfo, OnCacheListener cacheHandler, boolean interupt) {
        Task task = new Task(false);
        task.notifyID = notifyID;
        task.taskInfo = taskInfo;
        task.cacheHandler = cacheHandler;
        task.interupt = interupt;
        mTaskQueue.add(task);
        doHandleTask();
    }

    // Removes the listener from every request, whatever notifyID it was registered with, without
    // cancelling downloads.
    public void unregister(OnCacheListener cacheHandler) {
        unregister(REQUEST_ID_IMPOSSIBLE, cacheHandler, false);
    }

    // With taskInfo left null, the worker applies this to all requests.
    public void unregister(int notifyID, OnCacheListener cacheHandler, boolean interupt) {
        Task task = new Task(false);
        task.notifyID = notifyID;
        task.cacheHandler = cacheHandler;
        task.interupt = interupt;
        mTaskQueue.add(task);
        doHandleTask();
    }

    // Removes only the matching note; other listeners of info keep theirs.
    private void _unregister(int notifyID, RequestInfo info, OnCacheListener listener, boolean interupt) {
        if (info == null || listener == null) {
            throw new IllegalArgumentException();
        }
        synchronized (this) {
            _cleanTask(info, interupt);
            HashSet<CacheNote> caches = mCacheNotes.get(info);
            if (caches != null && caches.size() > 0) {
                Iterator<CacheNote> iter = caches.iterator();
                CacheNote cacheNote = null;
                while (iter.hasNext()) {
                    cacheNote = iter.next();
                    if (cacheNote.mNotifyID == notifyID && cacheNote.mCacheListener.equals(listener)) {
                        iter.remove();
                    }
                }
            }
        }
    }

    // Scans every request; notifyID REQUEST_ID_IMPOSSIBLE matches any id. Each removed note
    // triggers _cleanTask, which drops the request's set once it is empty and, with interupt,
    // cancels its download even if other listeners remain.
    private void _unregister(int notifyID, OnCacheListener cacheHandler, boolean interupt) {
        if (cacheHandler == null) {
            throw new IllegalArgumentException();
        }
        synchronized (this) {
            Set<Map.Entry<RequestInfo, HashSet<CacheNote>>> entrySet = mCacheNotes.entrySet();
            for (Map.Entry<RequestInfo, HashSet<CacheNote>> entry : entrySet) {
                RequestInfo key = entry.getKey();
                HashSet<CacheNote> caches = mCacheNotes.get(key);
                if (caches != null && caches.size() > 0) {
                    Iterator<CacheNote> iter = caches.iterator();
                    CacheNote cacheNote = null;
                    while (iter.hasNext()) {
                        cacheNote = iter.next();
                        if (cacheNote == null || cacheNote.mCacheListener == null) {
                            continue;
                        }
                        if (notifyID == REQUEST_ID_IMPOSSIBLE || cacheNote.mNotifyID == notifyID) {
                            if (cacheNote.mCacheListener.equals(cacheHandler)) {
                                iter.remove();
                                _cleanTask(key, interupt);
                            }
                        }
                    }
                }
            }
        }
    }

    // Used when results are fanned out: drops all listeners of the request, and cancels and
    // removes the download only when interupt is true.
    private void _unregister(RequestInfo info, boolean interupt) {
        if (interupt) {
            DownloadTask task = mTasks.get(info);
            if (task != null) {
                task.cancel();
                mTasks.remove(info);
            }
        }
        mCacheNotes.remove(info);
    }

    // The note set is dropped only once no listener is left in it.
    private void _cleanTask(RequestInfo info, boolean interupt) {
        // Cancelling does not depend on how many listeners remain in the set.
        DownloadTask task = mTasks.get(info);
        if (task != null && interupt) {
            task.cancel();
            mTasks.remove(info);
        }
        HashSet<CacheNote> caches = mCacheNotes.get(info);
        if (caches != null && caches.isEmpty()) {
            mCacheNotes.remove(info);
        }
    }

    // Lazy start on the first queued task; later calls find the thread already set and do nothing.
    private void doHandleTask() {
        synchronized (this) {
            if (mWorkerThread == null) {
                mWorkerThread = new WorkerThread();
                mWorkerThread.start();
            }
        }
    }

    // Drains the queue forever and sleeps 100 ms whenever it is empty; it never exits, and any
    // instance other than mWorkerThread throws on its first loop.
    class WorkerThread extends Thread {

        @Override
        public void run() {
            while (true) {
                Task task = null;
                synchronized (CacheManager.this) {
                    if (mWorkerThread != this)
                        throw new
                                IllegalStateException(
                                "multiple WorkerThreads in CacheManager");
                }
                // Only this thread polls, so the queue cannot empty between isEmpty and poll.
                if (!mTaskQueue.isEmpty()) {
                    task = mTaskQueue.poll();
                    if (task.addDownloadTask) { //下载
                        RequestInfo info = task.note.mInfo;
                        // With mUseCache off, the cache file is skipped and a download always
                        // starts.
                        if (!info.mUseCache) {
                            makeDownloadTask(task.note);
                        } else {
                            File cacheFile = CacheFiles.getCacheFile(mContext, CacheManager.this, info);
                            if (cacheFile != null && cacheFile.exists()) {
                                if (info.mParams == null) {
                                    LQLog.logD("LiquCache", "find the cache file. url: " + info.mUri + ", params: []");
                                } else {
                                    LQLog.logD("LiquCache", "find the cache file. url: " + info.mUri + ", params: [" + StringUtil.join(info.mParams, ",") + "]");
                                }
                                makeCallBack(task.note, Uri.fromFile(cacheFile));
                            } else {
                                makeDownloadTask(task.note);
                            }
                        }
                    } else {
                        if (task.taskInfo == null) {
                            _unregister(task.notifyID, task.cacheHandler, task.interupt);
                        } else {
                            _unregister(task.notifyID, task.taskInfo, task.cacheHandler, task.interupt);
                        }
                    }
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    // Either a registration (addDownloadTask true, note set) or an unregistration (notifyID,
    // taskInfo, cacheHandler and interupt set); the flag is fixed at construction.
    class Task {
        final boolean addDownloadTask;
        int notifyID;
        RequestInfo taskInfo;
        OnCacheListener cacheHandler;
        boolean interupt;
        CacheNote note;

        private Task(boolean addDownloadTask) {
            this.addDownloadTask = addDownloadTask;
        }

        /**
         * Equality uses only notifyID and taskInfo, ignoring listener, note and kind.
         */
        @Override
        public boolean equals(Object o) {
            Task task = (Task) o;
            if (notifyID != task.notifyID) return false;
            if (!taskInfo.equals(task.taskInfo)) return false;
            return true;
        }
    }

    // Adds the note to the request's listener set and reuses the request's DownloadTask if one
    // exists, so concurrent registrations for one request share a single download; start is called
    // on every registration.
    void makeDownloadTask(CacheNote note) {

        RequestInfo info = note.mInfo;

        // The same lock as _makeCallBacks, so a note is never added to a set already taken out to
        // be notified.
        synchronized (this) {
            HashSet<CacheNote> caches = mCacheNotes.get(info);
            if (caches == null) {
                caches = new HashSet<CacheNote>();
                mCacheNotes.put(info, caches);
            }
            caches.add(note);
            DownloadTask task = mTasks.get(info);
            if (task == null) {
                task = new DownloadTask(mContext, this, info);
                mTasks.put(info, task);
            }
            task.start();
        }
    }

    // Created lazily under the class lock in getInstance.
    private static CacheManager INSTANCE;

    /**
     * CacheManager的获取方法
     *
     * @param context 应用的context
     * @return CacheManager对象
     */
    public static CacheManager getInstance(Context context) {
        // Keeps the application context, so a caller's Activity is not held; contexts passed after
        // the first call are ignored.
        synchronized (CacheManager.class) {
            if (INSTANCE == null)
                INSTANCE = new CacheManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    // A null file gives a null result, reported to every listener as an unable-parse failure.
    void onDownloadFailed(RequestInfo info) {
        makeCallBacks(info, null, null);
    }

    // Passes the exception through unchanged, skipping translation and caching.
    void onDownloadFailed(RequestInfo info, CacheException ce) {
        _makeCallBacks(info, null, ce);
    }

    // Translates and caches the file, then answers every listener of the request.
    void onDownloadSuccess(RequestInfo info, File downloadFile) {
        makeCallBacks(info, downloadFile, null);
    }

    // For results already held as text: api content is validated, but nothing is written to the
    // cache; null content reaches listeners as an unable-parse failure.
    void onDownloadSuccess(RequestInfo info, String content) {
        Object mResult = content;
        if (info == null) {
            return;
        } else if (content != null&&info.mType == ResType.api) { //content可能为null
            try {
                Helpers.checkResponse(content);
            } catch (CacheException ce) {
                mResult = ce;
                LQLog.logW("LiquCache", ce.toString(), ce);
            }
        }
        _makeCallBacks(info, null, mResult);
    }

    // Besides the indexed entries for key and groupCode, deletes the whole app cache directory and
    // the default download folder.
    public void cleanCache(String key, String[] groupCode) {
        CacheFiles.removeCache(mContext, key, groupCode);
        FileUtil.deleteFile(mContext.getCacheDir());
        FileUtil.deleteFile(new File(CacheConstants.DEFAULT_DL_SUBDIR));
    }

    void cleanExpiredCache() {
        CacheFiles.removeExpiredEntries(mContext);
    }

    // Must be set before any download or cache hit is answered, since makeCallBacks calls it
    // without a check.
    public void setDataTranslator(IDataTranslator dataTranslator) {
        this.mDataTranslator = dataTranslator;
    }

    public void setUrlTranslator(IUrlTranslator urlTranslator) {
        this.mUrlTranslator = urlTranslator;
    }

    IUrlTranslator getUrlTranslator() {
        return mUrlTranslator;
    }

}
