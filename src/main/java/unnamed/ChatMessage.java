/*
 * Represents one chat line that is laid out on demand into a Page of items: a time header followed
 * by either the caller's items or a single TextItem holding the text. Messages built from items
 * are laid out in their constructor, and text messages on the first getHeight or paint. The items
 * and height are then cached. paint returns the next free y so messages can be stacked, and
 * buildQuote reads the cached items.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

public final class ChatMessage implements PointHandler {
	/**
	 * Fixed once at class load from the screen width, the scrollbar track width and a 5 px margin,
	 * so MainCanvas must be set up before this class is first used.
	 */
	private static final short messageWidth = (short)(MainCanvas.screenWidth - MainCanvas.scrollbarTrack.getWidth() - 5);
	
	private final String text;

	public final boolean outgoing;

	public boolean read;

	private final boolean offline;

	private Vector items;

	private final long timestamp;

	/**
	 * Height of the laid-out page cut to a short; it stays 0 until buildItems runs.
	 */
	private short height = 0;

	private void buildItems( Vector userItems )
	{
		Page page = new Page( "" );
		page.setWidth( messageWidth - 5 - 2 );
		TextItem textItem;
		
		synchronized ( page.children )
		{
			// items is the Page's own child vector, so layoutChildren positions exactly these
			// items, and only the vector outlives this method.
			items = page.children;
			
			// The calendar shared through MainCanvas is reset to this message's time, so the
			// fields come out in that calendar's time zone.
			final Calendar cal = MainCanvas.instance.calendar;
			cal.setTime(new Date(timestamp));
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			if (offline) {
				int day = cal.get(Calendar.DAY_OF_MONTH);
				// Calendar months start at 0, hence the +1; only hour and minute are zero-padded.
				int month = cal.get(Calendar.MONTH) + 1;
				int year = cal.get(Calendar.YEAR);
				
				textItem = new TextItem(day + "." + month + "." + year + " " +
						(hour < 10 ? "0" + hour : Integer.toString(hour)) +
						(minute < 10 ? ":0" + minute : ":" + minute) + " (оффлайн сообщение) \n");
			} else {
				// For example, an outgoing message at hour 9, minute 5 gets the header "< (09:05)
				// ", and an incoming one "> (09:05) ".
				textItem = new TextItem((outgoing ? "< " : "> ") +
						(hour < 10 ? "(0" + hour : "(" + hour) +
						(minute < 10 ? ":0" + minute + ") " : ":" + minute + ") "));
			}
			
			items.addElement(textItem);
			if( userItems != null )
			{
				Enumeration enumeration = userItems.elements();
				while( enumeration.hasMoreElements() )
				{
					final Item item = (Item)enumeration.nextElement();
					
					if (item == null) {
						continue;
					}
					
					items.addElement( item );
				}
			} else
			{
				items.addElement(new TextItem(text, true));
			}
			
			page.layoutChildren();
		}
		
		height = (short) page.height;
	}
	

	public ChatMessage( String text, boolean outgoing, boolean offline, boolean read, long timestamp )
	{
		this.outgoing = outgoing;
		this.offline = offline;
		this.read = read;
		this.timestamp = timestamp;
		this.text = text;
	}
	
	// The flags are ignored: a message built from items is always an unread incoming online one.
	public ChatMessage( Vector userItems, boolean outgoing, boolean offline, boolean read, long timestamp )
	{
		this.outgoing = false;
		this.offline = false;
		this.read = false;
		this.timestamp = timestamp;
		text = null;
		buildItems( userItems );
	}

	public final int compareByTime( ChatMessage other )
	{
		// Compares instead of subtracting, because the difference of two long timestamps need not
		// fit an int.
		return this.timestamp < other.timestamp ? -1 : ( this.timestamp > other.timestamp ? 1 : 0 );
	}

	public final short getHeight()
	{
		if( items == null )
		{
			buildItems( null );
		}
		return height;
	}

	public final short paint(Graphics graphics, short y, boolean focused) {
		final short startY = y;

		if (items == null)
			this.buildItems(null);

		if (focused) {

			graphics.setColor(Colors.getColor(79));

			graphics.fillRect(5, y, messageWidth, this.height);
		}

		// Items are drawn 3 px right of and below this message's top; the translation is undone
		// before returning, so the caller's origin is unchanged.
		graphics.translate(3, y);

		for (int i = 0;; i++) {
			if (i >= items.size()) {
				graphics.translate(-3, -startY);

				// The returned y is where the next message starts, so a list can be painted by
				// chaining the results.
				y = (short) (startY + this.height);

				if (focused) {

					graphics.setColor(Colors.getColor(78));

					graphics.drawRect(4, startY, messageWidth, this.height);
				}

				return y;
			}

			final Item item = (Item) items.elementAt(i);

			// The text color is overwritten on every paint with index 80 for outgoing or 81 for
			// incoming, replacing whatever the item carried.
			item.textColor = outgoing ? Colors.getColor(80)
					: Colors.getColor(81);

			item.paint(graphics);
		}
	}
	
	/**
	 * Unlike getHeight and paint, this does not build items, so it relies on an earlier layout.
	 */
	public final String buildQuote()
	{
		final String STOP = "...";
		final int MAX_QUOTE = 50;
		final String TERMINAL = "  //  \n";
		final char QUOTE = '>';
		String newText;
		Item item;
		
		StringBuffer quote = new StringBuffer(64);
		quote.append( QUOTE ).append( ' ' );
		
		// the first item is the time header, so it is skipped
		for( int j = 1; j < items.size(); ++j )
		{
			item = (Item)items.elementAt( j );
			
			newText = item.getText();
			
			if( newText != null )
			{
				newText = Smiles.replaceSmiles( newText );
				
				// With the two-character prefix, a 60-character first text gives 2 + 60 > 50, so
				// its first 45 characters (50 - 2 - 3) plus "..." are kept, 50 in all before
				// TERMINAL; Math.max stops a negative length when the quote is already near the
				// limit.
				if( quote.length() + newText.length() > MAX_QUOTE )
				{
					quote.append( newText.substring( 0, Math.max( 0, MAX_QUOTE - quote.length() - STOP.length() ) ) );
					quote.append( STOP );
					break;
				}
				quote.append( newText );
			}
		}
		quote.append( TERMINAL );
		return quote.toString(); 
	}

	public final void markRead()
	{
		read = true;
	}

	public final void handlePoint(int x, int y) {
	}
}
