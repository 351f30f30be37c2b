package app.tunnel;

public class DnsThread extends Thread {
	public Engine engine = null;
	public String target = "";
	
	public DnsThread(Engine e,String target) {
		setName("DNS");
		
		engine=e;
		this.target=target;
	}

	@Override
	public void run() {
		try {			
			engine.registerThread("DNS");
			synchronized (engine) { engine.dnsThreads++; }
			try {
				engine.resolveHost(target,false,true,-7);
			}
			catch (Throwable e) {
				engine.logException(2,"DNSThread",e);
			}
			// The inner catch keeps dnsThreads balanced when resolution throws.
			synchronized (engine) { engine.dnsThreads--; }
		} catch (Throwable e) { Engine.logFatal("FATALCATCH: g4v43wrfcw");}
	}

}
