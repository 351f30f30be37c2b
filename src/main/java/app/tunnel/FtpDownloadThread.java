package app.tunnel;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads url either to localPath or, when engine.memoryDownload is set, into
 * engine.memoryDownloadData. run never lets an exception out.
 */
public class FtpDownloadThread extends Thread {
	public Engine engine = null;
	public String url = "";
	public String fileName = "";
	public String localPath = "";
	public int postProcess = 0;

	public FtpDownloadThread(Engine e, String url, String fileName,
			String localPath, int postProcess) {
		engine = e;
		this.url = url;
		this.fileName = fileName;
		this.localPath = localPath;
		this.postProcess = postProcess;
	}

	@Override
	public void run() {
		try {
			// Records the last step reached, so logged errors show where a download stopped.
			int curState = 0;
			int downloadResult=0;

			try {
				curState = 1;
				engine.registerThread("FTPDownload");

				engine.checkpoint("ftp8");

				curState = 2;
				// An empty fileName is taken from the url's last path segment.
				if (fileName.length() < 1) {
					fileName = url.length() > 0
							&& url.lastIndexOf(engine.pathSeparator) >= 0 ? url
							.substring(url.lastIndexOf(engine.pathSeparator) + 1) : url;
				}

				// An empty localPath is taken from the last segment of fileName.
				if (localPath.length() < 1) {
					localPath = fileName.length() > 0
							&& fileName.lastIndexOf(engine.pathSeparator) >= 0 ? fileName
							.substring(fileName.lastIndexOf(engine.pathSeparator) + 1)
							: fileName;
				}

				if (url.length() < 1)
					url = engine.ftpDownloadUrl;

				// With no configured URL and provisioningLevel of at least 2, a URL ending in the
				// FILENAME placeholder is built from the server host.
				if (url.length() < 1 && engine.provisioningLevel >= 2) {
					String p1 = engine.decodeString("encrypted__3__FiIQWVgCExRoAw8MVFYA", "y2rbpk961astz291q", 0);
					url = engine.decodeString("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==", "y2rbpk961astz291q", 0)
							+ p1 + "@" + engine.hostOf(engine.serverAddress) + "/FILENAME";

				}

				int filp = url.indexOf("FILENAME");
				if (filp > 0) {
					curState = 5;

					url = url.substring(0, filp) + fileName
							+ url.substring(filp + 8);
				} else
					url = url.length() > 0 ? url + "/" + fileName : fileName;

				// Asks for binary (image) FTP transfer unless a type is already given.
				if (url.indexOf("type=") < 1) {
					url += ";type=i";
				}

				engine.log(engine.eventLogLevel, 
						"EVENT, ftp download from: " + url + " to file: "
								+ localPath, false);

				FileOutputStream output = null;
				BufferedInputStream input = null;

				try {
					curState = 7;

					URL download = new URL(url);

					curState = 8;

					URLConnection connection = download.openConnection();

					curState = 9;

					connection.setConnectTimeout(10000); // 10 seconds
					connection.setReadTimeout(10000); // 10 seconds
					connection.setAllowUserInteraction(false);

					curState = 10;

					input = new BufferedInputStream(connection.getInputStream());

					curState = 11;

					// In memory mode no file is opened.
					if (engine.memoryDownload == 0)
						output = new FileOutputStream(localPath);

					curState = 12;

					byte data[] = new byte[1024];

					downloadResult = 0;
					while (true) {
						int count;

						count = input.read(data);
						if (count < 0)
							break;

						// keep the data in memory instead of writing it to the file
						if (engine.memoryDownload != 0) {
							engine.memoryDownloadData += Engine.bytesToString(data, 0, count);
						} else if (output != null)
							output.write(data, 0, count);

						downloadResult = downloadResult + count;
					}

					curState = 13;
				} catch (Throwable t)
				{
					engine.logException(2,
							"ftp dowload error A (" + Integer.toString(curState)
									+ ")", t);
				}
				// Streams are closed whether the transfer succeeded or failed.
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (Throwable t) {}

				// Cleared so the next download goes to a file unless memory mode is set again.
				engine.memoryDownload = 0;
				
				// Success means at least one byte; an empty transfer counts as a failure.
				if (downloadResult>0)
					engine.log(engine.eventLogLevel, 
						"EVENT, ftp download finished successfully "
								+ Integer.toString(downloadResult) + " bytes from " + url + " to file: " + localPath,
						false);
				else
					engine.log(2, 
							"WARNING, ftp download failed from " + url + " to file: "
									+ localPath,
							false);


				// Post-processing runs only for postProcess 1 and only after a successful
				// download.
				if (downloadResult>0 && postProcess == 1)
				{
					engine.processDownload(false, localPath);
				}

			} catch (Throwable t) {
				engine.logException(2,
						"ftp dowload error B (" + Engine.intToString(curState) + ")", t);
			}

			try {
				engine.memoryDownload = 0;
				
				// Shown also when an exception stopped the download before any bytes arrived.
				if (downloadResult<1) { //error
					engine.showFileStatus("ERROR: download failed", localPath, false);
				}
			} catch (Throwable t) {
				engine.logException(2,
						"ftp dowload error BB (" + Engine.intToString(curState) + ")", t);
			}
		} catch (Throwable t) {
			Engine.logFatal("FATALCATCH: hv99955aadsd");
		}
	}

}
