package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.MainCanvas;
import ru.calravo.mobile.Yapp;

/**
 * Grid picker for smileys. The column count is shared by all instances, and the selection is a
 * flat index into Smiles laid out row by row.
 */
public final class SmileSelector extends BaseCanvas {

	// field for keeping last selection only
	private int selectedIndex;
		
	private final ItemOpener editor;

	// the selection as it was before the latest touch (onItemChanged)
	private PointHandler selectedSmile;

	// вообще-то, для всех экземпляров класс одинаковое значение
	private static int smilesPerLine = 0;

	private int rowCount = 0;
	private int smileCount = 0;
	
	public SmileSelector(ItemOpener editor, BaseCanvas previousFrame) {
		this.selectedIndex = 0;
		
		this.editor = editor;
		this.parent = previousFrame;
		
		// Tries 4 columns, then 3, and keeps the first that fits. If neither fits, the value stays
		// at 2 without a width check.
		if( smilesPerLine == 0 ) {
			// нижнее значение
			smilesPerLine = 2;
			
			for(int i = 4; i > 2; i--) {
				boolean fits = true;
				
				DebugLog.log(" i = " + i);
				
				for(int rowStart = 0; rowStart < Smiles.count(); rowStart += i) {
					// считаем сколько всего занимаем
					int sum = 0;
					// k runs to i inclusive, so each check sums i+1 consecutive smiley widths, one
					// more than the row holds. Indexes past the end are skipped.
					for(int k = 0; k <= i; k++)
						if( rowStart + k < Smiles.count() )
							sum += Smiles.getSmile(rowStart + k).getWidth();
					
					DebugLog.log(" sum = " + sum);
					
					if( sum > MainCanvas.screenWidth) {
						fits = false;
						break;
					}
				}
				
				if(fits) {
					smilesPerLine = i;
					break;
				}
			}
			
			DebugLog.log("smilesPerLine = " + smilesPerLine);
		}
		
		this.smileCount = Smiles.count();
		// Ceiling division. For example, 10 smileys at 3 per line give 3 full rows plus 1 partial
		// row, so 4 rows.
		this.rowCount = this.smileCount / smilesPerLine;
		this.rowCount += (this.smileCount % smilesPerLine) > 0 ? 1 : 0;
		
		Yapp.display.setCurrent(MainCanvas.instance);
	}

	public final void moveToPreviousRow() {
		// Candidate index with the same column in the last row, used when moving up from the first
		// row wraps around. With 10 smileys at 3 per line, wrapped = 9 + selectedIndex.
		int wrapped = this.smileCount - (this.smileCount % smilesPerLine) + this.selectedIndex;
		this.selectedIndex -= smilesPerLine;
		if( this.selectedIndex < 0 ) {
			// The last row may be too short for this column, so the selection falls back one row.
			// With 10 smileys at 3 per line, column 1 gives wrapped = 10, so the selection becomes
			// 7.
			if( wrapped >= this.smileCount ) {
				this.selectedIndex = wrapped - smilesPerLine;						
			} else {
				this.selectedIndex = wrapped; 
			}
		}
	}
	
	public final void onUp() {
		moveToPreviousRow();
	}
	

	public final void moveToNextRow() {
		// Same column in the first row, reached when moving down past the end. With 10 smileys, 3
		// per line and 4 rows, index 9 gives wrapped = 0.
		int wrapped = this.selectedIndex - smilesPerLine * this.rowCount + smilesPerLine;
		this.selectedIndex += smilesPerLine;
		if( this.selectedIndex >= this.smileCount) {
			if( wrapped >= 0 ) {
				this.selectedIndex = wrapped;						
			} else {
				// wrapped is negative when the target column is missing from the last row, so the
				// step skips past it and lands in the first row. For index 8 that gives wrapped = -1,
				// so the selection becomes 2.
				this.selectedIndex = wrapped + smilesPerLine; 
			}
		}
	}
	
	public final void onDown() {
		moveToNextRow();
	}

	public final void moveLeft() {
		this.selectedIndex--;
		// Left and right wrap through the whole flat list rather than within a row.
		if( this.selectedIndex < 0 ) this.selectedIndex = this.smileCount - 1;
	}

	public final void onLeft() {
		moveLeft();
	}

	public final void moveRight() {
		this.selectedIndex++;
		if( this.selectedIndex >= this.smileCount ) this.selectedIndex = 0;
	}
	
	public final void onRight() {
		moveRight();
	}

	public final void onRightSoftKey() {
		Yapp.display.setCurrent( editor );
		MainCanvas.setCurrentScreen(parent);
	}
	public final void onLeftSoftKey() {
		int position = editor.getCaretPosition();
		// A caret at 0 in non-empty text is taken as unset, so the smiley is appended at the end
		// instead.
		if (position == 0 && editor.getString().length() > 0) {
			position = editor.getString().length();
		}
		editor.insert(Smiles.getCodeAt(selectedIndex), position);
		Yapp.display.setCurrent( editor );
        MainCanvas.setCurrentScreen(parent);
	}

	public final String getTitle() {
		return Smiles.getName(this.selectedIndex);
	}
	
	public final void paint(Graphics g) {
		
		// The caller's clip is saved here and restored after drawing, because the grid area is
		// clipped and translated to the client region.
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		
		final int top = MainCanvas.defaultScreen.getContentTop();
		g.setClip(0, MainCanvas.defaultScreen.getContentTop(), MainCanvas.screenWidth, computeViewHeight());
		g.translate(0, top);
		
		g.setColor(Colors.getColor(50));
		
		g.fillRect(0, 0, MainCanvas.screenWidth, computeViewHeight());

		// Centres the grid vertically, or pins it to the top when it is taller than the client
		// area.
		int yOffset = (computeViewHeight() / 2) - (Smiles.getMaxHeight() * rowCount / 2);
		if (yOffset < 0) {
			yOffset = 0;
		}
				
		int selectedRow = this.selectedIndex / smilesPerLine;
		int rowsShown = selectedRow + 1;
		int visibleRows = computeViewHeight() / Smiles.getMaxHeight();
		int skip = 0;
		
		// Scrolls so the selected row is the last visible one. If 5 rows fit and row 6 is
		// selected, one row is skipped.
		if(rowsShown > visibleRows) skip =  rowsShown - visibleRows;
		yOffset -= Smiles.getMaxHeight() * skip;
		
		// Centres the grid horizontally. Each cell is as wide as the widest smiley.
		int xOffset = MainCanvas.screenWidth/2 - Smiles.getMaxWidth() * smilesPerLine / 2;
		
		for(int row = 0; row < rowCount; row++) {
			for(int column = 0; column < smilesPerLine; column++) {

				final int i = column + row * smilesPerLine;
				if( i >= Smiles.count() ) break;
					
				// Smaller smileys are centred inside their max-size cell.
				int extraX = (Smiles.getMaxWidth() / 2) - (Smiles.getWidthAt(i) / 2);
				int extraY = (Smiles.getMaxHeight() / 2) - (Smiles.getHeightAt(i) / 2);
					
					
				// рамка вокруг выбранного смайла
				if(i == this.selectedIndex) {
					g.setColor(Colors.getColor(76));
					g.drawRect(xOffset + extraX - 2,
								yOffset + extraY - 2,
								Smiles.getWidthAt(i) + 4,
								Smiles.getHeightAt(i) + 4);
				}
					
					
				Smiles.draw(g, i, xOffset + extraX, yOffset + extraY);
					
				// The loop breaks early on the last partial row and never performs the reset below
				// it. That is harmless because the loop ends there.
				xOffset += Smiles.getMaxWidth();
			}
				
			yOffset += Smiles.getMaxHeight();
			// Rows that start below the client area are neither drawn nor counted.
			if (yOffset > computeViewHeight()) {
				break;
			}
			xOffset = MainCanvas.screenWidth/2 - Smiles.getMaxWidth() * smilesPerLine / 2;
		}
		
		g.translate(0, -top);
		g.setClip(clipX,clipY, clipWidth, clipHeight);
		
		paintContent(g);

	}
	
	public final void onItemChanged(PointHandler selected) {
		selectedSmile = Smiles.getSmile(selectedIndex);
		for(int i = 0; i < Smiles.count(); i++) {
			if(Smiles.getSmile(i) == selected) {
				selectedIndex = i;
				break;
			}
		}
		
	}
	
	/**
	 * Must repeat the layout in paint exactly, including the scroll skip, or taps will hit the
	 * wrong smiley. x and y are relative to the client top.
	 */
	public final PointHandler getItemAt(int x, int y) {
		
		int yOffset = (computeViewHeight() / 2) - (Smiles.getMaxHeight() * rowCount / 2);
		if (yOffset < 0) {
			yOffset = 0;
		}
		
		int selectedRow = this.selectedIndex / smilesPerLine;
		int rowsShown = selectedRow + 1;
		int visibleRows = computeViewHeight() / Smiles.getMaxHeight();
		int skip = 0;
		
		if(rowsShown > visibleRows) skip =  rowsShown - visibleRows;
		
		yOffset -= Smiles.getMaxHeight() * skip;
		
		int xOffset = MainCanvas.screenWidth/2 - Smiles.getMaxWidth() * smilesPerLine / 2;
		
		for(int row = 0; row < rowCount; row++) {
			for(int column = 0; column < smilesPerLine; column++) {

				final int i = column + row * smilesPerLine;
				if( i >= Smiles.count() ) break;
					
				final int px = xOffset 
					+ (Smiles.getMaxWidth() / 2)
					- (Smiles.getWidthAt(i) / 2);
					
				final int py = yOffset 
					+	(Smiles.getMaxHeight() / 2)
					- (Smiles.getHeightAt(i) / 2);

				// Only the smiley's own bounds count as a hit, not the padding of its cell.
				if(x >= px && x < px + Smiles.getWidthAt(i) && y >= py && y < py + Smiles.getHeightAt(i)) {
					return Smiles.getSmile(i);
				}
					
					
				xOffset += Smiles.getMaxWidth();
			}
				
			yOffset += Smiles.getMaxHeight();
			if (yOffset > computeViewHeight()) {
				break;
			}
			xOffset = MainCanvas.screenWidth/2 - Smiles.getMaxWidth() * smilesPerLine / 2;
		}
		
		return null;
	}
	
	public final String getLeftLabel() {
		return "\u041e\u043a";
	}

	public final String getRightLabel() {
		return "\u041e\u0442\u043c\u0435\u043d\u0430";
	}

	protected final void scrollBy(int delta) {
		
	}

	protected final void setScrollPosition(int y) {
		
	}

	protected final void scrollPage(boolean pageUp) {
	}

	public final MenuNode createDefaultMenu() {
		return MainCanvas.defaultScreen.createDefaultMenu();
	}

	public final int getScreenType() {
		return 7;
	}

	public final void onItemClick(int x, int y) {
		PointHandler pointed = getItemAt(x, y);
		if(pointed != null && pointed == selectedSmile ) {
			// повторное касание выбранного смайла закрывает окно
			onRightSoftKey();
		}
	}
}
