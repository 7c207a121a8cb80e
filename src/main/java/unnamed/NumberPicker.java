/*
 * Picks a number from 1 to maxValue shown as a horizontal strip: the current value sits centred on
 * a grey cell and neighbours are drawn outwards on both sides with wrap-around until the strip
 * reaches the screen edge. Left and right keys change the value, and commit writes it into a
 * template and queues it as a message for the connection. The selected number is fixed at
 * construction and only decides which cell is highlighted.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

public final class NumberPicker extends Item {

    private final String template;

    private final short maxValue;

    private final short messageType;

    /**
     * A cell showing this number gets a red background in drawCell, wherever it appears in the
     * strip.
     */
    private final short selected;

    private short value;

    public NumberPicker(short messageType, short maxValue, short value, short selected, String template) {
        super();
        this.messageType = messageType;
        this.maxValue = maxValue;
        this.value = value;
        this.selected = selected;
        this.template = template;
    }

    /**
     * Zero width; contains below always returns false, so pointer hits never land on this item.
     */
    protected final int getWidth() {
        return 0;
    }

    public final int getHeight() {
        return MainCanvas.getFontHeight();
    }

    /**
     * Centres the number's text within width; y places the highlight rectangle and top places the
     * text.
     */
    private void drawCell(Graphics g, int value, int x, int y, int top, int width) {
        String s = Integer.toString(value);

        if (value == selected) {
            g.setColor(0x00CD312E);
            g.fillRect(x, y + 1, width, getHeight() - 1);
        }

        Font font = MainCanvas.getCurrentFont();
        MainCanvas.drawTextColored(g, x + (width - MainCanvas.measureText(s, font)) / 2, top, s, 0);
    }

    /**
     * Left or key 4 steps down, right or key 6 steps up, both wrapping within
     * 1..maxValue. For example, 1 goes to maxValue and maxValue goes to 1. Always returns false.
     */
    public final boolean handleKey(int keyCode, int gameAction) {
        if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            value--;
            if (value < 1) value = maxValue;
        } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            value++;
            if (value > maxValue) value = 1;
        }
        return false;
    }

    public final boolean isSelectable() {
        return true;
    }

    /**
     * An empty template sends nothing. Otherwise the first char 1 in the template is replaced by
     * the decimal value and the result is sent as a messageType message. A template without that
     * char gives index -1, and deleteCharAt then throws.
     */
    public final void commit() {
        if (!template.equals("")) {
            // the template marks the place of the value with character 1
            int markerIndex = template.indexOf(1);
            StringBuffer buffer = new StringBuffer(template);
            buffer.deleteCharAt(markerIndex);
            buffer.insert(markerIndex, value);
            Message message = new Message(messageType);
            message.writeRaw(ConnectionState.encodeFields(buffer.toString()));
            ConnectionState.enqueue(message);
            // Marks the default screen as waiting for a reply to the queued message.
            MainCanvas.defaultScreen.awaitingReply = true;
        }
    }

    public final void paint(Graphics g) {
        paintItem(g, false);
    }

    public final void paintFocused(Graphics g) {
        paintItem(g, true);
    }

    public final boolean contains(int x, int y) {
        return false;
    }

    /**
     * The strip stops as soon as either side's running offset from the centre cell reaches the
     * screen width.
     */
    private void paintItem(Graphics g, boolean focused) {
        Font font = MainCanvas.getCurrentFont();
        int leftValue = value;
        int rightValue = value;
        int cellWidth = MainCanvas.measureText(" " + value + " ", font);

        int baseX = MainCanvas.screenWidth / 2 - cellWidth / 2;

        g.setColor(0x00B6B6B6);
        g.fillRect(baseX, top + 1, cellWidth, getHeight() - 1);
        drawCell(g, value, baseX, top, top, cellWidth);

        int leftOffset;
        int rightOffset = cellWidth;
        // At value 1 the left neighbour wraps to maxValue, whose text can be wider, so its width
        // is used for the first left step; e.g. maxValue 12 and value 1 place the left cell at the
        // width of " 12 ".
        if (value == 1) {
            leftOffset = MainCanvas.measureText(" " + maxValue + " ", font);
        } else {
            leftOffset = rightOffset;
        }

        while (true) {
            if ((leftOffset >= MainCanvas.screenWidth || rightOffset >= MainCanvas.screenWidth)) {
                break;
            }

            leftValue--;
            if (leftValue < 1) leftValue = maxValue;

            rightValue++;
            if (rightValue > maxValue) rightValue = 1;

            drawCell(g, leftValue, baseX - leftOffset, top, top, cellWidth);
            leftOffset += MainCanvas.measureText(" " + leftValue + " ", font);
            cellWidth = MainCanvas.measureText(" " + rightValue + " ", font);
            drawCell(g, rightValue, baseX + rightOffset, top, top, cellWidth);
            rightOffset += cellWidth;
        }

        // The focus frame spans the whole screen width, starting one pixel past the left edge.
        if (focused) {
            g.setColor(0x00B3B3B3);
            g.drawRect(-1, top - 1, MainCanvas.screenWidth, getHeight() + 2);
        }
    }
}
