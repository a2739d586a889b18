/*
 * Downloads an APK over HTTP on a background thread and then opens the system installer for it.
 * downloadApk builds a progress dialog with a cancel button, records the URL and update kind, and
 * starts downloadApkThread. The thread posts size, progress and finish messages to mHandler, which
 * updates the dialog and on finish clears Util.gameUpdating and installs. The thread and the
 * dialog share progress and cancelUpdate. Cancelling ends the write loop, and the update kind
 * decides whether SDK init continues or the app exits.
 */
package com.calvolor.net;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.calvolor.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateManager {
	
	private String mDownloadUrl;
	/* 下载包安装路径 */
	private String mSavePath;
	/* 是否取消更新 */
	private boolean cancelUpdate = false;
	/**
	 * Static, so a filename set by one download is seen by every instance.
	 */
	private static String mApkName="calvolor.apk";

	private static final int DOWNLOAD_FILE_SIZE = 1;
	private static final int DOWNLOAD_PROCESS = 2;
	private static final int DOWNLOAD_FINISH = 3;

	private ProgressDialog mProgress;
	/**
	 * Written by the download thread and read by the handler; holds bytes counted so far, not a
	 * percentage.
	 */
	private int progress;
	/**
	 * On cancel, 0 finishes SDK initialisation and 1 asks the listener to exit the app.
	 */
	private int mUpdateKind;
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 正在下载
			case DOWNLOAD_FILE_SIZE:
				mProgress.setMax(msg.arg1);
			case DOWNLOAD_PROCESS:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				// 安装文件
				mProgress.hide();
				Util.gameUpdating = false;
				installApk();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * The cancel listener reads mUpdateKind only when clicked, so assigning it after building the
	 * dialog still takes effect.
	 */
	void downloadApk(String url,int updateKind,String filename) {
		mApkName=filename;
		mProgress = new ProgressDialog(CalvoLor.getContext());
			mProgress.setTitle("正在下载，请稍后...");
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgress.setButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cancelUpdate = true;
					Util.gameUpdating=false;
					if(mUpdateKind==0){
						dialog.dismiss();
						CalvoLor.setInitialized(true);	
						CalvoLor.getCallbackListener().onInitSDKSuccess();
					}
					else if(mUpdateKind==1){
						CalvoLor.getCallbackListener().exitApp();
					}
				}
			});
			mProgress.setCancelable(false);
		mDownloadUrl = url;
		mUpdateKind =updateKind;

		new downloadApkThread().start();
		mProgress.show();
		}
	

	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					mSavePath = CalvoLor.getContext().getFilesDir().getPath();
					URL url = new URL(mDownloadUrl);
					String hostname=url.getHost();
					// A host part holding "host:port" supplies its own port; otherwise the URL's
					// explicit port or, if that is -1, the protocol default such as 80 for http is
					// used.
					String[] hosts=hostname.split(":");
					URL url2 = new URL(url.getProtocol(), hosts[0], 
					(hosts.length > 1)? Integer.parseInt(hosts[1]):
					(url.getPort() != -1 ? url.getPort() : url.getDefaultPort()), url.getFile());
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();

					mHandler
							.obtainMessage(DOWNLOAD_FILE_SIZE, length, 0)
							.sendToTarget();
					// 创建输入流
					InputStream is = conn.getInputStream();

					File file = new File(mSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						file.mkdir();
					}
					File apkFile = new File(mSavePath, mApkName);
					// Rejects names that resolve outside the save directory, e.g. "../x.apk", by
					// throwing an IOException, which the catch below prints.
					if (!apkFile.getCanonicalPath().startsWith(
							file.getCanonicalPath() + File.separator)) {
						is.close();
						throw new IOException("Invalid file name: " + mApkName);
					}
					FileOutputStream fos = new FileOutputStream(apkFile);
					// World-readable so the installer, running in another process, can open the
					// file.
					apkFile.setReadable(true, false);
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					do {
						int numread = is.read(buf);
						count += numread;
						// 计算进度条位置
						progress = count;
						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOAD_PROCESS);
						if (numread <= 0) {
							// 下载完成
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载.
					fos.close();
					is.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 安装APK文件
	 */	
	private void installApk() {
		// Does nothing if the file is absent; once the installer activity is started, the
		// listener, if any, is told to exit the app.
		File apkfile = new File(mSavePath, mApkName);
		if (!apkfile.exists()) {
		return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
		"application/vnd.android.package-archive");
		CalvoLor.getContext().startActivity(i);		
		if(CalvoLor.getCallbackListener()!=null){
			CalvoLor.getCallbackListener().exitApp();
		}
		}
}
