/*
 * Records microphone audio into memory through the Mobile Media API, plays the last recording back
 * and builds the menu page for these actions. Construction probes once for a capture locator that
 * opens and a preferred encoding, and every later recording reuses both. startRecording,
 * updateElapsed and stopRecording form the capture cycle: the caller feeds elapsed time so
 * recording stops by itself at its limit, and stopping commits the stream into recordedData, which
 * play and the menu then read. playData plays any byte array on a separate player and does not
 * touch instance state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

import ru.calravo.mobile.MainCanvas;

public final class VoiceRecorder {
    /**
     * Indexed by encodingIndex; index 0 means no encoding parameter and no content type on
     * playback, and detection only picks from index 2 on.
     */
    private static String[] contentSubtypes = {null, null, "amr", "mpeg", "wav", "x-wav"};
    private String captureLocator;
    private int encodingIndex;
    /**
     * Recording limit in milliseconds; zero or less means no limit.
     */
    private long maxDurationMs;
    private long elapsedMs;
    private boolean recording = false;
    private byte[] recordedData;
    private String status;
    private Player recorder;
    private Player player;
    private RecordControl recordControl;
    private ByteArrayOutputStream recordStream;
    private ByteArrayInputStream playbackStream;

    public VoiceRecorder() {
        this.encodingIndex = 0;
        detectCapture();
        this.recordedData = null;
        this.status = null;
    }

    /**
     * Logs the audio system properties, then picks the locator and encoding; returns true only
     * when a supported encoding was found.
     */
    private boolean detectCapture() {
        DebugLog.log(new StringBuffer().append("supports.audio.capture: ").append(System.getProperty("supports.audio.capture")).toString());
        DebugLog.log(new StringBuffer().append("audio.encodings: ").append(System.getProperty("audio.encodings")).toString());
        String[] locators = {"capture://audio", "capture://devmic", "capture://devmic0", "capture://devmic1"};
        // Fallback kept when none of the locators opens.
        this.captureLocator = locators[0];
        // use the first capture locator that can be opened
        int i = 0;
        while (i < locators.length) {
            try {
                Manager.createPlayer(locators[i]).close();
                this.captureLocator = locators[i];
            } catch (Exception e) {
                i++;
                continue;
            }
            break;
        }
        String[] supportedContentTypes = Manager.getSupportedContentTypes("capture");
        if (supportedContentTypes != null && supportedContentTypes.length > 0) {
            // Subtypes are tried in table order, so amr wins over mpeg, then wav, then x-wav; a
            // match is any supported capture type starting with audio/ plus the subtype.
            for (int subtype = 2; subtype < contentSubtypes.length; subtype++) {
                for (int type = 0; type < supportedContentTypes.length; type++) {
                    if (supportedContentTypes[type] != null && supportedContentTypes[type].startsWith(new StringBuffer().append("audio/").append(contentSubtypes[subtype]).toString())) {
                        this.encodingIndex = subtype;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final void startRecording(long maxDurationMs) {
        // Ends any running recording first, which commits it; the reset below then discards that
        // result.
        stopRecording();
        this.maxDurationMs = maxDurationMs;
        this.elapsedMs = 0L;
        this.recordedData = null;
        try {
            this.status = null;
            // The encoding parameter is added only when one was detected and the phone brand code
            // is not 10; otherwise the bare locator is used.
            if (this.encodingIndex > 0 && AppConfig.phoneBrand != 10) {
                this.recorder = Manager.createPlayer(new StringBuffer().append(this.captureLocator).append("?encoding=").append(contentSubtypes[this.encodingIndex]).toString());
            } else {
                this.recorder = Manager.createPlayer(this.captureLocator);
            }
            // The player must be realized before its RecordControl can be fetched, and the stream
            // is attached before recording starts.
            this.recorder.realize();
            this.recordControl = (RecordControl) this.recorder.getControl("RecordControl");
            this.recordStream = new ByteArrayOutputStream();
            this.recordControl.setRecordStream(this.recordStream);
            this.recordControl.startRecord();
            this.recorder.start();
            this.recording = true;
        } catch (Exception e) {
            if (this.recorder != null) {
                this.recorder.close();
                this.recorder = null;
            }
        }
    }

    public final void stopRecording() {
        try {
            this.status = null;
            if (this.recording) {
                // Cleared before the calls that can throw, so a failing commit is not retried on
                // the next stop and recordedData stays null.
                this.recording = false;
                this.recordControl.commit();
                this.recorder.stop();
                this.recorder.close();
                this.recordedData = this.recordStream.toByteArray();
                this.recorder = null;
            }
        } catch (Exception e) {
            if (this.recorder != null) {
                this.recorder.close();
                this.recorder = null;
            }
        }
    }

    /**
     * Example: a 60000 ms limit fed 500 ms per call stops recording on the 120th call.
     */
    public final void updateElapsed(long deltaMs) {
        if (this.recording) {
            this.elapsedMs += deltaMs;
            if (this.maxDurationMs <= 0 || this.elapsedMs < this.maxDurationMs) {
                return;
            }
            stopRecording();
        }
    }

    public final byte[] getRecordedData() {
        return this.recordedData;
    }

    public final void play() {
        try {
            this.status = null;
            if (this.player != null) {
                stopPlayback();
            }
            if (this.recordedData != null) {
                this.playbackStream = new ByteArrayInputStream(this.recordedData);
                // A null subtype passes no content type, leaving the format to the media
                // implementation.
                if (contentSubtypes[this.encodingIndex] == null) {
                    this.player = Manager.createPlayer(this.playbackStream, null);
                } else {
                    this.player = Manager.createPlayer(this.playbackStream, new StringBuffer().append("audio/").append(contentSubtypes[this.encodingIndex]).toString());
                }
                this.player.prefetch();
                this.player.realize();
                this.player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopPlayback() {
        this.status = null;
        if (this.player != null) {
            try {
                this.player.stop();
                this.player.close();
                this.player = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Child order drives selectedItem: the label and two strips are 0-2 and the start button is 3,
     * so 4 is the stop-recording button; in the finished branch the info text and strips are 4-6,
     * listen is 7 and stop-playback is 8.
     */
    public final Page buildMenu(boolean keepAlive) {
        Page page = new Page(AppConfig.version);
        // Seconds use integer division, e.g. 12500 ms shows 12.
        page.addChild(new TextItem(new StringBuffer().append("Запись звука (").append(contentSubtypes[this.encodingIndex]).append(") ").append(this.elapsedMs / 1000).append(" секунд").toString()));
        page.addChild(new ColorStrip(20, 6, -2));
        page.addChild(new ColorStrip(MainCanvas.buttonTall.getWidth() - 5, 1, Colors.getColor(14)));
        page.addChild(new ButtonItem("Начать запись", new byte[]{1, 0, 14}));
        if (this.recording) {
            page.addChild(new ButtonItem("Остановить", new byte[]{1, 0, 15}));
            // Size in whole kilobytes, e.g. 3000 bytes shows 2.
            page.addChild(new TextItem(new StringBuffer().append("Записано ").append(this.recordStream.size() / 1024).append(" Кб").toString()));
            page.selectedItem = 4;
        } else if (this.recordedData != null) {
            page.addChild(new TextItem(new StringBuffer().append("Записано ").append(this.recordedData.length).append(" байт.").toString()));
            page.addChild(new ColorStrip(20, 6, -2));
            page.addChild(new ColorStrip(MainCanvas.buttonTall.getWidth() - 5, 1, Colors.getColor(14)));
            page.addChild(new ButtonItem("Прослушать", new byte[]{1, 0, 16}));
            // The stop entry appears only while playback is running.
            if (this.player != null && this.player.getState() == Player.STARTED) {
                page.addChild(new ButtonItem("Остановить", new byte[]{1, 0, 17}));
                page.selectedItem = 8;
            }
            page.addChild(new ButtonItem("Отправить", new byte[]{1, 0, 20}));
        }
        page.addChild(new ColorStrip(20, 6, -2));
        page.addChild(new ColorStrip(MainCanvas.buttonTall.getWidth() - 5, 1, Colors.getColor(14)));
        page.addChild(new ButtonItem("Мои файлы", Message.create((short) 6201, new byte[]{0, 2})));
        page.keepAlive = keepAlive;
        // While recording, the page gets a 500 ms timeout with its own action data attached.
        if (this.recording) {
            page.timeoutMs = 500;
            page.data = new byte[]{1, 0, 19};
        }
        return page;
    }

    /**
     * subtype must be an index of the subtype table, otherwise the lookup throws and the exception is
     * silently ignored. The player is never closed here and is left to its listener.
     */
    public static void playData(byte[] data, short subtype) {
        try {
            Player soundPlayer;
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            if (contentSubtypes[subtype] == null) {
                soundPlayer = Manager.createPlayer(byteArrayInputStream, null);
            } else {
                soundPlayer = Manager.createPlayer(byteArrayInputStream, new StringBuffer().append("audio/").append(contentSubtypes[subtype]).toString());
            }
            soundPlayer.addPlayerListener(new PlayerStopper());
            soundPlayer.prefetch();
            soundPlayer.realize();
            soundPlayer.start();
        } catch (Exception e) {
        }
    }
}
