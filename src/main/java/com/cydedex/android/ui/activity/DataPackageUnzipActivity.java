/*
 * Unpacks a data package archive onto external storage, shows percent progress, and then installs
 * or records the APK it holds. onCreate reads the archive path and optional package name from the
 * intent, and when the path is missing or external storage is not mounted it shows a toast, sends
 * a local failure broadcast and finishes. setupData runs an AsyncTask whose doInBackground counts
 * the entries with ZipFile, then streams them out with ZipInputStream and publishes one progress
 * step per entry. onPostExecute either reports failure or passes the first APK to installApk. The
 * volatile mAbort flag is set by the cancel button on the UI thread and read by the worker between
 * entries and by onPostExecute, so a cancelled run neither installs nor shows a result toast.
 */
package com.cydedex.android.ui.activity;

import android.content.Intent;
import android.liqu.market.model.App;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.FileUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;
import android.liqucn.util.codec.MD5;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydedex.android.R;
import com.cydedex.android.provider.PackageInfos;
import com.cydedex.android.provider.PackageState;
import com.cydedex.android.ui.util.AnalysisUtil;
import com.cydedex.android.util.GlobalUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class DataPackageUnzipActivity extends BaseActivity {
    /**
     * Keys for the intent extras read in onCreate: the archive's file path, and the package name
     * used to look up its PackageInfos record.
     */
    public static final String EXTRA_PATH = "extra_path";
    public static final String EXTRA_PACKAGE_NAME = "extra_package_name";
    private String mPath;
    /**
     * Volatile because the UI thread writes it and the AsyncTask's worker thread reads it.
     */
    private volatile boolean mAbort;
    private TextView mProgressTextView;
    /**
     * Stays null when no package name was passed; then no analysis events are sent and no state is
     * committed.
     */
    private PackageInfos mPackageInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_package_unzip);
        
        mPath = getIntent().getStringExtra(EXTRA_PATH);
        String packageName = getIntent().getStringExtra(EXTRA_PACKAGE_NAME);
        if (StringUtil.isNotEmpty(packageName)) {
            mPackageInfos = PackageInfos.getPackageInfo(getContentResolver(), packageName);
        }

        if (mPath == null || !GlobalUtil.isExternalMediaMounted()) {
            GlobalUtil.shortToast(this, R.string.toast_data_package_non_sdcard);
            sendInstallFailureBroadcast();
            finish();
        } else {
            mAbort = false;
            setupViews();
            setupData();
        }
    }

    /**
     * Back presses are ignored, so from inside the screen it can only be left through the cancel
     * button or when the task finishes.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.default_background);
    }

    @Override
    protected void setupViews() {
        TextView title = findViewById(R.id.dialog_title);
        title.setText(R.string.dialog_data_package_unzip_title);

        mProgressTextView = findViewById(R.id.progress_text);
        mProgressTextView.setText("0%");
        
        Button button = findViewById(R.id.button1);
        button.setText(R.string.btn_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The worker checks this only before each entry, so an entry that is already being
                // copied is written in full before the loop stops.
                mAbort = true;
                finish();
            }
        });
    }

    @Override
    protected void setupData() {
        // Progress values are running entry counts; the result is the extracted APK file, or null
        // on failure.
        new AsyncTask<Void, Integer, File>() {
            // Total entry count from ZipFile.size(), used as the denominator in onProgressUpdate.
            private int mSize;
            @Override
            protected File doInBackground(Void... params) {
                ZipFile zipFile;
                File apk = null;
                try {
                    // ZipFile is opened only to get the entry count; unzip reads the same path a
                    // second time through ZipInputStream to do the extraction.
                    zipFile = new ZipFile(mPath);
                    mSize = zipFile.size();
                    apk = unzip(new File(mPath), Environment.getExternalStorageDirectory());
                    zipFile.close();
                } catch (IOException e) {
                    // Reached only when opening, sizing or closing the ZipFile throws, because
                    // unzip catches its own errors and returns null. apk is then still null, so
                    // onPostExecute reports code 1030 as well as the 1031 sent here.
                    LQLog.logE(DataPackageUnzipActivity.this, e.toString(), e);
                    
                    if (mPackageInfos != null) {
                        Map<String, String> extra = new HashMap<String, String>();
                        File file = new File(mPath);
                        extra.put("size", Long.toString(file.length()));
                        try {
                            // A failed MD5 is ignored so the report still goes out, with the size
                            // alone.
                            extra.put("md5", MD5.getFileMD5(file));
                        } catch (Exception ignored) {
                        }
                        
                        AnalysisUtil.analysis(mPackageInfos.getPackageName(), mPackageInfos.getDownloadUri(), 
                                1031, extra);
                    }
                }
                return apk;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Integer division truncates: after 3 of 8 entries, 3 * 100 / 8 gives 37%.
                int percent = values[0] * 100 / mSize;
                mProgressTextView.setText(percent + "%");
            }

            @Override
            protected void onPostExecute(File apk) {
                // On cancel the button has already called finish(), so nothing is left to do here.
                if (mAbort) return;
                
                // Null covers a ZipFile failure, an entry that could not be read or written, and
                // an archive with no .apk entry; all of these get the same invalid-APK toast.
                if (apk == null) {
                    if (mPackageInfos != null) {
                        AnalysisUtil.analysis(mPackageInfos.getPackageName(), mPackageInfos.getDownloadUri(),
                                1030, null);
                    }
                    GlobalUtil.shortToast(DataPackageUnzipActivity.this, R.string.toast_apk_invalid);
                    finish();
                } else {
                    GlobalUtil.shortToast(DataPackageUnzipActivity.this,
                            R.string.toast_data_package_unzip_success);
                    installApk(apk);
                }
            }

            private void installApk(File apk) {
                App app = ApkUtil.getApkFileInfo(DataPackageUnzipActivity.this, apk);
                if (app != null) {
                    // e.g. an archive APK with version code 120 against an installed 110 starts
                    // the system installer; with 110 against 110 it does not.
                    int versionCode = ApkUtil.getVersionCode(DataPackageUnzipActivity.this,
                            app.mPackageName);
                    // The system installer is started only when the archive holds a newer version
                    // than the one installed. Otherwise the package is recorded as installed,
                    // because its data has been unpacked. An APK that cannot be read records nothing.
                    if (app.mVersionCode > versionCode) {
                        GlobalUtil.startAppInstall(DataPackageUnzipActivity.this, apk);
                        finish();
                        return;
                    }
                }
                if (app != null && mPackageInfos != null) {
                    mPackageInfos.setState(PackageState.INSTALLED);
                    mPackageInfos.commitChange(getContentResolver());
                }
                finish();
            }

            // Returns the first .apk entry written, or null on cancel, when none was found, or when
            // an entry could not be read or written, since the package is then incomplete.
            public File unzip(File zipFile, File outDir) {
                ZipInputStream inZip = null;
                ZipEntry zipEntry;
                String szName;
                File apk = null;
                try {
                    // count goes up for every entry, skipped ones included, so the percent moves
                    // toward mSize entry by entry.
                    inZip = new ZipInputStream(new FileInputStream(zipFile));
                    int count = 0;
                    while (true) {
                        zipEntry = inZip.getNextEntry();
                        if (zipEntry == null)
                            break;

                        szName = zipEntry.getName();
                        
                        // Files extracted before the cancel stay on disk; returning null leaves
                        // the handling to onPostExecute, which returns early because mAbort is
                        // set.
                        if (mAbort) {
                            try {
                                if (inZip != null)
                                    inZip.close();
                            } catch (IOException e) {
                            }
                            return null;
                        }

                        LQLog.logD("unzip " + szName + " for " + zipFile.getAbsolutePath());

                        // Get the path of the file
                        File file = new File(outDir, szName);
                        // skip entries that would land outside the target directory
                        if (!file.getCanonicalPath().startsWith(outDir.getCanonicalPath() + File.separator)) {
                            publishProgress(++count);
                            continue;
                        }
                        if (zipEntry.isDirectory()) {
                            // if it is a folder, create one
                            file.mkdirs();
                        } else {
                            // remember the first apk in the package
                            if (apk == null && FileUtil.getFileSubfix(file.getAbsolutePath()).equals(".apk")) {
                                apk = file;
                            }
                            
                            // the parent folder may not be listed as an entry of its own
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }

                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(file);
                                // read returns -1 at the end of the current entry, not of the
                                // whole archive, so this loop copies exactly one entry.
                                byte[] buffer = new byte[1024];
                                int len;

                                while ((len = inZip.read(buffer)) != -1) {
                                    out.write(buffer, 0, len);
                                }
                            } catch (Exception e) {
                                LQLog.logE(e.toString(), e);
                                // Files written before the failing entry remain on disk; the
                                // finally blocks still close both streams.
                                return null;
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }

                        publishProgress(++count);
                    }
                } catch (Exception e) {
                    LQLog.logE(e.toString(), e);
                    return null;
                } finally {
                    try {
                        if (inZip != null)
                            inZip.close();
                    } catch (IOException e) {
                    }
                }
                // Null when the archive had no .apk entry, even though every other entry was
                // extracted.
                return apk;
            }
        }.execute();
    }

    private void sendInstallFailureBroadcast() {
        // LocalBroadcastManager delivers only to receivers registered through it inside this app's
        // process.
        Intent intent = new Intent("liqu.intent.action.APK_PACKAGE_INSTALL_FAIL");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
