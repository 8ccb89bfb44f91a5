/*
 * Lists download records in two sections, chosen by whether each record has finished. Each row is
 * bound to its icon, title, progress bar, status text and an action button whose label follows the
 * download status. Rows reuse a view holder, and bind sets every view and rebinds both click
 * listeners each time. Action and delete clicks become calls on the download manager, the
 * installer, or the package record that owns the download. Icon loads report to one shared
 * listener that refreshes the list on success, and a set of requested URLs stops frequent progress
 * redraws from asking again.
 */
package com.cydedex.android.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqu.market.model.IItem;
import android.liqucn.adapter.BaseSectionAdapter;
import android.liqucn.util.FileUtil;
import android.liqucn.util.StringUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.android.R;
import com.cydedex.android.Settings;
import com.cydedex.android.cache.ImageCache;
import com.cydedex.android.download.DownloadManager;
import com.cydedex.android.provider.PackageInfos;
import com.cydedex.android.ui.base.DownloadItem;
import com.cydedex.android.util.GlobalUtil;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 下载管理：分 "下载中" 和 "已完成" 两段，行上有暂停 / 继续 / 安装和删除
 */
public class DownloadAdapter extends BaseSectionAdapter<IItem> {

    /**
     * These section indexes are returned by getSectionForItem and read back by getSectionTitle;
     * any section other than the finished one is titled as running.
     */
    public static final int SECTION_RUNNING = 0;
    public static final int SECTION_FINISHED = 1;

    private Drawable mDefaultIcon;
    /** 列表随进度频繁刷新，每个图标只请求一次 */
    private final Set<String> mRequestedIcons = new HashSet<String>();

    /**
     * Shared by every row's icon request. A successful load redraws the list so rows still showing
     * the default icon pick up the image; a failed load changes nothing.
     */
    private ImageCache.OnIconLoadCompleteListener mIconListener = new ImageCache.OnIconLoadCompleteListener() {
        @Override
        public void onLoadComplete(String url, boolean success, Drawable drawable) {
            if (success) {
                notifyDataSetChanged();
            }
        }
    };

    public DownloadAdapter(Context context, List<IItem> items) {
        super(context, items);
        // Fallback icon for rows whose image is turned off by the setting or not yet loaded.
        mDefaultIcon = context.getResources().getDrawable(R.drawable.ic_icon_default);
    }

    @Override
    protected int getSectionForItem(IItem item) {
        // Only the successful status counts as finished, so every other status, paused and failed
        // included, lands in the running section.
        return ((DownloadItem) item).isFinished() ? SECTION_FINISHED : SECTION_RUNNING;
    }

    @Override
    protected String getSectionTitle(int section) {
        return getContext().getString(section == SECTION_FINISHED ? R.string.manage_download_section_finished
                : R.string.manage_download_section_running);
    }

    @Override
    public View getItemView(int position, IItem item, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a fresh row, so it is inflated and its child views are cached
        // in the tag; otherwise the holder stored earlier is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.download_item, parent, false);
            holder = new ViewHolder();
            holder.mIcon = convertView.findViewById(R.id.icon);
            holder.mTitle = convertView.findViewById(R.id.title);
            holder.mProgressBar = convertView.findViewById(R.id.download_progress);
            holder.mStatus = convertView.findViewById(R.id.download_status);
            holder.mActionButton = convertView.findViewById(R.id.download_action_button);
            holder.mDeleteButton = convertView.findViewById(R.id.download_delete_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The cast assumes every item in the list is a DownloadItem; any other IItem throws here.
        bind(holder, (DownloadItem) item);
        return convertView;
    }

    private void bind(ViewHolder holder, final DownloadItem item) {
        Drawable icon = null;
        if (Settings.getInstance(getContext()).isShowImage()) {
            // Set.add returns true just the first time a URL is added. So the last argument is
            // true on the first bind of each non-null URL and false on later redraws. A null URL
            // passes false without touching the set.
            icon = ImageCache.get(getContext(), item.mIconUrl, mIconListener,
                    item.mIconUrl != null && mRequestedIcons.add(item.mIconUrl));
        }
        holder.mIcon.setImageDrawable(icon != null ? icon : mDefaultIcon);
        holder.mTitle.setText(item.mTitle);

        // Finished rows hide the bar. Other rows show getPercent, which stays 0 while the total
        // size is unknown.
        holder.mProgressBar.setVisibility(item.isFinished() ? View.GONE : View.VISIBLE);
        holder.mProgressBar.setProgress(item.getPercent());
        holder.mStatus.setText(getStatusText(item));

        Button action = holder.mActionButton;
        // Visibility is reset first because a recycled row may have had its button hidden by the
        // data-package branch below.
        action.setVisibility(View.VISIBLE);
        // The branch order matches onActionClick, so the label is the action a click performs:
        // running or queued pauses, paused resumes, failed retries, and finished non-data-package
        // installs.
        if (DownloadManager.isDownloadRunning(item.mStatus) || DownloadManager.isDownloadQueue(item.mStatus)) {
            setupButton(action, R.string.manage_download_btn_pause, R.drawable.list_btn_cancel,
                    R.color.list_btn_cancel_text);
        } else if (DownloadManager.isDownloadPause(item.mStatus)) {
            setupButton(action, R.string.manage_download_btn_resume, R.drawable.list_btn_normal,
                    R.color.default_background);
        } else if (item.mStatus == DownloadManager.STATUS_FAILED) {
            setupButton(action, R.string.manage_download_btn_retry, R.drawable.list_btn_normal,
                    R.color.default_background);
        } else if (item.isFinished() && item.mType != DownloadManager.TYPE_DATA_PACKAGE) {
            setupButton(action, R.string.manage_download_btn_install, R.drawable.list_btn_import,
                    R.color.default_background);
        } else {
            // 数据包下载完成后自动解压，没有安装按钮
            action.setVisibility(View.GONE);
        }
        // Listeners are rebound on every bind so a recycled row acts on the item it now shows, not
        // the one it was first built for.
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClick(item);
            }
        });
        holder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete(item);
            }
        });
    }

    /**
     * Sets label, background and text colour together so no style from an earlier status stays on
     * a recycled button.
     */
    private void setupButton(Button button, int text, int background, int textColor) {
        button.setText(text);
        button.setBackgroundResource(background);
        button.setTextColor(getContext().getResources().getColor(textColor));
    }

    private String getStatusText(DownloadItem item) {
        // With a total of 0 or less the total part is empty, and progress shows just the bytes so
        // far. With a known total, progress reads as current size, " / ", total size.
        String total = item.mTotalBytes > 0 ? FileUtil.formatFileSize(item.mTotalBytes) : "";
        String progress = FileUtil.formatFileSize(item.mCurrentBytes) + (total.length() > 0 ? " / " + total : "");
        // Each listed status gets its own text; any status not listed here falls to the waiting
        // text.
        switch (item.mStatus) {
            case DownloadManager.STATUS_SUCCESSFUL:
                return getContext().getString(R.string.manage_download_status_finished) + "  " + total;
            case DownloadManager.STATUS_RUNNING:
                // Running rows show both sizes and the percent, e.g. 25 when 300 of 1200 bytes are
                // done.
                return progress + "  " + item.getPercent() + "%";
            case DownloadManager.STATUS_PAUSED:
                return getContext().getString(R.string.manage_download_status_paused) + "  " + progress;
            case DownloadManager.STATUS_FAILED:
                return getContext().getString(R.string.manage_download_status_failed);
            default:
                return getContext().getString(R.string.manage_download_status_waiting);
        }
    }

    /**
     * Uses the status captured at the last bind, so a click acts on the state the row last
     * displayed.
     */
    private void onActionClick(DownloadItem item) {
        DownloadManager manager = DownloadManager.getInstance(getContext());
        if (DownloadManager.isDownloadRunning(item.mStatus) || DownloadManager.isDownloadQueue(item.mStatus)) {
            manager.pause(item.mId);
        } else if (DownloadManager.isDownloadPause(item.mStatus) || item.mStatus == DownloadManager.STATUS_FAILED) {
            manager.resume(item.mId);
        } else if (item.isFinished()) {
            // Installs from the record's local file path. The finished check here does not look at
            // the type, but data-package rows have no visible button.
            GlobalUtil.startAppInstall(getContext(), new File(item.mLocalFile));
        }
    }

    /**
     * 有应用状态记录且关联的正是这个下载时由它删除 (同时重置状态)，否则直接删除下载记录和文件
     */
    private void delete(DownloadItem item) {
        // Records without a package name skip the lookup and go straight to the download manager.
        PackageInfos info = StringUtil.isEmpty(item.mPackageName) ? null
                : PackageInfos.getPackageInfo(getContext().getContentResolver(), item.mPackageName);
        // The package record handles the delete only when its download id is this row's id, so a
        // different download of the same package leaves that record's state alone.
        if (info != null && info.getDownloadId() == item.mId) {
            info.deleteDownload(getContext());
        } else {
            DownloadManager.getInstance(getContext()).remove(item.mId);
        }
    }

    /**
     * Child views are looked up once per inflated row and kept as its tag.
     */
    private static class ViewHolder {
        ImageView mIcon;
        TextView mTitle;
        ProgressBar mProgressBar;
        TextView mStatus;
        Button mActionButton;
        Button mDeleteButton;
    }
}
