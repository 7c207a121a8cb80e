/*
 * Single-line text entry drawn as a panel frame image with the label or current text inside it.
 * commit starts an ItemOpener for this field, writeTo serialises the text, and a mode of PASSWORD
 * shows stars instead of the characters.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

public final class TextField extends Item {

    public final String label;

    public final int mode;

    public final short maxLength;
    /**
     * Vertical padding that centres the font in the panel frame, computed once when the class
     * loads; e.g. frame height 24 and font height 16 give 4. Later font changes do not update it.
     */
    private static final int centerOffset =
            (MainCanvas.panelFrame.getHeight() - MainCanvas.heightOf(MainCanvas.getCurrentFont())) / 2;

    public TextField(String label, String text, int mode) {
        // Defaults: flags 0, text colour 0, maximum length 512.
        this((byte) 0, text, label, 0, (short) 512, mode);
    }

    public TextField(byte itemFlags, String text, String label, int textColor, short maxLength, int mode) {
        super(itemFlags);
        this.text = text;
        this.label = label;
        this.textColor = textColor;
        // A zero or negative limit falls back to 512.
        this.maxLength = maxLength > 0 ? maxLength : (short) 512;
        this.mode = mode;
    }

    protected final int getWidth() {
        return MainCanvas.panelFrame.getWidth();
    }

    public final int getHeight() {
        return MainCanvas.panelFrame.getHeight();
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void commit() {
        new ItemOpener(this);
    }

    public final void writeTo(DataOutputStream stream) throws IOException {
        stream.writeUTF(text);
    }

    public final void paint(Graphics g) {
        paintField(g, false);
    }

    public final void paintFocused(Graphics g) {
        paintField(g, true);
    }

    private void paintField(Graphics g, boolean focused) {
        // The label shows whenever text is null or empty.
        String displayText = label;

        if (text != null && text.length() > 0) {
            displayText = text;

            // Only a mode of exactly PASSWORD masks input, one '*' per character. A mode with
            // other bits set as well shows plain text.
            if (mode == javax.microedition.lcdui.TextField.PASSWORD) {
                displayText = "";

                for (int i = 0; i < text.length(); i++) {
                    displayText += "*";
                }
            }
        }

        if (focused) {
            g.drawImage(MainCanvas.panelFrameAlt, left, top, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(MainCanvas.panelFrame, left, top, Graphics.LEFT | Graphics.TOP);
        }

        // Null only when text is empty and the label is null, in which case nothing is drawn
        // inside the frame.
        if (displayText != null) {
            // Text starts 2 pixels in and is ellipsized to the frame width minus 2.
            MainCanvas.drawTextEllipsized(g, left + 2, top + centerOffset,
                    MainCanvas.panelFrame.getWidth() - 2, displayText, false, Colors.getColor(38));
        }
    }
}
