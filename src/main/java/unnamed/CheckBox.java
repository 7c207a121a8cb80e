/*
 * A selectable form item drawn as a square check box or, when built with a non-negative group id,
 * as a round radio button that joins a shared CheckGroup. commit changes the checked flag, writeTo
 * stores only that flag, and both paint paths go through paintBox, which sizes the mark to half
 * the panel frame height and draws the label to its right.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

public final class CheckBox extends Item {
    public boolean checked = false;
    private final CheckGroup group;

    /**
     * Passes group id -1, so an item built this way is always a plain check box.
     */
    public CheckBox(String itemText, boolean checked) {
        this((byte) 0, checked, itemText, 0, (byte) -1);
    }

    public CheckBox(byte itemFlags, boolean checked, String text, int textWidth, byte groupId) {
        super((byte) 0);

        this.checked = checked;
        this.text = text;
        textColor = 0;

        // a negative group id means a plain check box, otherwise a radio button
        if(groupId >= 0)
        {
            group = CheckGroup.getGroup(groupId);
            group.add(this);
        } else
        {
            this.group = null;
        }
    }

    /**
     * Width and height are both half the panel frame height, so the mark is square, or a circle
     * for radio buttons.
     */
    protected final int getWidth() {
    return MainCanvas.panelFrame.getHeight() / 2;
}

    public final int getHeight() {
    return MainCanvas.panelFrame.getHeight() / 2;
}

    public final boolean isSelectable() {
        return true;
    }

    public final void writeTo(DataOutputStream dataOutputStream) throws IOException
    {
        dataOutputStream.writeBoolean(checked);
    }

    /**
     * A checked radio button stays checked, so a group cannot be emptied from here. deselectAll
     * runs before checked is set, so this item ends up checked whatever deselectAll does to it.
     */
    public final void commit() {
        if(group != null)
        {
            if(!checked)
            {
                group.deselectAll();
                checked = true;
            }
        } else
        {
            checked = !checked;
        }
    }

    public final void paint(Graphics g) {
        paintBox(g, false);
    }

    public final void paintFocused (Graphics g) {
        paintBox(g, true);
    }


    private void paintBox(Graphics g, boolean focused) {
        if(checked)
        {
            g.setColor(Colors.getColor(62));
            if(group != null)
                g.fillArc(left, top, getWidth(), getHeight(), 0, 360);
            else
                g.fillRect(left, top, getWidth(), getHeight());
        } else
        {
            g.setColor(focused ? Colors.getColor(59) : Colors.getColor(58));
            if(group != null)
                g.fillArc(left, top, getWidth(), getHeight(), 0, 360);
            else
                g.fillRect(left, top, getWidth(), getHeight());
        }
        // The outline is one pixel smaller than the fill because MIDP drawRect and drawArc cover
        // width + 1 by height + 1 pixels.
        g.setColor(focused ? Colors.getColor(61) : Colors.getColor(60));
        if(group != null)
            g.drawArc(left, top, getWidth() - 1, getHeight() - 1, 0, 360);
        else
            g.drawRect(left, top, getWidth() - 1, getHeight() - 1);
        if(text != null)
        {
            // The label starts one space past the mark and is centred on it vertically, for
            // example mark 20 and font 14 give textY = top + 3. Text wider than the rest of the
            // screen is ellipsized.
            int textX = left + getWidth() + MainCanvas.spaceWidth;
            int textY = top + (getHeight() - MainCanvas.heightOf(MainCanvas.getCurrentFont())) / 2;
            int maxWidth = MainCanvas.screenWidth - textX;
            int textColor = Colors.getColor(77);
            MainCanvas.drawTextEllipsized(g, textX, textY, maxWidth, text, false, textColor);
        }

    }


}
