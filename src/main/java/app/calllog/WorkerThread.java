package app.calllog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.tunnel.Engine;

import com.lanmelio.mizudroid.app.MyApplication;
import com.lanmelio.mizudroid.app.PhoneService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * The app's background worker. The screens and the service hand it jobs through the static
 * fields below (each job's data first, its pending flag last); the loop runs them off the main
 * thread: log upload, FTP uploads (chat pictures, profile picture), downloads, the pictures of
 * received chat messages, and the settings, contacts and call-log saves.
 */
public class WorkerThread extends Thread
	{
		/** True while a worker runs; a new one is started only when this is false. */
		public static volatile boolean started = false;
		/** Asks the running worker to end. */
		public static volatile boolean quitRequested = false;

		public static volatile boolean saveSettings = false;
		public static volatile boolean saveContacts = false;
		/** The call log changed: save all of it. */
		public static volatile boolean requestFullLog = false;

		// log upload: the user's note, then the flag
		public static String pendingLogText = "";
		public static volatile boolean logUploadPending = false;

		// a received chat message that carries a picture link
		public static String chatImageSender = "";
		public static String chatImageMessage = "";
		public static volatile boolean chatImagePending = false;

		// download of downloadUrl into the local file downloadFile
		public static String downloadUrl = "";
		public static String downloadFile = "";
		public static volatile boolean downloadPending = false;

		// upload of sftpLocalPath (or of the text sftpContent) to sftpRemoteName on an FTP server
		public static String sftpHost = "";
		public static int sftpPort = 21;
		public static String sftpUser = "";
		public static String sftpPassword = "";
		public static String sftpRemoteName = "";
		public static String sftpContent = "";
		public static String sftpType = "";
		public static String sftpLocalPath = "";
		public static String sftpUrl = "";
		public static volatile boolean sftpUploadPending = false;

		/** Name of the app log file that LogWriterThread closes for the upload. */
		public static final String LOG_FILE = "mizudroidlog.dat";

		public PhoneService service = null;
		/** Ends once no job has been pending for IDLE_EXIT_MS (a worker started for one job). */
		public boolean exitWhenIdle = false;
		public static final long IDLE_EXIT_MS = 30000;
		public boolean stopRequested = false;

		// set by closeLogHandler when LogWriterThread has closed the log file
		public volatile boolean logFileClosed = false;
		public volatile String logFileClosedMsg = "";
		public boolean logUploadWaiting = false;
		public long logUploadStart = 0;
		public String logUploadText = "";

		/** LogWriterThread sends here (what 0, "calledfrom", "logfileclosed_msg") when the log file is closed. */
		public Handler closeLogHandler = null;

		public WorkerThread(PhoneService service, boolean exitWhenIdle)
			{
				setName("WorkerThread");
				this.service = service;
				this.exitWhenIdle = exitWhenIdle;
				try
					{
						closeLogHandler = new Handler(Looper.getMainLooper())
							{
								@Override
								public void handleMessage(Message msg)
									{
										Bundle b = msg.getData();
										logFileClosedMsg = b == null ? "" : b.getString("logfileclosed_msg", "");
										logFileClosed = true;
									}
							};
					}
				catch (Throwable e)
					{
						AppCore.getInstance().logException(3, "WorkerThread handler", e);
					}
			}

		/** Asks this worker to end after the job it is running. */
		public void shutdown()
			{
				stopRequested = true;
			}

		@Override
		public void run()
			{
				started = true;
				quitRequested = false;
				long lastJob = Engine.nowMillis();
				try
					{
						AppCore.getInstance().log(5, "EVENT, WorkerThread started");
						while (!stopRequested && !quitRequested)
							{
								if (runJobs())
									lastJob = Engine.nowMillis();
								else if (exitWhenIdle && !logUploadWaiting && Engine.nowMillis() - lastJob > IDLE_EXIT_MS)
									break;
								Engine.sleep(200);
							}
					}
				catch (Throwable e)
					{
						AppCore.getInstance().logException(2, "WorkerThread run", e);
					}
				started = false;
				AppCore.getInstance().log(5, "EVENT, WorkerThread stopped");
			}

		/** Runs every pending job once; true when there was one. */
		public boolean runJobs()
			{
				boolean worked = false;
				if (saveSettings)
					{
						saveSettings = false;
						worked = true;
						try
							{
								AppCore.saveSettings(AppCore.getInstance().getSettingsFile());
							}
						catch (Throwable e)
							{
								AppCore.getInstance().logException(3, "WorkerThread save settings", e);
							}
					}
				if (saveContacts)
					{
						saveContacts = false;
						worked = true;
						try
							{
								if (AppCore.contacts != null) AppCore.saveLocalContacts("localcontacts.dat");
							}
						catch (Throwable e)
							{
								AppCore.getInstance().logException(3, "WorkerThread save contacts", e);
							}
					}
				if (requestFullLog)
					{
						requestFullLog = false;
						worked = true;
						try
							{
								AppCore.writeList(PhoneService.callLog, AppCore.getInstance().getCallLogFileName());
								PhoneService.callLogDirty = false;
							}
						catch (Throwable e)
							{
								AppCore.getInstance().logException(3, "WorkerThread save call log", e);
							}
					}
				if (sftpUploadPending)
					{
						sftpUploadPending = false;
						worked = true;
						uploadFile();
					}
				if (downloadPending)
					{
						downloadPending = false;
						worked = true;
						download(downloadUrl, downloadFile);
					}
				if (chatImagePending)
					{
						chatImagePending = false;
						worked = true;
						receiveChatImage(chatImageSender, chatImageMessage);
					}
				if (logUploadPending)
					{
						logUploadPending = false;
						worked = true;
						// LogWriterThread closes the log file and answers on closeLogHandler.
						logUploadText = pendingLogText == null ? "" : pendingLogText;
						logFileClosed = false;
						logUploadWaiting = true;
						logUploadStart = Engine.nowMillis();
						LogWriterThread.uploadRequested = true;
					}
				// Without an answer within 10 s (no log writer running) the file is closed here.
				if (logUploadWaiting && (logFileClosed || Engine.nowMillis() - logUploadStart > 10000))
					{
						logUploadWaiting = false;
						worked = true;
						if (!logFileClosed)
							{
								LogWriterThread.uploadRequested = false;
								try
									{
										AppCore.getInstance().closeLogFile();
									}
								catch (Throwable e)
									{
									}
							}
						uploadLog();
					}
				return worked;
			}

		/**
		 * Stores data as remote on the FTP account Engine.ftpLogin ("user:password@host[:port]");
		 * false without such an account.
		 */
		static boolean ftpPutToAccount(String remote, byte[] data) throws Exception
			{
				String login = Engine.ftpLogin == null ? "" : Engine.ftpLogin.trim();
				int at = login.indexOf("@");
				int colon = login.indexOf(":");
				if (at < 1 || colon < 0 || colon > at) return false;
				String host = login.substring(at + 1);
				int port = 21;
				int p = host.lastIndexOf(":");
				if (p > 0)
					{
						port = Engine.toInt(host.substring(p + 1), 21);
						host = host.substring(0, p);
					}
				ftpPut(host, port, login.substring(0, colon), login.substring(colon + 1, at), remote, data);
				return true;
			}

		/** Uploads the note and the closed log file to the FTP account Engine.ftpLogin. */
		public void uploadLog()
			{
				String result = "FTP Log upload failed";
				try
					{
						String user = AppCore.getInstance().getSetting("sipusername", false);
						if (user == null || user.length() < 1) user = "user";
						StringBuilder text = new StringBuilder();
						text.append(logUploadText).append("\r\n\r\n");
						File log = localFile(LOG_FILE);
						if (log.exists()) text.append(new String(readAll(new FileInputStream(log)), "UTF-8"));
						String remote = "logs/" + user.replaceAll("[^A-Za-z0-9_.-]", "_") + "_" + Engine.dateTimeString() + ".txt";
						if (ftpPutToAccount(remote, text.toString().getBytes("UTF-8")))
							result = "FTP Upload Successful";
						else
							{
								result = "FTP login failed.";
								AppCore.getInstance().log(2, "ERROR, log upload: no FTP account (Engine.ftpLogin)");
							}
					}
				catch (Throwable e)
					{
						AppCore.getInstance().logException(2, "WorkerThread log upload", e);
					}
				AppCore.logToFile = true;
				AppCore.getInstance().log(3, "EVENT, log upload: " + result);
				postEvent("EVENT," + result);
			}

		/**
		 * File transfer (PhoneApi.sendMessage with a file): stores the file (a path, or the content
		 * URI the picker gave) as filetransfer/NAME on the FTP account Engine.ftpLogin and gives its
		 * link Engine.uploadUrl + "filetransfer/NAME", the form the receiving side downloads
		 * (Chat.isImageTransfer, receiveChatImage); "" when nothing was uploaded.
		 */
		public static String uploadTransferFile(String path)
			{
				try
					{
						String url = Engine.uploadUrl.length() > 0 ? Engine.uploadUrl : Engine.uploadUrlFallback;
						String remote = "filetransfer/" + path.substring(path.lastIndexOf("/") + 1).replaceAll("[^A-Za-z0-9_.-]", "_");
						if (url.length() > 0)
							{
								InputStream in = path.startsWith("content:") ? MyApplication.appContext.getContentResolver().openInputStream(android.net.Uri.parse(path)) : new FileInputStream(path);
								if (ftpPutToAccount(remote, readAll(in)))
									{
										AppCore.getInstance().log(3, "EVENT, file transfer upload finished: " + remote);
										return url + (url.endsWith("/") ? "" : "/") + remote;
									}
							}
						AppCore.getInstance().log(2, "ERROR, file transfer: no upload account (Engine.ftpLogin, Engine.uploadUrl)");
						return "";
					}
				catch (Throwable e)
					{
						AppCore.getInstance().logException(2, "WorkerThread file transfer upload", e);
						return "";
					}
			}

		/** Uploads the file (or text) described by the sftp* fields. */
		public void uploadFile()
			{
				String type = sftpType;
				try
					{
						if (sftpUrl != null && sftpUrl.trim().toLowerCase().startsWith("sftp://"))
							{
								AppCore.getInstance().log(2, "ERROR, " + type + " upload: sftp is not supported, use ftp://");
								return;
							}
						byte[] data;
						if (sftpContent != null && sftpContent.length() > 0)
							data = sftpContent.getBytes("UTF-8");
						else
							data = readAll(new FileInputStream(localFile(sftpLocalPath)));
						ftpPut(sftpHost, sftpPort, sftpUser, sftpPassword, sftpRemoteName, data);
						AppCore.getInstance().log(3, "EVENT, " + type + " upload finished: " + sftpRemoteName + " (" + Integer.toString(data.length) + " bytes)");
					}
				catch (Throwable e)
					{
						AppCore.getInstance().logException(2, "WorkerThread " + type + " upload", e);
					}
			}

		/** Saves the picture linked in a received chat message, then hands the message to the service. */
		public void receiveChatImage(String sender, String message)
			{
				try
					{
						int s = message.indexOf("http");
						int e = s;
						while (e < message.length() && !Character.isWhitespace(message.charAt(e)))
							e++;
						String url = message.substring(s, e);
						String name = url.substring(url.lastIndexOf("/") + 1);
						if (isAppDataFile(name))
							AppCore.getInstance().log(2, "ERROR, chat image name not allowed: " + name);
						else
							download(url, name);
					}
				catch (Throwable e)
					{
						AppCore.getInstance().logException(3, "WorkerThread chat image", e);
					}
				try
					{
						if (PhoneService.instance != null) PhoneService.instance.handleChatReceived(sender, message);
					}
				catch (Throwable e)
					{
						AppCore.getInstance().logException(3, "WorkerThread chat image message", e);
					}
			}

		/** True when name is one of the app's own data files. */
		private boolean isAppDataFile(String name)
			{
				File f = localFile(name);
				String settings = String.valueOf(AppCore.getInstance().getSettingsFile());
				String[] own = { LOG_FILE, AppCore.LOCAL_CONTACTS_FILE, settings, settings + "_backup", String.valueOf(AppCore.getInstance().getCallLogFileName()), AppCore.ACCOUNTS_FILE, AppCore.SIPURI_CACHE_FILE, AppCore.NAME_CACHE_FILE, AppCore.PHOTO_CACHE_FILE, AppCore.RECENTS_FILE };
				for (String o : own)
					if (f.equals(localFile(o))) return true;
				return name.startsWith("chata___") || name.startsWith("smsa___");
			}

		/** Downloads url into the local file name; false on failure. */
		public boolean download(String url, String name)
			{
				try
					{
						URLConnection c = new URL(url).openConnection();
						c.setConnectTimeout(10000);
						c.setReadTimeout(10000);
						byte[] data = readAll(c.getInputStream());
						OutputStream out = new FileOutputStream(localFile(name));
						try
							{
								out.write(data);
							}
						finally
							{
								out.close();
							}
						AppCore.getInstance().log(4, "EVENT, WorkerThread downloaded " + url + " to " + name);
						return true;
					}
				catch (Throwable e)
					{
						AppCore.getInstance().logException(3, "WorkerThread download " + url, e);
						return false;
					}
			}

		/** Stores data as remoteName on the FTP server (binary transfer). */
		public static void ftpPut(String host, int port, String user, String password, String remoteName, byte[] data) throws Exception
			{
				String path = remoteName.startsWith("/") ? remoteName : "/" + remoteName;
				String url = "ftp://" + URLEncoder.encode(user, "UTF-8") + ":" + URLEncoder.encode(password, "UTF-8") + "@" + host + ":" + Integer.toString(port) + path + ";type=i";
				URLConnection c = new URL(url).openConnection();
				c.setConnectTimeout(10000);
				c.setReadTimeout(10000);
				c.setDoOutput(true);
				OutputStream out = c.getOutputStream();
				try
					{
						out.write(data);
					}
				finally
					{
						out.close();
					}
			}

		/** A bare file name is taken from the app's files folder. */
		public File localFile(String name)
			{
				File f = new File(name);
				if (f.isAbsolute()) return f;
				Context ctx = service != null ? service : MyApplication.appContext;
				return ctx == null ? f : new File(ctx.getFilesDir(), name);
			}

		public static byte[] readAll(InputStream in) throws Exception
			{
				try
					{
						java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
						byte[] b = new byte[4096];
						int n;
						while ((n = in.read(b)) >= 0)
							buf.write(b, 0, n);
						return buf.toByteArray();
					}
				finally
					{
						in.close();
					}
			}

		/** Queues a notification line for PhoneService (see AppCore.pendingMessages). */
		public static void postEvent(String line)
			{
				synchronized (AppCore.pendingMessages)
					{
						AppCore.pendingMessages.add(line);
					}
			}
	}
