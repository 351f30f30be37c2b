/*
 * Runs a one-shot NAT check on its own thread. It binds an even UDP port, optionally waits for
 * Mediaench to load, sends short probes to one or two servers, and parses each reply for the
 * public address and port the sender saw. The results are written into fields of the owning
 * Engine, such as publicAddress, externalAddress, natMatch, natPort and natCheckFailed, which this
 * class shares with the rest of the engine. run() drives detectNatType() once. terminate() can be
 * called from another thread to stop it by setting the flag and closing the socket.
 */
package app.tunnel;

import android.os.SystemClock;

import com.lanmelio.mizudroid.sipstack.Mediaench;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WorkerThread extends Thread
{
	/**
	 * Engine that receives all results and log output; every method below reads and writes its
	 * fields.
	 */
	public Engine owner = null;
	/**
	 * Set by terminate() from another thread and polled between the probe, resolve and receive
	 * steps.
	 */
	public volatile boolean cancelled = false;
	/**
	 * Volatile because terminate() closes it from another thread, which makes a blocked receive()
	 * return early.
	 */
	public volatile DatagramSocket socket = null;
	/**
	 * When true, the wait for Mediaench to load is skipped, although its load state is still
	 * checked.
	 */
	public boolean mediaenchSkipped = false;

	
    /**
     * Messages with priority 0 or 1 always pass, while higher ones pass only up to owner.logLevel.
     * Nothing is logged when there is no owner.
     */
    public void log(int prio, String msg)
    {
		if(owner != null)
		{
			if(prio <= 1 || prio <= owner.logLevel)
			{
				msg = msg + " [stun natcheck]";
				owner.log(prio, msg, false);
			}
		}
    }
    
	@Override
	public void run()
	{
		try
		{
			// Runs before the owner null checks below, so a null owner throws here and the catch
			// ends the thread quietly.
			owner.registerThread("natcheck");
			if(owner != null) owner.natCheckStartTime = SystemClock.elapsedRealtime();
			
			detectNatType();

			if(owner != null)
			{
				// Replaces the start timestamp with 1 and clears the owner's reference to this
				// thread once the check has ended, whatever its outcome.
				owner.natCheckStartTime = 1;
				owner.natCheckThread = null;
			}
		}
		catch(Throwable e)
		{}
	}
	
	
	
	/**
	 * Only stores the owner; the check starts when the thread is started.
	 */
	public WorkerThread(Engine _owner)
	{
		super();
    	setName("Natcheck");
    	
    	owner=_owner;
	}
	
	
	/**
	 * Result values stay in owner fields rather than being returned. Bind failures and exceptions
	 * before probing leave constructionsucc true, so natCheckFailed is set only when probing began
	 * and no reply of 1 to 1550 bytes arrived.
	 */
	public void detectNatType()
	{
		// false while no usable stun answer was received
		boolean constructionsucc=true;		
		int portSource=0;
		// checkpoint reported in the error logs
		int chk=1;
		
		try 
		{
			socket=null;

			try
			{
				int newport;
				owner.natCheckState=1;
	    		// Port choice falls through a fixed order: random, configured local, last bound,
	    		// saved NAT, then looser local and last-bound tests, last media, external, and
	    		// finally a random range. portSource records which rule won, for the logs.
	    		if(owner.randomMediaPort)
	    		{
	    			newport=owner.randomInRange(10000, 20000);
	    			portSource=1;
	    		}
	    		else if(owner.localPort>70 && owner.localPort!=16100)
	    		{
	      			newport=owner.localPort;
	      			portSource=2;
	    		}
	    		else if(owner.lastBoundPort>70)
	    		{
	    			newport=owner.lastBoundPort;
	    			portSource=3;
	    		}
	    		else if(owner.savedNatPort>1024)
	    		{
	    			newport=owner.savedNatPort;
	    			portSource=4;
	    		}
	    		else if(owner.localPort>0 && owner.localPort!=16100)
	    		{
	    			newport=owner.localPort;
	    			portSource=5;
	    		}
	    		else if(owner.lastBoundPort>0)
	    		{
	    			newport=owner.lastBoundPort;
	    			portSource=6;
	    		}
	    		else if(owner.lastMediaPort>0)  // utolso mediaport
	    		{
	    			newport=owner.lastMediaPort;
	    			portSource=7;
	    		}
	    		else if(owner.externalPort>0)  // kulso port
	    		{
	    			newport=owner.externalPort;
	    			portSource=8;
	    		}
	    		else
	    		{
	    			if(owner.useWidePortRange || Engine.useWidePortRangeGlobal)
	    			{
	    				newport=owner.randomInRange(10000,63000);
	    				portSource=9;
	    			}
	    			else
	    			{
	    				newport=owner.randomInRange(10000,20000);
	    				portSource=10;
	    			}
	    			// Rounds an odd port up, for example 10001 to 10002; the same step runs again
	    			// below for every branch.
	    			if(newport%2!=0) newport++;
	    		} 
	    		
	    		chk=2;
				if(newport%2!=0) newport++;

				boolean bindsucc=false;
				boolean retried=false;
	
				int num = 30;
				owner.bindingPort=-12;
				int i;
				// Steps by two (the loop increment plus the one at the end of the body), so 15
				// even ports are tried; starting at 10000, the tries are 10000, 10002 and so on up
				// to 10028.
				for(i=newport;i<newport+num;i++)
				{
					try
					{
						owner.bindingPort=i;
						socket = new DatagramSocket(i);
						if(i==newport) socket.setReuseAddress(true);

						if(owner.logLevel>=3) log(3,"EVENT,udp nat bind to port "+Engine.intToString(i)+" (byf: "+Engine.intToString(portSource)+")");
						newport=i;
						bindsucc=true;
	       	    			
						break;
					}
					catch(Throwable ce)
					{
						if(owner.logLevel>=3) owner.logException(3,"udp nat bind ("+Engine.intToString(i)+"/"+Engine.intToString(portSource)+")",ce);
						bindsucc=false;
						retried=true;
					}
	    			
					if(cancelled) break;
	    		
					// only even ports are tried
					i++;
				}
	    				
				if(retried && bindsucc)
				{
					if(owner.logLevel>=3) log(3,"EVENT,udp nat bind succ to port "+Engine.intToString(newport)+" (byf: "+Engine.intToString(portSource)+")");
				}

				// No port could be bound: the state is set to 3 and the method returns at once,
				// without probing.
				if(!bindsucc)
				{
					socket=null;
					owner.natCheckState=3;
					owner.bindingPort=-12;
					return;
				}
					
				if(newport>0) { owner.natPort=newport; owner.savedNatPort=newport; }
				chk=4;
 					
				try
				{
					// Mediaench is created lazily and awaited in 100 ms sleeps. For example, a
					// 3000 ms wait allows up to 30 sleeps, ending early when loadState reaches 2,
					// when the time runs out, or when Engine.sleep returns false.
					if(Engine.upnpMode > 0 && owner.isMediaenchEnabled())
					{
						chk=5;
						long mediaenchwaitms=Engine.nowMillis();

						if(owner.mediaench==null)
						{
							owner.mediaench=new Mediaench(owner,0,true);
						}

						// A persisted failure counter: 4 or more skips the wait, a load state of 5
						// or more resets it to 0, and each failure adds 1 while it is below 7.
						int mediaenchFailCount = owner.getIntSetting("stat_mediaenchfailcount", 0);

						if(mediaenchFailCount >= 17) owner.mediaenchWaitMs = 0;

						if(owner.mediaenchWaitMs>0 && !mediaenchSkipped && mediaenchFailCount < 4)
						{
							chk=6;
							int steps=owner.mediaenchWaitMs/100;
							boolean first=true;
							for(int n=0;n<steps && Engine.nowMillis()-mediaenchwaitms<=owner.mediaenchWaitMs && owner.mediaench.loadState<2;n++)
							{
								if(first)
								{
									if(owner.logLevel>=4) log(4,"EVENT,waiting for mediaench to load and init");
									first=false;
								}
					  		
								if(!Engine.sleep(100)) break;
							}
						}

						chk=7;
						if(owner.mediaench.loadState>=5)
						{
							if(owner.logLevel>=4) log(4,"EVENT,mediaench upnp ok "+Engine.intToString(owner.mediaench.loadState)+" "+Engine.intToString(-1));
							if(mediaenchFailCount > 0) owner.putIntSetting("stat_mediaenchfailcount", 0);
						}
						else
						{
							if(owner.logLevel>=4) log(4,"EVENT,mediaench upnp fail "+Engine.intToString(owner.mediaench.loadState)+" "+Engine.intToString(-1));
							if(mediaenchFailCount < 7) owner.putIntSetting("stat_mediaenchfailcount", mediaenchFailCount + 1);
						}
					}
				}
				catch(Throwable ex)
				{
					owner.logException(2,"upnp nat inin ("+Engine.intToString(chk)+")",ex);
				}
				chk=8;
				
			  	byte probe[]=Engine.stringToBytes("GG2");
			  	byte[] data=new byte[1600];
				long nettimems=Engine.nowMillis();
			  	// Each receive() blocks for at most 1.2 s. A timed-out receive leaves the packet
			  	// length at its buffer size of 1600, so it takes the oversize skip below.
			  	socket.setSoTimeout(1200);

				constructionsucc=false;
				String firsthost="";
				String firstmedia="";
                
				// Without a configured probe node, the name is built from the server domain, and a
				// fixed fallback address is used if it does not resolve to a valid IP.
				if(owner.stunNode.length()<1)
				{
					owner.stunNode = owner.resolveHost("mnt."+owner.serverDomain);
					if(!owner.isValidIp(owner.stunNode)) owner.stunNode = "203.0.113.10";
				}
				chk=9;

			  	int tries=0;
				// Up to 5 rounds of probe-then-receive. A continue still increments tries, so
				// skipped or empty packets use up rounds, and 10 s overall ends the loop.
				do
				{
					chk=10;
					if(cancelled) break;

					// Custom servers replace the default pair, each probed on its own port: 44446
					// for the first and 44447 for the second.
					if(Engine.customStunServer.length()>1)
					{
						chk=11;
						socket.send(new DatagramPacket(probe,probe.length,InetAddress.getByName(Engine.customStunServer),44446));
						chk=12;
						if(Engine.customStunServer2.length()>1)
							socket.send(new DatagramPacket(probe,probe.length,InetAddress.getByName(Engine.customStunServer2),44447));
						chk=13;
					}
					else
					{
						chk=14;
						String nodestr=owner.resolveHost(owner.stunNode);
						if(cancelled) break;

						chk=1401;
						if(!owner.isValidIp(nodestr)) nodestr="203.0.113.10";
						chk=1402;

						boolean succ = false;

						// A server whose address string equals firsthost, the sender of the first
						// accepted answer, is not probed again. The third branch sends to the
						// first node on the second port, but only after round 2 and only when the
						// second server already answered.
						if(!firsthost.equals(owner.stunNode))
						{
							chk=1408;
							InetAddress nodeaddr=InetAddress.getByName(nodestr);
							chk=1409;
							if(nodeaddr==null) chk=1423;
							socket.send(new DatagramPacket(probe,probe.length,nodeaddr,44446));
							succ = true;
						}

						chk=1403;
						String nodestr2=owner.resolveHost("natserver.example");
						if(cancelled) break;

						chk=1404;
						if(!owner.isValidIp(nodestr2)) nodestr2="203.0.113.11";
						chk=1405;

						if(!firsthost.equals("203.0.113.11"))
						{
							chk=1406;
							InetAddress nodeaddr2=InetAddress.getByName(nodestr2);
							chk=1410;
							if(nodeaddr2==null) chk=1421;
							socket.send(new DatagramPacket(probe,probe.length,nodeaddr2,44447));
							succ = true;
						}
						else if(tries>1 && !firsthost.equals("203.0.113.10"))
						{
							chk=1407;
							InetAddress nodeaddr3=InetAddress.getByName(nodestr);
							chk=1411;
							if(nodeaddr3==null) chk=1422;
							socket.send(new DatagramPacket(probe,probe.length,nodeaddr3,44447));
							succ = true;
						}

						chk=15;
						// Nothing could be sent this round, so waiting for a reply is pointless.
						if(!succ) break;
					}
					if(cancelled) break;

					DatagramPacket dp;
					try
					{
						dp=new DatagramPacket(data,1600);
						try
						{
							socket.receive(dp);
						}
						catch(Throwable ex){}
					}
					catch(Throwable ex)
					{
						dp=null;
					}

					chk=16;
					if(cancelled || owner.stopping) break;

					if(Engine.nowMillis()-nettimems>10000) break;
	
					if(dp!=null)
					{
						chk=17;
						if(dp.getLength()>0) 
						{
							owner.lastReceiveTime=Engine.nowMillis();
							owner.receiveFailCount=0;
						}
		        			
						// Oversized packets are ignored. Empty ones are waited on for up to 5 s
						// from the start of probing.
						if(dp.getLength()>1550) 
							continue;
						else if(dp.getLength()<1)
						{
							if(Engine.nowMillis()-nettimems>5000) break;
							Engine.sleep(1);
							continue;
						}
						chk=18;
						constructionsucc=true;

						final String hostexter=owner.addressToString(dp.getAddress());
						final int portexter=dp.getPort();
										
						String msg=Engine.bytesToString(dp.getData(), 0, dp.getLength());
						chk=19;
						// Expected reply text: "... is host:port;" with an optional ";k1=
						// <ver>;k2=" part. A missing ':' or ';' throws here and ends the whole
						// check through the outer catch.
						int idx=msg.indexOf(" is ");
						if(idx>0)
						{
							chk=20;
							String ip=msg.substring( idx+4 );
							String sid=ip.substring(0,ip.indexOf(':'));
							String sport=ip.substring(ip.indexOf(':')+1,ip.indexOf(';'));
							chk=21;

							int k1=ip.indexOf(";k1= ");
							if(k1>0)
							{
								try
								{
									String sver=ip.substring(k1+5,ip.indexOf(";k2="));
									sver=owner.decodeVersion(sver);
									// The decoded version must look like "year-number". For
									// example, "2024-5" gives y=2024 and x=5, which is accepted
									// because the year lies between 2020 and 2070 and the number
									// lies between 0 and 13.
									int y=Engine.toInt(sver.substring(0, sver.indexOf('-')), 0);
									int x=Engine.toInt(sver.substring(sver.indexOf('-')+1), 99);

									if(y>2020 && y<2070 && x>=0 && x<14)
									{
										owner.latestVersionYear = y;
										owner.latestVersionMonth = x;

										try
										{
											owner.versionCheckTime=Engine.nowMillis()+owner.getConfigInt(5, 186)*1000; 
										} 
										catch(Throwable ex){ }
									}
								}
								catch(Throwable ex) {}
							}

							chk=22;
							String pubaddr=owner.normalizeAddress(sid,10,false);
							int newnatport=Engine.toInt(sport, 0);
							chk=23;

							// Only a valid, non-local, non-blocked public address with a positive
							// port is used; other replies do not change any result.
							if(newnatport>0 && pubaddr.length()>3 && owner.isValidIp(pubaddr) && !owner.isLocalAddress(pubaddr) && !owner.isBlockedAddress(pubaddr))
							{
								chk=24;
								owner.publicAddress=pubaddr;
								owner.publicPort=newnatport;
								owner.addKnownAddress(pubaddr);
								if(owner.logLevel>=6) log(6,"EVENT,stun answer received for local: "+owner.formatHostPort(owner.getLocalIp(),newport)+" as extern: "+
										owner.formatHostPort(pubaddr,newnatport)+" from server: "+owner.formatHostPort(hostexter,portexter));
								else if(owner.logLevel>=5) log(5,"EVENT,stun answer received for local: "+owner.formatHostPort(owner.getLocalIp(),newport)+" as extern: "+
										owner.formatHostPort(pubaddr,newnatport)+" from server port: "+Engine.intToString(portexter));

								chk=25;
								// Lower detect modes stop after the first answer. Mode 0 or below
								// always stops; modes 1 and 3 stop when the mapped port differs
								// from the bound one. Differing ports set natMatch to 0 and turn
								// off natTraversal when it is 1.
								if(Engine.natDetectMode<=0 || (Engine.natDetectMode!=2 && Engine.natDetectMode<4 && newnatport!=newport))
								{
									if(newnatport!=newport)
									{
										if(owner.logLevel>=3) log(3,"EVENT,udp nat not simmetric. local: "+owner.formatHostPort(owner.getLocalIp(),newport)+" public: "+
												owner.formatHostPort(pubaddr,newnatport)+" oldchanged: "+owner.formatHostPort(owner.externalAddress,owner.externalPort));
										owner.natMatch=0;
										if(Engine.natTraversal==1) Engine.natTraversal=0;
									}
									else if(owner.logLevel>=3) log(3,"EVENT,udp nat skip stun detect");
									break;
								}

								chk=26;
								// The answer repeats the stored external address and port. A
								// second server confirming the first answer's host:port gives a
								// match of 2; the last two rules apply only in modes 3 and 4 and
								// above.
								if(newnatport==owner.externalPort && pubaddr.equalsIgnoreCase(owner.externalAddress)) // addr is ugyanaz
								{
									if(newnatport==newport && firsthost.length()>0 && !firsthost.equals(hostexter) && firstmedia.equals(owner.formatHostPort(pubaddr,newnatport))) 
										owner.natMatch=2;
									else if(Engine.natDetectMode==2 && firsthost.length()>0 && !firsthost.equals(hostexter) && firstmedia.equals(owner.formatHostPort(pubaddr,newnatport))) 
										owner.natMatch=2;
									else if(Engine.natDetectMode==3 && newnatport==newport)
										owner.natMatch=2;
									else if(Engine.natDetectMode>=4)
										owner.natMatch=1;

									if(owner.logLevel>=3) log(3,"EVENT,stun addr is same as already changed addr: "+owner.formatHostPort(owner.externalAddress,owner.externalPort)+" match: "+Engine.intToString(owner.natMatch));
								}
								else
								{
									// The external address and port are accepted here in mode 3
									// and above, or once a second, different server has reported
									// the same host:port as the first. Empty external fields are
									// filled, and a match of 2 needs that confirmation.
									if(Engine.natDetectMode>=3 || (firsthost.length()>0 && !firsthost.equals(hostexter) && firstmedia.equals(owner.formatHostPort(pubaddr,newnatport))))
									{
										chk=27;
										if(owner.externalAddress.length()<3) 
										{
											owner.savedExternalAddress=pubaddr;
											owner.externalAddress=pubaddr;
										}

										if(owner.externalPort<3 && (Engine.natDetectMode==2 || Engine.natDetectMode>=4 || newport==owner.localPort)) 
										{
											owner.savedExternalPort=newnatport;
											owner.externalPort=newnatport;
										}

										if(pubaddr.equalsIgnoreCase(owner.externalAddress))
										{
											owner.natMatch=1;

											if((newnatport==newport || owner.externalPort==newnatport) && firsthost.length()>0 && !firsthost.equals(hostexter) && firstmedia.equals(owner.formatHostPort(pubaddr,newnatport)))
												owner.natMatch=2;
										}

										if(!owner.randomMediaPort) owner.lastMediaPort=newport;

										chk=28;
										owner.addKnownAddress(pubaddr);
										owner.addKnownAddress(owner.formatHostPort(pubaddr,newnatport));

										if(owner.logLevel>=3) log(3,"EVENT,udp nat detected public: "+
												owner.formatHostPort(pubaddr,newnatport)+" match: "+Engine.intToString(owner.natMatch)+" private: "+owner.formatHostPort(owner.getLocalIp(),newport)+" public: "+owner.formatHostPort(owner.externalAddress,owner.externalPort));
										break; 
									}

									// Without confirmation, mode 4 and above still adopts the
									// address. Mode 5 and above also adopts the port, and a
									// matching address gives natMatch 1.
									if(Engine.natDetectMode>=4)
									{
										chk=29;
										if(owner.externalAddress.length()<4)
										{
											owner.savedExternalAddress=pubaddr;
											owner.externalAddress=pubaddr;
											owner.addKnownAddress(pubaddr);
										}
										if(Engine.natDetectMode>=5 && owner.externalPort<4)
										{
											owner.savedExternalPort=newnatport;
											owner.externalPort=newnatport;
										}

										if(pubaddr.equalsIgnoreCase(owner.externalAddress))
										{
											owner.natMatch=1;
										}
									}
									else if(firstmedia.length()>0 && !firstmedia.equals(owner.formatHostPort(pubaddr,newnatport)))
									{
										chk=30;
										if(owner.logLevel>=3) log(3,"EVENT,udp nat not stable. local: "+owner.formatHostPort(owner.getLocalIp(),newport)+" public: "+
												owner.formatHostPort(pubaddr,newnatport)+" oldchanged: "+owner.formatHostPort(owner.externalAddress,owner.externalPort));
										owner.natMatch=0;
										if(Engine.natTraversal==1) Engine.natTraversal=0;
										break;
									}
								}

								chk=31;
								// The first answer is remembered, so the next round can compare it
								// against a reply from a different server.
								firstmedia=owner.formatHostPort(pubaddr,newnatport);
								if(owner.logLevel>=3) log(3,"EVENT,udp nat from first server "+firstmedia);

								firsthost=hostexter;
							}
						}
					}
				}
				while(++tries<5);

				// Reached after the loop ends, whether by cancel, timeout, decision or running out
				// of rounds; an exception skips it.
				owner.natCheckState=2;
				owner.bindingPort=-12;
			}
			catch(Throwable tex)
			{
				if(owner!=null) owner.logException(2,"udp nat in ("+Engine.intToString(chk)+") ",tex);
         	    
				if(!cancelled && owner!=null)
				{
					// An exception whose message contains this fragment past its first character
					// marks access as denied, unless the check was cancelled.
					if(tex.getMessage()!=null && tex.getMessage().indexOf("cess deni")>0)
					{
						owner.accessDenied=true;
					}
				}
			}
			// Closed here on normal exit and after caught exceptions, but not on the bind-failure
			// return, where the socket is already null.
			if(socket!=null) { socket.close(); socket=null; }
		}
		catch(Throwable tex)
		{
			if(owner!=null) owner.logException(2,"udp nat ex ",tex);
		}
	            	
		if(!constructionsucc)
		{
			if(owner!=null)
			{
				try
				{
					owner.natCheckFailed=true;
					owner.bindingPort=-12;
				} catch(Throwable ex){}
			}
		}
	}
	
	/**
	 * Safe to call at any time and from any thread. The flag is set before the socket is closed,
	 * so the loop sees cancelled when the blocked receive returns.
	 */
	public void terminate()
	{
		try
		{
			cancelled=true;
			if(socket!=null) 
			{
				log(5,"EVENT,udp nat terminated");
				try { socket.close(); } catch(Throwable ex){}
				socket=null;
			}
		} catch(Throwable ex) {}
	}
}
