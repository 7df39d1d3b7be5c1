/*
 * Captures 16 kHz mono 16-bit microphone audio on a worker thread, cuts it into speech segments
 * with an adaptive energy detector, and hands each segment that passes its checks to the page's
 * JavaScript as a base64 WAV. startCall starts run on a new thread; run opens the recorder,
 * attaches optional audio effects, calls initVadState and then feeds each 1280-byte read to
 * processFrame until running turns false. processFrame keeps its state in fields across calls: a
 * pre-roll ring, noise and bleed floors, and counters. When a segment ends it goes through
 * emitCapturedSegment, wrapPcm16kMonoWav and fireAudio. The volatile flags running, aiSpeaking and
 * callMuted are the state shared with other threads.
 */
package com.gallara.free;

import android.os.Build;

/**
 * マイク入力(16-bit PCM mono 16kHz)をVADで発話セグメントに切り出し、WAV化してJSへ渡す。
 *
 *  - 発話セグメント完成時、pcm>=0.2s(6400B) && peak>=0.019 の時だけWAV化して
 *    window.__pf10CallNativeWav(b64, interrupted) をJSに呼ぶ。短い/無音のセグメントはWAVを作らない。
 *  - barge-in は __pf10CallNativeEvent('barge_in') で通知するのみ（JSの応答を待たない）。
 *  - Thread.sleep(15) は読み取り失敗時の待機のみ。
 *  - __pf10CallNativeRms は2フレームに1回だけ通知。
 */
public class DirectCallEngine implements Runnable {
    /**
     * Supplies evalJs for every JavaScript callback and the activity used for the permission check
     * in startCall.
     */
    final UserAIBridge bridge;
    /**
     * The loop condition in run; once it is cleared, the loop exits after the current read
     * returns.
     */
    public volatile boolean running = false;
    /**
     * processFrame clears this flag itself when it detects barge-in, so one utterance raises
     * barge_in only once.
     */
    public volatile boolean aiSpeaking = false; // AI再生中はtrue。true中の発話はbarge-inとして扱う
    /**
     * While true, processFrame drops any segment in progress without emitting it and leaves both
     * floors and the pre-roll untouched.
     */
    public volatile boolean callMuted = false;

    public DirectCallEngine(UserAIBridge bridge){ this.bridge = bridge; }

    // === VAD定数 (1フレーム=1280byte=40ms) ===
    private static final int CSEG_MIN_BYTES = 6400;          // >=0.2s セグメント下限
    private static final int CSEG_MIN_TICKS = 5;             // 無音で終了させる前の最小キャプチャフレーム数
    private static final int CSEG_HANG_TICKS = 17;           // 無音がこのフレーム数続いたら発話終了
    private static final int CSEG_MAX_TICKS = 300;           // 1セグメントの最大フレーム数(12s)
    private static final int CSEG_PRETICKS = 5;              // 発話頭食い防止に前200ms保持
    private static final float CSEG_NOISE_MUL = 1.65f;       // キャプチャ中はノイズ床×1.65以下を無音とみなす
    /**
     * Lower bound for the silence level used during capture.
     */
    private static final float CSEG_NOISE_MIN = 0.011f;
    private static final float CSEG_NOISE_MAX = 0.03f;       // ノイズ床更新に使う入力の上限
    private static final float CSEG_ONSET_MIN = 0.016f;      // 通常待受時の発話開始閾値の下限
    private static final float CSEG_BLEED_MIN = 0.056f;      // AI再生回り込みによるBARGE-IN誤爆防止の閾値下限
    /**
     * Cap on the rms value that feeds bleedFloor while AI audio plays.
     */
    private static final float CSEG_BLEED_MAX = 0.068f;
    private static final int CSEG_VOICE_TICKS = 2;           // 通常待受時の発話開始に必要な連続フレーム数
    private static final int CSEG_AI_VOICE_TICKS = 3;        // AI再生中は上振れ連続3ticks(120ms)必要
    private static final float CSEG_ONSET_GAIN = 2.15f;      // 発話開始閾値 = フロア×この倍率

    /**
     * Exponential moving averages that are updated only while not capturing; bleedFloor is updated
     * only while aiSpeaking is true.
     */
    float noiseFloor, bleedFloor;
    float peakRms;
    byte[] preRoll = null;       // 5×1280byte = 200ms
    /**
     * preSlot is the next ring slot to write; preCount counts filled slots, up to CSEG_PRETICKS.
     */
    int preSlot = 0, preCount = 0;
    int voiceFrames = 0, silenceFrames = 0, captureFrames = 0, tick = 0;
    java.io.ByteArrayOutputStream pcmOut = null;
    boolean capturing = false;
    boolean barged = false;

    /**
     * v is passed through UserAIBridge.escapeJsString before it is quoted, while t is inserted as
     * given; every call in this class passes a literal event name.
     */
    public void fireEvent(final String t, final String v){
        try {
            final String code="try{if(window.__pf10CallNativeEvent)window.__pf10CallNativeEvent('"+t+"','"+UserAIBridge.escapeJsString(v)+"');}catch(_){}";
            bridge.evalJs(code);
        } catch(Throwable e){}
    }
    /**
     * r is concatenated with Java's float-to-string conversion, for example 0.0125.
     */
    public void fireRms(final float r){
        try {
            final String code="try{if(window.__pf10CallNativeRms)window.__pf10CallNativeRms("+r+");}catch(_){}";
            bridge.evalJs(code);
        } catch(Throwable e){}
    }
    /**
     * Base64 text has no quote characters, so it is embedded inside the quotes without escaping.
     */
    public void fireAudio(final String b64, final boolean interrupted){
        try {
            final String code="try{if(window.__pf10CallNativeWav)window.__pf10CallNativeWav('"+b64+"',"+(interrupted?"true":"false")+");}catch(_){}";
            bridge.evalJs(code);
        } catch(Throwable e){}
    }

    /**
     * Writes the ring oldest-first. With a full ring and preSlot=2, it writes slots 2..4 (offset
     * 2560, 3840 bytes) and then slots 0..1 (2560 bytes), 6400 bytes in all. An unfilled ring
     * always starts at slot 0, so a straight copy keeps the order. pcmOut must already exist.
     */
    public void flushPreRollToStream(){
        // リングバッファのpreRollを古い順にpcmOutへ書き出す
        if(preCount >= CSEG_PRETICKS){ // リングが一周済み
            int first = preSlot * 1280; int second = (CSEG_PRETICKS-preSlot) * 1280;
            if(second > 0) pcmOut.write(preRoll, first, second);
            if(preSlot > 0) pcmOut.write(preRoll, 0, first);
        } else {
            if(preCount > 0) pcmOut.write(preRoll, 0, preCount * 1280);
        }
        preSlot = 0; preCount = 0;
    }

    /**
     * Must run before processFrame, because it allocates preRoll and pcmOut; it also sets the
     * starting floors and counters.
     */
    public void initVadState(){
        preRoll = new byte[CSEG_PRETICKS * 1280];
        pcmOut = new java.io.ByteArrayOutputStream(65536);
        noiseFloor = 0.008f; bleedFloor = 0.024f; peakRms=0f;
        preSlot = 0; preCount = 0; voiceFrames = 0; silenceFrames = 0; captureFrames = 0; tick = 0;
        capturing = false; barged = false;
    }

    /**
     * 6400 bytes is 3200 samples, which is 0.2 s at 16 kHz. A segment that fails the length or
     * peak check is dropped, and if it was a barge-in segment JS still gets barge_short.
     */
    public void emitCapturedSegment(byte[] pcm, float peak, boolean bargedSeg){
        try {
            // pcm>=0.2s && 有音peak>=0.019 のみWAV化
            if(pcm != null && pcm.length >= CSEG_MIN_BYTES && peak >= 0.019f){
                final byte[] wav = wrapPcm16kMonoWav(pcm);
                final String b64 = android.util.Base64.encodeToString(wav, android.util.Base64.NO_WRAP);
                fireAudio(b64, bargedSeg);
            } else if(bargedSeg){
                // barge-in後のセグメントが短すぎた場合はJSへ通知のみ
                fireEvent("barge_short", "");
            }
        } catch(Throwable t){}
    }

    /**
     * Works in two modes. While idle, it fills the pre-roll, adapts the floor and counts frames
     * above the onset threshold. While capturing, it appends frames until a length or silence rule
     * ends the segment.
     */
    public void processFrame(byte[] b, int len){
        if(callMuted){
            // Discards the partial segment so that unmuting never emits audio that was captured
            // before the mute.
            if(capturing){ pcmOut.reset(); capturing=false; barged=false; voiceFrames=0; }
            return;
        }
        final float rms = calcRms16LE(b, len);
        tick++;
        // 状態表示用の間引きRMS通知(2フレームに1回)
        if((tick & 1) == 0) fireRms(rms);
        final boolean aiPlaying = aiSpeaking;

        if(!capturing){
            // preRoll蓄積(常に直近200ms保持。発話頭食い防止)
            if(len == 1280){
                System.arraycopy(b, 0, preRoll, preSlot*1280, 1280);
                preSlot++; if(preSlot >= CSEG_PRETICKS) preSlot = 0;
                if(preCount < CSEG_PRETICKS) preCount++;
            }
            // 適応ノイズフロア: AI再生中は回り込み(bleed)に追従、通常待受はnoiseFloorに追従
            float threshold;
            int neededTicks;
            // Example: the starting bleedFloor of 0.024 gives 0.024×2.15=0.0516, which is raised
            // to the 0.056 minimum.
            if(aiPlaying){
                float bleedCandidate = rms;
                if(bleedCandidate > CSEG_BLEED_MAX) bleedCandidate = CSEG_BLEED_MAX; // AI再生中の大入力で閾値が上がりすぎないよう上限
                // Example: bleedFloor 0.024 with rms 0.1 capped to 0.068 gives
                // 0.02304+0.00272=0.02576.
                bleedFloor = bleedFloor * 0.96f + bleedCandidate * 0.04f;
                threshold = bleedFloor * CSEG_ONSET_GAIN; if(threshold < CSEG_BLEED_MIN) threshold = CSEG_BLEED_MIN;
                neededTicks = CSEG_AI_VOICE_TICKS;
            } else {
                float noiseCandidate = rms;
                if(noiseCandidate > CSEG_NOISE_MAX) noiseCandidate = CSEG_NOISE_MAX; // 大入力でノイズ床が上がりすぎないよう上限
                // Example: noiseFloor 0.008 with rms 0.02 gives 0.0076+0.001=0.0086, and its
                // threshold becomes 0.0086×2.15≈0.0185.
                noiseFloor = noiseFloor * 0.95f + noiseCandidate * 0.05f;
                threshold = noiseFloor * CSEG_ONSET_GAIN; if(threshold < CSEG_ONSET_MIN) threshold = CSEG_ONSET_MIN;
                neededTicks = CSEG_VOICE_TICKS;
            }
            if(rms > threshold){
                voiceFrames++;
                if(voiceFrames >= neededTicks){
                    voiceFrames = 0;
                    // The triggering frame was already copied into preRoll above, so the flush
                    // writes it into pcmOut; captureFrames starts at 1 to count it.
                    capturing = true; captureFrames = 1; silenceFrames = 0; peakRms = rms;
                    pcmOut.reset();
                    flushPreRollToStream();
                    if(aiPlaying){
                        // AI発声中の発話開始はbarge-inとしてJSへ通知
                        aiSpeaking = false;
                        barged = true;
                        fireEvent("barge_in", "");
                    } else {
                        barged = false;
                        fireEvent("speech_start", "");
                    }
                }
            } else {
                // The counter decays by one instead of resetting, so a single quiet frame between
                // loud ones does not lose all progress.
                if(voiceFrames > 0) voiceFrames--;
            }
        } else {
            // キャプチャ中にAI再生が始まっていればbarge-inとして扱う
            if(aiPlaying){ aiSpeaking = false; barged = true; fireEvent("barge_in", ""); }
            pcmOut.write(b, 0, len);
            captureFrames++;
            if(rms > peakRms) peakRms = rms;
            // Uses noiseFloor as it stood when capture began, since it is not updated while
            // capturing. Example: 0.008×1.65=0.0132, which stays above the 0.011 minimum.
            float silence = noiseFloor * CSEG_NOISE_MUL;
            if(silence < CSEG_NOISE_MIN) silence = CSEG_NOISE_MIN;
            if(rms > silence){ silenceFrames = 0; } else { silenceFrames++; }
            // A segment ends at 300 frames (12 s). It also ends once it has at least 5 frames and
            // 17 consecutive frames (680 ms) at or below the silence level.
            if(captureFrames >= CSEG_MAX_TICKS || (captureFrames >= CSEG_MIN_TICKS && (silenceFrames >= CSEG_HANG_TICKS))){
                final byte[] pcm = pcmOut.toByteArray();
                pcmOut.reset();
                final float peak = peakRms;
                final boolean wasBarged = barged;
                // Resetting the ring means the next segment's pre-roll holds only audio captured
                // after this segment.
                capturing = false; barged = false; voiceFrames = 0; silenceFrames = 0; captureFrames = 0; preSlot = 0; preCount = 0;
                emitCapturedSegment(pcm, peak, wasBarged);
            }
        }
    }

    /**
     * Reads little-endian signed 16-bit samples and ignores an odd trailing byte; it returns the
     * RMS normalised by 32768, so full-scale -32768 gives 1.0. A long sum cannot overflow for
     * 1280-byte frames.
     */
    public static float calcRms16LE(byte[] p, int len){
        if(len < 2) return 0;
        long sum=0; int n=0;
        for(int i=0;i+1<len;i+=2){
            // The shifted high byte carries its sign, and the short cast keeps the low 16 bits as
            // a signed sample.
            short v = (short)((p[i]&0xff) | (p[i+1]<<8));
            sum += (long)v*v; n++;
        }
        if(n<=0) return 0;
        double m = Math.sqrt((double)sum/n);
        return (float)(m/32768.0);
    }

    /**
     * Builds a 44-byte PCM header followed by the raw data: byte rate 16000×1×16/8=32000, block
     * align 2.
     */
    public static byte[] wrapPcm16kMonoWav(byte[] pcm){
        int len = pcm.length; int sr = 16000; int ch = 1; int bits = 16;
        byte[] wav = new byte[44 + len];
        // RIFF/WAVEヘッダ
        wav[0]='R'; wav[1]='I'; wav[2]='F'; wav[3]='F';
        // The RIFF chunk size is the total file length minus the 8 bytes of "RIFF" and this field.
        putIntLE(wav, 4, 36+len);
        wav[8]='W'; wav[9]='A'; wav[10]='V'; wav[11]='E';
        wav[12]='f'; wav[13]='m'; wav[14]='t'; wav[15]=' ';
        putIntLE(wav, 16, 16);
        putShortLE(wav, 20, 1);
        putShortLE(wav, 22, ch);
        putIntLE(wav, 24, sr);
        putIntLE(wav, 28, sr*ch*bits/8);
        putShortLE(wav, 32, ch*bits/8);
        putShortLE(wav, 34, bits);
        wav[36]='d'; wav[37]='a'; wav[38]='t'; wav[39]='a';
        putIntLE(wav, 40, len);
        System.arraycopy(pcm, 0, wav, 44, len);
        return wav;
    }

    /**
     * Stores the low 32 bits of v, least significant byte first.
     */
    public static void putIntLE(byte[] b, int off, int v){
        b[off]=(byte)(v&0xff); b[off+1]=(byte)((v>>8)&0xff); b[off+2]=(byte)((v>>16)&0xff); b[off+3]=(byte)((v>>24)&0xff);
    }
    public static void putShortLE(byte[] b, int off, int v){
        b[off]=(byte)(v&0xff); b[off+1]=(byte)((v>>8)&0xff);
    }

    Thread worker;
    @Override public void run(){
        android.media.AudioRecord rec = null;
        android.media.audiofx.AcousticEchoCanceler aec = null;
        android.media.audiofx.NoiseSuppressor ns = null;
        android.media.audiofx.AutomaticGainControl agc = null;
        try {
            int minBuf = android.media.AudioRecord.getMinBufferSize(16000, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
            // Keeps at least five 40 ms frames of buffer, then doubles that.
            if(minBuf < 1280*5) minBuf = 1280*5;
            int bufSize = minBuf * 2; // 取りこぼし防止に最小サイズの倍を確保
            rec = new android.media.AudioRecord(
                android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                16000,
                android.media.AudioFormat.CHANNEL_IN_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT,
                bufSize
            );
            // Releases the failed recorder before retrying with the MIC source; if that also
            // fails, it reports mic_fail and returns.
            if(rec.getState() != android.media.AudioRecord.STATE_INITIALIZED){
                try { rec.release(); } catch(Throwable t){}
                // VOICE_COMMUNICATIONが初期化できなければMICで再試行
                rec = new android.media.AudioRecord(
                    android.media.MediaRecorder.AudioSource.MIC,
                    16000,
                    android.media.AudioFormat.CHANNEL_IN_MONO,
                    android.media.AudioFormat.ENCODING_PCM_16BIT,
                    bufSize
                );
                if(rec.getState() != android.media.AudioRecord.STATE_INITIALIZED){
                    fireEvent("mic_fail", "uninit"); return;
                }
            }
            // Each effect is optional and bound to the recorder's session; if one is unavailable
            // or fails to create, recording still goes ahead without it.
            final int sessionId = rec.getAudioSessionId();
            try {
                if(android.media.audiofx.AcousticEchoCanceler.isAvailable()) {
                    aec = android.media.audiofx.AcousticEchoCanceler.create(sessionId);
                    if(aec != null) aec.setEnabled(true);
                }
            } catch(Throwable t){}
            try {
                if(android.media.audiofx.NoiseSuppressor.isAvailable()) {
                    ns = android.media.audiofx.NoiseSuppressor.create(sessionId);
                    if(ns != null) ns.setEnabled(true);
                }
            } catch(Throwable t){}
            try {
                if(android.media.audiofx.AutomaticGainControl.isAvailable()) {
                    agc = android.media.audiofx.AutomaticGainControl.create(sessionId);
                    if(agc != null) agc.setEnabled(true);
                }
            } catch(Throwable t){}
            // Resets the detector for each call before any frame arrives.
            initVadState();
            rec.startRecording();
            fireEvent("ready", "");
            final byte[] buf = new byte[1280]; // 40ms/tick
            while(running){
                final int n = rec.read(buf, 0, buf.length);
                // Reads that return zero or an error code are not processed; the loop pauses 15 ms
                // and tries again.
                if(n > 0){
                    processFrame(buf, n);
                } else {
                    try { Thread.sleep(15); } catch(Throwable t){}
                }
            }
        } catch(Throwable t){
        } finally {
            // Stops and releases the recorder and every effect that was created, whichever way the
            // loop ended.
            if(rec!=null){
                try { rec.stop(); } catch(Throwable t){}
                try { rec.release(); } catch(Throwable t){}
            }
            try { if(aec!=null) aec.release(); } catch(Throwable t){}
            try { if(ns!=null) ns.release(); } catch(Throwable t){}
            try { if(agc!=null) agc.release(); } catch(Throwable t){}
        }
    }

    /**
     * Returns false without starting if RECORD_AUDIO is not granted on API 23 and later. Otherwise
     * it calls stopCall to signal any previous worker, waits for it to end and release its
     * recorder, resets the flags and starts a new worker thread.
     */
    public boolean startCall(){
        synchronized(this){
            try {
                android.app.Activity act = bridge.activity;
                // 録音権限が無ければ開始しない
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(act.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
                }
                Thread old = worker;
                stopCall();
                if(old != null) old.join();
                running = true; aiSpeaking = false; callMuted = false;
                worker = new Thread(this, "PF10DirectCall"); worker.start();
                return true;
            } catch(Throwable e){
                running = false; return false;
            }
        }
    }
    /**
     * Clears the flags and interrupts the worker but does not wait for it; the worker releases the
     * recorder in its finally block.
     */
    public void stopCall(){
        synchronized(this){
            try {
                running = false; aiSpeaking = false;
                Thread t = worker; worker = null;
                if(t != null) t.interrupt();
            } catch(Throwable t){}
        }
    }
}
