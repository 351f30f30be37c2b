/*
 * Keeps the recording metadata for one call: a recording session id, the SIP session and call ids,
 * and two participants, each with an id, address, display name and stream id. The fields prefixed
 * srs belong to the second (remote) participant. On the sending side, init fills any still-empty
 * field from the owning call, its peer call or a fresh random UUID. getXml then pours the fields
 * into a fixed XML template. On the receiving side, getNotification runs ParseXml over a received
 * body to overwrite fields with what it finds, then flattens them into one comma-separated line.
 * The main methods catch Throwable, log it through tools and return an empty string or leave the
 * fields as they are.
 */
package app.tunnel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/**
 * An empty string means "unset" in every text field below. init only fills fields that are empty,
 * and ParseXml only overwrites a field with a non-empty parsed value.
 */
public class SiprecRecording
{
	/**
	 * Taken from the call in the constructor; most methods use it for logging and for substring
	 * search and replacement.
	 */
	public Engine tools=null;

    public AudioSession call=null; //the call this recording object belongs to

    public int mode=0; //0 not used, 1 SRC, 2 SRS, 3 CS

    /**
     * Outside mode 3, init copies session id, addresses, display names and call id from this call
     * into empty fields. This class never assigns it, so it stays null unless set from outside.
     */
    public AudioSession peercall=null; //peer call, read outside CS mode

    /**
     * Only reported by toString2 in modes 1 and 2; nothing in this class changes these counters.
     */
    public int sentcount=0;
    public int recvcount=0;

    /**
     * Written as session_id on the session, stream and association elements; init fills it with
     * B64.encode of a random UUID string.
     */
    public String sessionId="";

    /**
     * Local and remote SIP session ids. getXml joins them as "local;remote=remote" inside
     * sipSessionID, and ParseXml splits them again on ";remote=".
     */
    public String siprecSessionId="";
    public String srsSiprecSessionId="";

    /**
     * The plain fields map to the first participant element and label 1 stream; the srs fields map
     * to the second participant and label 2 stream.
     */
    public String participantId="";
    public String srsParticipantId="";

    public String participantAor="";
    public String srsParticipantAor="";
    public String participantDisplayName="";
    public String srsParticipantDisplayName="";

    /**
     * In participantstreamassoc each participant sends its own stream and receives the other's, so
     * swapping these two ids swaps the directions.
     */
    public String streamId="";
    public String srsStreamId="";

    /**
     * Copied into every associate-time element; generated in the form yyyy-MM-ddTHHmmss when
     * empty.
     */
    public String associateTime="";

    /**
     * Goes into sipCallID; taken from call in mode 3, otherwise from peercall.
     */
    public String sipcallId="";

    /**
     * With a null callinit, call is set to null first and reading callinit.engine then throws.
     * tools stays null, so the log is skipped and the object is returned with both call and tools
     * null.
     */
    public SiprecRecording(final int modeinit,final AudioSession callinit)
    {
        try
        {
            mode=modeinit;
            call=callinit;
            tools=callinit.engine;
        }
        catch(final Throwable e)
        {
            if(tools!=null)
            {
                tools.logException(1, "siprec ctor",e);
            }
        }
    }

    public String getNotification(final String sBody)
    {
        try
        {
            // A mode other than 2 only logs a warning; parsing and output still go ahead.
            if(mode!=2)
        	{
        		tools.log(0+3, "WARNING, siprec get notification not for SRS",false);
        	}
	        if(call==null)
	        {
	            tools.log(0+3, "WARNING, siprec no ep at init",false);
	            return "";
	        }

	        // Fields that are absent from the body keep their earlier values, because ParseXml
	        // skips empty results. For example, a display name "A, B" leaves here as "A  B".
	        ParseXml(sBody);

	        // Thirteen comma-separated fields in fixed order, ending with the call status; a comma
	        // in a display name becomes a space. An empty string means no call or a failure.
	        return "SRS,"+Engine.intToString(call.id)+","+
        		sessionId+","+
        		sipcallId+","+
        		siprecSessionId+","+
        		participantId+","+
        		participantAor+","+
        		participantDisplayName.replace(","," ")+","+
        		srsSiprecSessionId+","+
        		srsParticipantId+","+
        		srsParticipantAor+","+
        		srsParticipantDisplayName.replace(","," ")+","+
        		tools.formatStatus(call.getStatus());
        }
        catch(final Throwable e)
        {
            tools.logException(1, "siprec ParseXML",e);

            return "";
        }
    }

    /**
     * Runs init first so that every placeholder has a value, then builds the template with PARAM_
     * tokens and substitutes the fields.
     */
    public String getXml() //siprec SRC send XML
    {
        try
        {
	        if(mode!=1)
	        {
	            tools.log(0+3, "WARNING, siprec get xml not for SRC",false);
	        }

	        // Values set earlier, by a caller or by ParseXml, take precedence, since init only
	        // fills fields that are still empty.
	        init();

	        String srcxml="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+"\r\n";
	        srcxml+="<recording xmlns='urn:ietf:params:xml:ns:recording:1'>"+"\r\n";
	        srcxml+="\t<datamode>complete</datamode>"+"\r\n";

	            // One session, two participants, two streams labelled 1 and 2, and all association
	            // elements share the same PARAM_SESSIONID.
	            srcxml+="\t<session session_id=\""+"PARAM_SESSIONID"+"\">"+"\r\n";
	            srcxml+="\t\t<sipSessionID>"+"PARAM_SIPSESSIONID;remote=PARAM_REMOTE_SIPSESSIONID"+"</sipSessionID>"+"\r\n";

	            srcxml+="\t\t<sipCallID>PARAM_CALLID</sipCallID>"+"\r\n";

	            srcxml+="\t</session>"+"\r\n";

	            srcxml+="\t<participant participant_id=\""+"PARAM_PARTICIPANTID"+"\">"+"\r\n";
	            srcxml+="\t"+"\t<nameID aor=\""+"PARAM_AOR"+"\">"+"\r\n";

	                srcxml+="\t"+"\t"+"\t<name>"+"PARAM_DISPLAYNAME"+"</name>"+"\r\n";

	            srcxml+="\t"+"\t</nameID>"+"\r\n";
	            srcxml+="\t</participant>"+"\r\n";

	            srcxml+="\t<participant participant_id=\""+"PARAM_REMOTE_PARTICIPANTID"+"\">"+"\r\n";
	            srcxml+="\t"+"\t<nameID aor=\""+"PARAM_REMOTE_AOR"+"\">"+"\r\n";

	                srcxml+="\t"+"\t"+"\t<name>"+"PARAM_REMOTE_DISPLAYNAME"+"</name>"+"\r\n";

	            srcxml+="\t"+"\t</nameID>"+"\r\n";
	            srcxml+="\t</participant>"+"\r\n";

	            srcxml+="\t<stream stream_id=\""+"PARAM_STREAMID"+"\" session_id=\""+"PARAM_SESSIONID"+"\">"+"\r\n";
	            srcxml+="\t\t<label>1</label>"+"\r\n";
	            srcxml+="\t</stream>"+"\r\n";
	            srcxml+="\t<stream stream_id=\""+"PARAM_REMOTE_STREAMID"+"\" session_id=\""+"PARAM_SESSIONID"+"\">"+"\r\n";
	            srcxml+="\t\t<label>2</label>"+"\r\n";
	            srcxml+="\t</stream>"+"\r\n";

	            srcxml+="\t<sessionrecordingassoc session_id=\""+"PARAM_SESSIONID"+"\">"+"\r\n";
	            srcxml+="\t\t<associate-time>"+"PARAM_DATETIME"+"</associate-time>"+"\r\n";
	            srcxml+="\t</sessionrecordingassoc>"+"\r\n";

	            srcxml+="\t<participantsessionassoc participant_id=\""+"PARAM_PARTICIPANTID"+"\" session_id=\""+"PARAM_SESSIONID"+"\">"+"\r\n";
	            srcxml+="\t\t<associate-time>"+"PARAM_DATETIME"+"</associate-time>"+"\r\n";
	            srcxml+="\t</participantsessionassoc>"+"\r\n";
	            srcxml+="\t<participantsessionassoc participant_id=\""+"PARAM_REMOTE_PARTICIPANTID"+"\" session_id=\""+"PARAM_SESSIONID"+"\">"+"\r\n";
	            srcxml+="\t\t<associate-time>"+"PARAM_DATETIME"+"</associate-time>"+"\r\n";
	            srcxml+="\t</participantsessionassoc>"+"\r\n";

	            srcxml+="\t<participantstreamassoc participant_id=\""+"PARAM_PARTICIPANTID"+"\">"+"\r\n";
	            srcxml+="\t\t<send>"+"PARAM_STREAMID"+"</send>"+"\r\n";
	            srcxml+="\t\t<recv>"+"PARAM_REMOTE_STREAMID"+"</recv>"+"\r\n";
	            srcxml+="\t</participantstreamassoc>"+"\r\n";
	            srcxml+="\t<participantstreamassoc participant_id=\""+"PARAM_REMOTE_PARTICIPANTID"+"\">"+"\r\n";
	            srcxml+="\t\t<send>"+"PARAM_REMOTE_STREAMID"+"</send>"+"\r\n";
	            srcxml+="\t\t<recv>"+"PARAM_STREAMID"+"</recv>"+"\r\n";
	            srcxml+="\t</participantstreamassoc>"+"\r\n";

	        srcxml+="</recording>"+"\r\n";

	      //now replace variables
	        srcxml=tools.replaceText(srcxml,"PARAM_DATETIME",associateTime,true);

	        srcxml=tools.replaceText(srcxml,"PARAM_REMOTE_STREAMID",this.srsStreamId,true);
	        srcxml=tools.replaceText(srcxml,"PARAM_STREAMID",this.streamId,true);

	        // Display names land in element text and AORs in quoted attributes, so both pass
	        // through xmlEscape; ids, session ids and the call id are inserted unchanged.
	        srcxml=tools.replaceText(srcxml,"PARAM_REMOTE_DISPLAYNAME",xmlEscape(this.srsParticipantDisplayName),true);
	        srcxml=tools.replaceText(srcxml,"PARAM_DISPLAYNAME",xmlEscape(this.participantDisplayName),true);

	        srcxml=tools.replaceText(srcxml,"PARAM_REMOTE_PARTICIPANTID",this.srsParticipantId,true);
	        srcxml=tools.replaceText(srcxml,"PARAM_PARTICIPANTID",this.participantId,true);

	        srcxml=tools.replaceText(srcxml,"PARAM_REMOTE_SIPSESSIONID",this.srsSiprecSessionId,true);
	        srcxml=tools.replaceText(srcxml,"PARAM_SIPSESSIONID",this.siprecSessionId,true);
	        srcxml=tools.replaceText(srcxml,"PARAM_SESSIONID",this.sessionId,true);

	        srcxml=tools.replaceText(srcxml,"PARAM_REMOTE_AOR",xmlEscape(this.srsParticipantAor),true);
	        srcxml=tools.replaceText(srcxml,"PARAM_AOR",xmlEscape(this.participantAor),true);

	        srcxml=tools.replaceText(srcxml,"PARAM_CALLID",this.sipcallId,true);

	        return srcxml;
        }
        catch(final Throwable e)
        {
            tools.logException(1, "siprec GetXML",e);

            return "";
        }
    }

    /**
     * & is replaced first so the & of entities added afterwards is not escaped a second time; for
     * example, a<b&c becomes a&lt;b&amp;c.
     */
    private static String xmlEscape(final String s)
    {
        return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
    }

    /**
     * In mode 3 it takes values from call (and call.peer for the remote session id); other modes
     * take them from peercall when it is set. Ids with no call source get B64.encode of a random
     * UUID string. A second call only touches fields that are still empty.
     */
    public void init() //SRC fill empty parameters with defaults
    {
        int step=1; //stage reached, reported when a step fails
        try
        {
            if(call==null)
            {
                tools.log(0+3, "WARNING, siprec no ep at init",false);
                return;
            }
            step=2;
            if(sessionId.length()<1)
            {
                sessionId=B64.encode(UUID.randomUUID().toString());
            }
            step=3;
            // The chain tries call, then peercall, then a random UUID. Each step runs only if the
            // previous one left the field empty.
            if(siprecSessionId.length()<1)
            {
            	if(mode==3)
            	{
            		siprecSessionId=call.sessionId;
            	}

            	if(siprecSessionId.length()<1&&mode!=3&&peercall!=null)
            	{
            		siprecSessionId=peercall.sessionId;
            	}

            	// This is the only fallback that uses the raw UUID string; the other generated ids
            	// go through B64.encode.
            	if(siprecSessionId.length()<1)
            	{
                    siprecSessionId=UUID.randomUUID().toString();
            	}
            }
            step=4;
            // There is no random fallback here, so this field can stay empty. Outside mode 3, only
            // mode 1 reads peercall.peer.
            if(srsSiprecSessionId.length()<1)
            {
            	if(mode==3)
            	{
            		srsSiprecSessionId=call.peer.sessionId;
            	}

            	if(srsSiprecSessionId.length()<1&&mode==1&&peercall!=null)
            	{
            		srsSiprecSessionId=peercall.peer.sessionId;
            	}
            }
            step=5;
            if(participantAor.length()<1)
            {
            	if(mode==3)
            	{
                    // The local AOR gets Engine.uriPrefix in front of the address, while the
                    // remote AOR below is used exactly as the call returns it.
                    participantAor=Engine.uriPrefix+call.getLocalAddress();
            	}

            	if(participantAor.length()<1&&mode!=3&&peercall!=null)
            	{
                    participantAor=Engine.uriPrefix+peercall.getLocalAddress();
            	}
            }
            step=6;
            if(srsParticipantAor.length()<1)
            {
            	if(mode==3)
            	{
            		srsParticipantAor=call.getRemoteAddress();
            	}

            	if(srsParticipantAor.length()<1&&mode!=3&&peercall!=null)
            	{
            		srsParticipantAor=peercall.getRemoteAddress();
            	}
            }
            step=7;
            if(participantDisplayName.length()<1)
            {
            	if(mode==3)
            	{
                    participantDisplayName=call.getLocalDisplayName();
            	}

            	if(participantDisplayName.length()<1&&mode!=3&&peercall!=null)
            	{
                    participantDisplayName=peercall.getLocalDisplayName();
            	}
            }
            step=8;
            if(srsParticipantDisplayName.length()<1)
            {
            	if(mode==3)
            	{
            		srsParticipantDisplayName=call.getRemoteDisplayName();
            	}

            	if(srsParticipantDisplayName.length()<1&&mode!=3&&peercall!=null)
            	{
            		srsParticipantDisplayName=peercall.getRemoteDisplayName();
            	}
            }
            step=9;
            // Participant and stream ids have no call source and are generated whenever they are
            // empty.
            if(participantId.length()<1)
            {
            	participantId=B64.encode(UUID.randomUUID().toString());
            }
            if(srsParticipantId.length()<1)
            {
            	srsParticipantId=B64.encode(UUID.randomUUID().toString());
            }
            step=10;
            if(streamId.length()<1)
            {
                streamId=B64.encode(UUID.randomUUID().toString());
            }
            if(srsStreamId.length()<1)
            {
            	srsStreamId=B64.encode(UUID.randomUUID().toString());
            }
            step=11;
            if(associateTime.length()<1)
            {
                associateTime=GenerateTimestamp();
            }
            step=12;
            // This stays empty when the mode is not 3 and peercall is null.
            if(sipcallId.length()<1)
            {
            	if(mode==3)
            	{
            		sipcallId=call.callId;
            	}

            	if(sipcallId.length()<1&&mode!=3&&peercall!=null)
            	{
                    sipcallId=peercall.callId;
            	}
            }
        }
        catch(final Throwable e)
        {
            // The step in the message names the stage that threw; for example, "siprec Init 4"
            // means reading the peer's session id failed. Fields filled before that stage keep
            // their new values.
            tools.logException(1, "siprec Init "+step,e);
        }
    }

    /**
     * Reads by substring search rather than an XML parser. The first participant block fills the
     * local fields, and the block found after the first </participant> fills the srs fields.
     */
    public void ParseXml(final String xml) //SRC/SRS parse XML update this object
    {
        try
        {
        	if(mode!=2&&mode!=1)
        	{
	            tools.log(0+3, "EVENT, (warn) siprec parse xml not for RS",false);
        	}

            String param;

            sessionId=this.ParseXmlAttribute(xml, "<session", "session_id",sessionId);
            // Searched after the first <session. A value of "a;remote=b" sets siprecSessionId to a
            // and srsSiprecSessionId to b, each only when it is non-empty after trim.
            param=this.ParseXmlAttribute(xml, "<session", "sipSessionID",siprecSessionId);
            if(param.contains(";remote="))
            {
	            String ss=tools.substringBefore(param,";remote=",false,-1);
	            ss=ss.trim();
	            if(ss.length()>0)
	            {
		            siprecSessionId=ss;
	            }

	            ss=tools.substringAfter(param,";remote=",false,-1);
	            ss=ss.trim();
	            if(ss.length()>0)
	            {
		            srsSiprecSessionId=ss;
	            }
            }
            else
            {
            	if(param.length()>0)
            	{
            		siprecSessionId=param;
            	}
            }

            // The text between the first <participant and its closing tag holds the local
            // participant; an empty anchor searches that whole block.
            param=" "+tools.substringBetween(xml,"<participant","</participant>",false);
            participantId=this.ParseXmlAttribute(param, "", "participant_id",participantId);
            participantAor=this.ParseXmlAttribute(param, "<nameID", "aor",participantAor);
            participantDisplayName=this.ParseXmlAttribute(param, "<nameID", "name",participantDisplayName);
            // The second participant is taken from the text after the first </participant>.
            param=" "+tools.substringBetween(tools.substringAfter(xml,"</participant>",false,-1),"<participant","</participant>",false);
            srsParticipantId=this.ParseXmlAttribute(param, "", "participant_id",srsParticipantId);
            srsParticipantAor=this.ParseXmlAttribute(param, "<nameID", "aor",srsParticipantAor);
            srsParticipantDisplayName=this.ParseXmlAttribute(param, "<nameID", "name",srsParticipantDisplayName);

            // Only the part before ";remote=" is kept; any remote call id is dropped.
            param=this.ParseXmlAttribute(xml, "", "sipCallID",sipcallId);
            if(param.contains(";remote="))
            {
            	param=tools.substringBefore(param,";remote=",false,-1);
            	param=param.trim();
            	if(param.length()>0)
            	{
            		sipcallId=param;
            	}
            }
            else
            {
            	if(param.length()>0)
            	{
            		sipcallId=param;
            	}
            }

            associateTime=ParseXmlAttribute(xml, "", "associate-time",associateTime);
        }
        catch(final Throwable e)
        {
            tools.logException(1, "siprec ParseXML",e);
        }
    }

    /**
     * In modes 1 and 2 the text is followed by the two counters; otherwise only the name appears,
     * for example "SIPREC: CS" in mode 3.
     */
    public String toString2()
    {
        String mode="SIPREC: ";

        if(this.mode==2||this.mode==1)
        {
            mode+=modeName()+",sent: "+Engine.intToString(sentcount)+",recv: "+Integer.toString(recvcount);
        }
        else
        {
            mode+=modeName();
        }

        return mode;
    }

    /**
     * Searches the text after anchor (or all of xml when anchor is empty) using the three forms
     * below, then strips one leading and one trailing quote. It returns dflt on empty input, on
     * empty text after the anchor, or on a blank result.
     */
    public String ParseXmlAttribute(final String xml, final String anchor, final String attr, final String dflt)
    {
        String temp0=xml;

        if(temp0.length()<1)
        {
            return dflt;
        }

        if(anchor.length()>0)
        {
            temp0=tools.substringAfter(temp0,anchor,false,-1);
        }

        if(temp0.length()<1)
        {
            return dflt;
        }

        //try attribute form, then element form, then attribute at line start
        String value=tools.substringBetween(temp0,(" "+attr+"="),(">"),false);
        value=value.trim();
        if(value.length()<1)
        {
            value=tools.substringBetween(temp0,("<"+attr+">"),("</"),false);
            value=value.trim();
        }
        if(value.length()<1)
        {
            value=tools.substringBetween(temp0,("\n"+attr+"="),(">"),false);
            value=value.trim();
        }
        if(value.length()<1)
        {
            return dflt;
        }

        // For example, ` aor="sip:x">` yields `"sip:x"` between " aor=" and ">", which becomes
        // sip:x once the quotes are gone.
        if(value.length()>0&&((value.charAt(0)=='\'')||(value.charAt(0)=='"')))
        {
            value=value.substring(1);
        }

        if(value.length()>0&&((value.charAt(value.length()-1)=='\'')||(value.charAt(value.length()-1)=='"')))
        {
            value=value.substring(0,value.length()-1);
        }

        final String valhelp=value.trim();
        if(valhelp.length()<1)
        {
            return dflt;
        }

        return valhelp;
    }

    /**
     * Date and time come from the same Calendar reading, with both formatters set to GMT so they
     * agree with that calendar. Any failure falls back to Engine.dateTimeString().
     */
    public static String GenerateTimestamp()
    {
        try
        {
            final StringBuilder v=new StringBuilder();

            final SimpleDateFormat df0=new SimpleDateFormat("yyyy-MM-dd");
            df0.setTimeZone(TimeZone.getTimeZone("GMT"));
            final Calendar c0=Calendar.getInstance(TimeZone.getTimeZone("GMT"));

            v.append(df0.format(c0.getTime()));

            final SimpleDateFormat df1=new SimpleDateFormat("HHmmss");
            df1.setTimeZone(TimeZone.getTimeZone("GMT"));
            final Calendar c1=Calendar.getInstance(TimeZone.getTimeZone("GMT"));

            v.append("T"+df1.format(c0.getTime()));

            return v.toString();
        }
        catch(final Throwable e)
        {
            return Engine.dateTimeString();
        }
    }

    /**
     * Maps the mode codes 0 to 3 to the names given on the mode field; any other value gives
     * UNKNOWN.
     */
    public String modeName()
    {
        switch(mode)
        {
            case 0:
                return "NOT";
            case 2:
                return "SRS";
            case 1:
            	return "SRC";
            case 3:
            	return "CS";
            default:
                return "UNKNOWN";
        }
    }
}
