/*
 * Browses the device file system through the optional FileConnection API, showing storage roots
 * when the path is empty and a directory listing otherwise. navigateTo fills the shared entries
 * list and currentPath; paint draws whichever list matches currentPath with selectedRow
 * highlighted, and onUp/onDown move selectedRow within that list. onFire enters directories or
 * goes up via "..", pushing the old path onto history, which onRightSoftKey pops to step back. In
 * mode 1, picking a file under the size limit reads it whole and queues it as one message.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;

public final class FileManagerCanvas extends BaseCanvas implements CommandListener {
	/**
	 * Set once in the static block from whether the FileConnection version property exists; the
	 * constructor refuses to build the canvas when it is false.
	 */
	private static final boolean fileApiAvailable;

	private final byte mode;
	private final Vector entries = new Vector();
	private final Vector roots = new Vector();
	/**
	 * Stack of previously shown paths: onFire pushes before moving, onRightSoftKey pops to go
	 * back.
	 */
	private final Vector history = new Vector();
	private String currentPath = "";
	private int selectedRow = 0;


	public final PointHandler getItemAt(int x, int y) {
		return null;
	}

	protected final void scrollBy(int delta) {
	}

	protected final void setScrollPosition(int pos) {
	}

	protected final void scrollPage(boolean forward) {
	}

	public final void onItemChanged(PointHandler item) {
	}

	static {
		new Command("Создать", Command.OK, 0);
		new Command("Переименовать", Command.OK, 0);
		new Command("Удалить", Command.OK, 0);
		new Command("Отмена", Command.CANCEL, 0);
		new Command("Ок", Command.OK, 0);
		fileApiAvailable = System.getProperty("microedition.io.file.FileConnection.version") != null;
	}

	public final int getScreenType() {
		return 6;
	}

	public FileManagerCanvas(byte mode) {
		if (!fileApiAvailable) {
			// sneakyThrow lets a checked Exception leave the constructor without a throws clause.
			throw sneakyThrow(new Exception("Unable to use FileManagerCanvas!"));
		} else {
			this.mode = mode;
			this.loadRoots();
		}
	}

	public final String getTitle() {
		return "Файловый менеджер";
	}

	private void loadRoots() {
		Enumeration enumeration = FileSystemRegistry.listRoots();
		this.roots.removeAllElements();

		while (enumeration.hasMoreElements()) {
			this.roots.addElement(enumeration.nextElement());
		}

	}

	private static FileConnection openConnection(String url) throws IOException {
		return (FileConnection) Connector.open("file:///" + url);
	}

	/**
	 * Returns true only when the path opened as a directory and entries was refilled. A null path
	 * re-lists currentPath and keeps selectedRow; any other path resets it to 0. Errors are
	 * swallowed, leaving currentPath and entries unchanged.
	 */
	private boolean navigateTo(String path) {
		boolean listed = false;

		try {
			if (path == null) {
				path = this.currentPath;
			} else {
				this.selectedRow = 0;
			}

			if (path.equals("")) {
				this.loadRoots();
				this.currentPath = path;
			} else {
				FileConnection connection = openConnection(path);
				if (connection.isDirectory()) {
					Enumeration names = connection.list();
					this.entries.removeAllElements();
					// ".." always sits at row 0, so onFire on the first row goes to the parent.
					this.entries.addElement("..");

					while (names.hasMoreElements()) {
						this.entries.addElement(names.nextElement());
					}

					listed = true;
					this.currentPath = path;
				}
				connection.close();
			}
		} catch (Exception ignored) {
		}

		return listed;
	}

	public final MenuNode createDefaultMenu() {
		MenuNode menu = new MenuNode("");
		menu.addChild(mainMenu);
		return menu;
	}

	public final void paint(Graphics g) {
		int lineHeight = g.getFont().getHeight() + 2;
		if (MainCanvas.headerBar != null) {
			g.setColor(Colors.getColor(50));
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		}

		int curY = getHeaderHeight();

		Enumeration e;
		// The labeled block lets the empty-roots case skip the listing loop.
		listing:
		{
			if (this.currentPath.equals("")) {
				if (this.roots.size() == 0) {
					g.setColor(Colors.getColor(77));
					g.drawString("Нет папок", 5, curY, 0);
					e = null;
					break listing;
				}

				e = this.roots.elements();
			} else {
				e = this.entries.elements();
			}

			if (e != null) {
				g.setColor(Colors.getColor(77));
				int index = 0;

				while (e.hasMoreElements()) {
					String name = (String) e.nextElement();
					if (index == this.selectedRow) {
						g.setColor(Colors.getColor(34));
						g.fillRect(4, curY, MainCanvas.screenWidth, lineHeight);
						g.setColor(Colors.getColor(35));
						g.drawString(name, 5, curY, 0);
						g.setColor(Colors.getColor(77));
					} else {
						g.drawString(name, 5, curY, 0);
					}

					curY += lineHeight;
					++index;
				}
			}
		}

		g.setColor(Colors.getColor(50));
		// The path bar sits one line above the footer; the post-increment moves its text down one
		// pixel.
		curY = MainCanvas.screenHeight - MainCanvas.footerBar.getHeight() - lineHeight;
		g.fillRect(0, curY++, MainCanvas.screenWidth, lineHeight);
		g.setColor(Colors.getColor(77));
		g.drawString(">" + this.currentPath, 5, curY, 0);
		paintContent(g);
	}

	public final void onFire() {
		String selected;
		// selectedRow indexes roots while at "" and entries otherwise; onDown clamps it to the
		// size of that list.
		if ((selected = (String) (this.currentPath.equals("") ? this.roots.elementAt(this.selectedRow) : this.entries.elementAt(this.selectedRow))) != null) {
			if (selected.equals("..")) {
				{
					String parent;
					if (this.currentPath == null) {
						parent = "";
					} else {
						int slashIndex;
						// A trailing slash is skipped so the parent's slash is found: for
						// "E:/Music/" the last slash is at 8, equal to length-1, so the search
						// restarts at 7 and finds 2, giving "E:/". For "E:/" it finds -1, giving
						// "" and the root list.
						if ((slashIndex = this.currentPath.lastIndexOf('/')) == this.currentPath.length() - 1) {
							slashIndex = this.currentPath.lastIndexOf('/', slashIndex - 1);
						}

						if (slashIndex < 0) {
							parent = "";
						} else {
							parent = this.currentPath.substring(0, slashIndex + 1);
						}
					}

					if (!this.currentPath.equals(parent)) {
						this.history.addElement(this.currentPath);
						this.navigateTo(parent);
					}
				}
			} else {
				// Root names are used as they are; otherwise a trailing "/" is ensured, so "E:/"
				// plus "Music/" gives "E:/Music/".
				String path = this.currentPath.equals("") ? selected : (selected.endsWith("/") ? this.currentPath + selected : this.currentPath + selected + "/");

				FileConnection connection;
				try {
					if ((connection = openConnection(path)).exists()) {
						if (connection.isDirectory()) {
							connection.close();
							if (this.currentPath.equals("")) {
								// Entering from the root list starts a fresh history, whose first
								// element is then "", so stepping back ends at the roots.
								this.history.removeAllElements();
							}

							this.history.addElement(this.currentPath);
							this.navigateTo(path);
							return;
						}

						try {
							switch (this.mode) {
								case 1:
									long fileSize = connection.fileSize();
									// Files at or above this size are skipped without notice;
									// smaller ones are read whole and sent as one message.
									if (fileSize < 1024768L) {
										byte[] fileData = new byte[(int) fileSize];
										DataInputStream dataInputStream = connection.openDataInputStream();
										dataInputStream.readFully(fileData);
										dataInputStream.close();
										Message message = new Message((short) 5502);
										message.writeShort(1);
										message.writeByte(1);
										message.writeBytes(fileData);
										ConnectionState.enqueue(message);
									}
							}
						} catch (Exception ignored) {
						}
					}
					// Reached for missing paths and for files; directories were closed and
					// returned from above.
					connection.close();
				} catch (IOException ignored) {
				}
			}

		}
	}

	public final void onLeftSoftKey() {
		initMenu();
		menuOpen = true;
		MainCanvas.playSound(4);
	}

	public final void onRightSoftKey() {
		if (this.history.size() > 0) {
			// The top path is popped even if navigateTo fails to list it.
			this.navigateTo((String) this.history.lastElement());
			this.history.setSize(this.history.size() - 1);
		} else {
			// With no history left, the canvas hands back to the default screen.
			MainCanvas.refreshScreen();
			MainCanvas.defaultScreen.onHide();
		}

	}

	public final void onUp() {
		if (this.selectedRow > 0) {
			--this.selectedRow;
		}

	}

	public final void onDown() {
		if (this.currentPath.equals("")) {
			if (this.selectedRow < this.roots.size() - 1) {
				++this.selectedRow;
			}
		} else if (this.selectedRow < this.entries.size() - 1) {
			++this.selectedRow;
		}
	}

	public final void onKey1() {
		// A null path re-lists the current directory without resetting the selection.
		this.navigateTo(null);
	}

	public final void onKey4() {

	}

	public final void onKey6() {

	}

	public final void onKey7() {

	}

	public final void onKey8() {

	}

	public final void commandAction(Command command, Displayable displayable) {

	}

	// Throws a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
