/*
 * Drives the contact-list screen of the current MessengerAccount, mapping soft keys, number keys,
 * arrows, fire and touches onto that account or its ContactList. Most handlers look up the current
 * account or list anew on each call and do nothing when it is null. While the account's login is
 * pending, painting, key handling, hit testing and item changes go to MainCanvas.defaultScreen
 * instead. computeViewHeight stores viewHeight, from which buttonBarTop gives the bottom bar used
 * by paging, hit testing and clicks.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

public final class ContactListScreen extends BaseCanvas {
	public final void onLeftSoftKey() {
		this.initMenu();

		this.menuOpen = true;

		MainCanvas.playSound(4);
	}

	/**
	 * The first press only closes the menu; only a press with the menu closed refreshes the
	 * screen.
	 */
	public final void onRightSoftKey() {
		if (this.menuOpen) {

			this.menuOpen = false;

			MainCanvas.playSound(5);

			return;
		}

		final ContactList list = MessengerAccount.getCurrentContactList();

		if (list != null) {

			MainCanvas.refreshScreen();
		}
	}

	public final void onKey1() {
		final MessengerAccount account = MessengerAccount.getCurrent();

		if (account != null) {

			account.toggleGrouping();
		}
	}

	public final void onKey2() {
		final MessengerAccount account = MessengerAccount.getCurrent();

		if (account != null) {

			account.moveSelection(true);
		}
	}

	public final void onKey3() {
		final ContactList list = MessengerAccount.getCurrentContactList();

		if (list != null) {

			list.moveSelection(true);
		}
	}

	/**
	 * Keys 4 and 6 scroll by -5 and +5, while 2/8 and 3/9 pass true/false to the account's and the
	 * list's moveSelection.
	 */
	public final void onKey4() {
		final ContactList list = MessengerAccount.getCurrentContactList();

		if (list != null) {

			list.scrollBy(-5);
		}
	}

	public final void onKey5() {
		final MessengerAccount account = MessengerAccount.getCurrent();

		if (account != null) {

			account.toggleUnreadList();
		}
	}

	public final void onKey6() {
		final ContactList list = MessengerAccount.getCurrentContactList();

		if (list != null) {

			list.scrollBy(5);
		}
	}

	public final void onKey7() {
		final MessengerAccount account = MessengerAccount.getCurrent();

		if (account != null) {

			account.toggleHideOffline();
		}
	}

	public final void onKey8() {
		final MessengerAccount account = MessengerAccount.getCurrent();

		if (account != null) {

			account.moveSelection(false);
		}
	}

	public final void onKey9() {
		final ContactList list = MessengerAccount.getCurrentContactList();

		if (list != null) {

			list.moveSelection(false);
		}
	}

	public final void onFire() {
		final ContactList list;
		final ItemMenu selected;

		if ((list = MessengerAccount.getCurrentContactList()) != null
				&& (selected = list.getSelectedItem()) != null) {

			selected.refresh();
		}
	}

	public final void onUp() {
		final ContactList list;

		if ((list = MessengerAccount.getCurrentContactList()) != null) {

			list.selectPrevious();
		}
	}

	public final void onDown() {
		final ContactList list;

		if ((list = MessengerAccount.getCurrentContactList()) != null) {

			list.selectNext();
		}
	}

	public final void onRight() {
		if (MessengerAccount.getCurrentContactList() != null) {

			MessengerAccount.nextAccount();
		}
	}
	
	public final void onLeft() {
		if (MessengerAccount.getCurrentContactList() != null) {

			MessengerAccount.previousAccount();
		}
	}

	/**
	 * Stores viewHeight, which buttonBarTop reads, so this must run before any scrolling or hit
	 * testing.
	 */
	public final int computeViewHeight()
	{
		// With the menu open only the tab bar is taken off the screen height; otherwise the header
		// is subtracted from the available height.
		this.viewHeight = this.menuOpen
				? MainCanvas.screenHeight - MainCanvas.tabBar.getHeight()
				: this.getAvailableHeight() - this.getHeaderHeight();

		return this.viewHeight;
	}

	public final void handleKey(int keyCode, int gameAction) {
		final MessengerAccount account = MessengerAccount.getCurrent();

		try {

			// A missing current account throws here; the catch below drops it and any other
			// Exception, so the key is ignored.
			if (account.isLoginPending()) {

				// keys 4 and 6 always go to the default screen
				if (keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM6) {

					// During login, LEFT and RIGHT game actions switch accounts, and other keys go
					// to the default screen.
					switch (gameAction) {
					case Canvas.LEFT:

						MessengerAccount.previousAccount();
						return;

					case Canvas.RIGHT:

						MessengerAccount.nextAccount();
						return;

					default:

						MainCanvas.defaultScreen.handleKey(keyCode, gameAction);
						return;
					}
				}

				MainCanvas.defaultScreen.handleKey(keyCode, gameAction);
				return;
			}

			super.handleKey(keyCode, gameAction);

		} catch (Exception e) {
		}
	}

	public static boolean drawBadges(final Graphics graphics) {
	    // Counts accounts whose hasUnread is true; an exception stops the count with the total
	    // reached so far.
	    int onlineCount = 0;
	    try {
	        for (byte i = 0; i < MessengerAccount.getCount(); i++) {
	            MessengerAccount account = MessengerAccount.getInstance(i);
	            if (account.hasUnread()) {
	                onlineCount++;
	            }
	        }
	    } catch (Exception e) {
	    }
	    
	    if (onlineCount > 0) {
	        // Icons sit 10 px apart around the screen centre: with 3 such accounts on a 240 px
	        // screen, they are drawn at x 90, 100 and 110.
	        int offset = onlineCount * 10;
	        for (int i = 0; i < MessengerAccount.indexBytes.length; i++) {
	            // Negative entries in indexBytes are skipped; the others are account indices,
	            // drawn in array order.
	            if (MessengerAccount.indexBytes[i] >= 0) {
	                MessengerAccount account = MessengerAccount.getInstance(MessengerAccount.indexBytes[i]);
	                if (account.hasUnread()) {
	                    graphics.drawImage(account.getMessageIcon(), (MainCanvas.screenWidth / 2 - offset), MainCanvas.defaultScreen.getAvailableHeight(), 0);
	                    offset -= 10;
	                }
	            }
	        }
	    }
	    
	    return onlineCount > 0;
	}



	public final void paint(final Graphics graphics) {
		final ContactList list;

		if (MessengerAccount.getCurrent().isLoginPending()) {

			MainCanvas.defaultScreen.paint(graphics);

			return;
		}

		// The list is painted first and paintContent afterwards, so what paintContent draws lies
		// on top of the list.
		if ((list = MessengerAccount.getCurrentContactList()) != null) {

			list.paint(graphics);
		}

		paintContent(graphics);
	}

	public final String getTitle() {
		return MessengerAccount.getDisplayName();
	}

	public final MenuNode createDefaultMenu() {
		final ContactList list;

		if ((list = MessengerAccount.getCurrentContactList()) == null)
			return null;

		return list.getSelectedItem().getMenu();
	}

	public final int getScreenType() {
		return 2;
	}

	public final int getContentHeight() {
		final ContactList list;

		if ((list = MessengerAccount.getCurrentContactList()) == null)
			return 0;

		return list.getContentHeight();
	}

	public final int getScrollPosition() {
		final ContactList list;

		if ((list = MessengerAccount.getCurrentContactList()) == null)
			return 0;

		return list.getScrollOffset();
	}

	public final void onItemChanged(PointHandler handler) {
		final MessengerAccount account = MessengerAccount.getCurrent();

		final ContactList list;

		if (account.isLoginPending()) {

			MainCanvas.defaultScreen.onItemChanged(handler);

			return;
		}

		if ((list = account.getContactList()) != null) {

			list.select(handler);
		}
	}

	protected final void scrollBy(int delta) {
		final ContactList list;

		if ((list = MessengerAccount.getCurrentContactList()) != null) {

			list.scrollRelative(delta);
		}
	}

	protected final void setScrollPosition(int y) {
		final ContactList list;

		if ((list = MessengerAccount.getCurrentContactList()) != null) {

			list.scrollTo(y);
		}
	}

	protected final void scrollPage(boolean pageUp) {
		final ContactList list;

		if ((list = MessengerAccount.getCurrentContactList()) != null) {

			// One item height is held back so the last visible row stays on screen after paging:
			// with viewHeight 300, a 40 px tab bar and 20 px items, each page moves 240.
			final int step = this.buttonBarTop() - list.getItemHeight();

			list.scrollRelative(pageUp ? -step : step);
		}
	}

	public final PointHandler getItemAt(int x, int y) {
		final MessengerAccount account;
		final ContactList list;
		ItemMenu item;

		// Integer.MIN_VALUE marks that list.topItem has not been reached yet, so items above it
		// are skipped.
		int top = Integer.MIN_VALUE;

		if ((account = MessengerAccount.getCurrent()).isLoginPending()) {

			return MainCanvas.defaultScreen.getItemAt(x, y);
		}

		if (x < this.getScrollbarX() && this.scrollGrabOffset < 0
				&& (list = account.getContactList()) != null) {

			final Enumeration enm = list.items(true);

			// item positions are counted from the first visible item
			while (enm.hasMoreElements()) {

				if ((item = (ItemMenu) enm.nextElement()) == list.topItem) {

					// The top item may be partly scrolled off, so its band starts at -offset; with
					// offset 4 and 20 px items the bands are -4..16 and 16..36, and y 30 hits the
					// second item.
					top = -list.offset;
				}

				if (top == Integer.MIN_VALUE || y < top) {

					continue;
				}

				if (y < (top += list.getItemHeight())) {

					// An item whose band reaches below buttonBarTop lies under the bottom bar and
					// counts as no hit.
					if (top > this.buttonBarTop()) {
						return null;
					}

					return item;
				}
			}
		}

		return null;
	}

	private int buttonBarTop() {
		return this.viewHeight - MainCanvas.tabBar.getHeight();
	}

	public final void onItemClick(int x, int y) {
		if (!MessengerAccount.getCurrent().isLoginPending()
				&& y >= this.buttonBarTop()) {

			// bottom bar: the left part switches to the previous account, the right part to the next one
			if (x >= MessengerAccount.tabWidth) {

				// With tabWidth 80, x 50 selects the previous account, x 170 the next, and x from
				// 80 to 160 does nothing.
				if (x > (MessengerAccount.tabWidth << 1)) {
					this.onRight();
				}

				return;
			}

			this.onLeft();

		} else {

			super.onItemClick(x, y);
		}
	}
}
