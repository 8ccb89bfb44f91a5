// Stand-in for the maker's shared market library: installed-package and APK-file facts read
// through PackageManager.
package android.liqu.market.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.liqu.market.model.App;
import android.liqucn.util.FileUtil;
import android.liqucn.util.codec.MD5;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Static helpers in this stub that read package facts through PackageManager: version code and
 * name, manifest meta-data, label, and App objects built from installed packages or an APK file,
 * optionally with the MD5 of the first signature. getSignatures instead opens the APK as a
 * verified JAR, reads each non-META-INF entry fully and hashes the first certificate found. A
 * package that is not installed gives null, or -1 for a version code, instead of an exception.
 */
public final class ApkUtil {

    private ApkUtil() {
    }

    /** This app's own versionCode. */
    public static int getVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName());
    }

    /** The installed package's versionCode, or -1 when it is not installed. */
    public static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** This app's own versionName. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** A meta-data value of this app's manifest, or null. */
    public static Object getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The flags: includeSystem keeps system apps, includeDisabled keeps disabled apps,
     * withSignatures fills App.mSignatures. Returns null when the package is not installed or is
     * left out by the flags.
     */
    public static App getInstalledApp(Context context, String packageName, boolean includeSystem,
            boolean includeDisabled, boolean withSignatures) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(packageName, withSignatures ? PackageManager.GET_SIGNATURES : 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (!accept(info, includeSystem, includeDisabled)) {
            return null;
        }
        return toApp(pm, info, withSignatures);
    }

    /** Flags as for getInstalledApp. The list is a new ArrayList the caller may change. */
    public static List<App> getInstalledAppList(Context context, boolean includeSystem,
            boolean includeDisabled, boolean withSignatures) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(
                withSignatures ? PackageManager.GET_SIGNATURES : 0);
        List<App> list = new ArrayList<App>();
        for (PackageInfo info : packages) {
            if (accept(info, includeSystem, includeDisabled)) {
                list.add(toApp(pm, info, withSignatures));
            }
        }
        return list;
    }

    /** The installed app's label, or null when it is not installed. */
    public static String getInstalledAppName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return String.valueOf(info.loadLabel(pm));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Package facts of an APK file, or null when it cannot be parsed. */
    public static App getApkFileInfo(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        String path = apk.getAbsolutePath();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null) {
            return null;
        }
        if (info.applicationInfo != null) {
            info.applicationInfo.sourceDir = path;
            info.applicationInfo.publicSourceDir = path;
        }
        return toApp(pm, info, false);
    }

    /**
     * MD5 hex of the first signing certificate of the APK at apkPath (the bytes
     * Signature.toByteArray() gives), or null when the APK is not signed.
     */
    public static String getSignatures(String apkPath) throws IOException, GeneralSecurityException {
        JarFile jarFile = new JarFile(apkPath, true);
        try {
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // 证书只有在条目读完后才可取得
                InputStream in = jarFile.getInputStream(entry);
                try {
                    while (in.read(buffer) != -1) {
                    }
                } finally {
                    in.close();
                }
                Certificate[] certs = entry.getCertificates();
                if (certs != null && certs.length > 0) {
                    return MD5.md5Hex(certs[0].getEncoded());
                }
            }
            return null;
        } finally {
            jarFile.close();
        }
    }

    public static boolean isSystemApp(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private static boolean accept(PackageInfo info, boolean includeSystem, boolean includeDisabled) {
        ApplicationInfo appInfo = info.applicationInfo;
        if (appInfo == null) {
            return false;
        }
        if (!includeSystem && isSystemApp(appInfo)) {
            return false;
        }
        return includeDisabled || appInfo.enabled;
    }

    private static App toApp(PackageManager pm, PackageInfo info, boolean withSignatures) {
        App app = new App();
        app.mPackageName = info.packageName;
        app.mVersionCode = info.versionCode;
        app.mVersionName = info.versionName;
        app.mDate = info.firstInstallTime;
        ApplicationInfo appInfo = info.applicationInfo;
        if (appInfo != null) {
            app.mName = String.valueOf(appInfo.loadLabel(pm));
            app.mFilePath = appInfo.sourceDir;
            if (appInfo.sourceDir != null) {
                app.mSize = new File(appInfo.sourceDir).length();
            }
        }
        app.mSizeText = FileUtil.formatFileSize(app.mSize);
        if (withSignatures && info.signatures != null && info.signatures.length > 0) {
            Signature signature = info.signatures[0];
            app.mSignatures = MD5.md5Hex(signature.toByteArray());
        }
        return app;
    }
}
