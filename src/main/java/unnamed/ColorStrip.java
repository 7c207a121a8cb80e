package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

public final class ColorStrip extends Item
{

	/* Поля */
	private int height;

	private int width;

	/* Конструкторы */
	public ColorStrip(int width, int height, int color)
	{
		this.width = width;
		this.height = height;
		this.textColor = color;
		// Centers the strip in the area left of the scrollbar thumb, shifted one pixel right.
		left = (MainCanvas.screenWidth - MainCanvas.scrollbarThumb.getWidth()) / 2 - width / 2 + 1;
	}

	/* Методы */
	protected final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	public final boolean isSelectable()
	{
		return false;
	}

	public final void paintFocused(Graphics g)
	{
		// Do nothing
	}

	public final void paint(Graphics g)
	{
		// Colour -1 draws the item's image, if it has one, instead of filling; other negative
		// values, such as -2, draw nothing and act as spacing.
		if (textColor == -1 && image != null)
		{
			g.drawImage(image, left, top, 0);
		}
		else if (textColor >= 0)
		{
			g.setColor(textColor);
			g.fillRect(left, top, width, height);
		}
	}

}
