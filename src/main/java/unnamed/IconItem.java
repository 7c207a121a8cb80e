/*
 * Draws a selectable image item that ignores the layout position it is given: it centres itself
 * horizontally in the space left of the scrollbar track, at a fixed top of 3. When focused it
 * fills a full-width highlight band behind the image. itemId and the data array travel with the
 * item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.calravo.mobile.MainCanvas;

public final class IconItem extends Item
{
	/* Поля */
	public final int itemId;

	private Image icon;

	/* Конструкторы */
	public IconItem(int itemId, byte[] data, Image image)
	{
		this.itemId = itemId;
		this.data = data;
		icon = image;
	}

	/* Методы */
	public final void paint(Graphics g)
	{
		g.drawImage(icon, left + 1, top, 0);
	}

	public final void paintFocused(Graphics g)
	{
		g.setColor(Colors.getColor(52));
		// The band starts 2 pixels above the icon and is 4 pixels taller than it, so a 16-pixel
		// icon gets a 20-pixel band from top - 2.
		g.fillRect(1, top - 2, MainCanvas.screenWidth, icon.getHeight() + 4);
		g.drawImage(icon, left + 1, top, 0);
	}

	protected final int getWidth()
	{
		return icon.getWidth();
	}

	public final int getHeight()
	{
		return icon.getHeight();
	}

	public final boolean isSelectable()
	{
		return true;
	}

	public final void layout(int x, int y, int lineHeight, int right)
	{
		// Centers the icon in the space left of the scrollbar track; the given layout arguments are
		// ignored.
		left = (MainCanvas.screenWidth - icon.getWidth() - MainCanvas.scrollbarTrack.getWidth()) >> 1;
		top = 3;
	}

}
