/*
 * Draws selectable underlined text with an optional image, using the wrapped lines and positions
 * kept by TextItem when there are any and a single line at left and top otherwise. Focus swaps the
 * background to palette colour 56, the text to focusColor, and drops the underline; the action
 * bytes go into data so the inherited commit sends them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

public final class TextBlock extends TextItem {

    /**
     * Text colour while focused; textColor is used otherwise.
     */
    private final int focusColor;

    /**
     * Defaults to the current font size as font style, flags 0, and palette colours 56 and 57
     * for the text and focus colours.
     */
    public TextBlock(String text, byte[] actionData) {
        this((byte) 0, text
                , (byte) MainCanvas.getFontSize(), (byte) 0
                , Colors.getColor(56)
                , Colors.getColor(57)
                , actionData);
    }

    public TextBlock(byte itemFlags, String text, byte fontStyle, byte flags, int textColor, int focusColor, byte[] actionData) {
        super(itemFlags, text, fontStyle, flags, textColor);
        this.focusColor = focusColor;
        // Stored in data so Item.commit passes these bytes on when the block is chosen.
        this.data = actionData;
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void paint(Graphics g) {
        paintLines(g, false);
    }

    public final void paintFocused(Graphics g) {
        paintLines(g, true);
    }

    private void paintLines(Graphics g, boolean focused) {
        int indent = 0;

        if (image != null) {
            g.drawImage(image, left, top, Graphics.LEFT | Graphics.TOP);
            // The image offset is only applied in the single-line branch; wrapped lines use their
            // own stored x.
            indent = image.getWidth() + 2;
        }

        if (lines.size() != 0) {
            BaseCanvas currentScreen = MainCanvas.getActiveScreen();

            for (int i = 0; i < lines.size(); i++) {
                int lineY = (Integer) this.lineY.elementAt(i);

                // Lines whose y, shifted by the screen's content offset, is at or above the top
                // edge or at or past the bottom edge are skipped, so only lines starting inside
                // the screen are painted.
                if (lineY + currentScreen.contentOffset <= 0 ||
                        lineY + currentScreen.contentOffset >= MainCanvas.screenHeight) {
                    continue;
                }

                int lineX = (Integer) this.lineX.elementAt(i);
                String lineText = lines.elementAt(i).toString();
                int lineWidth = MainCanvas.measureText(lineText, font);
                int lineHeight = font.getHeight();

                g.setColor(focused ? Colors.getColor(56)
                        : Colors.getColor(50));
                g.fillRect(lineX, lineY + 1, lineWidth, lineHeight);

                MainCanvas.drawRichText(g, lineX, lineY, lineText, font,
                        focused ? focusColor : textColor);

                if (!focused) {
                    g.setColor(Colors.getColor(56));
                    // The underline sits at the full line height below the line's y, one pixel
                    // lower than in the single-line case.
                    g.drawLine(lineX, lineY + lineHeight, lineX + lineWidth, lineY + lineHeight);
                }
            }
        } else {
            g.setColor(focused ? Colors.getColor(56)
                    : Colors.getColor(50));
            g.fillRect(left + indent, top
                    , MainCanvas.measureText(text, font), font.getHeight());

            MainCanvas.drawRichText(g, left + indent, top, text, font,
                    focused ? focusColor : textColor);

            if (!focused) {
                g.setColor(Colors.getColor(56));
                g.drawLine(left + indent, top + font.getHeight() - 1,
                        left + MainCanvas.measureText(text, font) + indent, top + font.getHeight() - 1);
            }
        }
    }
}
