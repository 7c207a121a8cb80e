/*
 * Builds and drives a popup menu as a tree of nodes, each holding an ordered list of children, a
 * selected index and the position where it was last painted. Key and pointer events enter at the
 * root and are passed down to the open submenu. paint lays out each panel against the screen edges
 * and then recurses into one expanded child. Activating a leaf either forwards its kind to the
 * selected contact-list item or feeds its byte data to PacketReader. The boolean result becomes
 * the menu-open flag of the screen chosen by openOn. paint must run before pointer handling,
 * because row lookup uses the top that paint stores.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

/**
 * Node of a popup menu tree; a child whose expanded flag is set is an open submenu, and key
 * handling, painting and selection reset recurse into it.
 */
public final class MenuNode implements Menu
{
	/**
	 * A kind above 100 makes activation call handleAction with it; a kind of 100 or more also
	 * gives the node a zero-capacity child vector.
	 */
	private final byte kind;

	private final String title;

	/**
	 * Message bytes handed to PacketReader.receiveData when this leaf is activated; a first byte
	 * of 0 saves the default screen's stack first.
	 */
	private byte[] data;

	private final Vector children;

	/**
	 * Disabled children are painted in color 46 and are skipped by moveSelection and findItemAt.
	 */
	public boolean enabled = true;

	/**
	 * Set only on a child that has children, while it is shown as an open submenu.
	 */
	private boolean expanded = false;

	/**
	 * Index into children, kept in range by moveSelection's wrap-around and reset to 0 when a
	 * level closes.
	 */
	private int selectedIndex = 0;

	/**
	 * Panel geometry written by paint; getItemY and findItemAt read it, so pointer hits match the
	 * last frame drawn.
	 */
	private int left = 0;

	private int top = 0;

	private int width = 0;

	public MenuNode (final String title)
	{
		this ((byte) 0, title);
	}

	public MenuNode (final byte kind, final String title)
	{
		this.kind = kind;
		this.title = title;
		this.data = null;
		// A zero-capacity vector still grows on addChild.
		this.children = kind < 100 ? new Vector () : new Vector (0);
	}

	public MenuNode (final String title, final byte[] data)
	{
		this.kind = 0;
		this.title = title;
		this.data = data;
		this.children = new Vector (0);
	}

	/**
	 * The screen the menu is open on: the current screen, or the default screen that it shows, as
	 * the login form does.
	 */
	private static BaseCanvas openOn ()
	{
		final BaseCanvas screen = MainCanvas.getCurrentScreen ();
		return screen.menuOpen ? screen : MainCanvas.defaultScreen;
	}

	public final String getTitle ()
	{
		return this.title;
	}

	public final void addChild (final MenuNode node)
	{
		this.children.addElement (node);
	}

	private boolean hasChildren ()
	{
		if (this.children != null && this.children.size () > 0)
		{
			return true;
		}
		return false;
	}

	public final int getChildCount ()
	{
		if (this.children != null)
		{
			return this.children.size ();
		}
		return 0;
	}

	/**
	 * Keys 2/UP and 8/DOWN step the selection in the open level. Select keys (5, 6, FIRE, RIGHT,
	 * left soft key) open or activate. Back keys (right soft key, 4, LEFT) close one level. Any
	 * other key only reaches the closing check at the end.
	 */
	public final void onKey (int keyCode, int gameAction)
	{
		if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
		{
			moveSelection (false);
		}
		else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)
		{
			moveSelection (true);
		}
		else
		{
			if (keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6 && gameAction != Canvas.FIRE && gameAction != Canvas.RIGHT
					&& keyCode != AppConfig.leftSoftKey)
			{
				if (keyCode == AppConfig.rightSoftKey || keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT)
				{
					final BaseCanvas screen = MenuNode.openOn ();
					// Only the selected child is looked at: if it is an open submenu it closes and
					// the menu stays up, with sound 4; otherwise this level returns to row 0 and
					// the whole menu closes, with sound 5.
					final MenuNode selected = (MenuNode) this.children.elementAt (this.selectedIndex);
					final boolean menuOpen;
					if (selected.expanded)
					{
						selected.selectedIndex = 0;
						selected.expanded = false;
						MainCanvas.playSound (4);
						menuOpen = true;
					}
					else
					{
						this.selectedIndex = 0;
						MainCanvas.playSound (5);
						menuOpen = false;
					}
					screen.menuOpen = menuOpen;
				}
			}
			else
			{
				// When the selected child is an open submenu, the key is passed down to it, so the
				// activation happens at the deepest open level.
				final MenuNode selected = (MenuNode) this.children.elementAt (this.selectedIndex);
				if (selected.hasChildren () && selected.expanded)
				{
					selected.onKey (keyCode, gameAction);
				}
				else
				{
					MenuNode.openOn ().menuOpen = this.activateSelected ();
				}
			}
			// Once the menu is closed, the selection goes back to the top along every open level,
			// so the next opening starts fresh.
			if (!MenuNode.openOn ().menuOpen)
			{
				this.resetSelection ();
			}
		}
	}

	/**
	 * left is where the panel should start; top is a distance up from the footer bar, not a screen
	 * y.
	 */
	public final void paint (final Graphics g, final int left, int top)
	{
		int maxLabelWidth = 0;
		// Measures the widest label, counting the " > " suffix on submenu entries. It also moves
		// the selection off a disabled row before drawing.
		for (int i = 0; i < this.children.size (); ++i)
		{
			final MenuNode child = (MenuNode) this.children.elementAt (i);
			if (!child.enabled && this.selectedIndex == i)
			{
				this.moveSelection (true);
			}
			String label = child.title;
			if (child.hasChildren ())
			{
				label = new StringBuffer ().append (child.title).append (" > ").toString ();
			}
			final int stringWidth;
			if ((stringWidth = MainCanvas.measureText (label, MainCanvas.getCurrentFont ())) > maxLabelWidth)
			{
				maxLabelWidth = stringWidth;
			}
		}
		// Width adds 4+4 padding and the arrow. Example: label 60 and arrow 6 give 74; the panel
		// with its 2+2 border is 78.
		this.width = maxLabelWidth + 4 + 4 + MainCanvas.arrowRight.getWidth ();
		// A panel that would pass the right edge is shifted left. Example: screenWidth 176, left
		// 120: 74+120+4=198>176, so left becomes 176-78=98, clamped at 0.
		if (this.width + left + 2 + 2 > MainCanvas.screenWidth)
		{
			this.left = MainCanvas.screenWidth - this.width - 2 - 2;
			if (this.left < 0)
			{
				this.left = 0;
			}
		}
		else
		{
			this.left = left;
		}
		if (top + MainCanvas.getFontHeight () > MainCanvas.screenHeight
				&& (top = MainCanvas.screenHeight - top) < 0)
		{
			top = 0;
		}
		// The panel bottom sits top pixels above the footer. Example: screenHeight 220, 3 rows of
		// height 16, footer 20 and top 0 give 220-48-20-4=148.
		this.top = MainCanvas.screenHeight - this.children.size () * MainCanvas.getFontHeight ()
				- MainCanvas.footerBar.getHeight () - 2 - 2 - top;
		g.setColor (Colors.getColor(42));
		g.fillRect (this.left, this.top, this.width + 2 + 2,
				this.children.size () * MainCanvas.getFontHeight () + 2 + 2);
		g.setColor (Colors.getColor(43));
		g.drawRect (this.left + 1, this.top + 1, this.width + 1 + 1 - 1,
				this.children.size () * MainCanvas.getFontHeight () + 2 - 1);
		final int clipX = g.getClipX ();
		final int clipY = g.getClipY ();
		final int clipWidth = g.getClipWidth ();
		final int clipHeight = g.getClipHeight ();
		g.setClip (this.left, this.top, this.width + 2 + 2,
				this.children.size () * MainCanvas.getFontHeight () + 2 + 2);
		g.setClip (clipX, clipY, clipWidth, clipHeight);
		int submenuOffset = top;
		int submenuIndex = -1;
		for (int j = 0; j < this.children.size (); ++j)
		{
			final MenuNode child = (MenuNode) this.children.elementAt (j);
			final String title = child.title;
			final int rowLeft = this.left + 2;
			final int y = this.getItemY (j);
			if (this.selectedIndex == j)
			{
				g.setColor (Colors.getColor(44));
				g.drawRect (rowLeft, y, this.width - 1, MainCanvas.getFontHeight () - 1);
				g.setColor (Colors.getColor(45));
				g.fillRect (rowLeft + 1, y + 1, this.width - 2, MainCanvas.getFontHeight () - 2);
				// For the selected row j, submenuOffset is raised by the rows below it. The
				// submenu's bottom then lines up with the selected row's bottom.
				submenuOffset += MainCanvas.getFontHeight () * (this.children.size () - j - 1);
			}
			if (child.hasChildren ())
			{
				if (this.selectedIndex == j)
				{
					g.drawImage (MainCanvas.arrowRightFocus,
							this.left + this.width + 2 - MainCanvas.arrowRightFocus.getWidth () - 4,
							y + MainCanvas.getFontHeight () / 2
									- MainCanvas.arrowRightFocus.getHeight () / 2,
							0);
				}
				else
				{
					g.drawImage (MainCanvas.arrowRight,
							this.left + this.width + 2 - MainCanvas.arrowRight.getWidth () - 4,
							y + MainCanvas.getFontHeight () / 2
									- MainCanvas.arrowRight.getHeight () / 2,
							0);
				}
				if (child.expanded)
				{
					submenuIndex = j;
				}
			}
			if (child.enabled)
			{
				if (this.selectedIndex == j)
				{
					MainCanvas.drawTextColored (g, this.left + 1 + 1 + 2, y, title,
							Colors.getColor(47));
				}
				else
				{
					MainCanvas.drawTextColored (g, this.left + 1 + 1 + 2, y, title,
							Colors.getColor(47));
				}
			}
			else
			{
				MainCanvas.drawTextColored (g, this.left + 1 + 1 + 2, y, title, Colors.getColor(46));
			}
		}
		// Only one submenu is painted, the last expanded child found; it is drawn after this panel
		// so it lies on top.
		if (submenuIndex > -1)
		{
			final MenuNode submenu = (MenuNode) this.children.elementAt (submenuIndex);
			// The submenu starts just right of this panel's border; its own edge check pulls it
			// back on narrow screens.
			submenu.paint (g, this.left + this.width + 2 + 2, submenuOffset);
		}
	}

	/**
	 * Row index*fontHeight below the 2-pixel border; valid only after paint has set top.
	 */
	private int getItemY (final int index)
	{
		return this.top + 2 + index * MainCanvas.getFontHeight ();
	}

	/**
	 * Steps inside the selected child when that child is expanded, otherwise at this level. It
	 * wraps at both ends, e.g. with 3 children index 2 forward becomes 0, and recurses to skip
	 * disabled rows.
	 */
	private void moveSelection (final boolean forward)
	{
		MenuNode menu;
		if (!(menu = (MenuNode) this.children.elementAt (this.selectedIndex)).expanded)
		{
			menu = this;
		}
		menu.selectedIndex += (forward ? 1 : -1);
		if (menu.selectedIndex == menu.children.size ())
		{
			menu.selectedIndex = 0;
		}
		else if (menu.selectedIndex < 0)
		{
			menu.selectedIndex = menu.children.size () - 1;
		}
		if (!((MenuNode) menu.children.elementAt (menu.selectedIndex)).enabled)
		{
			menu.moveSelection (forward);
		}
	}

	/**
	 * Returns true when a submenu was toggled open or closed, which the callers store as the
	 * screen's menu-open flag; false means a leaf action ran and the menu should close.
	 */
	private boolean activateSelected ()
	{
		final MenuNode selected;
		if ((selected = (MenuNode) this.children.elementAt (this.selectedIndex)).hasChildren ())
		{
			selected.expanded = !selected.expanded;
			MainCanvas.playSound (4);
			return true;
		}
		// The leaf's own state is cleared so it cannot keep a stale selection.
		selected.selectedIndex = 0;
		selected.expanded = false;
		if (selected.kind > 100)
		{
			MessengerAccount.getCurrentContactList ().getSelectedItem ()
					.handleAction (selected.kind);
		}
		if (selected.data != null)
		{
			if (selected.data[0] == 0)
			{
				MainCanvas.defaultScreen.saveCurrentStack ();
			}
			PacketReader.receiveData (selected.data);
		}
		MainCanvas.playSound (5);
		return false;
	}

	/**
	 * Follows only the chain of selected expanded children, closing each and setting its index to
	 * 0 on the way down.
	 */
	private void resetSelection ()
	{
		final MenuNode selected;
		if ((selected = (MenuNode) this.children.elementAt (this.selectedIndex)).expanded)
		{
			this.selectedIndex = 0;
			selected.expanded = false;
			selected.resetSelection ();
		}
		else
		{
			this.selectedIndex = 0;
		}
	}

	/**
	 * Returns null for an out-of-range index instead of throwing.
	 */
	public final MenuNode getChild (final int index)
	{
		if (this.children != null && index >= 0 && index < this.children.size ())
		{
			return (MenuNode) this.children.elementAt (index);
		}
		return null;
	}

	public final void clearChildren ()
	{
		this.children.removeAllElements ();
	}

	// Returns the enabled item whose row contains the given y coordinate.
	private PointHandler findItemAt (final int y)
	{
		// Rows are stepped by font height, as they are painted.
		final int rowHeight = MainCanvas.getFontHeight ();
		int itemY = this.getItemY (0);
		for (int i = 0; i < this.children.size (); ++i)
		{
			// A row matches when y lies in [itemY, itemY+rowHeight); a disabled matching row falls
			// through to null.
			if (y >= itemY)
			{
				itemY += rowHeight;
				if (y < itemY && ((MenuNode) this.children.elementAt (i)).enabled)
				{
					return (PointHandler) this.children.elementAt (i);
				}
			}
			else
			{
				itemY += rowHeight;
			}
		}
		return null;
	}

	/**
	 * x is not used for the hit test; rows span the full panel width.
	 */
	public final void selectAt (final int x, final int y)
	{
		final PointHandler item;
		if ((item = this.findItemAt (y)) != null && this.children != null)
		{
			final int index;
			if ((index = this.children.indexOf (item)) >= 0 && this.selectedIndex != index)
			{
				final Enumeration elements = this.children.elements ();
				while (elements.hasMoreElements ())
				{
					final MenuNode menuNode;
					if ((menuNode = (MenuNode) elements.nextElement ()).expanded)
					{
						// Closing every open level first means only the new row stays highlighted;
						// resetSelection's 0 is then replaced by index.
						this.resetSelection ();
						menuNode.resetSelection ();
						menuNode.expanded = false;
					}
				}
				this.selectedIndex = index;
				MainCanvas.defaultScreen.needsRepaint = true;
			}
		}
	}

	/**
	 * Activates the current selection, which selectAt moves to the touched row; y only checks that
	 * an enabled row lies there.
	 */
	public final void handlePoint (final int x, final int y)
	{
		if (this.findItemAt (y) != null)
		{
			final BaseCanvas screen = MenuNode.openOn ();
			screen.menuOpen = this.activateSelected ();
			if (!screen.menuOpen)
			{
				MainCanvas.playSound (5);
			}
		}
	}
}
