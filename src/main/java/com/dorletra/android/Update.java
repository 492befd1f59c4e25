/*
 * Checks a remote JSON version record and, when its versionCode is above the installed package's,
 * offers to download and install the APK it points to. check() starts runnableCheck on a worker
 * thread, which fetches the check URL and hands the body to checkHandler on the UI thread; the
 * handler parses it into VersionInfo and picks a dialog. Accepting the update dialog opens the
 * download dialog and starts runnableDownload, which saves the APK to the public Downloads
 * directory, reports progress through downHandler, checks it against the MD5 checksum, then
 * launches the installer. A forceFlag of 1 takes away every cancel option. The context must be an
 * Activity, because worker threads cast it to post work to the UI thread.
 */
package com.dorletra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.cyanogenmod.updater.utils.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Update {

	private Context _activityContext = null;
	private String _checkUrl = "";
	private CheckType _checkType = CheckType.Manual;
	/**
	 * Set by checkHandler; once non-null, later automatic checks are skipped, and the download and
	 * dialog code read the URL, checksum and forceFlag from it.
	 */
	private VersionInfo _verInfo = null;
	/**
	 * Set once a forced update has been offered, so automatic checks keep running even though
	 * _verInfo is already set.
	 */
	private boolean _haveUnfinishedForceUpdate = false;

	/**
	 * Evaluated when Update is constructed; the downloaded APK is saved in this directory.
	 */
	private String _cacheDir = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	private String _savePath = "";
	/**
	 * Set by the download dialog's cancel button on the UI thread and polled by the download
	 * thread between chunks.
	 */
	private boolean _cancelDownload = false;

	private ProgressDialog checkDlg;
	private AlertDialog alertDlg;
	private ProgressDialog downloadDlg;

	public enum CheckType {
		Manual, Automatic
	};

	public Update(Context activityContext, String checkUrl) {
		_activityContext = activityContext;
		_checkUrl = checkUrl;
	}

	/**
	 * A manual check always shows a progress dialog and fetches. An automatic check fetches only
	 * when nothing has been fetched yet or a forced update is pending. The type is stored so
	 * checkHandler knows whether to announce "already latest".
	 */
	public void check(final CheckType checkType) {
		_checkType = checkType;
		if (_checkType == CheckType.Manual)
			showCheckDialog();
		else { // auto
			if (_verInfo != null && !_haveUnfinishedForceUpdate)
				return; // have checked this session

		}
		new Thread(runnableCheck).start();
	}

	private void showCheckDialog() {
		// Any dialog from an earlier manual check is dismissed first, so repeated checks don't
		// stack dialogs.
		if (checkDlg != null && checkDlg.isShowing())
			checkDlg.dismiss();

		checkDlg = ProgressDialog
				.show(_activityContext, "正在检测新版本", "请稍候...");
		// The user may dismiss the progress dialog; the check thread keeps running and still shows
		// its result.
		checkDlg.setCancelable(true);
	}

	/**
	 * Builds an alert from optional buttons, where a null ButtonParams leaves that button out. At
	 * most one alert is shown at a time, because the previous one is dismissed before the new one
	 * appears.
	 */
	private void _showAlertDialog(String title, String message,
			ButtonParams positiveButton, ButtonParams negativeButton,
			boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_activityContext);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(cancelable);
		if (positiveButton != null)
			builder.setPositiveButton(positiveButton.text,
					positiveButton.listener);
		if (negativeButton != null)
			builder.setNegativeButton(negativeButton.text,
					negativeButton.listener);

		if (alertDlg != null && alertDlg.isShowing())
			alertDlg.dismiss();

		alertDlg = builder.create();
		alertDlg.show();

	}

	/**
	 * Informational alert with a single button that only closes it, and it can be cancelled with
	 * Back.
	 */
	private void showAlertDialog(String title, String message) {
		ButtonParams positiveButton = new ButtonParams("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		_showAlertDialog(title, message, positiveButton, null, true);
	}

	/**
	 * With forceFlag 0 the prompt gets a cancel button and can be dismissed. With any other value
	 * it has only the confirm button and cannot be cancelled, so the user's only way out is to
	 * download.
	 */
	private void showUpdateAlertDialog() {
		ButtonParams negativeButton = null;
		boolean cancelable = false;

		ButtonParams positiveButton = new ButtonParams("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog();
						dialog.dismiss();
					}
				});

		if (_verInfo.forceFlag == 0) {
			cancelable = true;
			negativeButton = new ButtonParams("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
		_showAlertDialog("检测到新版本", "请立即更新！", positiveButton, negativeButton,
				cancelable);
	}

	private void showDownloadDialog() {
		if (downloadDlg != null && downloadDlg.isShowing())
			downloadDlg.dismiss();

		downloadDlg = new ProgressDialog(_activityContext);
		// Same rule as the update prompt: only a non-forced update can be cancelled or gets a
		// cancel button.
		downloadDlg.setCancelable(_verInfo.forceFlag == 0);
		downloadDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDlg.setTitle("下载更新");
		if (_verInfo.forceFlag == 0) {
			downloadDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							_cancelDownload = true;
							dialog.dismiss();
						}
					});
		}
		
		// The listener is empty because the real handler is set on the Button view after show(),
		// when the button exists. That view listener replaces the dialog's own handling, so
		// tapping install does not close the dialog.
		downloadDlg.setButton(DialogInterface.BUTTON_POSITIVE, "安装",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		
		downloadDlg.show();

		// 下载完成前禁用安装按钮
		Button button = downloadDlg.getButton(DialogInterface.BUTTON_POSITIVE);
		// Stays disabled until the download thread enables it after a verified download.
		button.setEnabled(false);	
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				installApp(_savePath);
			}
		});

		// Cleared before the thread starts, so a cancel from an earlier download does not stop
		// this one.
		_cancelDownload = false;
		new Thread(runnableDownload).start();
	}

	/**
	 * A user-cancelled download ends quietly. Any other failure swaps the progress dialog for the
	 * update prompt on the UI thread, so the user can try again.
	 */
	private void onDownloadFailed() {
		if (_cancelDownload)
			return;
		((Activity) _activityContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				downloadDlg.dismiss();
				showUpdateAlertDialog(); // 重新提示，可再次下载
			}
		});
	}

	private void installApp(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the system package installer on the saved APK file; the new-task flag lets it
        // start from a non-activity context.
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _activityContext.startActivity(intent);
	}

	/**
	 * A Handler built without a Looper binds to the thread that constructs Update, here the UI
	 * thread in MainActivity.onCreate, so the dialogs below run there.
	 */
	Handler checkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			try {
				_verInfo = VersionInfo.parseJson(data.getString("json"));
				PackageInfo pi = _activityContext.getPackageManager()
						.getPackageInfo(_activityContext.getPackageName(), 0);
				// Compares the server's versionCode with the installed one, e.g. 5 against 4 opens
				// the update prompt, while 4 against 4 counts as up to date.
				if (_verInfo.versionCode > pi.versionCode) {
					showUpdateAlertDialog();
					if (_verInfo.forceFlag == 1)
						_haveUnfinishedForceUpdate = true;
				} else {
					// 手动检测才提示更新状态
					if (_checkType == CheckType.Manual)
						showAlertDialog("已经是最新版本", "无需更新！");
				}

				if (checkDlg != null)
					checkDlg.dismiss();

			} catch (JSONException e) {
				e.printStackTrace();
				if (checkDlg != null)
					checkDlg.dismiss();
				showAlertDialog("检测失败", "请稍候重试！");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * Runs on a worker thread and sends the raw response body to checkHandler under the key
	 * "json".
	 */
	Runnable runnableCheck = new Runnable() {
		@Override
		public void run() {
			BasicHttpParams httpParams = new BasicHttpParams();
			// Both the connect timeout and the socket read timeout are 3000 ms.
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000); // 连接超时
			HttpConnectionParams.setSoTimeout(httpParams, 3000); // 请求超时
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpGet httpGet = new HttpGet(_checkUrl);
			try {
				HttpResponse httpResp = httpClient.execute(httpGet);
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("json",
						EntityUtils.toString(httpResp.getEntity()));
				msg.setData(data);
				checkHandler.sendMessage(msg);

			} catch (IOException e) {
				((Activity) _activityContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (checkDlg != null)
							checkDlg.dismiss();
						showAlertDialog("网络连接超时", "请稍候重试！");
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The message's what field carries the download percentage.
	 */
	Handler downHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			downloadDlg.setProgress(msg.what);
		}
	};

	Runnable runnableDownload = new Runnable() {
		@Override
		public void run() {
			try {
				URL url = new URL(_verInfo.downloadUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				// Content length in bytes as the server reports it; the progress figure below
				// divides by it.
				int length = conn.getContentLength();

				InputStream is = conn.getInputStream();
				int count = 0;
				boolean downloadSucc = false;

				File path = new File(_cacheDir);
				if (!path.exists()) {
					path.mkdir();
				}

				// The file name is everything after the last '/' in the download URL, e.g. a URL
				// ending in "/app-2.apk" saves to "app-2.apk" in the Downloads directory.
				File file = new File(_cacheDir
						+ "/"
						+ _verInfo.downloadUrl.substring(
								_verInfo.downloadUrl.lastIndexOf('/') + 1,
								_verInfo.downloadUrl.length()));
				// If a file with that name already exists and its MD5 matches the checksum, the
				// download is skipped and progress jumps to 100.
				if ( !file.exists() || ! MD5.checkMD5(_verInfo.checkSum, file) ) {
					FileOutputStream fos = new FileOutputStream(file);
					byte buf[] = new byte[1024];
					do {
						// Cancellation is checked once per 1024-byte chunk; breaking here leaves
						// downloadSucc false.
						if (_cancelDownload)
							break;
						int numread = is.read(buf);
						// read returns -1 at end of stream, which counts as a complete download.
						if (numread <= 0) {
							downloadSucc = true;
							break;
						}
						count += numread;
						// Percentage of bytes received, e.g. 512 of 2048 bytes gives 25.
						int progress = (int) (((float) count / length) * 100);
						downHandler.sendEmptyMessage(progress);
						fos.write(buf, 0, numread);

					} while (true);

					fos.close();

					// A complete download whose MD5 does not match the checksum is treated as a
					// failure, which brings back the update prompt.
					if (downloadSucc && !MD5.checkMD5(_verInfo.checkSum, file)) {
						downloadSucc = false;
					}
				} else {
					downHandler.sendEmptyMessage(100);
					downloadSucc = true;
				}
				is.close();
				conn.disconnect();

				// The installer is started straight from this thread; the install button is then
				// enabled on the UI thread so the user can open the installer again.
				if (downloadSucc) {
					// 下载完成后解除禁用安装按钮
					_savePath = file.getPath();
					installApp(_savePath);
					((Activity) _activityContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Button button = downloadDlg
									.getButton(DialogInterface.BUTTON_POSITIVE);
							button.setEnabled(true);
						}
					});
				} else {
					onDownloadFailed();
				}
			} catch (MalformedURLException e) {
				// A malformed download URL is only logged, with no retry prompt.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				onDownloadFailed();
			}
		}

	};

	/**
	 * Holds the fields of the server's version JSON; toString prints them in a JSON-like layout
	 * with every value quoted.
	 */
	public static class VersionInfo {
		public String versionName;
		public int versionCode;
		public String releaseDate;
		public String whatsNew;
		public String downloadUrl;
		public int forceFlag;
		public String checkSum;

		@Override
		public String toString() {
			return "{\n" + "    \"versionName\": \"" + versionName + "\",\n"
					+ "    \"versionCode\": \""
					+ Integer.toString(versionCode) + "\",\n"
					+ "    \"releaseDate\": \"" + releaseDate + "\",\n"
					+ "    \"whatsNew\":    \"" + whatsNew + "\",\n"
					+ "    \"downloadUrl\": \"" + downloadUrl + "\",\n"
					+ "    \"forceFlag\":   \"" + forceFlag + "\",\n"
					+ "    \"checkSum\":    \"" + checkSum + "\"\n" + "}";
		}

		/**
		 * All seven keys are required: a missing key, or a versionCode or forceFlag that cannot be
		 * read as an int, makes getString or getInt throw JSONException.
		 */
		public static VersionInfo parseJson(String jsonStr)
				throws JSONException {
			VersionInfo vi = new VersionInfo();
			JSONObject jo = new JSONObject(jsonStr);
			vi.versionName = jo.getString("versionName");
			vi.versionCode = jo.getInt("versionCode");
			vi.releaseDate = jo.getString("releaseDate");
			vi.whatsNew = jo.getString("whatsNew");
			vi.downloadUrl = jo.getString("downloadUrl");
			vi.forceFlag = jo.getInt("forceFlag");
			vi.checkSum = jo.getString("checkSum");
			return vi;
		}

	}

	/**
	 * Pairs a button label with its click listener for _showAlertDialog.
	 */
	class ButtonParams {
		CharSequence text;
		DialogInterface.OnClickListener listener;

		public ButtonParams(CharSequence text,
				DialogInterface.OnClickListener listener) {
			this.text = text;
			this.listener = listener;
		}
	}
}
