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
	
	public Page(String caption, byte kind, byte account) 
	{
		// Usable width is the screen width minus 4 pixels and the width of the scrollbar thumb.
		this. width = (MainCanvas.screenWidth - 4 - MainCanvas.scrollbarThumb.getWidth());
		
		this.title 					= caption;
		this.kind			 		= kind;
		this.account             		= account;
	}

	public final void setWidth(int width)
	{
		this. width = width;
	}
	
	public final void addChild(Item child)
	{
		synchronized(children)
		{
			children.addElement(child);
		}
	}
	
	public final void addIcon(int iconId)
	{
		// Id 0 is never looked up. Matching icons are appended to children, and selectedItem is
		// reset to 0.
		if(icons != null && iconId != 0)
			for(int i=0; i< icons.length; i++)
	    		if(icons[i].itemId == iconId) {
	    			selectedItem = 0;
	    			addChild(icons[i]);
	    		}
	}
	
	public boolean			keepAlive = true, 
							newStack,
							replaceLast, 
							rememberPosition;

	/**
	 * Static, so every page shares the same array.
	 */
	public	static IconItem[]	    
							icons;
	public MenuNode
							pageMenu;
	
	public int
							scrollY, 
							height, 
							selectedItem = -1;

	private int
							width;
	
	public String           
							title;
	
	public int
							background = Colors.getColor(50);
	
	public final Vector	children = new Vector(); 
	public boolean			laidOut = false;
	
	public byte              kind, 
            				account = 0;
	
	public int               timeoutMs = 0;
	
	public byte[]                  data = null;
	
	public int                     columns = 0;
		
	
    public final String toString() 
    {
        return new StringBuffer() 
				  .append("[").append(this.kind).append("] ")
				  .append(this.title).toString();    
    }

    /**
     * With columns > 0 the children form a grid of that many columns; otherwise they flow in lines.
     */
    public final void layoutChildren() 
    {
		if(this.columns > 0)
		{
			int cols = columns;

			int y = 0;

			int currentCol = 0;
			Vector measured = new Vector(cols);
			synchronized(this.children)			
			{
				Enumeration enumeration = this.children.elements();
				while(enumeration.hasMoreElements()) 
				{
					Item	child;
					child = (Item) enumeration.nextElement();
					child.updateFont();
					child.layout(2, 6, y, this.width);                    
					measured.addElement(child);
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
						// Free width is split into cols+1 equal gaps. For example, width 200 and
						// three items 40 wide give (200-120)/4 = 20, so x = 20, 80, 140. A short
						// last row still divides by cols+1, and a row wider than width gives
						// negative padding.
						int padding = (this.width - totalWidth) / (cols + 1);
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
			this.height = y + 6; 
			this.laidOut = true;
		
			return;
		}

		int leftPadding = 2;
		int x = leftPadding, 
			y = 6;

		int maxHeight = 0;
		boolean lastListLike = false;
		synchronized(this.children)
		{
			Enumeration enumeration = this.children.elements();
			while(enumeration.hasMoreElements()) 
			{
				Item child = (Item) enumeration.nextElement();
				boolean listLike = ((child instanceof ListItem) ||
                        					 (child instanceof ButtonItem) ||
                        					 (child instanceof ColorStrip));
				// A compact item continues the current line at x; any other item starts a new
				// line.
				if(!child.compact) 
				{
					x = leftPadding;
					// Consecutive list-like items (ListItem, ButtonItem, ColorStrip) are stacked
					// without the 6 px gap, and so is a ColorStrip following any item.
					boolean useSpacing = !(listLike && (lastListLike || (child instanceof ColorStrip)));
					y += maxHeight + (useSpacing ? 6 : 0);
					maxHeight = 0;
				}
				// A ColorStrip keeps its own left position.
				if((child instanceof ColorStrip)) {} else {
					child.left = x;
				}
				child.top = y;
				child.updateFont();
				child.layout(x, y, maxHeight, this.width);
				int childHeight = child.getLastLineHeight();
				// The row height resets when the item moved to a new line and otherwise grows to
				// the tallest item.
				if((y != child.getTop()) || (maxHeight < childHeight)) {
					maxHeight = childHeight;
				}
				x = child.getRight();
				y = child.getTop();
				lastListLike = listLike;
			}
			y += maxHeight;
			// A trailing 6 px is added only after a list-like last item.
			if(lastListLike) {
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
						Item previous = (Item) children.elementAt(index);
						item.layout(previous.left, previous.top, previous.getHeight(), width);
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
