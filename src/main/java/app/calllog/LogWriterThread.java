/*
 * Background log writer: producers call enqueue, and run, at minimum priority, takes entries one
 * by one with takeEntry and appends them to mizudroidlog.dat through AppCore. Between entries it
 * polls static request flags set elsewhere, closes the log file and passes a Message to a worker's
 * closeLogHandler or to LogViewer's handler. enqueue, takeEntry and shutdown share logQueue's
 * monitor, and notifyAll from enqueue or shutdown wakes the waiting reader. shutdown ends the loop
 * and turns file logging off.
 */
package app.calllog;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import app.tunnel.Engine;

import com.lanmelio.mizudroid.app.LogViewer;
import com.lanmelio.mizudroid.app.PhoneService;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LogWriterThread extends Thread
	{
		public List				logQueue				= null;
		public List				pendingQueue			= null;
		public boolean				stopRequested			= false;
		public boolean				finished				= false;
		public AppCore				logger					= null;
		/**
		 * Request flags are checked after each takeEntry and cleared together once handled.
		 * Because takeEntry blocks on an empty queue, a request is only noticed when an entry
		 * arrives or a stop wakes the thread.
		 */
		public static boolean		uploadRequested		= false;
		public static boolean		viewRequested			= false;
		public static boolean		emailRequested			= false;
		public static boolean		exitRequested			= false;
		public long				lastOverflowTime		= 0L;

		/**
		 * The stop flag is set before waking the reader so takeEntry's wait loop sees it and
		 * returns; any error is swallowed.
		 */
		public void shutdown()
			{
				try
					{
						stopRequested = true;
						if (logQueue != null)
							{
								synchronized (logQueue)
									{
										logQueue.notifyAll(); // interrupts wait
									}
							}
						AppCore.logToFile = false;
						AppCore.getInstance().closeLogFile();
					}
				catch (Throwable t)
					{
					}
			}

		@Override
		public void run()
			{

				try
					{
						this.setPriority(Thread.MIN_PRIORITY);
					}
				catch (Throwable t1)
					{
					}

				int forcecnt = 0;
				while (true)
					{
						try
							{
								// Stopping takes two passes: the pass that sees stopRequested sets
								// finished and still writes at most one remaining entry, then the
								// next pass calls shutdown and returns.
								if (finished)
									{
										shutdown();
										return;
									}

								if (stopRequested)
									finished = true;

								try
									{
										LogEntry le = takeEntry();
										if (LogWriterThread.uploadRequested || viewRequested || exitRequested || emailRequested)
											{
												// If no worker exists yet, one is created and the
												// flags stay set, so the next pass takes the else
												// branch and sends it the message.
												if (PhoneService.instance != null && PhoneService.instance.logSender == null)
													{
														PhoneService.instance.logSender = null;
														PhoneService.instance.logSender = new WorkerThread(
																PhoneService.instance, false);
													}
												else
													{
														AppCore.getInstance().closeLogFile();
														// Precedence when several flags are set is exit,
														// then email, then view, then upload; e.g. view and
														// email together give ACTION_SendEmail.
														String calledfrom = viewRequested ? "ACTION_ViewLog" : "ACTION_UploadLog";
														if (emailRequested)
															calledfrom = "ACTION_SendEmail";
														if (exitRequested)
															calledfrom = "ACTION_Exit";
														uploadRequested = false;
														viewRequested = false;
														emailRequested = false;
														exitRequested = false;
														Thread.sleep(50);
														// closeLogFile's returned text goes into the
														// message, with a note appended when
														// mizudroidlog.dat is not found right after closing.
														String logfileclosed_msg = AppCore.getInstance().closeLogFile();
														if (!AppCore.fileExists("mizudroidlog.dat"))
															{
																logfileclosed_msg += "  CommonGUI.FileExists returned false immediatelly after CloseLogTextFile() exec";
															}
														Thread.sleep(50);
														AppCore.getInstance().logFileSize = 0; // reset size
														Message msg = new Message();
														Bundle bundle = new Bundle();
														msg.what = 0;
														bundle.putString("logfileclosed_msg", logfileclosed_msg);
														bundle.putString("calledfrom", calledfrom);
														msg.setData(bundle);
														// Upload goes to the worker's closeLogHandler, while
														// view and email go to LogViewer.logfileHandler; for
														// ACTION_Exit only the close and flag reset happen.
														if (calledfrom.equals("ACTION_UploadLog"))
															{
																try
																	{
																		// file logging is switched back on only when no worker gets the message
																		if (PhoneService.instance == null)
																			{
																				AppCore.getInstance().log(2, "ERROR, LoggerGUI send thread message: Phoneservice instance is NULL");
																				AppCore.logToFile = true;
																			}
																		else
																			{
																				if (PhoneService.instance.logSender != null)
																					PhoneService.instance.logSender.closeLogHandler.sendMessage(msg);
																				else
																					{
																						AppCore.getInstance().log(2, "ERROR, LoggerGUI send thread message: workerThread instance is NULL");
																						AppCore.logToFile = true;
																					}
																			}
																	}
																catch (Throwable t2)
																	{
																		Log.e("PhoneApp", "LoggerGUI send thread message to WorkerThread", t2);
																	}
															}
														else if (calledfrom.equals("ACTION_ViewLog") || calledfrom.equals("ACTION_SendEmail"))
															{
																try
																	{
																		LogViewer.logfileHandler.sendMessage(msg);
																	}
																catch (Throwable t2)
																	{
																		Log.e("PhoneApp", "LoggerGUI send thread message to LogViewer", t2);
																	}
															}
													}
											}

										if (le != null)
											{
												String s = le.message;
												// Entries are written only when logLevel is above 1
												// and file logging is on; otherwise they are taken
												// and discarded. Empty messages and write errors are
												// skipped.
												if (AppCore.logLevel > 1 && AppCore.logToFile)
													{
														try
															{
																if (s != null && s.length() > 0)
                                                                    logger.writeToFile(s, "mizudroidlog.dat");
															}
														catch (Throwable t)
															{
															}
													}
												// After more than 1000 entries taken without a null
												// in between, the counter resets and the thread
												// sleeps 1 ms to yield.
												forcecnt++;
												if (forcecnt > 1000)
													{
														forcecnt = 0;
														Thread.sleep(0);
														Thread.sleep(1); // force switch to lower priority thread
													}
											}
										else
											{
												// A null take, from a stop or an error inside
												// takeEntry, resets the counter and pauses 10 ms.
												forcecnt = 0;
												Thread.sleep(10);
											}
									}
								catch (Throwable e)
									{
										// drop the queued entries and carry on
										if (!stopRequested)
											Engine.sleep(20);
										clearQueues();
									}
							}
						catch (Throwable t)
							{
								// Errors outside the inner handler end the thread without calling
								// shutdown.
								Engine.logFatal("FATALCATCH: y4f35344randroid");
								return;
							}

					}
			}

		public LogWriterThread(AppCore logger)
			{
				this.logger = logger;
				logQueue = Collections.synchronizedList(new LinkedList());
				pendingQueue = Collections.synchronizedList(new LinkedList());
			}

		/**
		 * Waits on logQueue until an entry arrives or the thread is stopping, rechecking after
		 * every wake-up, then removes the oldest entry. Returns null when woken with the queue
		 * still empty or after logging an exception at level 3.
		 */
		public LogEntry takeEntry()
			{
				try
					{
						LogEntry le;
						
						if (logQueue==null)
							return null;
						
						synchronized (logQueue)
							{
								while (logQueue.isEmpty() && !finished && !stopRequested)
									{
										logQueue.wait();
									}

								if (!logQueue.isEmpty())
									{
										le = (LogEntry) logQueue.remove(0);
										return le;
									}
							}
					}
				catch (Throwable t)
					{
						logger.logException(3,"LoggerGetData", t);
					}

				return null;
			}

	
		
		/**
		 * A missing queue, a null entry or a finished writer each cause the entry to be dropped
		 * silently.
		 */
		public void enqueue(LogEntry le)
		{
			if (logQueue==null)
				return;

			if (le == null)
				return;

			if (finished)
				return;

            // For example, with logLevel 3 and 1600 queued entries, a level 3 entry exceeds its
            // 1500 limit, while a level 1 entry does not, since its limit is 2000.
            if (logQueue.size() > 1000)
            {
            	// With logLevel at or below 5, limits are 2000 for level ≤1, 1500 for levels 2–4
            	// and 1000 for levels 5 and above. With logLevel above 5 they become 4000, 3000 and
            	// 2000.
            	int forcesWarnLimit = ( AppCore.logLevel > 5 ? 2 : 1 ) * 2000;
            	int forcesLimit = forcesWarnLimit / 2;
   
                if (le.level <= 1 && logQueue.size() > forcesWarnLimit || le.level > 1 && le.level < 5 && logQueue.size() > forcesWarnLimit * 3 / 4 || le.level >= 5 && logQueue.size() > forcesLimit)
                {
                	// lastOverflowTime is 0 until the first overflow. Within 60 s of the previous
                	// warning an overflowing entry is dropped; otherwise the entry is rewritten
                	// into a level 2 warning and still queued, losing its original text.
                	if (lastOverflowTime != 0L && Engine.nowMillis() - lastOverflowTime <= 60000L)
                		return;
                	
                	lastOverflowTime = Engine.nowMillis();
                	
                	le.level = 2;
                	le.message = "Android: WARNING, log queue overflow";
                }
            }

			synchronized (logQueue)
				{
					logQueue.add(le);
					logQueue.notifyAll();
				}
		}
		
		public void clearQueues()
		{
			try
            {
            	if (!pendingQueue.isEmpty())
            		pendingQueue.clear();
        		if (!logQueue.isEmpty())
        		{
        			synchronized(logQueue)
        			{
        				logQueue.clear();
        			}
                }
            }
            catch (Throwable t1)
            {
            }
		}
	
	}
