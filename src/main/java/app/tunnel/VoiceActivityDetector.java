/*
 * Decides frame by frame whether 16-bit little-endian PCM audio holds speech or background noise,
 * using a silence threshold that adjusts itself. processFrames splits a buffer into 160-byte
 * chunks and hands each one to processSamples. processSamples scores the chunk's level, adds it to
 * the Engine's level statistics, may apply automatic gain in place, and updates the talking flag
 * through hang counters. The threshold is seeded from the first nonzero level and then moved up or
 * down by window statistics, transition counts and elapsed time, with smaller changes as the
 * session ages. isVoiceActive and getStatus report the result, but report silence once no packet
 * has arrived for over a second.
 */
package app.tunnel;

import android.os.SystemClock;

public class VoiceActivityDetector {

    //silence detection variables
    public int unusableCount = 0;
    public Engine context = null;
    public int maxFrameValue = 932735;
    public int minFrameValue = -932735;
    public int unusableLevel = 932635;
    public int returnToUsableLevel = 927000;
    /**
     * Start value for minTalkLevel, so that the first talk frame in a window always replaces it.
     */
    public int levelCeiling = Integer.MAX_VALUE;
    /**
     * Window sizes are in samples and are turned into frame counts by ceiling division once the
     * frame length is known.
     */
    public int shortTermWindow = 80;
    public int windowSmall = 60 * 80;
    public int windowLarge = 80 * 80;
    /**
     * The sentinel -2 gives -4 when doubled, which never equals a real chunk length, so the first
     * processSamples call always computes the hang and window frame counts.
     */
    public int samplesInFrames = -2;
    public long lastThresholdUpdate = Engine.nowMillis();
    public long lastModeChangeTime = SystemClock.elapsedRealtime();
    /**
     * Never set in this class; while false, the threshold reacts to fewer flips (more than 34
     * instead of 53) and to shorter stable periods (13000 ms instead of 25000 ms).
     */
    public boolean fastAdapt = false;
    /**
     * Counts talk/silence flips within a 30000 ms period; too many flips lower the threshold.
     */
    public int modeChangeCount = 0;

    /**
     * transitionCount, startTime and adjustmentCount together measure how far adaptation has gone;
     * computeAdaptStep and the window and step choices in processSamples read them to shrink their
     * changes over time.
     */
    public int transitionCount = 0;
    public long startTime = 0;
    public int adjustmentCount = 0;


    public int silenceHangFrames = 0;                          //Amount of consecutive frames above threshold needed to change status from silence to talk
    public int talkHangFrames = 0;                             //Amount of consecutive frames below threshold needed to change status from talk to silence
    public int maxWindowFrames = 0;                            //Maximum amount of samples to have a calculation about silence treshold adjustment  (amount of windowLarge)
    public boolean talking = false;                            //true while voice is detected
    /**
     * Takes values -2 (silence), -1 (probably silence), 1 (probably talk) and 2 (talk), as
     * labelled in log; 0 only before the first decision.
     */
    public int vadStatus = 0;
    public int lastReportedStatus = 0;
    public int hangCounter = 0;                                //Variable that holds consecutive samples
    public int silenceThreshold = 0;                           //Threshold that determines if voice of background noise
    public int minTalkLevel = levelCeiling;                    //Minimal sound leven while talking
    public int maxSilenceLevel = 0;                            //Maximum sound leven while silence
    public int talkFrameCount = 0;                             //Count of samples that had sound levels greater than silenceTreshold
    public int silenceFrameCount = 0;                          //Count of samples that had sound levels smaller than silenceTreshold
    /**
     * Factor applied in place to samples in modes 3 and 5, kept within 0.25 to 4 by
     * processSamples.
     */
    public float autoGain = 1;
    public long gainWindowMs = 3000;
    public long lastGainUpdate = SystemClock.elapsedRealtime();
    public long gainSampleCount = 0;
    public long gainSum = 0;
    /**
     * Reference level for automatic gain; the value -1000 means no reference has been taken yet,
     * so the first finished gain window sets it.
     */
    public float averageLevel = -1000f;


    public String tag = "";                                            //Tag to identify logs
    /**
     * A value of 0 or less makes processFrames forward everything without analysis; 3 and 5 enable
     * automatic gain, and mode 3 also forwards every frame once gain runs.
     */
    public int mode = 2;                                               //Voice activation mode
    public boolean outbound = false;                               //Selects which level statistics of the engine are updated
    public AudioPlayer channelState = null;


    public long lastPacketTime = 0;
    /**
     * -1 before any packet gap, 0 while packets are missing, 1 after they resume; shared by
     * isVoiceActive and getStatus, so whichever is called first logs the change.
     */
    public int packetState = -1;
    public ChangeLimiter processTimer = null;
    public ChangeLimiter invalidLengthTimer = null;
    public ChangeLimiter unusableTimer = null;
    public int currentLevel = 0;

    /**
     * Only stores its arguments; all detection state starts from the field initialisers, and the
     * threshold stays 0 until the first usable frame.
     */
    public VoiceActivityDetector(boolean outbound, Engine context, int mode, String tag, String info) {
        this.outbound = outbound;
        this.context = context;
        this.tag = tag;
        this.mode = mode;
    }

    /**
     * process incoming samples so inactivity can be detected
     *
     * @param buf array with samples encoded in 16 bit PCM Little endian order with 2 bytes per sample
     * @param len length of buffer with samples
     * @return true if samples should be forwarded to destination
     */

    public boolean processFrames(byte[] buf, int len) {
        // Empty input is never forwarded.
        if (len < 1) {
            return false;
        }

        // Modes at or below zero turn detection off and forward everything, without updating
        // lastPacketTime.
        if (mode <= 0) {
            return true;
        }
        // Timestamp read by isVoiceActive and getStatus to detect a gap in packets.
        lastPacketTime = Engine.nowMillis();

        // 160 bytes is 80 samples, the frame size the hang and window counts are built around.
        if (len == 160) {
            return processSamples(buf, 0, len);
        } else if (len == 320) {
            // The first half's result is dropped, but it still updates the detector state before
            // the second half decides the return value.
            processSamples(buf, 0, 160);
            return processSamples(buf, 160, 160);
        } else if (len % 160 == 0) {
            // Holds the result of the last chunk only; earlier chunks just advance the state. For
            // 480 bytes, chunks start at 0, 160 and 320.
            boolean silent = false;
            for (int p = 0; p < len; p += 160) {
                silent = processSamples(buf, p, 160);
            }
            return silent;
        } else {
            // Lengths that are not a multiple of 160 cannot be scored; the warning is logged only
            // when the count first reaches 1.
            unusableCount++;
            if (unusableCount == 1 && context.logLevel > 5) {
                StringBuilder sb = new StringBuilder();
                sb.append("WARNING,buffer length is unusable ");
                sb.append(Integer.toString(len));
                String msg = sb.toString();
                log(6, msg);
            }
            if (invalidLengthTimer == null) {
                invalidLengthTimer = new ChangeLimiter(context, 10, "VADinvalidlength");
            }

            // Goes to talk so audio is forwarded, but a switch from silence is made only when the
            // limiter allows it and is then recorded; if already talking it stays talking.
            if (talking || invalidLengthTimer.isAllowed()) {
                if (!talking) {
                    invalidLengthTimer.recordChange();
                }
                vadStatus = 1;
                return talking = true;
            }
            return talking;
        }
    }

    /*
    Adaption speed. for first seconds adaption speed will be fast to the first switch between silence and noise happen later slowdown
     */
    public int computeAdaptStep() {
        // Once the session is mature (more than 12 transitions, more than 4000 adjustments or over
        // 120000 ms since startTime), every threshold nudge is a single unit.
        if (transitionCount > 12 || adjustmentCount > 4000 || Engine.nowMillis() - startTime > 120000) {
            return 1;
        }

        // Early on the step is larger: for example 0 transitions, 50 adjustments and 5 s since
        // startTime give 3; 4 transitions, 500 adjustments and 30 s give 2; anything else gives 1.
        if (transitionCount < 2 && adjustmentCount < 200 && SystemClock.elapsedRealtime() - startTime < 10000) {
            return 3;
        } else if (transitionCount < 6 && adjustmentCount < 1000 && SystemClock.elapsedRealtime() - startTime < 40000) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Inspect chunk of audio with samples to determine if it is background noise or not
     *
     * @param buf array with samples encoded in 16 bit PCM Little endian order with 2 bytes per sample
     * @param len length of buffer with samples
     * @return true if samples contain voice otherwise false
     */
    public boolean processSamples(byte[] buf, int bufOffset, int len) {
        // Created lazily with limit 50; every talk/silence flip below is recorded on it, and when
        // it stops allowing more, each chunk is reported as talk without analysis.
        if (processTimer == null) {
            processTimer = new ChangeLimiter(context, 50, "VADprocess");
        }
        if (!processTimer.isAllowed()) {
            vadStatus = 1;
            return talking = true;
        }
        //adapt buffer length with frame lengths
        if (samplesInFrames * 2 != len) {
            // Ceiling division turns sample windows into frames; with 160 bytes, samplesInFrames
            // is 80, silenceHangFrames is (80+79)/80 = 1, talkHangFrames is (4800+79)/80 = 60 and
            // maxWindowFrames is (6400+79)/80 = 80.
            samplesInFrames = len / 2;
            silenceHangFrames = (shortTermWindow + samplesInFrames - 1) / samplesInFrames;
            talkHangFrames = (windowSmall + samplesInFrames - 1) / samplesInFrames;
            maxWindowFrames = (windowLarge + samplesInFrames - 1) / samplesInFrames;
        }

        currentLevel = 0;
        int signalLevel = 0;
        int peakLevel = 0;
        int lastOffset = bufOffset + len;

        for (int i = bufOffset; i < lastOffset; i += 2) {
            //convert bytes to short
            int b = ((short) ((buf[i] & 0xFF) | (buf[i + 1] << 8))); //sample (-32768 - 32767)
            if ((b > maxFrameValue || b < minFrameValue) && context.logLevel > 5) {
                StringBuilder sb = new StringBuilder();
                sb.append("WARNING, invalid frame value: ");
                sb.append(Integer.toString(b));
                String msg = sb.toString();
                log(6, msg);
            }

            if (b < 0) {
                // Absolute value; -32768 becomes 32768, which fits because b is an int.
                b = b * -1;
            }
            // signalLevel only grows, so peakLevel ends equal to the total of absolute values.
            signalLevel += b;
            currentLevel = signalLevel;
            if (signalLevel > peakLevel) {
                peakLevel = signalLevel;
            }
        }

        // Mean absolute amplitude per sample; len is bytes, so len / 2 is the sample count.
        int averageLevel = signalLevel / (len / 2);
        currentLevel = averageLevel;
        // Outbound chunks add to the Engine's send statistics and inbound chunks to its receive
        // statistics; inbound chunks also add to the channel session when channels are active and
        // a session exists.
        if (outbound) {
            context.levelSum += averageLevel;
            context.levelCount++;
            if (averageLevel > context.levelMax) {
                context.levelMax = averageLevel;
            }
            context.levelFlag = true;
        } else {
            context.recvSum += averageLevel;
            context.recvCount++;
            if (averageLevel > context.recvMax) {
                context.recvMax = averageLevel;
            }
            context.recvFlag = true;

            if (context.activeChannels > 0 && this.channelState != null && this.channelState.session != null) {
                this.channelState.session.sumLevel += averageLevel;
                this.channelState.session.countLevel++;
                if (averageLevel > this.channelState.session.maxLevel) {
                    this.channelState.session.maxLevel = averageLevel;
                }
                this.channelState.session.flag = true;
            }
        }

        double variance = 0;
        lastOffset = bufOffset + len;
        // Sums squared distances of the signed samples from the mean absolute amplitude, not from
        // the signed mean.
        for (int i = bufOffset; i < lastOffset; i += 2) {
            short s = (short) ((buf[i] & 0xFF) | (buf[i + 1] << 8)); //sample (-32768 - 32767)
            double signalVariance = s;
            double d = averageLevel;
            signalVariance = signalVariance - d;
            variance += Math.pow(signalVariance, 2);

        }

        //standard deviation
        int signalDeviation = (int) Math.sqrt(variance / (len / 2));

        // Final score: (mean + deviation + total/80) / 25. For 80 samples alternating +1000 and
        // -1000, mean is 1000, total/80 is 1000 and deviation is sqrt(40*2000²/80) = 1414, giving
        // (1000+1414+1000)/25 = 136.
        averageLevel = averageLevel + signalDeviation + (peakLevel / 80);
        averageLevel = averageLevel / 25;
        currentLevel = averageLevel;


        // A negative score can only come from int overflow in the sums; it counts as unusable.
        if (averageLevel < 0) {
            if (context.logLevel > 5) {
                StringBuilder sb = new StringBuilder();
                sb.append("WARNING,invalid level value: ");
                sb.append(Integer.toString(averageLevel));
                String msg = sb.toString();
                log(6, msg);
            }
            unusableCount++;
        } else if (averageLevel > unusableLevel) {
            unusableCount++;
            if (unusableCount == 1 && context.logLevel > 5) {
                StringBuilder sb = new StringBuilder();
                sb.append("WARNING,signal is unusable ");
                sb.append(Integer.toString(averageLevel));
                String msg = sb.toString();
                log(5, msg);
            }
        }

        //if the level comes back below the usable level the input signal is usable again
        if (unusableCount > 0) {
            // A positive score below returnToUsableLevel lowers the unusable count by up to 2, so
            // recovery is faster than the build-up.
            if (averageLevel < returnToUsableLevel && averageLevel > 0) {
                unusableCount--;
                if (unusableCount > 0)
                    unusableCount--;
                if (unusableCount <= 0 && context.logLevel > 5) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("EVENT,signal return to usable ");
                    sb.append(Integer.toString(averageLevel));
                    String msg = sb.toString();
                    log(5, msg);
                }
            }
            // While the signal is still unusable, the chunk is reported as talk, using the same
            // limiter pattern as the invalid-length path in processFrames.
            if (unusableCount > 0) {
                if (unusableTimer == null) {
                    unusableTimer = new ChangeLimiter(context, 10, "VADunusable");
                }

                if (talking || unusableTimer.isAllowed()) {
                    if (!talking) {
                        unusableTimer.recordChange();
                    }
                    vadStatus = 1;
                    return talking = true;
                }
                return talking;
            }
        }

        if (mode == 3 || mode == 5) {
            // Gain tracking runs only when the Engine is in debug or has pending items; in other
            // cases modes 3 and 5 fall through to normal detection.
            if (context.isDebugEnabled() || context.pendingCount > 0) {
                // At most 10000 scores are summed per gain window, so a long window cannot grow
                // the sum without limit.
                if (gainSampleCount < 10000) {
                    this.gainSum += averageLevel;
                    this.gainSampleCount++;
                }

                if (SystemClock.elapsedRealtime() - lastGainUpdate > gainWindowMs && gainSampleCount > 0) {
                    lastGainUpdate = SystemClock.elapsedRealtime();
                    int averageGainLevel = (int) (gainSum / gainSampleCount);
                    gainSum = 0;
                    gainSampleCount = 0;
                    // The first finished window only sets the reference level; later windows
                    // compare against it.
                    if (this.averageLevel < -999) {
                        this.averageLevel = averageGainLevel;
                    } else {

                        float oldLevel = this.averageLevel;
                        float newLevel = averageGainLevel;
                        // Gain needed to bring the new average back to the reference: reference
                        // 100 and new average 50 give 2.0, so with autoGain 1 the gap exceeds 0.20
                        // and autoGain becomes 1.2. A zero new average makes the float ratio
                        // infinite or NaN.
                        float targetGain = oldLevel / newLevel;
                        // Gaps within ±0.20 count as on target. Each correction moves the gain by
                        // only 20% per window and shortens the window to 8000 ms, so several
                        // windows are needed to close a large gap.
                        if (targetGain - this.autoGain > 0.20 || targetGain - this.autoGain < -0.20) {
                            //recalibrate
                            if (targetGain > this.autoGain) {
                                //gain has to be increased
                                this.autoGain = (float) (this.autoGain * 1.2);
                            } else if (targetGain < this.autoGain) {
                                //gain has to be decreased
                                this.autoGain = (float) (this.autoGain * 0.8);
                            }

                            //come fast to a new level
                            this.gainWindowMs = 8000;

                            //limit changes
                            if (this.autoGain > 4) {
                                // Clamp keeps the gain between 0.25 and 4.
                                this.autoGain = 4;
                            } else if (this.autoGain < 0.25) {
                                this.autoGain = 0.25f;
                            }
                            if (context.logLevel >= 5) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("EVENT,average signal level is ");
                                sb.append(Integer.toString(averageGainLevel));
                                sb.append(". auto gain set to: ");
                                sb.append(Float.toString(autoGain));
                                String msg = sb.toString();
                                log(5, msg);
                            }
                        } else {
                            // While on target, the window grows to 30000 ms and then 60000 ms, so
                            // a stable gain is checked less often.
                            if (gainWindowMs < 30000) {
                                gainWindowMs = 30000;
                            } else {
                                gainWindowMs = 60000;
                            }
                        }
                    }
                }
                // Rescales the chunk in place, so the caller forwards amplified audio; the level
                // score above was computed before this gain.
                if (this.autoGain != 1) {
                    for (int i = bufOffset; i < lastOffset; i += 2) {
                        int off = i;
                        int b = PcmUtil.readShort(buf, off, false);
                        b = Math.round(this.autoGain * b);
                        // Results are clamped to ±32766 so the short cast cannot wrap around.
                        if (b >= Short.MAX_VALUE) {
                            b = Short.MAX_VALUE - 1;
                        } else if (b <= Short.MIN_VALUE) {
                            b = Short.MIN_VALUE + 1;
                        }
                        PcmUtil.writeShort((short) b, buf, off, false);
                    }
                }
                //in this mode the audio is always forwarded
                if (mode == 3) {
                    // Mode 3 returns before startTime and the threshold logic, so detection state
                    // does not advance while it forwards.
                    return true;
                }
            }
        }

        // The adaptation clock starts at the first frame that reaches detection.
        if (startTime == 0) {
            startTime = Engine.nowMillis();
        }
        //boolean to determine if sample is silence or talk
        boolean trsmt = (averageLevel > silenceThreshold);

        //if samples differ, increment hang counter
        if (talking != trsmt) {
            // While talking, 60 disagreeing frames (for 80-sample chunks) are needed to fall
            // silent, but while silent a single loud frame switches to talk.
            int hang = talking ? talkHangFrames : silenceHangFrames;
            // hangCounter is cleared only by a frame that agrees with the current state, not by a
            // flip.
            if (++hangCounter < hang) {
                // While talking, brief dips leave the status at 2 for the first five frames, then
                // mark it as uncertain talk (1); while silent, each disagreeing frame marks
                // uncertain silence (-1).
                if (talking && hangCounter > 5) {
                    vadStatus = 1;
                } else if (!talking) {
                    vadStatus = -1;
                }
            } else {
                //hang counter exceeded, determine talk or silence
                //replace new status
                talking = !talking;
                processTimer.recordChange();

                // A score within 4 of the threshold gives an uncertain status (±1); a clear margin
                // gives ±2.
                int diff = silenceThreshold - averageLevel;
                if (diff > -5 && diff < 5) {
                    if (talking) {
                        vadStatus = 1;
                    } else {
                        vadStatus = -1;
                    }
                } else {
                    if (talking) {
                        vadStatus = 2;
                    } else {
                        vadStatus = -2;
                    }
                }

                //true is talk false is silence
                if ((context.logLevel >= 4 && context.isDebugEnabled()) || context.logLevel > 6) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("EVENT,Silence detection transition to ");
                    sb.append(talking ? "Talk" : "Silent");
                    String msg = sb.toString();
                    log(4, msg);
                }

                //reset talk and silence data for calculation of new silence tresholds
                minTalkLevel = levelCeiling;                  //Minimal sound leven while talking
                maxSilenceLevel = 0;                  //Maximum sound leven while silence
                talkFrameCount = 0;                   //Count of samples that had sound levels greater than silenceTreshold
                silenceFrameCount = 0;                //Count of samples that had sound levels smaller than silenceTreshold

                lastThresholdUpdate = SystemClock.elapsedRealtime();
                transitionCount++;
                // Flip counting restarts once 30000 ms have passed since the counting period
                // began.
                if (SystemClock.elapsedRealtime() - lastModeChangeTime > 30000) {
                    modeChangeCount = 0;
                    lastModeChangeTime = SystemClock.elapsedRealtime();
                }
                modeChangeCount++;

                // Frequent flipping lowers the threshold by the adapt step on every further flip
                // in the period.
                if (modeChangeCount > 53 || (!fastAdapt && modeChangeCount > 34)) {
                    adjustmentCount++;
                    silenceThreshold -= computeAdaptStep(); //slowly decrement
                    if (context.logLevel > 4) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("EVENT,Too much mode change. decreasing treshold to ");
                        sb.append(Integer.toString(silenceThreshold));
                        String msg = sb.toString();
                        log(5, msg);
                    }
                }
            }
        } else {
            if (talking) {
                vadStatus = 2;
            } else {
                vadStatus = -2;
            }
            // For example, with threshold 90, a score of 93 gives diff -3, which is within ±4, so
            // the status becomes ±1 instead of ±2.
            int diff = silenceThreshold - averageLevel;
            if (diff > -5 && diff < 5) {
                if (talking) {
                    vadStatus = 1;
                } else {
                    vadStatus = -1;
                }
            }
            hangCounter = 0;

            //adjust the silence threshold when the status stays the same for too long
            if (Engine.nowMillis() - lastThresholdUpdate > 25000 || (!fastAdapt && SystemClock.elapsedRealtime() - lastThresholdUpdate > 13000)) {
                lastThresholdUpdate = SystemClock.elapsedRealtime();

                if (talking) {
                    // Long talk raises the threshold only while it is below 40000; long silence
                    // lowers it only while it is above 10.
                    if (silenceThreshold < 40000) {
                        adjustmentCount++;
                        silenceThreshold += computeAdaptStep(); //slowly increment
                        if (context.logLevel > 5) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("EVENT,Too much talk. increasing treshold to ");
                            sb.append(Integer.toString(silenceThreshold));
                            String msg = sb.toString();
                            log(6, msg);
                        }
                    }
                } else if (silenceThreshold > 10) {
                    adjustmentCount++;
                    silenceThreshold -= computeAdaptStep(); //slowly decrement
                    if (context.logLevel > 5) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("EVENT,Too much silence. decreasing treshold to ");
                        sb.append(Integer.toString(silenceThreshold));
                        String msg = sb.toString();
                        log(6, msg);
                    }
                }
            }
        }

        //adjust silence threshold
        if (silenceThreshold == 0) {
            // Seeds the threshold at two thirds of the first score above 1, for example 136 gives
            // 90; a score of 0 or 1 leaves it at 0, so seeding is tried again on the next frame.
            if (averageLevel > 1) {
                silenceThreshold = averageLevel * 2 / 3;
                if (context.logLevel > 4) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("EVENT,Silence detection threshold initialised to threshold ");
                    sb.append(Integer.toString(silenceThreshold));
                    String msg = sb.toString();
                    log(5, msg);
                }
            }
            if (talking) {
                vadStatus = 1;
            } else {
                vadStatus = -1;
            }
            // No window statistics are collected until a threshold exists.
            return talking;
        }

        // trsmt was decided against the threshold before any nudges above, so a frame counts as
        // talk or silence by the old value.
        if (trsmt) {
            if (averageLevel < minTalkLevel) {
                minTalkLevel = averageLevel;
            }
            talkFrameCount++;
        } else {
            if (averageLevel > maxSilenceLevel) {
                maxSilenceLevel = averageLevel;
            }
            silenceFrameCount++;
        }

        //window to increment, decrement or maintain silence treshold
        int windows = 0;
        // Window length in frames grows with maturity; with 80 frames this is 26 (first 5 s), 40
        // (first 10 s), 80 (first 35 s), 160 after that, or 240 once mature.
        if (transitionCount > 12 || adjustmentCount > 1500 || Engine.nowMillis() - startTime > 100000) {
            windows = maxWindowFrames * 3;
        } else if (transitionCount < 1 && adjustmentCount < 20 && SystemClock.elapsedRealtime() - startTime < 5000) {
            windows = maxWindowFrames / 3;
        } else if (transitionCount < 2 && adjustmentCount < 40 && SystemClock.elapsedRealtime() - startTime < 10000) {
            windows = maxWindowFrames / 2;
        } else if (transitionCount < 6 && adjustmentCount < 500 && SystemClock.elapsedRealtime() - startTime < 35000) {
            windows = maxWindowFrames;
        } else {
            windows = maxWindowFrames * 2;
        }

        //if collected samples exceed the windows size of a frame, analyze them to adjust silence treshold
        //if no adjustment needed, reset windows
        if (((talkFrameCount + silenceFrameCount) > windows)) {
            // A window that is all talk means the threshold is too low, so it moves part of the
            // way toward the quietest talk score; the divisor grows from 2 to 6 as adaptation
            // matures. For example threshold 90, minTalkLevel 150 and divisor 2 give a step of 30,
            // so the threshold becomes 120.
            if (talkFrameCount >= windows) {
                int step = 0;
                if (adjustmentCount > 4000 || Engine.nowMillis() - startTime > 120000) {
                    step = (minTalkLevel - silenceThreshold) / 6;
                } else if (transitionCount < 2 && adjustmentCount < 200 && SystemClock.elapsedRealtime() - startTime < 10000) {
                    step = (minTalkLevel - silenceThreshold) / 2;
                } else if (transitionCount < 4 && adjustmentCount < 500 && SystemClock.elapsedRealtime() - startTime < 20000) {
                    step = (minTalkLevel - silenceThreshold) / 3;
                } else if (transitionCount < 8 && adjustmentCount < 1000 && SystemClock.elapsedRealtime() - startTime < 40000) {
                    step = (minTalkLevel - silenceThreshold) / 4;
                } else if (transitionCount < 18 && adjustmentCount < 2000 && SystemClock.elapsedRealtime() - startTime < 60000) {
                    step = (minTalkLevel - silenceThreshold) / 5;
                } else {
                    step = (minTalkLevel - silenceThreshold) / 6;
                }

                // Integer division can make the step 0 when minTalkLevel is close to the
                // threshold; nothing changes then.
                if (step == 0) {
                    //adjustment would make no change
                } else {
                    adjustmentCount++;
                    silenceThreshold = silenceThreshold + step;
                    if (context.logLevel > 6) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("EVENT,Silence detection threshold increased to ");
                        sb.append(Integer.toString(silenceThreshold));
                        sb.append(" (min: ");
                        sb.append(Integer.toString(minTalkLevel));
                        sb.append(", delta: ");
                        sb.append(Integer.toString(step));
                        sb.append(", changes: ");
                        sb.append(Integer.toString(transitionCount));
                        sb.append(")");
                        String msg = sb.toString();
                        log(6, msg);
                    }
                }
            } else if (silenceFrameCount >= maxWindowFrames) {
                // The first two terms cancel, so the new value is the midpoint of the loudest
                // silence score and the threshold, plus 1; for example threshold 90 and
                // maxSilenceLevel 40 give 66. This branch compares against maxWindowFrames, not
                // the scaled window.
                int delta = silenceThreshold - silenceThreshold + (maxSilenceLevel + silenceThreshold) / 2 + 1;
                if (silenceThreshold == delta) {
                    //adjustmemt would make no change
                } else {
                    adjustmentCount++;
                    if (context.logLevel > 6) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("EVENT,Silence detection threshold decreased to ");
                        sb.append(Integer.toString(silenceThreshold - silenceThreshold + (maxSilenceLevel + silenceThreshold) / 2 + 1));
                        sb.append(" from ");
                        sb.append(Integer.toString(silenceThreshold));
                        sb.append(" with sm ");
                        sb.append(Integer.toString(maxSilenceLevel));
                        String msg = sb.toString();
                        log(6, msg);
                    }
                    silenceThreshold = silenceThreshold - silenceThreshold + (maxSilenceLevel + silenceThreshold) / 2 + 1;        //every illogical silence sample is skipped so 1 is added to get new silenceTreshold away from level for sure
                }
            } else if (talkFrameCount > silenceFrameCount) { //more talk than silence so increase threshold

                // Mixed windows with more talk than silence raise the threshold by one adapt step;
                // a mixed window with silence in the majority leaves it unchanged.
                adjustmentCount++;
                silenceThreshold += computeAdaptStep(); //slowly increment
                if (context.logLevel > 5) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("EVENT,Silence detection threshold incremented to ");
                    sb.append(Integer.toString(silenceThreshold));
                    sb.append(" with ");
                    sb.append(Integer.toString(computeAdaptStep()));
                    sb.append(" signal= ");
                    sb.append(Integer.toString(talkFrameCount));
                    sb.append(" ");
                    sb.append(Integer.toString(maxSilenceLevel));
                    sb.append(" silence= ");
                    sb.append(Integer.toString(silenceFrameCount));
                    sb.append(" ");
                    sb.append(Integer.toString(minTalkLevel));
                    String msg = sb.toString();
                    log(6, msg);
                }
            }

            //reset data for calculation of new silence threshold
            minTalkLevel = levelCeiling;                  //Minimal sound leven while talking
            maxSilenceLevel = 0;                  //Maximum sound leven while silence
            talkFrameCount = 0;                   //Count of samples that had sound levels greater than silenceTreshold
            silenceFrameCount = 0;                //Count of samples that had sound levels smaller than silenceTreshold
        }

        // Logs only when the status changes, so a steady state produces no repeated entries.
        if (lastReportedStatus != vadStatus) {
            lastReportedStatus = vadStatus;
            if (context.logLevel > 5) {
                StringBuilder sb = new StringBuilder();
                sb.append("EVENT,vad status ");
                sb.append(Integer.toString(vadStatus));
                String msg = sb.toString();
                log(6, msg);
            }
        }

        // The return value is the talking state after any flip, not a per-frame verdict, so during
        // the talk hang the quiet frames are still forwarded.
        return talking;
    }

    public void log(int level, String message) {
        // Levels of 1 or less are always passed on when a context exists; others only up to the
        // Engine's log level.
        if (this.context != null && (level <= 1 || level <= this.context.logLevel)) {

            // Each message ends with a state summary: the talking flag, the status label, the
            // current score, the threshold, and the window's loudest silence and quietest talk
            // scores.
            String msg = message + " " + "[vad " + this.tag + " is in ";

            if (this.talking)
                msg += "TALKING";
            else
                msg += "SILENT";

            msg += " (";
            switch (vadStatus) {
                case -2:
                    msg += "Silence";
                    break;
                case -1:
                    msg += "Unknown, probably silence";
                    break;
                case 1:
                    msg += "Unknown, probably talk";
                    break;
                case 2:
                    msg += "Talk";
                    break;
                default:
                    msg += "Unknown";
            }

            msg += ") current level: " + Engine.intToString(this.currentLevel);

            msg += ", treshold: " + Integer.toString(this.silenceThreshold) + " minmax: " + Integer.toString(this.maxSilenceLevel) + "-" + Integer.toString(this.minTalkLevel) + "]";
            this.context.log(level, msg, false);
        }
    }

    public void reset() {
    }

    public boolean isVoiceActive() {
        // More than 1000 ms since the last analysed buffer means the stream stopped, so silence is
        // reported no matter what the talking flag says.
        if (lastPacketTime != 0 && Engine.nowMillis() - lastPacketTime > 1000) {
            if (packetState != 0 && context.logLevel > 5) {
                String msg = "EVENT,vad status changed to silence because no packets received";
                log(6, msg);
            }
            packetState = 0;
            return false;
        } else if (packetState == 0 && lastPacketTime != 0) {
            if (context.logLevel > 5) {
                String msg = "EVENT,vad status restored because packets receive";
                log(6, msg);
            }
            packetState = 1;
        }

        return talking;
    }

    public int getStatus() {

        // Same gap check as isVoiceActive, reporting a gap as clear silence (-2).
        if (lastPacketTime != 0 && Engine.nowMillis() - lastPacketTime > 1000) {
            if (packetState != 0 && context.logLevel > 5) {
                String msg = "EVENT,vad status changed to silence because no packets received";
                log(6, msg);
            }
            packetState = 0;
            return -2;
        } else if (packetState == 0 && lastPacketTime != 0) {
            if (context.logLevel > 5) {
                String msg = "EVENT,vad status restored because packets receive";
                log(6, msg);
            }
            packetState = 1;
        }
        return vadStatus;
    }
}
