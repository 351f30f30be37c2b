/*
 * Runs a TCP listener on its own thread that serves one client at a time. listen binds a port and
 * starts the thread; run accepts a connection, joins text lines into a request until a blank line,
 * and hands each request to one RtspRequestHandler. close closes the streams and sockets and
 * zeroes boundPort, which stops the accept loop.
 */
package app.tunnel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 Simple TCP server passing incoming requests to the RTSP request handler
 */
public class SimpleTcpServer extends Thread {		

	/**
	 Constructor to simple-tcp server object
	 */
	public SimpleTcpServer(Engine s, AudioSession sc) {
		service = s;
		config = sc;
	}
	
	/**
	 Close TCP socket
	 */
	public void close() {
		
		service.log(5, "EVENT,simpletcp close", false);
		//Close output stream
		try {
			if (writer != null) {
				try {
					writer.close();
				} catch (Throwable throwable) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Throwable throwable) {
				}
			}
			if (clientSocket != null) {
				try {
					clientSocket.close();
				} catch (Throwable throwable) {
				}
			}
			// Closing the server socket makes a blocked accept throw; the inner catch logs it and
			// the loop then finds boundPort at 0.
			if (this.serverSocket != null) {
				this.serverSocket.close();
			}
		} catch (Throwable throwable) {
		}

		//Clear resources
		try {
			writer = null;
			reader = null;
			clientSocket = null;
			serverSocket = null;
			boundPort = 0;
		} catch (Throwable throwable) {
		}
	}

	/**
	 *  Run thread method
	 */
	public void run() {
		
		try {
			if (stopped) {
				return;
			}
			
			service.registerThread("SimpleTCP");
			service.checkpoint("tcp333");

			while (stopped == false) {
				
				try {
					// boundPort is 0 when listen bound nothing or close has run, which ends the
					// thread.
					if (boundPort < 1) {
						break;
					}
					
					//Close previous client connection
					if (clientSocket != null) {
						// Only one client is served; the previous one is closed before waiting for
						// the next.
						try {
							clientSocket.close();
						} catch (Throwable throwable) {
						}
					}

					//Wait for TCP connection
					clientSocket = serverSocket.accept();

					if (clientSocket == null) {
						//Error
						Engine.sleep(1000L);
						continue;
					}
					
					//Create I/O
					writer = new PrintWriter(clientSocket.getOutputStream(), true);
					reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

					if (writer == null || reader == null) {
						//Error
						Engine.sleep(1000L);
						continue;
					}
					
					service.log(5, "EVENT,simpletcp " + "client connected from " + clientSocket.getRemoteSocketAddress().toString(), false);

					String buf = "";
					// Lines are joined with CRLF and a blank line ends one request, so "OPTIONS
					// ...", then "CSeq: 1", then "" give one two-line request. A null line (stream
					// closed) drops any partial request and returns to accept.
					for(;;) {
						//Read input-stream
						String line = reader.readLine();
						if(line == null) {
							break;
						}
						if (line.length() == 0) {  
							//Request is ready, ask RTSP request handle to process
							if (this.handler == null) {
								// The handler is made once and reused for every client; its
								// tcpSocket and endpoint are set again before each request.
								handler = new RtspRequestHandler(this.service, null);
							}							
							this.handler.tcpSocket = this;
							this.handler.endpoint = config;
							if (buf != null && buf.length() >= 1) {
								handler.processReceived(buf);
							}
							buf = "";
							
						} else {
							buf += line + "\r\n";
						}
						
						if (stopped == true) {
							break;
						}
					}
				
				} catch (Throwable throwable) {
					service.logException(4, "(SimpleTCP) runInner", throwable);
				}
			}

		} catch (Throwable throwable) {
			try {
				service.logException(4, "(SimpleTCP) runExtern", throwable);
				
			} catch (Throwable throwable1) {
				Engine.logFatal("FATALCATCH: SimpleTCP.runex");
				return;
			}
		}

		try {
			close();
		} catch (Throwable throwable) {
			Engine.logFatal("FATALCATCH: SimpleTCP.runex");
		}
	}

	/**
	 Init TCP listener
	 */
	public int listen(int port) {
		
		try {

			boundPort = 0;
			
			//Try ports until a TCP listener can be bound
			for (int i = port; i < port + 60; i = i + 2) {
				try {
					this.serverSocket = new ServerSocket(i);
					boundPort = i;
					
					service.log(5, "EVENT,simpletcp " + "listen on " + Engine.intToString(boundPort), false);
										
					break;
					
				} catch (Throwable throwable) {							
					service.logException(4, "(SimpleTCP) listen", throwable);
				}
			}
			
			this.stopped = false;
			// The thread starts even when nothing bound, and run then exits at once. A Thread
			// starts only once, so a second listen call throws into the catch below, which closes
			// everything.
			this.start();
			return boundPort;

		} catch (Throwable throwable) {

			service.logException(4, "(SimpleTCP) init", throwable);
			this.close();
		}

		return 0;
	}

	public int reserved;
	public ServerSocket serverSocket = null;
	public Socket clientSocket = null;
	public PrintWriter writer = null;
	public BufferedReader reader = null;
	public Engine service = null;
	public AudioSession config = null;
	public RtspRequestHandler handler = null;
	public int boundPort = 0;
	public boolean stopped = false;
}
