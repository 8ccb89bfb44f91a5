/*
 * Downloads the package described by an Update into a temporary file on a worker thread, renames
 * it, and then either installs it or shows an update popup. downloadApk starts the download
 * runnable. The runnable streams the URL into a .temp file, recomputes the percentage after each
 * read and posts messages to the handler. The handler runs on the thread that constructed this
 * object, so construction must happen on the UI thread. There it updates the progress views, shows
 * the popup or calls installApk.
 */
package com.cydedex.android.ui.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.liqu.market.model.Update;
import android.liqucn.util.NetworkUtil;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.android.MarketConstants;
import com.cydedex.android.R;
import com.cydedex.android.cache.CacheConstants;
import com.cydedex.android.listener.SetClickable;
import com.cydedex.android.manager.MyActivityManager;
import com.cydedex.android.ui.activity.MainActivity;
import com.cydedex.android.ui.view.UpdatePopwindow;
import com.cydedex.android.util.FileUtils;
import com.cydedex.android.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 更新管理类（下载apk包，启动安装包）
 */
@SuppressLint("HandlerLeak")
public class UpdateManager {

	private Context context;
	/**
	 * Written by the download thread and read by the handler when it updates the views.
	 */
	private int progress = 0;// 下载的进度

	private Update updateInfo;// 更新的包的信息
	/**
	 * Volatile so that a setIntercept call from another thread is seen by the running download
	 * loop.
	 */
	private volatile boolean isInterceptDownload = false;// 是否终止下载
	private SetClickable listener;

	private ProgressBar pb;
	private TextView tvpg;

	private UpdatePopwindow updatePopwindow;

	public UpdateManager(Context context, Update result) {
		this.context = context;
		updateInfo = result;
	}

	/**
	 * Supplies the progress views that the handler's message 0 and 1 cases use; the two-argument
	 * constructor leaves them null.
	 */
	public UpdateManager(Context context, TextView tvpg, ProgressBar pb, Update result,
	                     UpdatePopwindow updatePopwindow) {
		this.context = context;
		this.tvpg = tvpg;
		this.pb = pb;
		updateInfo = result;
		this.updatePopwindow = updatePopwindow;

	}

	/**
	 * 下载
	 */
	public void downloadApk() {
		// On WiFi the download always starts; on other networks it starts only when a progress bar
		// was given, so the two-argument form does nothing off WiFi.
		if (NetworkUtil.getNetworkType(context) == ConnectivityManager.TYPE_WIFI) {
			new Thread(downApkRunnable).start();

		} else {
			if (pb != null) {
				new Thread(downApkRunnable).start();
			}

		}
	}

	private Runnable downApkRunnable = new Runnable() {

		@Override
		public void run() {
			// Gives the worker thread its own Looper; UI work is still posted to the handler.
			Looper.prepare();
			// Without mounted external storage nothing is downloaded and only a notice dialog is
			// shown.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage("当前设备无SD卡，数据无法下载");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// 对话框在界面线程显示
				handler.post(new Runnable() {

					@Override
					public void run() {
						builder.show();
					}
				});
				return;
			}

			try {
				URL url = new URL(updateInfo.mDownloadUrl);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				conn.connect();

				// 获取文件大小
				int apkSize = conn.getContentLength();

				// 获取输入流
				InputStream is = conn.getInputStream();

				// 创建下载目录
				File dlDirPath = new File(CacheConstants.DEFAULT_DL_SUBDIR);
				if (!dlDirPath.exists()) {
					dlDirPath.mkdirs();
				}

				// 给文件命名
				String saveFile = MarketConstants.PATH_ROOT + "/" + context.getString(R.string.app_name) + updateInfo.mVersionCode + ".apk.temp";

				File temp = new File(saveFile);

				FileOutputStream fos = new FileOutputStream(temp);

				// 写入
				byte[] buffer = new byte[1024];

				int count = 0, len;
				// 每次读取1024字节，并记录长度
				do {
					len = is.read(buffer);
					// read returns -1 at end of stream, and max keeps that out of the byte count.
					count += Math.max(len, 0);
					// 计算更新的进度
					progress = (int) ((float) count / apkSize * 100);
					if (pb != null) {
						handler.sendEmptyMessage(1);// 更新进度条
					}
					// At end of stream both streams are closed before the finished file is
					// renamed.
					if (len <= 0) {
						fos.close();
						is.close();
						// 下载完成，去掉临时文件后缀
						if (Helper.renameFile(saveFile, saveFile.substring(0, saveFile.lastIndexOf(".")))) {
							// With progress views, install is triggered only if the package is
							// found and passes the installable check; without them, message 3
							// shows the update popup instead.
							if (pb != null) {
								if (Utils.getInstance(context).FindAllapkFile(context.getString(R.string.app_name) + updateInfo.mVersionCode + ".apk")
										&& Utils.getInstance(context).isApkCanInstall(context, context.getString(R.string.app_name) + updateInfo.mVersionCode + ".apk")) {
									handler.sendEmptyMessage(0);// 下载完成
								}
								return;
							}
							handler.sendEmptyMessage(3);
						}
						return;
					}
					// 写入文件
					fos.write(buffer, 0, len);

				} while (!isInterceptDownload);// 终止下载
				// The flag is tested only after each write, so a cancel stops at the next chunk
				// and leaves the .temp file in place.
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 取消下载线程
	 */
	public void setIntercept(boolean intercept) {
		isInterceptDownload = intercept;
	}

	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that created
	 * this object.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//下载完毕
			case 0:
				// Messages 0 and 1 are sent only when pb is set, so pb and tvpg are used here
				// without null checks.
				pb.setProgress(progress);
				tvpg.setText("100%");
				if (listener != null) {
					listener.setClick(true);
				}
				if (updatePopwindow != null) {
					updatePopwindow.dismiss();
				}
				installApk();
				break;
			//正在下载
			case 1:
				pb.setProgress(progress);
				tvpg.setText(progress + "%");
				break;
			case 3:
				// Requires context to be a MainActivity; the popup is shown centred over its main
				// view.
				updatePopwindow = new UpdatePopwindow((MainActivity) context, updateInfo);
				updatePopwindow.setAttribute();
				updatePopwindow.initView();
				updatePopwindow.showAtLocation((android.view.View) ((MainActivity) context).findViewById(R.id.main), Gravity.CENTER, 0, 0);
				break;
			}
		}
	};

	public void setOnClick(SetClickable listener) {
		this.listener = listener;
	}

	private void installApk() {

		File apkfile = new File(MarketConstants.PATH_ROOT + "/" + context.getString(R.string.app_name) + updateInfo.mVersionCode + ".apk");

		if (!apkfile.exists()) {
			return;
		}
		// The package is launched through whichever activity is current; if there is none it is
		// not launched, but other apk files are still cleared.
		Activity topActivity = MyActivityManager.getInstance().getCurrentActivity();
		if (topActivity != null) {
			FileUtils.install(topActivity, apkfile);
		}
		deleteApkFiles(MarketConstants.PATH_ROOT, ".apk");
	}

	public void deleteApkFiles(String path, final String zhui) {
		File f = new File(path);
		File[] fs = f.listFiles();
		for (File file : fs) {
			// Deletes files with the given suffix unless their name contains the app name plus the
			// current version code, so the package just downloaded is kept.
			if (file.isFile() && file.getName().endsWith(zhui) && !file.getName().contains(context.getString(R.string.app_name) + updateInfo.mVersionCode)) {
				file.delete();
			}
		}
	}

}
