package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.calravo.mobile.MainCanvas;

/*******************************************************************************
  Picture element.    Extended <code>Item</code> class.
 ******************************************************************************/
public final class PictureElement extends Item {

	/* <code>byte[]</code> data of image */
	private byte[] imageData;
    
	/* horizontal alignment: 0 left, 1 center, 2 right */
	private int alignment = 0;
    
	/* image */
	private Image image = null;
    
    
	/***************************************************************************
	  Constructor of class.    Center picture with <code>imageData</code>.
     
	  @param imageData data of image
	 ***************************************************************************/
	public PictureElement(final byte[] imageData) {
		this.imageData = imageData;
		// Only data is kept here; layout decodes and scales it on first use.
		alignment = 1;
	}
    
    
	/***************************************************************************
	  Constructor of class.
     
	  @param itemFlags not used
	  @param align horizontal alignment: 0 left, 1 center, 2 right
	  @param data item data
	  @param picture image
	 ***************************************************************************/
	public PictureElement(byte itemFlags, final byte align, final byte[] data, final Image picture) {
		super((byte) 0);
		alignment = align;
		this.data = data;
		// When picture is non-null, layout uses it as is and does not decode or scale.
		image = picture;
	}
    
    
	/***************************************************************************
	  Scales an image pixel by pixel to the given size.    A size of 0 means
	  the screen area between header and footer.
     
	  @param source an image to scale
	  @param width desired image width
	  @param height desired image height
	  @return a new <code>Image</code>
	 ***************************************************************************/
	public static Image scaleImage(final Image source, int width, int height) {
		final int originalWidth = source.getWidth();
		final int originalHeight = source.getHeight();
		// A size of 0 falls back to the full width or to the height between header and footer.
		final int w = (width == 0)?MainCanvas.screenWidth:width;
		final int h = (height == 0)?(MainCanvas.screenHeight - MainCanvas.headerBar.getHeight()
		 - MainCanvas.footerBar.getHeight()):height;
		
		final Image image = Image.createImage(w, h);
		final Graphics gr = image.getGraphics();
		
		for (int y0 = 0; y0 < h; y0++) {
			for (int x0 = 0; x0 < w; x0++) {
				gr.setClip(x0, y0, 1, 1);
				// Nearest-neighbour scaling: a 1-pixel clip plus an offset puts source pixel
				// x0*originalWidth/w at x0. For example, at 200 to 100 wide, x0=10 shows source
				// pixel 20.
				gr.drawImage(source, x0 - ((x0 * originalWidth) / w), 
				 y0 - ((y0 * originalHeight) / h), Graphics.TOP | Graphics.LEFT);
			}
		}
		// Returns an immutable copy of the drawn image.
		return Image.createImage(image);
	}
    
	
	/***************************************************************************
	  Paints <code>Item</code>.
     
	  @param gr <code>Graphics</code> object.
	 ***************************************************************************/
	public final void paint(final Graphics gr) {
		if (image != null) {
			gr.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	
	/***************************************************************************
	  Paints <code>Item</code> while it is focused.
     
	  @param gr <code>Graphics</code> object.
	 ***************************************************************************/
	public final void paintFocused(final Graphics gr) {
		if (image != null) {
			gr.drawImage(image, left, top,  Graphics.TOP | Graphics.LEFT);
		}
		// The focus frame uses color 75 and sits one pixel outside the image.
		gr.setColor(Colors.getColor(75));
		gr.drawRect(left - 1, top - 1, this.image.getWidth() + 1, this.image.getHeight() + 1);
	}
	
	
	/***************************************************************************
	  Width of the image.
	 ***************************************************************************/
	protected final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}
		
	
	/***************************************************************************
	  Returns always <i>true</i> cause this item is
	  selectable.
     
	  @return always <i>true</i>
	 ***************************************************************************/
	public final boolean isSelectable() {
		return true;
	}
	
	
	/***************************************************************************
	  Decodes the image on first use and scales it down to fit the screen,
	  then sets the horizontal position from the alignment.
	 ***************************************************************************/
	public final void layout(final int x, final int y, final int lineHeight, final int right) {
		if (image == null) {
			image = Image.createImage(imageData, 0, imageData.length);
			final int imageMaxHeight = MainCanvas.screenHeight - MainCanvas.headerBar.getHeight() -
			 MainCanvas.footerBar.getHeight();
			
			// Images are only shrunk; one that already fits keeps its size.
			if ((image.getHeight() > imageMaxHeight) || (image.getWidth() > MainCanvas.screenWidth)) {
				final int imageHeight, imageWidth;

				// Compares aspect ratios by cross-multiplying. For example, a 300x400 image with a
				// 176-wide screen and 200 rows available gives 60000 < 70400, so the height limits
				// it: 150x200.
				if ((imageMaxHeight * image.getWidth()) < (MainCanvas.screenWidth * image.getHeight())) {
					imageHeight = imageMaxHeight;
					imageWidth = (image.getWidth() * imageMaxHeight) / image.getHeight();
				} else {
					imageHeight = (image.getHeight() * MainCanvas.screenWidth) / image.getWidth();
					imageWidth = MainCanvas.screenWidth;
				}
				image = scaleImage(image, imageWidth, imageHeight);
			}
		}
		// Any other alignment value leaves left unchanged.
		switch (alignment) {
			case 0: // left
				left = 2;
				break;
			case 2: // right
				// Keeps a 2-pixel margin plus the scrollbar width from the right edge.
				left = MainCanvas.screenWidth - 2 - MainCanvas.scrollbarThumb.getWidth() -
				 image.getWidth();
				break;
			case 1: // center
				// Centers within the width left of the scrollbar.
				left = (MainCanvas.screenWidth - MainCanvas.scrollbarThumb.getWidth() - image.getWidth()) / 2;
				break;
		}
	}

}
