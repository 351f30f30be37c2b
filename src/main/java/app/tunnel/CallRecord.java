package app.tunnel;

/**
 * One call-history entry. Fields stay strings, except rtt, so they round-trip through formatLine
 * and parseLine.
 */
public class CallRecord {
	public String displayName;
	public String account;
	public String number;
	public String status;
	public String startTime;
	public String endTime;
	public String sourceIp;
	public String destinationIp;
	public String codec;
	public String packetsIn;
	public String packetsOut;
	public String packetsLost;
	public String jitter;
	public int rtt;

	public Engine engine;

	public CallRecord(Engine e) {
		displayName = "Unknown";
		account = "";
		number = "";
		status = "";
		startTime = "";
		endTime = "";
		sourceIp = "";
		destinationIp = "";
		codec = "";
		packetsIn = "";
		packetsOut = "";
		packetsLost = "";
		jitter = "";
		rtt = 0;
		engine = null;

		engine = e;
	}

	/**
	 * Does nothing without an engine.
	 */
	public void refreshStamp() {
		if (engine != null)
			engine.callRecordStamp = Engine.nowMillis();
	}

	/**
	 * Tab-separated, in the order formatLine writes. A field is stored only when its closing tab
	 * is seen, so text after the last tab is dropped. Fields missing from the line keep their
	 * previous values. Returns true once the third field (number) has been closed.
	 */
	public boolean parseLine(String line) {
		if (line.length() < 3)
			return false;

		int state = 0;
		StringBuilder temp = new StringBuilder();
		boolean parseok = false;

		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (ch == '\t') {
				state++;
				// Only 14 fields are known; anything after the fourteenth tab is ignored.
				if (state > 14)
					break;
				switch (state) {
				case 1:
					displayName = temp.toString();
					break;
				case 2:
					account = temp.toString();
					break;
				case 3:
					number = temp.toString();
					parseok = true;
					break;
				case 4:
					status = temp.toString();
					break;
				case 5:
					startTime = temp.toString();
					break;
				case 6:
					endTime = temp.toString();
					break;
				case 7:
					sourceIp = temp.toString();
					break;
				case 8:
					destinationIp = temp.toString();
					break;
				case 9:
					codec = temp.toString();
					break;
				case 10:
					packetsIn = temp.toString();
					break;
				case 11:
					packetsOut = temp.toString();
					break;
				case 12:
					packetsLost = temp.toString();
					break;
				case 13:
					jitter = temp.toString();
					break;
				case 14:
					rtt = Engine.toInt(temp.toString(), 0);
					break;
				}
				temp.setLength(0);
			} else {
				temp.append(ch);
			}
		}
		return parseok;
	}

	/**
	 * Every field, rtt included, ends with a tab because parseLine keeps a field only on its
	 * closing tab. A tab inside a value would shift all later fields.
	 */
	public String formatLine() {
		StringBuilder sb = new StringBuilder();
		sb.append(displayName);
		sb.append("\t");
		sb.append(account);
		sb.append("\t");
		sb.append(number);
		sb.append("\t");
		sb.append(status);
		sb.append("\t");
		sb.append(startTime);
		sb.append("\t");
		sb.append(endTime);
		sb.append("\t");
		sb.append(sourceIp);
		sb.append("\t");
		sb.append(destinationIp);
		sb.append("\t");
		sb.append(codec);
		sb.append("\t");
		sb.append(packetsIn);
		sb.append("\t");
		sb.append(packetsOut);
		sb.append("\t");
		sb.append(packetsLost);
		sb.append("\t");
		sb.append(jitter);
		sb.append("\t");
		sb.append(Engine.intToString(rtt));
		sb.append("\t");
		return sb.toString();
	}
}
