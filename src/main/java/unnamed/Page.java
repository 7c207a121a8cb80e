package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import ru.calravo.mobile.MainCanvas;

/**
 * A page of child items. layoutChildren assigns each child's position and sets height and laidOut.
 */
public final class Page 
{  
	public Page (String title)
	{
		this(title, (byte) 1, (byte) 0);
	}
	
	public Page(String caption, byte layoutType, byte viewMode) 
	{
		// Usable width is the screen width minus 4 pixels and the width of the separator image.
		this. gap = (MainCanvas.screenWidth - 4 - MainCanvas.separatorFill.getWidth());
		
		this.title 					= caption;
		this.kind			 		= layoutType;
		this.align             		= viewMode;
	}

	public final void setGap(int width)
	{
		this. gap = width;
	}
	
	public final void addChild(Item child)
	{
		synchronized(children)
		{
			children.addElement(child);
		}
	}
	
	public final void selectIndex(int newIndex)
	{
		// Id 0 is never looked up. Matching items are appended to children, and selectedIndex is
		// reset to 0.
		if(items != null && newIndex != 0)
			for(int i=0; i< items.length; i++)
	    		if(items[i].itemId == newIndex) {
	    			selectedItem = 0;
	    			addChild(items[i]);
	    		}
	}
	
	public boolean			keepAlive = true, 
							newStack,
							replaceLast, 
							debug;

	/**
	 * Static, so every page shares the same array.
	 */
	public	static IconItem[]	    
							items;
	public MenuNode
							pageMenu;
	
	public int
							scrollY, 
							height, 
							selectedItem = -1;

	private int
							gap;
	
	public String           
							title;
	
	public int
							padding = Colors.getColor(50);
	
	public final Vector	children = new Vector(); 
	public boolean			laidOut = false;
	
	public byte              kind, 
            				align = 0;
	
	public int               timeoutMs = 0;
	
	public byte[]                  data = null;
	
	public int                     count = 0;
		
	
    public final String toString() 
    {
        return new StringBuffer() 
				  .append("[").append(this.kind).append("] ")
				  .append(this.title).toString();    
    }

    /**
     * With count > 0 the children form a grid of count columns; otherwise they flow in lines.
     */
    public final void layoutChildren() 
    {
		if(this.count > 0)
		{
			int cols = count;
			Page page = this;

			int y = 0;

			int currentCol = 0;
			Vector measured = new Vector(cols);
			synchronized(page.children)			
			{
				Enumeration enumeration = page.children.elements();
				while(enumeration.hasMoreElements()) 
				{
					Item	menuItem;
					menuItem = (Item) enumeration.nextElement();
					menuItem.updateFont();
					menuItem.layout(2, 6, y, page.gap);                    
					measured.addElement(menuItem);
					currentCol++;
					// lay out a full row once enough columns are collected
					if((currentCol >= cols) || (!enumeration.hasMoreElements())) 
					{
						int totalWidth = 0, maxHeight = 0;
						int i = 0;
						while(i < measured.size()) 
						{
							Item item = (Item) measured.elementAt(i++); 
							maxHeight = Math.max(maxHeight, item.getHeight());
							totalWidth += item.getWidth();
						}
						// Free width is split into cols+1 equal gaps. For example, gap 200 and
						// three items 40 wide give (200-120)/4 = 20, so x = 20, 80, 140. A short
						// last row still divides by cols+1, and a row wider than gap gives
						// negative padding.
						int padding = (page.gap - totalWidth) / (cols + 1);
						int currentPos = padding;
						i = 0;
						while(i < measured.size()) 
						{
							Item item = (Item) measured.elementAt(i++);
							// Centres each item vertically against the tallest item in its row, 6
							// px below the row's start.
							item.top = y + 6 + ((maxHeight - item.getHeight()) / 2);
							item.left = currentPos;
							currentPos += item.getWidth() + padding;
						}
						measured.setSize(0);
						currentCol = 0;
						y += maxHeight + 6;
					}
				}
			}
			page.height = y + 6; 
			page.laidOut = true;
		
			return;
		}

		System.currentTimeMillis();
		int leftPadding = 2;
		int x = leftPadding, 
			y = 6;

		int maxHeight = 0;
		boolean lastMatters = false;
		synchronized(this.children)
		{
			Enumeration enumeration = this.children.elements();
			while(enumeration.hasMoreElements()) 
			{
				Item menuItem = (Item) enumeration.nextElement();
				boolean itemMatters = ((menuItem instanceof ListItem) ||
                        					 (menuItem instanceof IconItem2) ||
                        					 (menuItem instanceof ColorStrip));
				// A compact item continues the current line at x; any other item starts a new
				// line.
				if(!menuItem.compact) 
				{
					x = leftPadding;
					// Consecutive list-like items (ListItem, IconItem2, ColorStrip) are stacked
					// without the 6 px gap, and so is a ColorStrip following any item.
					boolean useSpacing = !(itemMatters && (lastMatters || (menuItem instanceof ColorStrip)));
					y += maxHeight + (useSpacing ? 6 : 0);
					maxHeight = 0;
				}
				// A ColorStrip keeps its own left position.
				if((menuItem instanceof ColorStrip)) {} else {
					menuItem.left = x;
				}
				menuItem.top = y;
				menuItem.updateFont();
				menuItem.layout(x, y, maxHeight, this.gap);
				int i1 = menuItem.getSize2();
				// The row height resets when the item moved to a new line and otherwise grows to
				// the tallest item.
				if((y != menuItem.getTop()) || (maxHeight < i1)) {
					maxHeight = i1;
				}
				x = menuItem.getRight();
				y = menuItem.getTop();
				lastMatters = itemMatters;
			}
			y += maxHeight;
			// A trailing 6 px is added only after a list-like last item.
			if(lastMatters) {
				y += 6;
			}
		}

		this.height = y;
		this.laidOut = true;
	}
	
	public final void replaceChild(byte index, short errorCode, byte flags, Item item) 
	{
		try 
		{
			if (errorCode != 0)
			{
				Message errorMsg = new Message((short) 68); 
				errorMsg.write(errorCode);
				ConnectionState.enqueue(errorMsg);
			}
			else 
			if ((item != null) && (index >= 0) && (index < children.size())) 
			{
				synchronized (children)
				{
					if ((flags & 1) != 0) {
						children.setElementAt(item, index);
						this.layoutChildren();
					}
					else 
					{
						Item itemTmp = (Item) children.elementAt(index);
						item.layout(itemTmp.left, itemTmp.top, itemTmp.getHeight(), gap);
						children.setElementAt(item, index);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
}
