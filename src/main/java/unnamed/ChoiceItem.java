/*
 * A selectable form field that shows its current value inside a framed panel with a drop-down
 * arrow, or a default label when the value is null or empty. Committing it opens a ChoiceForm
 * built from this item, and writeTo stores the value as a UTF string. The focused and unfocused
 * paths differ only in which frame and arrow images they draw.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

public final class ChoiceItem extends Item {

    private final String defaultText;
    
    public final String[] options;
    
    private final int textPadding;
    private final int textY;
    
    public ChoiceItem(byte itemFlags, String defaultText, String currentValue, int inactive, String[] options) {
        super((byte)0);
        
        this.defaultText = defaultText;
        this.text = currentValue;
        this.textColor = 0;
        
        this.options = options;
        
        this.textPadding = 3;
        // Centres one line of the current font inside the panel frame; for example, a 20-pixel
        // frame and a 14-pixel font give an offset of 3.
        this.textY = (MainCanvas.panelFrame.getHeight() - MainCanvas.heightOf(MainCanvas.getCurrentFont())) / 2;
    }
    
    protected final int getWidth() {
    	// Leaves room for the border, the scrollbar and twice the arrow width, so the text never
    	// runs under the drop-down arrow.
    	return MainCanvas.screenWidth - 4 - MainCanvas.scrollbarThumb.getWidth() - (MainCanvas.arrowDown.getWidth() << 1);
    }

    public final int getHeight() {
    	return MainCanvas.panelFrame.getHeight();
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void commit() {
        // Hands this item to a new ChoiceForm; the item keeps no reference to the form.
        new ChoiceForm(this);
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        // text must be non-null here because writeUTF rejects null, while painting copes with null
        // by showing the default label.
        out.writeUTF(text);
    }

    public final void paint(Graphics g) {
        paintItem(g, false);
    }
    public final void paintFocused(Graphics g) {
        paintItem(g, true);
    }

    private void paintItem(Graphics g, boolean focused) {
        String displayText = this.defaultText;
		
        if(this.text != null && this.text.length() > 0) displayText = this.text;

		if(focused) {
			g.drawImage(MainCanvas.panelFrameAlt, left, top, Graphics.LEFT | Graphics.TOP);
			
			// The arrow is placed two arrow widths left of the frame's right edge and centred
			// vertically; anchor 0 is treated as top-left by MIDP Graphics.
			g.drawImage(MainCanvas.arrowDownFocus,
					left + MainCanvas.panelFrame.getWidth()
					- ((MainCanvas.arrowDownFocus.getWidth()) << 1),
					
					top + (MainCanvas.panelFrame.getHeight() / 2)
					- (MainCanvas.arrowDownFocus.getHeight() / 2),
					
					0);

		} else {
			g.drawImage(MainCanvas.panelFrame, left, top, Graphics.LEFT | Graphics.TOP);

			g.drawImage(MainCanvas.arrowDown,
					left + MainCanvas.panelFrame.getWidth()
					- (MainCanvas.arrowDown.getWidth() << 1),
					
					top + (MainCanvas.panelFrame.getHeight()
							/ 2) - (MainCanvas.arrowDown.getHeight() / 2), 0);
		}
		
        // The text starts textPadding pixels in from the frame's left edge, at the vertical offset
        // computed in the constructor.
        MainCanvas.drawTextEllipsized(g, left + textPadding, top + textY, this.getWidth(), displayText, false, Colors.getColor(38));
    }
}
