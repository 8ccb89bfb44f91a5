/*
 * Binds each row of the update or ignore list. A row shows its icon, installed and new version,
 * and full size, struck through beside a patch size when a patch exists. It also has an update
 * button driven by the package's download state and an ignore toggle. bind reads the package state
 * and ignore status once and captures them in the click listeners. Ignoring or unignoring writes
 * the database, updates the adapter's map plus Helper's shared map and lists, drops the row, then
 * recomputes and broadcasts the update count. Starting an update goes through Helper.downloadApp,
 * whose callback marks the app requested and refreshes on the main thread.
 */
package com.cydedex.android.ui.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.model.IgnoreUpdate;
import android.liqu.market.model.Patch;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.StringUtil;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.R;
import com.cydedex.android.Settings;
import com.cydedex.android.cache.ImageCache;
import com.cydedex.android.database.DatabaseHelper;
import com.cydedex.android.download.DownloadManager;
import com.cydedex.android.provider.PackageInfos;
import com.cydedex.android.provider.PackageState;
import com.cydedex.android.ui.util.Helper;
import com.cydedex.android.util.GlobalUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 更新列表 / 忽略列表的行：版本、大小 (有增量包时显示增量包大小)、更新按钮 (随下载状态变化)、忽略 / 取消忽略
 */
public class NewUpdateAdapter extends BaseAdapter<IItem> {

    /**
     * Supplied by the caller and passed to every icon request, so any refresh after a load depends
     * on that listener.
     */
    private ImageCache.OnIconLoadCompleteListener mIconListener;
    /**
     * Maps package name to ignore record. A null map shows every row as not ignored, while ignore
     * and unignore write to it directly.
     */
    private Map<String, IgnoreUpdate> mIgnoreMap;
    private Drawable mDefaultIcon;
    /**
     * Bound to the main looper so download callbacks can refresh the list whatever thread they
     * arrive on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public NewUpdateAdapter(Context context, List<IItem> items, ImageCache.OnIconLoadCompleteListener listener,
            Map<String, IgnoreUpdate> ignoreMap) {
        super(context, items);
        mIconListener = listener;
        mIgnoreMap = ignoreMap;
        mDefaultIcon = context.getResources().getDrawable(R.drawable.ic_icon_default);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.update_item, parent, false);
            holder = new ViewHolder();
            holder.mIcon = convertView.findViewById(R.id.icon);
            holder.mTitle = convertView.findViewById(R.id.title);
            holder.mVersion = convertView.findViewById(R.id.version);
            holder.mSize = convertView.findViewById(R.id.size);
            holder.mPatchSize = convertView.findViewById(R.id.patch_size);
            holder.mUpdateButton = convertView.findViewById(R.id.update_button);
            holder.mIgnoreButton = convertView.findViewById(R.id.ignore_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bind(holder, (App) getItem(position));
        return convertView;
    }

    private void bind(ViewHolder holder, final App app) {
        Drawable icon = null;
        if (Settings.getInstance(getContext()).isShowImage()) {
            // Unlike the download list, the last argument here is true on every bind.
            icon = ImageCache.get(getContext(), app.mIconUrl, mIconListener, true);
        }
        holder.mIcon.setImageDrawable(icon != null ? icon : mDefaultIcon);
        holder.mTitle.setText(app.mName);

        // Null when the package is not installed, in which case the row shows just the new version
        // name.
        String oldVersion = getInstalledVersionName(app.mPackageName);
        if (StringUtil.isEmpty(oldVersion)) {
            holder.mVersion.setText(app.mVersionName);
        } else {
            holder.mVersion.setText(getContext().getString(R.string.manage_update_version, oldVersion,
                    app.mVersionName));
        }

        holder.mSize.setText(app.mSizeText);
        // A patch known to the application switches the size display: the full size is struck
        // through and the patch size is shown next to it.
        Patch patch = MarketApplication.getInstance().getPatch(app.mPackageName);
        if (patch != null) {
            holder.mSize.setPaintFlags(holder.mSize.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.mPatchSize.setText(getContext().getString(R.string.manage_update_patch_size, patch.mSizeText));
            holder.mPatchSize.setVisibility(View.VISIBLE);
        } else {
            // The strike-through flag is cleared explicitly because a recycled row may still carry
            // it from a patched app.
            holder.mSize.setPaintFlags(holder.mSize.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.mPatchSize.setVisibility(View.GONE);
        }

        // State is read once here. The listener below captures both info and state, so a click
        // uses these values until the row is bound again.
        final PackageInfos info = PackageInfos.getPackageInfo(getContext().getContentResolver(), app.mPackageName);
        final PackageState state = info == null ? null : info.getState();
        setupUpdateButton(holder.mUpdateButton, app, state);
        holder.mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpdateClick(app, info, state);
            }
        });

        // The ignore status is also fixed at bind time, and the toggle acts on this captured
        // value.
        final boolean ignored = mIgnoreMap != null && mIgnoreMap.containsKey(app.mPackageName);
        holder.mIgnoreButton.setText(ignored ? R.string.manage_update_btn_unignore : R.string.manage_update_btn_ignore);
        holder.mIgnoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ignored) {
                    unignore(app);
                } else {
                    ignore(app);
                }
            }
        });
    }

    private void setupUpdateButton(Button button, App app, PackageState state) {
        int text;
        int background = R.drawable.list_btn_normal;
        int textColor = R.color.default_background;
        // Waiting and downloading use the cancel style, and ready-to-install states use the import
        // background. Every other state keeps the normal style set above.
        if (state == PackageState.INSTALL_WAIT || state == PackageState.UPDATE_WAIT) {
            text = R.string.manage_update_btn_wait;
            background = R.drawable.list_btn_cancel;
            textColor = R.color.list_btn_cancel_text;
        } else if (state == PackageState.INSTALL_DOWNLOADING || state == PackageState.UPDATE_DOWNLOADING) {
            text = R.string.manage_update_btn_pause;
            background = R.drawable.list_btn_cancel;
            textColor = R.color.list_btn_cancel_text;
        } else if (state == PackageState.INSTALL_DOWNLOADING_PAUSED
                || state == PackageState.UPDATE_DOWNLOADING_PAUSED) {
            text = R.string.manage_update_btn_resume;
        } else if (state == PackageState.DOWNLOAD_FAILED) {
            text = R.string.manage_update_btn_retry;
        } else if (state == PackageState.INSTALL_DOWNLOADED || state == PackageState.UPDATE_DOWNLOADED
                || state == PackageState.INSTALLING || state == PackageState.UPDATING) {
            text = R.string.manage_update_btn_install;
            background = R.drawable.list_btn_import;
        } else if (app.isUpdate) {
            // 已请求下载, 还没有状态记录 (例如没有网络): 再点一次重新加入下载
            text = R.string.manage_update_btn_wait;
        } else {
            // No state record and no earlier request, so the button offers a fresh update.
            text = R.string.manage_update_btn_update;
        }
        button.setText(text);
        button.setBackgroundResource(background);
        button.setTextColor(getContext().getResources().getColor(textColor));
    }

    /**
     * Follows setupUpdateButton branch by branch so each click performs the action its label
     * names.
     */
    private void onUpdateClick(App app, PackageInfos info, PackageState state) {
        DownloadManager manager = DownloadManager.getInstance(getContext());
        if (state == PackageState.INSTALL_WAIT || state == PackageState.UPDATE_WAIT
                || state == PackageState.INSTALL_DOWNLOADING || state == PackageState.UPDATE_DOWNLOADING) {
            // A non-null state means info was non-null when bound, so getDownloadId has a record
            // behind it.
            manager.pause(info.getDownloadId());
        } else if (state == PackageState.INSTALL_DOWNLOADING_PAUSED
                || state == PackageState.UPDATE_DOWNLOADING_PAUSED || state == PackageState.DOWNLOAD_FAILED) {
            manager.resume(info.getDownloadId());
        } else if (state == PackageState.INSTALL_DOWNLOADED || state == PackageState.UPDATE_DOWNLOADED
                || state == PackageState.INSTALLING || state == PackageState.UPDATING) {
            // Downloaded or installing states install from the finished file when the download
            // manager still has it, and download again otherwise.
            String localFile = getDownloadedFile(info.getDownloadId());
            if (localFile != null) {
                GlobalUtil.startAppInstall(getContext(), new File(localFile));
            } else {
                startUpdate(app);
            }
        } else if (state != PackageState.UNINSTALLING) {
            startUpdate(app);
        }
    }

    /**
     * 与一键更新相同: 有增量包时下载增量包 (类型 2), 否则下载完整 APK (类型 0)
     */
    private void startUpdate(final App app) {
        Helper.downloadApp(getContext(), app, true, new Helper.OnDownloadFileListener() {
                    @Override
                    public void onDownload(long downloadId, int errorCode) {
                        // Marks the app as requested so setupUpdateButton shows the waiting label
                        // until a state record appears; this happens whatever errorCode is.
                        app.isUpdate = true;
                        // notifyDataSetChanged has to run on the main thread, so the refresh is
                        // posted to the main looper instead of running in the callback.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                });
    }

    /** 已完成的下载文件, 没有时为 null */
    private String getDownloadedFile(long downloadId) {
        // A negative id has no record behind it, so the query is skipped.
        if (downloadId < 0) {
            return null;
        }
        Cursor c = DownloadManager.getInstance(getContext()).query(
                new DownloadManager.Query().setFilterById(downloadId), null);
        try {
            // Returns the local file only for a record that exists and finished successfully; any
            // other status yields null.
            if (c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    == DownloadManager.STATUS_SUCCESSFUL) {
                return c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILE));
            }
            return null;
        } finally {
            // Closed in finally so the cursor is released on every return path.
            c.close();
        }
    }

    private void ignore(App app) {
        IgnoreUpdate ignore = new IgnoreUpdate();
        ignore.mPackageName = app.mPackageName;
        ignore.mVersionCode = app.mVersionCode;
        ignore.mVersionName = app.mVersionName;
        new DatabaseHelper(getContext()).addToIgnore(ignore);

        // Both maps are updated. The identity check skips the second write when this adapter was
        // given Helper's shared map itself.
        mIgnoreMap.put(app.mPackageName, ignore);
        if (Helper.ignoreMap != mIgnoreMap) {
            Helper.ignoreMap.put(app.mPackageName, ignore);
        }
        // Moves the app into the shared ignore list so both list pages see the change.
        moveApp(Helper.updateList, Helper.ignoreList, app);
        onListChanged(app);
    }

    private void unignore(App app) {
        new DatabaseHelper(getContext()).removeFromIgnore(app.mPackageName);

        // Mirrors ignore: removes from the database, this map and the shared map, then moves the
        // app back to the update list.
        mIgnoreMap.remove(app.mPackageName);
        if (Helper.ignoreMap != mIgnoreMap) {
            Helper.ignoreMap.remove(app.mPackageName);
        }
        moveApp(Helper.ignoreList, Helper.updateList, app);
        onListChanged(app);
    }

    /**
     * Removes every entry with the same package name from the source, not just this object, then
     * appends the app to the end of the target.
     */
    private void moveApp(List<IItem> from, List<IItem> to, App app) {
        for (Iterator<IItem> it = from.iterator(); it.hasNext();) {
            if (StringUtil.equals(((App) it.next()).mPackageName, app.mPackageName)) {
                it.remove();
            }
        }
        to.add(app);
    }

    /**
     * 行立即从本列表去掉; 更新数量与 MainActivity 的算法相同 (忽略的正是这个版本时不计),
     * 广播后两个列表页都会重新 setData
     */
    private void onListChanged(App app) {
        // The row leaves this adapter's own list right away, before any broadcast arrives.
        mItems.remove(app);
        notifyDataSetChanged();

        // The count starts from all pending updates and adds ignored apps whose ignore record is
        // missing or names another version code. E.g. 3 updates plus ignored apps at versions 5
        // and 7, with records for 5 and 6, gives 3 + 1 = 4.
        int count = Helper.updateList.size();
        for (IItem item : Helper.ignoreList) {
            App ignoredApp = (App) item;
            IgnoreUpdate ignore = Helper.ignoreMap.get(ignoredApp.mPackageName);
            if (ignore == null || ignore.mVersionCode != ignoredApp.mVersionCode) {
                count++;
            }
        }
        // The shared count is stored before broadcasting so receivers that read Helper see the
        // same number.
        Helper.updateNum = count;
        Helper.sendUpdateNumChangeBroadcast(LocalBroadcastManager.getInstance(getContext()), count);
    }

    /**
     * Asks the package manager for the installed version name; a package that is not installed
     * yields null.
     */
    private String getInstalledVersionName(String packageName) {
        try {
            return getContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Child views are looked up once per inflated row and kept as its tag.
     */
    private static class ViewHolder {
        ImageView mIcon;
        TextView mTitle;
        TextView mVersion;
        TextView mSize;
        TextView mPatchSize;
        Button mUpdateButton;
        Button mIgnoreButton;
    }
}
