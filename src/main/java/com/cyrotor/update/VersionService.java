/*
 * Downloads an update file over HTTP on a worker thread and shows its progress in a notification,
 * then opens the platform package installer on the finished file. onStartCommand builds the
 * notification and launches downFile unless a download is already running. The worker thread posts
 * progress, success and failure messages to MyHandler, which runs on the looper of the thread that
 * called onCreate and updates the notification, the bound listener and toasts. Bound clients get a
 * VersionUpdator binder, through which one listener receives progress and which can cancel the
 * download. download_precent, cancelUpdate and bIsDownloading are shared by the worker thread, the
 * handler and binder calls.
 */
package com.cyrotor.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.comm.util.LogUtil;
import com.comm.util.ToastUtil;
import com.cyrotor.R;
import com.cyrotor.update.aidl.IUpdateListener;
import com.cyrotor.update.aidl.IUpdator;
import com.cyrotor.util.FilePathProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VersionService extends Service {
	 /**
	  * Default type when the start intent carries none; any type other than TYPE_DOWNLAOD builds
	  * the generic update notification.
	  */
	 private static final int TYPE_UPDATE = 0;
    public static final int TYPE_DOWNLAOD = 1;
    public static final String INTENT_TYPE = "type";
    public static final String INTENT_URL = "url";
    public static final String INTENT_TICKER = "ticker";
    public static final String INTENT_ICONRSCID = "icon_resource_id";
    public static final String INTENT_NOTIFICATION_TITLE = "notification_title";
	private File tempFile = null;
	private boolean cancelUpdate = false;

	/**
	 * Last whole percentage reported. The worker thread writes it, a new start and a success reset
	 * it, and the handler and getCurrentProgress read it.
	 */
	private int download_precent = 0;
	/**
	 * Fixed id, so each notify call replaces the same notification entry and cancel removes it.
	 */
	private int notificationId = 1234;

	/**
	 * Keeps onStartCommand from launching a second worker thread. It is set there and cleared in
	 * the worker's finally block.
	 */
	private boolean bIsDownloading = false;
	private final int HANDLER_NORMAL = 0;
	private final int HANDLER_SUCCESS = 1;
	private final int HANDLER_FAILED = 2;
	private final int HANDLER_UPDATE = 3;
	/**
	 * Failure text, loaded from resources on the first failure and reused afterwards.
	 */
	private String sDownLoadFailed = null;
	/**
	 * 变长通知栏
	 * */
	private NotificationManager nm;
	private Notification currentNotification;
	private RemoteViews views;
	private MyHandler myHandler;
	
	private VersionUpdator mVersionUpdator = null;

	public VersionService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The handler uses the looper of the thread running onCreate, so notification and listener
		// work happens there rather than on the worker thread.
		myHandler = new MyHandler(Looper.myLooper(), this);
		
		mVersionUpdator = new VersionUpdator();
	}

	/**
	 * Both branches use the notification_update layout and a tap intent opening
	 * ShowUpdateActivity. Only the download type takes the ticker, logo and title from the caller.
	 * The RemoteViews is kept in views because the handler later writes progress into it.
	 */
	private Notification buildNotificationByType(int type,String ticker,int iconRscId,String tittle) {
		Notification notification = null;
        if(type == TYPE_DOWNLAOD)
        {
        	// 定义Notification的各种属性
			notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			notification.tickerText = ticker;
			notification.when = System.currentTimeMillis();
			// 使用系统默认指示灯
			notification.defaults = Notification.DEFAULT_LIGHTS;
			views = new RemoteViews(getPackageName(),R.layout.notification_update);
			views.setImageViewResource(R.id.ivLogo, iconRscId);
			views.setTextViewText(R.id.tvTitle, tittle);
			notification.contentView = views;
			PendingIntent pendIntent = PendingIntent.getActivity(this, 0,new Intent(this, ShowUpdateActivity.class), 0);
			notification.setLatestEventInfo(this, "", "", pendIntent);
			
        }else{
        	// 定义Notification的各种属性
			notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			notification.tickerText = getString(R.string.app_name)
					+ getString(R.string.update_software);
			notification.when = System.currentTimeMillis();
			// 使用系统默认指示灯
			notification.defaults = Notification.DEFAULT_LIGHTS;
			views = new RemoteViews(getPackageName(),R.layout.notification_update);
			notification.contentView = views;
			PendingIntent pendIntent = PendingIntent.getActivity(this, 0,new Intent(this, ShowUpdateActivity.class), 0);
			notification.setLatestEventInfo(this, "", "", pendIntent);
        }
		return notification;
	}
	/**
	 * 返回用于监听下载进度的Binder
	 * */
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same VersionUpdator created in onCreate.
		return mVersionUpdator;
	}
	
	/*
     * Service解绑的时候回调
     */
    @Override
    public boolean onUnbind(Intent intent){
        return super.onUnbind(intent);
    }
    
    @Override
    public void onRebind(Intent intent) {
    	//不通过重新绑定来触发下载
        super.onRebind(intent);
    }

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	//当通过startService启动时，onBind不会被启动.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final int type;
		final String ticker;
		final int iconRscId;
		final String title;
		// A null intent carries no type or URL, so nothing is shown or downloaded.
		if(null == intent)
		{
			return super.onStartCommand(intent, flags, startId);
		}
		type = intent.getIntExtra(INTENT_TYPE, TYPE_UPDATE);
		ticker = intent.getStringExtra(INTENT_TICKER);
		iconRscId = intent.getIntExtra(INTENT_ICONRSCID, 0);
		title = intent.getStringExtra(INTENT_NOTIFICATION_TITLE);
		// The notification is rebuilt on every start, even while a download runs. The following
		// update message redraws it with the current percentage; its 0 object is ignored because
		// the handler reads download_precent.
		currentNotification = buildNotificationByType(type,ticker,iconRscId,title);
		nm.notify(notificationId, currentNotification);
		Message handlerMsg = myHandler.obtainMessage(HANDLER_UPDATE, 0);
		myHandler.sendMessage(handlerMsg);

		if (!bIsDownloading) {
			// Set here, so that a second start before the thread runs finds the download going.
			bIsDownloading = true;
			cancelUpdate = false;
			download_precent = 0;
			downFile(intent.getStringExtra(INTENT_URL), new FilePathProvider(this));
			ToastUtil.Short(R.string.update_start_download);
		} else {
			ToastUtil.Short(R.string.update_downloading);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * 启动Thread线程从服务器下载文件
	 * 
	 * @param url
	 *            下载网址
	 */
	private void downFile(final String url, final FilePathProvider fileProvider) {
		new Thread() {
			public void run() {
				FileOutputStream fos = null;
				InputStream is = null;
				BufferedInputStream bis = null;
				BufferedOutputStream bos = null;
				// 下载文件大小
				long fileSize = 0;
				long currentSize = 0;
				try {
					HttpGet get = null;
					HttpResponse response = null;
					HttpClient client = new DefaultHttpClient();
					bIsDownloading = true;
					get = new HttpGet(url);
					response = client.execute(get);
					// Any status other than 200 becomes an IOException, so it takes the same
					// failure path as network errors.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new IOException("Unexpected response code: " + response.getStatusLine().getStatusCode());
					}
					HttpEntity entity = response.getEntity();
					fileSize = entity.getContentLength();
					is = entity.getContent();
					if (is != null) {
						String strPth = fileProvider.getUpdateFileDirPath();
						// 清除这个目录下的文件
						fileProvider.clearFilesInDir(strPth);
						// The name is the URL's last path segment: ".../app-2.apk" gives
						// "app-2.apk". A URL with no slash gives lastIndexOf -1, so the whole
						// string is used.
						tempFile = new File(strPth, "/"
								+ url.substring(url.lastIndexOf("/") + 1));
						// 如果文件存在就删除文件
						if (tempFile.exists()) {
							tempFile.delete();
						}
						// 创建文件
						tempFile.createNewFile();
						

						fileProvider.makeFileExcutable(tempFile
								.getAbsolutePath());
						bis = new BufferedInputStream(is);  
						// 将文档的字节内容保存到文件中
						fos = new FileOutputStream(tempFile);
						bos = new BufferedOutputStream(fos);
						byte[] buf = new byte[1024];
						int readCount = 0;
						// 读取网上数据并保存到本地
						while ((readCount = bis.read(buf)) != -1) {
							// Cancellation is checked once per chunk of up to 1024 bytes, and the
							// chunk already read is not written.
							if (cancelUpdate) {
								break;
							}
							bos.write(buf, 0, readCount);
							currentSize += readCount;
							// Percentage of bytes so far: 20480 of 2000000 gives 1.024, truncated
							// to 1. A message goes out only when this is at least one above the
							// last value, so the handler gets at most one update per whole
							// percent.
							int iTmp = (int) ((double) currentSize / fileSize * 100);
							if ((iTmp - download_precent) >= 1) {
								download_precent = iTmp;
								Message handlerMsg = myHandler.obtainMessage(HANDLER_UPDATE, download_precent);
								myHandler.sendMessage(handlerMsg);
							}
						}
						bos.flush();
						fos.flush();
					}
					// 未取消时通知安装,取消时删除临时文件
					if (!cancelUpdate) {
						Message handlerMsg = myHandler.obtainMessage(HANDLER_SUCCESS, tempFile);
						myHandler.sendMessage(handlerMsg);
					} else {
						tempFile.delete();
					}
				} catch (ClientProtocolException e) {
					if (null == sDownLoadFailed) {
						sDownLoadFailed = getResources().getString(R.string.update_download_failed);
					}
					Message handlerMsg = myHandler.obtainMessage(HANDLER_FAILED, sDownLoadFailed);
					myHandler.sendMessage(handlerMsg);
				} catch (IOException e) {
					if (null == sDownLoadFailed) {
						sDownLoadFailed = getResources().getString(R.string.update_download_failed);
					}
					Message handlerMsg = myHandler.obtainMessage(HANDLER_FAILED, sDownLoadFailed);
					myHandler.sendMessage(handlerMsg);
				} catch (Exception e) {
					if (null == sDownLoadFailed) {
						sDownLoadFailed = getResources().getString(R.string.update_download_failed);
					}
					Message handlerMsg = myHandler.obtainMessage(HANDLER_FAILED, sDownLoadFailed);
					myHandler.sendMessage(handlerMsg);
				} finally {
					// Cleared before the streams are closed, so a new start may launch another
					// thread while this one is still closing.
					bIsDownloading = false;
					try
					{
						// 关闭文件流
						if (null != bos) {
							bos.close();
							bos = null;
						}
						if (null != fos) {
							fos.close();
							fos = null;
						}
						if (null != is) {
							is.close();
							is = null;
						}
						if (null != bis) {
							bis.close();
							bis = null;
						}
					}
					catch(IOException e)
					{
						if (null == sDownLoadFailed) {
							sDownLoadFailed = getResources().getString(R.string.update_download_failed);
						}
						Message handlerMsg = myHandler.obtainMessage(HANDLER_FAILED, sDownLoadFailed);
						myHandler.sendMessage(handlerMsg);
					}
				}
			}
		}.start();
	}

	/**
	 * The context is the service; it is used to start the installer activity.
	 */
	class MyHandler extends Handler {
		private Context context;

		public MyHandler(Looper looper, Context c) {
			super(looper);
			context = c;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				case HANDLER_NORMAL:
					ToastUtil.Short(msg.obj.toString());
					break;
				// Hides the notification, launches the installer on the downloaded file, then
				// stops the service.
				case HANDLER_SUCCESS:
					download_precent = 0;
					nm.cancel(notificationId);
					Instanll((File) msg.obj, context);
					stopSelf();
					break;
				// Tells the bound listener the download was cancelled, shows the text and removes
				// the notification; the service is not stopped here.
				case HANDLER_FAILED:
					try {
						if (null != mVersionUpdator) {
							mVersionUpdator.progressCanceled();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					ToastUtil.Short(msg.obj.toString());
					nm.cancel(notificationId);
					break;
				// Needs views and currentNotification. onStartCommand builds both before it sends
				// the first update.
				case HANDLER_UPDATE:
					try {
						if (null != mVersionUpdator) {
							mVersionUpdator.progressUpdate(download_precent);
						}
					} catch (RemoteException e) {
					}
					views.setTextViewText(R.id.tvProcess,
							getResources().getString(R.string.update_had_download)
							+ download_precent + "%");
					views.setProgressBar(R.id.pbDownload, 100,
							download_precent, false);
					currentNotification.contentView = views;
					// 发出通知
					nm.notify(notificationId, currentNotification);
					break;
				default:
					break;
				}
			}
		}

	}
	/**
	 * 下载完成之后自动安装新版本
	 * */
	private void Instanll(File apkFile, Context ctx) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The activity is started from a service context, which requires FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// The package-archive MIME type makes the system route the file URI to the installer.
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		ctx.startActivity(intent);
	}

	/**
	 * Binder for updateView
	 */
	public class VersionUpdator extends IUpdator.Stub implements IUpdateListener{
		
		private IUpdateListener mUpdateListener = null;
		
		@Override
		public synchronized boolean registerListener(IUpdateListener listener)
				throws RemoteException {
			
			boolean registerOK = false;
			// Only the first listener is accepted; a later register returns false until
			// unregisterListener clears the slot.
			if (null == mUpdateListener) {
				mUpdateListener = listener;
				registerOK = true;
			}
			return registerOK;
		}

		@Override
		public synchronized void unregisterListener() throws RemoteException {
			LogUtil.d("before:unregisterListener");
			mUpdateListener = null;
		}

		@Override
		public void cancelUpdate() throws RemoteException {
			// The flag makes the worker stop at its next chunk and delete the partial file. The
			// failure message then notifies the listener and removes the notification, and
			// stopSelf ends the service.
			cancelUpdate = true;
			if (null == sDownLoadFailed) {
				sDownLoadFailed = getResources().getString(R.string.update_download_failed);
			}
			Message handlerMsg = myHandler.obtainMessage(HANDLER_FAILED, sDownLoadFailed);
			myHandler.sendMessage(handlerMsg);
			stopSelf();
		}

		@Override
		public synchronized void progressUpdate( int progress ) throws RemoteException {
			if( mUpdateListener != null )
				mUpdateListener.progressUpdate(progress);
		}

		@Override
		public void progressCanceled() throws RemoteException {
			if( mUpdateListener != null )
				mUpdateListener.progressCanceled();
		}

		@Override
		public int getCurrentProgress() throws RemoteException {
			// Read without synchronization from the field the worker thread writes.
			return download_precent;
		}
	}
}
