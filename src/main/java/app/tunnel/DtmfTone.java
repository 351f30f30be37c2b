package app.tunnel;

/**
 * Each key's tone is the sum of one low-group frequency (row) and one high-group frequency
 * (column) of the 4x4 keypad.
 */
public class DtmfTone {
	public static final double LOW_FREQS[] = { 697, 770, 852, 941 };
	public static final double HIGH_FREQS[] = { 1209, 1336, 1477, 1633 };

	public Engine engine=null;
	public int sampleIndex = -1;
	public double lowFreq, highFreq;

	static {
		new DtmfTone("0", LOW_FREQS[3], HIGH_FREQS[1]);
		new DtmfTone("1", LOW_FREQS[0], HIGH_FREQS[0]);
		new DtmfTone("2", LOW_FREQS[0], HIGH_FREQS[1]);
		new DtmfTone("3", LOW_FREQS[0], HIGH_FREQS[2]);
		new DtmfTone("4", LOW_FREQS[1], HIGH_FREQS[0]);
		new DtmfTone("5", LOW_FREQS[1], HIGH_FREQS[1]);
		new DtmfTone("6", LOW_FREQS[1], HIGH_FREQS[2]);
		new DtmfTone("7", LOW_FREQS[2], HIGH_FREQS[0]);
		new DtmfTone("8", LOW_FREQS[2], HIGH_FREQS[1]);
		new DtmfTone("9", LOW_FREQS[2], HIGH_FREQS[2]);
		new DtmfTone("*", LOW_FREQS[3], HIGH_FREQS[0]);
		new DtmfTone("#", LOW_FREQS[3], HIGH_FREQS[2]);
		new DtmfTone("A", LOW_FREQS[0], HIGH_FREQS[3]);
		new DtmfTone("B", LOW_FREQS[1], HIGH_FREQS[3]);
		new DtmfTone("C", LOW_FREQS[2], HIGH_FREQS[3]);
		new DtmfTone("D", LOW_FREQS[3], HIGH_FREQS[3]);
	}

	public DtmfTone(String value, double lowFreq, double highFreq) {
		this.lowFreq = lowFreq;
		this.highFreq = highFreq;
	}

	/**
	 * Unknown keys fall back to the "#" pair and log a warning, so engine must be non-null for
	 * them.
	 */
	public DtmfTone(Engine e, String keyPress) {
		engine=e;
		if (keyPress.equals("0")) {
			lowFreq = LOW_FREQS[3];
			highFreq = HIGH_FREQS[1];
		} else if (keyPress.equals("1")) {
			lowFreq = LOW_FREQS[0];
			highFreq = HIGH_FREQS[0];
		} else if (keyPress.equals("2")) {
			lowFreq = LOW_FREQS[0];
			highFreq = HIGH_FREQS[1];
		} else if (keyPress.equals("3")) {
			lowFreq = LOW_FREQS[0];
			highFreq = HIGH_FREQS[2];
		} else if (keyPress.equals("4")) {
			lowFreq = LOW_FREQS[1];
			highFreq = HIGH_FREQS[0];
		} else if (keyPress.equals("5")) {
			lowFreq = LOW_FREQS[1];
			highFreq = HIGH_FREQS[1];
		} else if (keyPress.equals("6")) {
			lowFreq = LOW_FREQS[1];
			highFreq = HIGH_FREQS[2];
		} else if (keyPress.equals("7")) {
			lowFreq = LOW_FREQS[2];
			highFreq = HIGH_FREQS[0];
		} else if (keyPress.equals("8")) {
			lowFreq = LOW_FREQS[2];
			highFreq = HIGH_FREQS[1];
		} else if (keyPress.equals("9")) {
			lowFreq = LOW_FREQS[2];
			highFreq = HIGH_FREQS[2];
		} else if (keyPress.equals("*")) {
			lowFreq = LOW_FREQS[3];
			highFreq = HIGH_FREQS[0];
		} else if (keyPress.equals("#")) {
			lowFreq = LOW_FREQS[3];
			highFreq = HIGH_FREQS[2];
		} else if (keyPress.equals("A")) {
			lowFreq = LOW_FREQS[0];
			highFreq = HIGH_FREQS[3];
		} else if (keyPress.equals("B")) {
			lowFreq = LOW_FREQS[1];
			highFreq = HIGH_FREQS[3];
		} else if (keyPress.equals("C")) {
			lowFreq = LOW_FREQS[2];
			highFreq = HIGH_FREQS[3];
		} else if (keyPress.equals("D")) {
			lowFreq = LOW_FREQS[3];
			highFreq = HIGH_FREQS[3];
		} else {
			lowFreq = LOW_FREQS[3];
			highFreq = HIGH_FREQS[2];			
			engine.log(3,"WARNING,invalid dtmf: "+keyPress,false);
		}
	}

	/**
	 * The first call starts 45 ms into the tone; at 8000 Hz the index starts at 8*45 = 360. Below
	 * 1000 Hz the division truncates to 0, so nothing is skipped. Each sine has amplitude 0.5, so
	 * the sum stays within ±1 before scaling.
	 */
	public int nextSample(double samplingFreq, int bitsPerSample) {
		if (sampleIndex < 0) {
			sampleIndex = ((int)(samplingFreq / 1000)) * 45; // skip 45 millisec of silence from the beginning of the
												// tone
		} else
			sampleIndex++;

		double amp = 0.5;
		double time = sampleIndex;
		double w1 = 2 * Math.PI * lowFreq / samplingFreq;
		double y = amp * Math.sin(w1 * time);
		double w2 = 2 * Math.PI * highFreq / samplingFreq;
		y += amp * Math.sin(w2 * time);

		// Largest positive value for the sample width, e.g. 32767 for 16 bits; bitsPerSample must
		// be at least 1.
		double bitMax = (1L << (bitsPerSample - 1)) - 1L;
		return (int) (y * bitMax);
	}
}
