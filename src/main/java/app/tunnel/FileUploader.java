/*
 * Uploads one local file as a multipart form to an HTTP or HTTPS endpoint on its own thread, then
 * decides whether the local file is deleted or kept for a later retry. A constructor stores the
 * path, names and call details and, when retries are enabled, appends a "name,path," entry to the
 * parent Engine's pendingUploads string. run() expands the URL and file-name templates, opens the
 * connection with up to three attempts that change the TLS version and simplify the URL, streams
 * the file and reads the response code. The static TLS fields and the https.protocols system
 * property are shared by every uploader thread, and a protocol that led to a successful upload is
 * saved for later ones. Results go back to the Engine as VREC events and log lines, and a
 * successful upload removes its entries from pendingUploads.
 */
package app.tunnel;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Each instance handles one upload; start() runs it on a separate thread, and the constructors
 * only record state on the instance and the Engine.
 */
public class FileUploader  extends java.lang.Thread
{
  /**
   * Set only after an upload with data and a non-failure response; when non-empty it overrides
   * every other TLS source at the start of run and stops the retry loop from changing the version.
   */
  public static String savedTlsProtocol = "";
  /**
   * TLS protocol list last written to the https.protocols system property; it is static, so
   * concurrent uploads read and change the same value.
   */
  public static String tlsProtocol = "";
  public Engine service = null; // the parent
  public String filePath = "";
  public String fileName = "";
  /**
   * Only the value 2 lets run delete the local file afterwards; the URL constructor leaves it at
   * 3.
   */
  public int uploadMode = 3;
  public String url = "";
  /**
   * True for the two file constructors; when false, run uses only the given url and never deletes
   * the local file.
   */
  public boolean isFileUpload = false;
  /**
   * Set only by the second constructor; a kept file is never queued in pendingUploads and is
   * deleted after a failure only when retryPendingUploads is below 2.
   */
  public boolean keepFile = false;
  /**
   * The call fields fill the CALLID, USER, CALLER and CALLED placeholders and are sent as X-
   * headers; an empty value leaves its placeholder in place.
   */
  public String callId = "";
  public String uniqueId = "";
  public String caller = "";
  public String called = "";
  
  /**
   * File-upload constructor with call details; keepFile still has its default false when the
   * pending check runs, so the entry is queued whenever retryPendingUploads is positive.
   */
  public FileUploader(String localFilePath, String shortFileName, Engine parentService, int uploadMode1, String callId1, String uniqueId1, String caller1, String called1) {
    try
    {
      this.service = parentService;
      
      setName("HTTPU4p");
      this.isFileUpload = true;
      
      this.filePath = localFilePath;
      this.fileName = shortFileName;
      this.uploadMode = uploadMode1;
      this.callId = callId1;
      this.uniqueId = uniqueId1;
      this.caller = caller1;
      this.called = called1;
      
      // Marks the upload start on the Engine when the uploader is created, not when run begins.
      this.service.uploadStartTime = Engine.nowMillis();
      
      // The entry has the form "name,path," with a trailing comma, the same form run removes on
      // success; for example, name a.wav and path /r/a.wav add "a.wav,/r/a.wav,".
      if ((this.service.retryPendingUploads > 0) && (!keepFile)) {
        this.service.pendingUploads += this.fileName + "," + this.filePath + ",";
        this.service.config.pendingUploadsTime = SystemClock.elapsedRealtime();
      }
    }
    catch (Throwable outErr)
    {
      // A failure here is only logged, so the thread can still be started with some fields left at
      // their defaults.
      this.service.logException(2, "HTTPFileUpload ctor", outErr);
    }
  }
  
  /**
   * File-upload constructor without call details; those fields stay empty, so their placeholders
   * stay in the URL and their headers are sent empty.
   */
  public FileUploader(String localFilePath, String shortFileName, Engine parentService, int uploadMode1, boolean keepFile1) {
    try
    {
      this.service = parentService;
      
      setName("HTTPUp");
      this.isFileUpload = true;
      this.keepFile = keepFile1;
      
      this.filePath = localFilePath;
      this.fileName = shortFileName;
      this.uploadMode = uploadMode1;
      
      this.service.uploadStartTime = Engine.nowMillis();
      
      // A file marked to keep is not queued for retry.
      if ((this.service.retryPendingUploads > 0) && (!this.keepFile)) {
        this.service.pendingUploads += this.fileName + "," + this.filePath + ",";
        this.service.config.pendingUploadsTime = SystemClock.elapsedRealtime();
      }
    }
    catch (Throwable outErr)
    {
      this.service.logException(2, "HTTPFileUpload ctor", outErr);
    }
  }

  /**
   * Uploads to an explicit URL; with isFileUpload false the Engine's upload URLs are not used as a
   * fallback, the local file is never deleted, and keepFile stays false, so the entry is queued
   * whenever retries are on.
   */
  public FileUploader(String url1, String localFilePath, String shortFileName, Engine parentService) {
    try
    {
      this.service = parentService;
      setName("HTTPUp2");
      this.isFileUpload = false;
      
      this.url = url1;
      this.filePath = localFilePath;
      this.fileName = shortFileName;
      
      this.service.uploadStartTime = Engine.nowMillis();
      
      if ((this.service.retryPendingUploads > 0) && (!this.keepFile)) {
        this.service.pendingUploads += this.fileName + "," + this.filePath + ",";
        this.service.config.pendingUploadsTime = SystemClock.elapsedRealtime();
      }
    }
    catch (Throwable outErr)
    {
      this.service.logException(2, "HTTPUpload ctor2", outErr);
    }
  }
  
  /**
   * Runs the whole upload and catches every failure; the local-file step after the main block runs
   * unless the early empty-path return or a failing error report ends the method first.
   */
  @Override
  public void run()
  {
    BufferedInputStream fileInputStream = null;
    OutputStream httpOutputStream = null;
    PrintWriter httpWriter = null;
    int responseCode = 200;
    
    // Becomes true only when file bytes were written and the response code is neither 0 nor
    // between 400 and 699; it chooses between deleting and requeueing at the end.
    boolean reportedFinished = false;
    // Built from the names as the constructor received them, before run rewrites fileName, so it
    // matches the entry the constructor queued.
    String pendingEntry = this.fileName + "," + this.filePath + ",";
    
    try
    {
      this.service.registerThread("HTTPFileUpload");
      
      // An empty path falls back to the short name; if both are empty the method returns with no
      // upload event and no file handling.
      if (this.filePath.length() < 1) {
        this.filePath = this.fileName;
      }
      if (this.filePath.length() < 1) {
        return;
      }
      this.service.checkpoint("http9");
      
      // Picks the TLS protocol in priority order: the one saved after an earlier success, then the
      // Engine's tlsProtocols, then the current static value, and TLSv1.2 only when all are empty.
      // The choice is written to https.protocols, a system property of the whole process.
      if (FileUploader.savedTlsProtocol.length() > 0) {
        FileUploader.tlsProtocol = FileUploader.savedTlsProtocol;
      } else if (this.service.tlsProtocols.length() > 0) {
        FileUploader.tlsProtocol = this.service.tlsProtocols;
      } else if (FileUploader.tlsProtocol.length() < 1) {
        FileUploader.tlsProtocol = "TLSv1.2";
      }
      Engine.setSystemProperty("https.protocols", FileUploader.tlsProtocol);
      
      String charset = "UTF-8";
      // Multipart boundary built from the current time in hex, so two uploads starting in the same
      // millisecond share one boundary.
      String boundary = Long.toHexString(System.currentTimeMillis());
      
      String finalUrl = "";
      
      URLConnection urlConnection = null;
      
      // Set when the first retry changed the TLS version; the URL clean-up stage then changes it
      // once more.
      boolean changeHttps = false;
      boolean useHTTPtoHTTPS = false;
      // Retry stage: 0 before the TLS change, 3 at the URL clean-up, and 4 or more ends the
      // retries.
      int protocolSwitches = 0;
      // Progress marker written into the error logs to show which step failed.
      int debugErrPos = 3;
      try
      {
        finalUrl = this.url;
        // For file uploads an empty url falls back to httpUploadUrl, then to uploadUrl.
        if ((finalUrl.length() < 1) && (this.isFileUpload)) {
          finalUrl = this.service.httpUploadUrl;
        }
        if ((finalUrl.length() < 1) && (this.isFileUpload)) {
          finalUrl = this.service.uploadUrl;
        }
        
        // The short name is derived from the given name, or from the path when no name was given,
        // with fileNameOf as the last fallback.
        if (this.fileName.length() < 1) {
          this.fileName = this.service.toUploadFileName(this.filePath);
        } else {
          this.fileName = this.service.toUploadFileName(this.fileName);
        }
        
        if (this.fileName.length() < 1) {
          this.fileName = this.service.fileNameOf(this.filePath);
        }
        
        debugErrPos = 4;
        int varPos = finalUrl.indexOf("FILENAME");
        if (varPos < 0) {
          varPos = finalUrl.indexOf("THEFILE");
        }
        if (varPos >= 0) {
          debugErrPos = 5;
          finalUrl = finalUrl.substring(0, varPos) + this.fileName + finalUrl.substring(varPos + (finalUrl.startsWith("FILENAME", varPos) ? "FILENAME".length() : "THEFILE".length()));
        }
        
        // DATETIME and DATE_TIME are replaced before DATE and TIME because those shorter tokens
        // are substrings of them; the file name is already in the URL here, so it is scanned for
        // these tokens too.
        varPos = finalUrl.indexOf("DATETIME");
        if (varPos >= 0) {
          finalUrl = this.service.replaceText(finalUrl, "DATETIME", Engine.dateTimeString(), true);
        }
        varPos = finalUrl.indexOf("DATE_TIME");
        if (varPos >= 0) {
          finalUrl = this.service.replaceText(finalUrl, "DATE_TIME", Engine.dateTimeString(), true);
        }
        varPos = finalUrl.indexOf("DATE");
        if (varPos >= 0) {
          finalUrl = this.service.replaceText(finalUrl, "DATE", Engine.dateString(), true);
        }
        varPos = finalUrl.indexOf("TIME");
        if (varPos >= 0) {
          finalUrl = this.service.replaceText(finalUrl, "TIME", Engine.timeString(), true);
        }
        varPos = finalUrl.indexOf("SERVER");
        if (varPos >= 0) {
          // SERVER becomes the host taken from setting 5343.
          finalUrl = this.service.replaceText(finalUrl, "SERVER", this.service.hostOf(this.service.getSetting(5343)), true);
        }
        // Any DATE still present after the earlier passes, such as one brought in by the server
        // host, gets the full date-time string.
        varPos = finalUrl.indexOf("DATE");
        if (varPos >= 0) {
          finalUrl = this.service.replaceText(finalUrl, "DATE", Engine.dateTimeString(), true);
        }
        // Each call token is replaced only when its value is non-empty.
        if ((this.callId.length() > 0) && (finalUrl.indexOf("CALLID") >= 0)) {
          finalUrl = this.service.replaceText(finalUrl, "CALLID", this.callId, true);
        }
        if ((this.uniqueId.length() > 0) && (finalUrl.indexOf("USER") >= 0)) {
          finalUrl = this.service.replaceText(finalUrl, "USER", this.uniqueId, true);
        }
        if ((this.caller.length() > 0) && (finalUrl.indexOf("CALLER") >= 0)) {
          finalUrl = this.service.replaceText(finalUrl, "CALLER", this.caller, true);
        }
        if ((this.called.length() > 0) && (finalUrl.indexOf("CALLED") >= 0)) {
          finalUrl = this.service.replaceText(finalUrl, "CALLED", this.called, true);
        }
        
        // The static counter grows on every run that reaches this point, whether or not the name
        // uses COUNTER, so numbers in names can skip values.
        Engine.uploadCounter += 1;
        // The same tokens, plus COUNTER, are expanded in the file name, which is then sent in the
        // X-filename header and the form part.
        varPos = this.fileName.indexOf("COUNTER");
        if (varPos >= 0) {
          this.fileName = this.service.replaceText(this.fileName, "COUNTER", Engine.intToString(Engine.uploadCounter), true);
        }
        varPos = this.fileName.indexOf("DATETIME");
        if (varPos >= 0) {
          this.fileName = this.service.replaceText(this.fileName, "DATETIME", Engine.dateTimeString(), true);
        }
        varPos = this.fileName.indexOf("DATE_TIME");
        if (varPos >= 0) {
          this.fileName = this.service.replaceText(this.fileName, "DATE_TIME", Engine.dateTimeString(), true);
        }
        varPos = this.fileName.indexOf("DATE");
        if (varPos >= 0) {
          this.fileName = this.service.replaceText(this.fileName, "DATE", Engine.dateString(), true);
        }
        varPos = this.fileName.indexOf("TIME");
        if (varPos >= 0) {
          this.fileName = this.service.replaceText(this.fileName, "TIME", Engine.timeString(), true);
        }
        varPos = this.fileName.indexOf("SERVER");
        if (varPos >= 0) {
          this.fileName = this.service.replaceText(this.fileName, "SERVER", this.service.hostOf(this.service.getSetting(5343)), true);
        }
        varPos = this.fileName.indexOf("DATE");
        if (varPos >= 0) {
          this.fileName = this.service.replaceText(this.fileName, "DATE", Engine.dateTimeString(), true);
        }
        if ((this.callId.length() > 0) && (this.fileName.indexOf("CALLID") >= 0)) {
          this.fileName = this.service.replaceText(this.fileName, "CALLID", this.callId, true);
        }
        if ((this.uniqueId.length() > 0) && (this.fileName.indexOf("USER") >= 0)) {
          this.fileName = this.service.replaceText(this.fileName, "USER", this.uniqueId, true);
        }
        if ((this.caller.length() > 0) && (this.fileName.indexOf("CALLER") >= 0)) {
          this.fileName = this.service.replaceText(this.fileName, "CALLER", this.caller, true);
        }
        if ((this.called.length() > 0) && (this.fileName.indexOf("CALLED") >= 0)) {
          this.fileName = this.service.replaceText(this.fileName, "CALLED", this.called, true);
        }
        
        // Backslashes become slashes and quotes become underscores before the first attempt.
        if (finalUrl.contains("\\")) {
          finalUrl = this.service.replaceText(finalUrl, "\\", "/", true);
        }
        if (finalUrl.contains("'")) {
          finalUrl = this.service.replaceText(finalUrl, "'", "_", true);
        }
        if (finalUrl.contains("\"")) {
          finalUrl = this.service.replaceText(finalUrl, "\"", "_", true);
        }
        
        this.service.log(this.service.eventLogLevel, "EVENT, http upload to: " + finalUrl + " from file: " + this.filePath + " (" + this.fileName + ")");
        
        debugErrPos = 6;
        // HTTPS preparation happens only for URLs starting with https in lower or upper case.
        if ((finalUrl.indexOf("https") == 0) || (finalUrl.indexOf("HTTPS") == 0)) {
          this.service.prepareHttps();
        }
        // retries first switch the TLS version, then clean up the url path
        for (int tryCount = 0; tryCount <= 4; tryCount++)
        {
          // Drops the previous attempt's connection object before a new one is opened.
          if (urlConnection != null) {
            urlConnection = null;
          }
          try
          {
            // Traced stages: if the first retry changes the TLS version, protocolSwitches stays 0
            // and ends that pass at 1, and the second retry cleans the URL and ends at 4. If the
            // version cannot be set or a saved one exists, the first retry goes from 0 to 3,
            // cleans the URL and ends at 4. A failure at 4 is rethrown, so there are at most three
            // attempts.
            if (tryCount > 0)
            {
              if (protocolSwitches == 0)
              {
                debugErrPos = 64000;
                // A protocol saved after a success is left unchanged, and the TLS stage is
                // skipped.
                if (FileUploader.savedTlsProtocol.length() < 1)
                {
                  debugErrPos = 64001;
                  String oldTlsProtocol = FileUploader.tlsProtocol;
                  // Toggles the version: a non-empty value other than TLS, TLSv1.1 or TLSv1.0
                  // becomes TLS, so TLSv1.2 gives TLS, while TLS or an empty value gives TLSv1.2.
                  if ((FileUploader.tlsProtocol.length() >= 1) && (!FileUploader.tlsProtocol.equalsIgnoreCase("TLS")) && (!FileUploader.tlsProtocol.equalsIgnoreCase("TLSv1.1")) && (!FileUploader.tlsProtocol.equalsIgnoreCase("TLSv1.0"))) {
                    FileUploader.tlsProtocol = "TLS";
                  } else {
                    FileUploader.tlsProtocol = "TLSv1.2";
                  }
                  // If the property cannot be set, the TLS stage is skipped by advancing the
                  // counter.
                  if (!Engine.setSystemProperty("https.protocols", FileUploader.tlsProtocol))
                  {
                    protocolSwitches++;
                  }
                  else
                  {
                    this.service.log(5, "EVENT, retry with TLS version: " + FileUploader.tlsProtocol + " (old was: " + oldTlsProtocol + ")");
                    changeHttps = true;
                  }
                }
                else
                {
                  protocolSwitches++;
                }
              }
              // Stage 1 has no action and moves straight on to stage 2.
              if (protocolSwitches == 1) {
                protocolSwitches++;
              }
              // Both branches of stage 2 advance to stage 3 without changing the URL.
              if (protocolSwitches == 2)
              {
                debugErrPos = 64002;
                if (finalUrl.indexOf("https") == 0)
                {
                  debugErrPos = 64003;
                  // https urls are kept as they are
                  protocolSwitches++;
                }
                else
                {
                  protocolSwitches++;
                }
              }
              if (protocolSwitches == 3)
              {
                debugErrPos = 64004;
                // The URL is rewritten only when it has a character from this list or ends in an
                // audio extension; otherwise the attempt reuses the same URL.
                if ((finalUrl.contains("?")) || (finalUrl.contains("|")) || (finalUrl.contains("{")) || (finalUrl.contains("}")) || (finalUrl.contains("<")) || (finalUrl.contains(">")) || (finalUrl.contains("^")) || (finalUrl.contains("'")) || (finalUrl.contains("\"")) || (finalUrl.contains("\\")) || (finalUrl.contains("[")) || (finalUrl.contains("]")) || (finalUrl.endsWith(".wav")) || (finalUrl.endsWith(".mp3")) || (finalUrl.endsWith(".gsm")) || (finalUrl.endsWith(".ogg")))
                {
                  debugErrPos = 64005;
                  if (useHTTPtoHTTPS) {
                    finalUrl = "https" + finalUrl.substring(4);
                  }
                  // After an earlier TLS change the version is toggled again, for example TLS back
                  // to TLSv1.2, so this attempt pairs the cleaned URL with the other version.
                  if (changeHttps)
                  {
                    if ((FileUploader.tlsProtocol.length() >= 1) && (!FileUploader.tlsProtocol.equalsIgnoreCase("TLS")) && (!FileUploader.tlsProtocol.equalsIgnoreCase("TLSv1.1")) && (!FileUploader.tlsProtocol.equalsIgnoreCase("TLSv1.0")))
                    {
                      FileUploader.tlsProtocol = "TLS";
                    }
                    else
                    {
                      FileUploader.tlsProtocol = "TLSv1.2";
                    }
                    Engine.setSystemProperty("https.protocols", FileUploader.tlsProtocol);
                  }
                  // Anything from the question mark on is handed to cutAt before the single
                  // characters are replaced.
                  if (finalUrl.contains("?")) {
                    finalUrl = this.service.cutAt(finalUrl, "?", true);
                  }
                  if (finalUrl.contains("\\")) {
                    finalUrl = this.service.replaceText(finalUrl, "\\", "/", true);
                  }
                  if (finalUrl.contains("[")) {
                    finalUrl = this.service.replaceText(finalUrl, "[", "_", true);
                  }
                  if (finalUrl.contains("]")) {
                    finalUrl = this.service.replaceText(finalUrl, "]", "_", true);
                  }
                  if (finalUrl.contains("|")) {
                    finalUrl = this.service.replaceText(finalUrl, "|", "_", true);
                  }
                  if (finalUrl.contains("{")) {
                    finalUrl = this.service.replaceText(finalUrl, "{", "_", true);
                  }
                  if (finalUrl.contains("}")) {
                    finalUrl = this.service.replaceText(finalUrl, "}", "_", true);
                  }
                  if (finalUrl.contains("<")) {
                    finalUrl = this.service.replaceText(finalUrl, "<", "_", true);
                  }
                  if (finalUrl.contains(">")) {
                    finalUrl = this.service.replaceText(finalUrl, ">", "_", true);
                  }
                  if (finalUrl.contains("'")) {
                    finalUrl = this.service.replaceText(finalUrl, "'", "_", true);
                  }
                  if (finalUrl.contains("\"")) {
                    finalUrl = this.service.replaceText(finalUrl, "\"", "_", true);
                  }
                  if (finalUrl.contains("^")) {
                    finalUrl = this.service.replaceText(finalUrl, "^", "_", true);
                  }
                  if ((finalUrl.endsWith(".wav")) || (finalUrl.endsWith(".mp3")) || (finalUrl.endsWith(".gsm")) || (finalUrl.endsWith(".ogg")))
                  {
                    varPos = finalUrl.lastIndexOf("/");
                    if (varPos > 9) {
                      finalUrl = finalUrl.substring(0, varPos);
                    }
                  }
                  this.service.log(5, "EVENT, retry with changed http path: " + finalUrl);
                }
              }
              // Each retry pass ends one stage further on.
              protocolSwitches++;
            }
            debugErrPos = 65000;
            
            // openConnection only creates the connection object; the connection is made by
            // getOutputStream below, so a failure there is retried as well.
            urlConnection = new URL(finalUrl).openConnection();
            debugErrPos = 65001;
            urlConnection.setDoOutput(true);
            debugErrPos = 65002;
            // Allows 10 seconds to connect and 20 seconds for each read.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setReadTimeout(20000);
            
            // The X- headers carry the upload metadata alongside the form body.
            urlConnection.setRequestProperty("X-type", "fileupload");
            
            urlConnection.setRequestProperty("X-filename", this.fileName);
            urlConnection.setRequestProperty("X-user", this.uniqueId);
            urlConnection.setRequestProperty("X-caller", this.caller);
            urlConnection.setRequestProperty("X-called", this.called);
            urlConnection.setRequestProperty("X-callid", this.callId);
            
            urlConnection.setRequestProperty("X-server", this.service.hostOf(this.service.getSetting(5343)));
            
            // The boundary in this header must match the one written between the form parts below.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            
            debugErrPos = 65003;
            httpOutputStream = urlConnection.getOutputStream();
            // A stream was obtained, so the retry loop ends.
            break;
          }
          catch (Throwable outErr)
          {
            this.service.logException(5, "upload error cannot open url oop: " + Engine.intToString(debugErrPos) + " at trycount: " + Engine.intToString(tryCount) + " url: " + finalUrl + " short: " + this.fileName, outErr);
            // Rethrows to the outer handler after the last stage, on the fifth try, or when the
            // Engine is shutting down; otherwise the loop tries again.
            if ((tryCount >= 4) || (protocolSwitches >= 4) || (Engine.terminating) || (this.service.stopping)) {
              throw outErr;
            }
          }
        }
        
        debugErrPos = 6003;
        // Text parts go through this auto-flushing UTF-8 writer, while file bytes go straight to
        // the same stream, so the writer has to be flushed before raw bytes are written.
        httpWriter = new PrintWriter(new OutputStreamWriter(httpOutputStream, charset), true);
        debugErrPos = 6004;
        // The first part, named param, carries the literal text filename.
        httpWriter.append("--" + boundary).append("\r\n");
        httpWriter.append("Content-Disposition: form-data; name=\"param\"").append("\r\n");
        httpWriter.append("Content-Type: text/plain; charset=" + charset).append("\r\n");
        httpWriter.append("\r\n").append("filename").append("\r\n");
        httpWriter.flush();
        
        debugErrPos = 6005;
        File f = new File(this.filePath);
        
        debugErrPos = 6006;
        httpWriter.append("--" + boundary).append("\r\n");
        httpWriter.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + this.fileName + "\"").append("\r\n");
        
        String mimeType = "";
        // The type comes from the first audio extension found after position 0 of the name; for
        // example, rec.wav.gz gives audio/x-wav, while a name that starts with .wav matches none.
        if (this.fileName.indexOf(".wav") > 0) {
          mimeType = "audio/x-wav";
        } else if (this.fileName.indexOf(".mp3") > 0) {
          mimeType = "audio/mpeg";
        } else if (this.fileName.indexOf(".gsm") > 0) {
          mimeType = "audio/x-gsm";
        } else if (this.fileName.indexOf(".ogg") > 0) {
          mimeType = "audio/ogg";
        }
        if (mimeType.length() < 1)
        {
          try
          {
            // The guess may be null; the header line below then uses application/octet-stream.
            mimeType = URLConnection.guessContentTypeFromName(f.getName());
          }
          catch (Throwable gutEE) {}
        }
        if (mimeType != null) {
          mimeType.length();
        }
        httpWriter.append("Content-Type: " + (mimeType != null ? mimeType : "application/octet-stream")).append("\r\n");
        
        httpWriter.append("Content-Transfer-Encoding: binary").append("\r\n");
        
        // Flushes the part headers so they reach the stream before the file bytes.
        httpWriter.append("\r\n").flush();
        
        debugErrPos = 6007;
        try
        {
          // Nonzero modes below 3 may set fixed-length streaming; modes 3 and 4 may set chunked
          // streaming; mode 0 and others above 4 set neither.
          if ((this.service.httpUploadMode != 0) && (this.service.httpUploadMode < 3))
          {
            long fs = this.service.fileSize(this.filePath);
            // Fixed length needs a positive size below the int limit; under mode 1, a 6291456-byte
            // file exceeds 5242880 and gets fixed length, while a 1048576-byte file does not. Mode
            // 2 always uses it.
            if ((fs > 0L) && (fs < 2147483646L))
            {
              if ((this.service.httpUploadMode == 2) || (fs > 5242880L))
              {
                this.service.log(5, "EVENT, http set precalculated content length " + Engine.longToString(fs));
                ((HttpURLConnection)urlConnection).setFixedLengthStreamingMode((int)fs);
              }
            }
            else {
              this.service.log(5, "EVENT, http (warn) content length was not preset " + Engine.longToString(fs));
            }
          }
          else if ((this.service.httpUploadMode == 3) || (this.service.httpUploadMode == 4))
          {
            // Mode 3 uses 1 MiB chunks only for files of at least 5242880 bytes; mode 4 always
            // does and logs the size as -2, since it is never read.
            boolean doSetup = false;
            long fs = -2L;
            if (this.service.httpUploadMode == 3)
            {
              fs = this.service.fileSize(this.filePath);
              if (fs >= 5242880L) {
                doSetup = true;
              }
            }
            else
            {
              doSetup = true;
            }
            if (doSetup)
            {
              this.service.log(5, "EVENT, http set chuned streaming " + Engine.longToString(fs));
              ((HttpURLConnection)urlConnection).setChunkedStreamingMode(1048576);
            }
            else
            {
              this.service.log(5, "EVENT, http (warn) not set chuned streaming " + Engine.longToString(fs));
            }
          }
        }
        catch (Throwable outErr)
        {
          // A failure while applying the mode is logged, and the upload goes on without it.
          this.service.logException(5, "http apply httpuploadmode", outErr);
        }
        // Waits for the file with a limit of 40000 before opening it.
        this.service.waitForFile(this.filePath, 40000L);
        fileInputStream = new BufferedInputStream(new FileInputStream(this.filePath));
        
        debugErrPos = 11;
        // uploadSize counts only the file bytes copied in 2048-byte blocks, not the multipart
        // lines.
        byte[] buffer = new byte[2048];
        int bytesRead;
        int uploadSize = 0;
        while ((bytesRead = fileInputStream.read(buffer)) != -1)
        {
          httpOutputStream.write(buffer, 0, bytesRead);
          uploadSize += bytesRead;
        }
        
        debugErrPos = 6009;
        try
        {
          httpOutputStream.flush();
        }
        catch (Throwable outErr)
        {
          this.service.logException(5, "http upload flush a", outErr);
        }
        // Ends the file part with a line break and the closing boundary, which has two extra
        // dashes.
        httpWriter.append("\r\n").flush();
        httpWriter.append("--" + boundary + "--").append("\r\n").flush();
        
        debugErrPos = 6010;
        try
        {
          httpWriter.flush();
        }
        catch (Throwable outErr)
        {
          this.service.logException(5, "http upload flush b", outErr);
        }
        try
        {
          httpOutputStream.flush();
        }
        catch (Throwable outErr)
        {
          this.service.logException(5, "http upload flush c", outErr);
        }
        try
        {
          // A failure to read the response code is recorded as 0, which counts as a failed upload
          // below.
          responseCode = ((HttpURLConnection)urlConnection).getResponseCode();
          
          this.service.log(5, "EVENT, http response: " + Engine.intToString(responseCode));
        }
        catch (Throwable outErr)
        {
          this.service.logException(4, "http upload cannot obtain response code", outErr);
          responseCode = 0;
        }
        
        debugErrPos = 6011;
        // Code 0 and codes 400 to 699 count as failures; any other code, for example 200 or 302,
        // counts as success only when file bytes were sent.
        if ((responseCode == 0) || ((responseCode >= 400) && (responseCode < 700)))
        {
          this.service.sendEvent("VREC,-1,4,3," + this.service.escapeField(finalUrl) + ",server response code " + Engine.intToString(responseCode) + ",AUTO");
          this.service.log(this.service.eventLogLevel, "WARNING, http upload server response code is " + Engine.intToString(responseCode) + " with data uploaded " + Engine.intToString(uploadSize) + " bytes for http upload to: " + finalUrl + " from file: " + this.filePath + " (" + this.fileName + ")");
        }
        else if (uploadSize > 0)
        {
          // data was sent, so the upload counts as finished even if the bookkeeping below fails
          reportedFinished = true;
          
          // Keeps the working TLS protocol so later uploads start with it and skip the version
          // change.
          if (FileUploader.tlsProtocol.length() > 0) {
            FileUploader.savedTlsProtocol = FileUploader.tlsProtocol;
          }
          // Removes the exact queued entry, then any leftover path or name segments;
          // String.replace removes every occurrence, so duplicates added by earlier runs are
          // removed as well.
          if ((this.service.retryPendingUploads > 0) && (this.service.pendingUploads.length() > 0))
          {
            this.service.pendingUploads = this.service.pendingUploads.replace(pendingEntry, "");
            this.service.pendingUploads = this.service.pendingUploads.replace(this.filePath + ",", "");
            this.service.pendingUploads = this.service.pendingUploads.replace(this.fileName + ",", "");
            this.service.pendingUploads = this.service.pendingUploads.replace(this.filePath + ",", "");
            this.service.pendingUploads = this.service.pendingUploads.replace(this.fileName + ",", "");
            this.service.config.pendingUploadsTime = Engine.nowMillis();
          }
          this.service.sendEvent("VREC,-1,3,3," + this.service.escapeField(finalUrl) + ",uploaded " + Engine.intToString(uploadSize) + " bytes,AUTO");
          this.service.log(this.service.eventLogLevel, "EVENT, http upload finished successfully " + Engine.intToString(uploadSize) + " bytes for http upload to: " + finalUrl + " from file: " + this.filePath + " (" + this.fileName + ")");
        }
        else
        {
          // A non-failure response with an empty file counts as not finished, so the file is
          // handled as failed below.
          this.service.sendEvent("VREC,-1,4,3," + this.service.escapeField(finalUrl) + ",no upload data,AUTO");
          this.service.log(this.service.eventLogLevel, "WARNING, http no data uploaded " + Engine.intToString(uploadSize) + " bytes for http upload to: " + finalUrl + " from file: " + this.filePath + " (" + this.fileName + ")" + " to " + finalUrl);
        }
      }
      catch (Throwable outErr)
      {
        // Any failure from URL building to the response ends up here; reportedFinished stays false
        // unless data had already been confirmed.
        this.service.sendEvent("VREC,-1,4,3," + this.service.escapeField(this.url) + "," + this.service.escapeField("upload error7 " + outErr.getMessage()) + ",AUTO");
        
        this.service.logException(2, "http upload error1 to " + finalUrl + " (" + this.fileName + " " + Engine.intToString(debugErrPos) + ")", outErr);
      }
      // Each stream is closed in its own try, so one failing close does not skip the others.
      if (fileInputStream != null) {
        try
        {
          fileInputStream.close();
        }
        catch (Throwable tt) {}
      }
      if (httpOutputStream != null) {
        try
        {
          httpOutputStream.close();
        }
        catch (Throwable tt) {}
      }
      if (httpWriter != null) {
        try
        {
          httpWriter.close();
        }
        catch (Throwable tt) {}
      }
    }
    catch (Throwable outErr)
    {
      try
      {
        // Reports failures that occur outside the upload block, such as in thread registration or
        // TLS setup.
        this.service.sendEvent("VREC,-1,4,3," + this.service.escapeField(this.url) + "," + this.service.escapeField("upload error x " + outErr.getMessage()) + ",AUTO");
        this.service.logException(2, "http upload error4 " + this.fileName, outErr);
      }
      catch (Throwable detErr)
      {
        // If even this report fails, the method returns and skips the local-file step.
        Engine.logFatal("FATALCATCH: hv564ddsdhhh");
        return;
      }
    }
    try
    {
      // Deletes only for file uploads with uploadMode 2, and then only when the upload finished,
      // retries are off, or a kept file has retryPendingUploads below 2.
      if ((this.isFileUpload) && (this.uploadMode == 2) && ((reportedFinished) || (this.service.retryPendingUploads < 1) || ((this.keepFile) && (this.service.retryPendingUploads < 2))))
      {
        this.service.log(5, "EVENT, removing local file " + this.filePath);
        
        this.service.deleteFile(this.filePath);
        
        // Also removes the same path with wav, mp3, ogg and gsm extensions.
        this.service.deleteFile(this.service.withExtension(this.filePath, "wav"));
        this.service.deleteFile(this.service.withExtension(this.filePath, "mp3"));
        this.service.deleteFile(this.service.withExtension(this.filePath, "ogg"));
        this.service.deleteFile(this.service.withExtension(this.filePath, "gsm"));
        
        // Clears the Engine's record of the last upload file once the file has been deleted.
        this.service.lastUploadFile = "";
      }
      else if ((!reportedFinished) && (this.service.retryPendingUploads > 0) && (!this.keepFile))
      {
        this.service.log(5, "EVENT, not removing local file h on fail and later retry: " + this.filePath);
        // The check and the new entry use the rewritten fileName, which can differ from the entry
        // the constructor queued; an existing entry is not added twice.
        if (!this.service.pendingUploads.contains(this.fileName + "," + this.filePath + ","))
        {
          this.service.pendingUploads += this.fileName + "," + this.filePath + ",";
          this.service.config.pendingUploadsTime = Engine.nowMillis();
        }
      }
      else
      {
        // Kept files, and failures with retries off or marked to keep, leave the local file in
        // place and only log it.
        this.service.log(5, "EVENT, not removing local file i on cfg keep (" + Engine.intToString(this.uploadMode) + " / " + Engine.intToString(this.service.keepFilesSetting) + ") " + this.filePath);
      }
      return;
    }
    catch (Throwable outErr)
    {
      try
      {
        this.service.logException(2, "http upload error5 " + this.fileName, outErr);
        return;
      }
      catch (Throwable detErr) {}
    }
    // Reached only when logging the failure of the local-file step throws as well.
    Engine.logFatal("FATALCATCH: hv564ddsdhhh");
  }
}
