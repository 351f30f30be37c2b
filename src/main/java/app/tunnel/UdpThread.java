package app.tunnel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.function.Consumer;

/**
 * Receives on a UDP socket on its own thread and hands each datagram to the handler, until
 * stop() closes the socket. (Not a Thread subclass: Thread.stop() is final.)
 */
public class UdpThread implements Runnable {
	public DatagramSocket socket;
	public Consumer<DatagramPacket> handler;
	public String name;
	public Thread thread = null;
	public volatile boolean stopped = false;

	public UdpThread(DatagramSocket socket, String name, Consumer<DatagramPacket> handler) {
		this.socket = socket;
		this.name = name;
		this.handler = handler;
	}

	public void start() {
		thread = new Thread(this, name);
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		byte[] buf = new byte[4096];
		while (!stopped && !socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				if (handler != null) handler.accept(p);
			} catch (java.net.SocketTimeoutException e) {
			} catch (Throwable t) {
				if (stopped || socket.isClosed()) return;
				Engine.getInstance().logException(3, "udp " + name, t);
			}
		}
	}

	public void stop() {
		stopped = true;
		socket.close();
	}
}
