/*
 * Stand-in for JSR-135's RecordControl, which MicroEmulator's media API lacks; it only lets
 * VoiceRecorder compile. MicroEmulator's Manager cannot open capture:// locators (its
 * createPlayer(String) returns null for every locator), so nothing implements it here and
 * VoiceRecorder's recording attempt fails inside its own try/catch.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

/** Records what a capture player plays into a stream. */
public interface RecordControl extends javax.microedition.media.Control {
    /** Sets where the recorded data is written. */
    void setRecordStream(OutputStream stream);

    void startRecord();

    /** Finishes the recording and flushes it to the stream. */
    void commit() throws IOException;
}
