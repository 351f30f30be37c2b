package app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import app.calllog.AppCore;

/**
 * Audio of calls between two accounts on Kamailio: each side's microphone (a Robolectric
 * AudioRecord source) gives a tone, 440 Hz at the caller and 1000 Hz at the callee, and what
 * each side's AudioTrack plays must be the other side's tone.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends StackTest {
	final Map<AudioTrack, ByteArrayOutputStream> played = new ConcurrentHashMap<AudioTrack, ByteArrayOutputStream>();
	/** The microphone of each AudioRecord: Robolectric asks the provider on every read, the tone must go on. */
	final Map<AudioRecord, Mic> mics = new ConcurrentHashMap<AudioRecord, Mic>();
	final ShadowAudioTrack.OnAudioDataWrittenListener listener =
		(track, data, format) -> played.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(data, 0, data.length);

	/** A microphone: the tone of its side, one frame in the time it lasts. */
	class Mic implements ShadowAudioRecord.AudioRecordSource {
		final AudioRecord record;
		long n = 0;

		Mic(AudioRecord record) {
			this.record = record;
		}

		@Override
		public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
			int rate = record.getSampleRate();
			double f = frequencyOf(record);
			for (int i = 0; i + 1 < len; i += 2, n++)
				PcmUtil.writeShort((short) (f > 0 ? 8000 * Math.sin(2 * Math.PI * f * n / rate) : 0), buf, off + i, false);
			try {
				Thread.sleep(len / 2 * 1000L / rate);
			} catch (InterruptedException e) {
			}
			return len;
		}
	}

	double frequencyOf(AudioRecord record) {
		for (int i = 0; i < phones.size(); i++) {
			AudioSession s = session(phones.get(i));
			if (s != null && s.microphone != null && s.microphone.record == record) return i == 0 ? 440 : 1000;
		}
		return 0;
	}

	@Before
	public void setUp() {
		ShadowAudioTrack.addAudioDataListener(listener);
		ShadowAudioRecord.setSourceProvider(r -> mics.computeIfAbsent(r, Mic::new));
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
		ShadowAudioRecord.clearSource();
	}

	WebPhoneApi phone(String user) {
		return phone(user, "secret" + user);
	}

	/** 1001 calls 1002 with the codec setting given (1002: its own, when given), answered. */
	WebPhoneApi[] connectedCall(String codec, String... calleeCodec) throws InterruptedException {
		WebPhoneApi a = phone("1001", "secret1001", "codec", codec);
		WebPhoneApi b = phone("1002", "secret1002", "codec", calleeCodec.length > 0 ? calleeCodec[0] : codec);
		await("STATUS,-1,Registered.,1001");
		await("STATUS,-1,Registered.,1002");
		assertTrue(a.makeCall(-1, "1002", 0));
		await("STATUS,1,Ringing,1001,1002,2,");
		assertTrue(b.acceptCall(-1));
		await("STATUS,1,CallConnect,1002");
		await("STATUS,1,CallConnect,1001");
		return new WebPhoneApi[] {a, b};
	}

	static AudioSession session(WebPhoneApi p) {
		LineManager lm = p.engine == null ? null : p.engine.lineManager;
		if (lm == null) return null;
		synchronized (lm) {
			Line l = lm.lines.get(1);
			return l != null && l.media instanceof AudioSession ? (AudioSession) l.media : null;
		}
	}

	static short[] samples(byte[] pcm, int from) {
		short[] s = new short[(pcm.length - from) / 2];
		for (int i = 0; i < s.length; i++) s[i] = PcmUtil.readShort(pcm, from + 2 * i, false);
		return s;
	}

	/** Power of one frequency in the samples (Goertzel). */
	static double power(short[] s, double freq, double rate) {
		double w = 2 * Math.cos(2 * Math.PI * freq / rate), s1 = 0, s2 = 0;
		for (short x : s) {
			double v = x + w * s1 - s2;
			s2 = s1;
			s1 = v;
		}
		return s1 * s1 + s2 * s2 - w * s1 * s2;
	}

	/** The strongest frequency (5 Hz steps) in the last half second the track played. */
	double dominant(AudioTrack track, int rate) {
		byte[] all = played.get(track).toByteArray();
		short[] s = samples(java.util.Arrays.copyOfRange(all, Math.max(0, all.length - rate), all.length), 0);
		double best = 0, freq = 0;
		for (double f = 100; f < 3500; f += 5) {
			double p = power(s, f, rate);
			if (p > best) {
				best = p;
				freq = f;
			}
		}
		return freq;
	}

	void tonesCrossOver(String codecId, String codec, String... calleeCodecId) throws Exception {
		WebPhoneApi[] p = connectedCall(codecId, calleeCodecId);
		AudioSession caller = session(p[0]), callee = session(p[1]);
		assertEquals(codec, caller.codecName);
		assertEquals(codec, callee.codecName);
		Thread.sleep(2000);
		assertTrue(played.containsKey(caller.player.track) && played.containsKey(callee.player.track));
		assertEquals(440, dominant(callee.player.track, callee.sampleRate), 10);
		assertEquals(1000, dominant(caller.player.track, caller.sampleRate), 10);
	}

	@Test
	public void g711CarriesTheTonesBothWays() throws Exception {
		tonesCrossOver("1", "PCMU/8000");
	}

	@Test
	public void gsmCarriesTheTonesBothWays() throws Exception {
		tonesCrossOver("3", "GSM/8000");
	}

	@Test
	public void opusCarriesTheTonesBothWays() throws Exception {
		tonesCrossOver("10", "opus/48000/2");
	}

	/** OPUS-WB (16 kHz) calls OPUS-UWB (48 kHz); the caller's iLBC, which no codec carries, is logged. */
	@Test
	public void opusWbAndUwbCarryTheTonesBothWaysAndILbcFallsBack() throws Exception {
		int level = AppCore.logLevel;
		AppCore.logLevel = 2;
		try {
			tonesCrossOver("4,11", "opus/48000/2", "13");
		} finally {
			AppCore.logLevel = level;
			AppCore.getInstance().closeLogFile();
		}
		assertEquals(16000, session(phones.get(0)).sampleRate);
		assertEquals(48000, session(phones.get(1)).sampleRate);
		assertTrue(ShadowLog.getLogsForTag("PhoneApp").stream().anyMatch(l -> l.msg.equals("WARNING,codec iLBC is not available, using opus/48000/2")));
	}

	@Test
	public void recordedCallLeavesAWavFileOfBothSides() throws Exception {
		WebPhoneApi[] p = connectedCall("1");
		Thread.sleep(500);
		assertTrue(p[1].sendMessage(1, 0, ""));
		Thread.sleep(1500);
		assertTrue(p[1].sendMessage(0, 0, ""));
		String vrec = await("VREC,1,2,1,");
		byte[] wav = Files.readAllBytes(new File(vrec.split(",")[4]).toPath());
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		assertEquals("WAVE", new String(wav, 8, 4, "US-ASCII"));
		int dataBytes = (wav[40] & 0xff) | (wav[41] & 0xff) << 8 | (wav[42] & 0xff) << 16 | (wav[43] & 0xff) << 24;
		assertEquals(wav.length - 44, dataBytes);
		assertTrue("recorded " + dataBytes, dataBytes >= 8000);
		short[] s = samples(wav, 44);
		double other = power(s, 700, 8000);
		assertTrue(power(s, 440, 8000) > 100 * other);
		assertTrue(power(s, 1000, 8000) > 100 * other);
	}
}
