/*
 * A scrolling edit screen for one contact record, owned by a PimScreen. addTextItem appends
 * caption and field items with precomputed tops. onUp and onDown move the selection over
 * selectable items and adjust the scroll offset. paint draws the items clipped and shifted by that
 * offset. The left soft key passes the record to the owner and returns to it, while the right soft
 * key only returns. Paging, pointer lookups and left/right keys have no effect here.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

/**
 * Edit form that shows caption/value rows for one record. Rows are stacked by their
 * accumulated height.
 */
public final class ItemListScreen extends BaseCanvas {
    private PimScreen owner = null;
    private Vector items = null;
    private int background = Colors.getColor(50);
    /**
     * Vertical shift added to every item when painting. It starts at 0, and onUp and onDown only
     * set it so that it stays at or below 0.
     */
    private int scrollOffset = 0;
    private int selectedIndex = 0;
    /**
     * Running total of row heights plus 6 px gaps; the next added row starts at this value.
     */
    private int contentHeight = 0;
    private String leftLabel;
    private String rightLabel;
    private ContactRecord record = null;
    public ItemListScreen(PimScreen owner, ContactRecord record, final String leftLabel, final String rightLabel) {
        this.owner = owner;
        this.items = new Vector();
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.record = record;
    }

    /**
     * Each row's top is the running height; 6 px separates rows. The first field is the first
     * selection: index 1 after its caption, or index 0 without one.
     */
    public final TextField addTextItem(final String caption, final String value, final String valueHint, final short maxLength, final int statusTag) {
        if (caption != null) {
            TextItem captionItem = new TextItem((byte) 1, caption, (byte) 0, (byte) 0, 0);
            captionItem.top = this.contentHeight;
            this.contentHeight += captionItem.getHeight() + 6;
            this.items.addElement(captionItem);
        }

        // The statusTag parameter is not used.
        TextField valueTextField = new TextField((byte) 1, value, null, 0xFF0000, maxLength, 0);
        valueTextField.top = this.contentHeight;
        this.contentHeight += valueTextField.getHeight() + 6;
        this.items.addElement(valueTextField);
        if (this.items.size() == (caption != null ? 2 : 1)) {
            this.selectedIndex = this.items.size() - 1;
        }

        return valueTextField;
    }

    private int findSelectable(int index, int delta) {
        // Steps over every item, the first and the last included. If nothing selectable is found,
        // the index stays as it was.
        for (int next = index + delta; next >= 0 && next < this.items.size(); next += delta) {
            final Item item = (Item) this.items.elementAt(next);
            if (item.isSelectable()) {
                return next;
            }
        }

        return index;
    }

    /**
     * The record reaches the owner before the screen switch; onRightSoftKey skips this step.
     */
    public final void onLeftSoftKey() {
        this.owner.storeRecord(this.record);
        MainCanvas.setCurrentScreen(this.owner);
    }

    protected final MenuNode createDefaultMenu() {
        return null;
    }

    protected final void scrollBy(int deltaY) {
    }

    protected final void setScrollPosition(int yPos) {
    }

    protected final void onFire() {
        // With no items, elementAt throws, so a row must have been added first.
        Item selectedItem = (Item) this.items.elementAt(this.selectedIndex);
        selectedItem.commit();
    }

    protected final void scrollPage(boolean up) {
    }

    protected final void onUp() {
        this.selectedIndex = this.findSelectable(this.selectedIndex, -1);
        // The row checked is the one just above the selection, typically its caption, so the label
        // scrolls into view with its field. Example: top 30 with offset -50 gives -20, so the
        // offset becomes -30 and the row sits at the view's top.
        int index = this.selectedIndex > 0 ? this.selectedIndex - 1 : 0;
        Item item = (Item) this.items.elementAt(Math.min(index, this.selectedIndex));
        if (item.top + this.scrollOffset < 0) {
            this.scrollOffset -= item.top + this.scrollOffset;
        }

    }

    protected final void onDown() {
        this.selectedIndex = this.findSelectable(this.selectedIndex, 1);
        Item selectedItem = (Item) this.items.elementAt(this.selectedIndex);
        // bottom is the space left below the focused item, and a negative value shifts the list up
        // by that amount. Example: view 100, top 90, height 20, offset 0 gives -10, so the offset
        // becomes -10.
        int bottom = this.computeViewHeight() - (selectedItem.top + this.scrollOffset + selectedItem.getHeight());
        if (bottom < 0) {
            this.scrollOffset += bottom;
        }

    }

    protected final void onLeft() {
    }

    protected final void onRight() {
    }

    public final void onItemChanged(PointHandler handler) {
    }

    public final PointHandler getItemAt(int x, int y) {
        return null;
    }

    public final void onRightSoftKey() {
        MainCanvas.setCurrentScreen(this.owner);
    }

    public final String getLeftLabel() {
        return this.leftLabel;
    }

    public final String getRightLabel() {
        return this.rightLabel;
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(this.background);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth();
        int oldClipHeight = graphics.getClipHeight();
        // Rows are drawn in list coordinates shifted by contentTop plus the scroll offset. The
        // clip keeps drawing within the band of height viewHeight that starts at contentTop.
        int translate = this.scrollOffset + this.contentTop;
        graphics.setClip(0, this.contentTop, MainCanvas.screenWidth, this.viewHeight);
        graphics.translate(0, translate);
        if (this.items.size() > 0) {
            synchronized (this.items) {
                for (int i = 0; i < this.items.size(); ++i) {
                    Item item = (Item) this.items.elementAt(i);
                    if (i == this.selectedIndex) {
                        item.paintFocused(graphics);
                    } else {
                        item.paint(graphics);
                    }
                }
            }
        }

        // Translation and clip are undone first, so the scrollbar and paintContent draw in screen
        // coordinates under the original clip.
        graphics.translate(0, -translate);
        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        this.paintScrollbar(graphics);
        this.paintContent(graphics);
    }

    public final int getScreenType() {
        // The screen type of this editor.
        return 10;
    }

    public final int getHeight() {
        return this.viewHeight;
    }
}
