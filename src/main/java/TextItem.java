import javax.microedition.lcdui.Graphics;

/**
 * Padded text box with wrapped lines and an optional icon on its left. Negative left, top or width
 * values make setBounds center the box, or fill the width, on the 240x320 screen.
 */
public class TextItem
{
	private String[] lines = null; // text wrapped horizontally to fit in available space
	private int font;
	private int background; // background color/image index
	private int align;
	private boolean autoSize;

	private int iconIndex = -1;
	private int iconWidth = 0;
	private int iconHeight = 0;
	private int padX;
	private int padY;
	private int textX;
	private int textY;

	public boolean visible = true;
	public int left, top; // upper-left corner coordinates
	public int boxWidth, boxHeight; // size of text box

	public TextItem( String text )
	{
		padX = 5;
		padY = 5;
		init( text, 1, 0, Graphics.TOP + Graphics.HCENTER, -1, -1, -1, -1, true );
	}

	public TextItem( String text, int font, int background, int align, int x, int y, int width, int height, boolean autoSize, int padX, int padY )
	{
		this.padX = padX; // added padding to inside of text box
		this.padY = padY; // added padding to inside of text box
		init( text, font, background, align, x, y, width, height, autoSize );
	}

	public TextItem( String text, int font, int background, int align, int x, int y, int width, int height, boolean autoSize )
	{
		padX = 2;
		padY = 2;
		init( text, font, background, align, x, y, width, height, autoSize );
	}

	private void init( String text, int font, int background, int align, int x, int y, int width, int height, boolean autoSize )
	{
		this.font = font;
		this.background = background;
		this.align = align;
		this.autoSize = autoSize;
		int textWidth;

		// Null text gives a centered 10x10 box with no lines.
		if( text == null )
		{
			setBounds( -1, -1, 10, 10 );
			return;
		}

		try
		{
			setBounds( x, y, width, height );
			textWidth = GameAssets.stringWidth( font, text ) + padX * 2; // we don't want our text to overlap with the rectangle borders

			// perform wrapping
			if( textWidth > boxWidth )
			{
				// object's longer than 1 physical line...will have to wrap some of it
				lines = (String[])GameAssets.wrapTaggedLine( font, text, boxWidth - padX * 2 + 0 )[0];
				textWidth = 0;

				// figure out how wide the text actually displays on the screen
				for( int c = 0; c < lines.length; c++ )
					if( GameAssets.stringWidth( font, lines[c] ) > textWidth )
						textWidth = GameAssets.stringWidth( font, lines[c] );
			}
			else
			{
				// the string is already equal to or smaller than the given
				// box area, so we don't bother wrapping and set our own dims later
				// according to the text.
				lines = new String[]{ text };
				textWidth -= padX * 2;
			}

			if( autoSize )
			{
				// An autosized box shrinks to its widest line plus padding on both sides.
				width = textWidth + padX * 2;

				// pad to get an even number if we're center/right aligning
				if( (240 - width) % 2 != 0 )
					++width;

				// Each line takes font height + 1 pixels, minus the trailing gap. Two lines of a
				// 10px font with padY 2 give 2*11-1+4 = 25.
				setBounds( -1, -1, width, lines.length * (GameAssets.getFontHeight( font ) + 1) - 1 + padY * 2 );
			}
		}
		catch( Exception e ){}
	}

	public void setBounds( int left, int top, int width, int height )
	{
		int lineCount = 1; // one line, by default (unwrapped text)
		this.left = left;
		this.top = top;
		boxWidth = width;
		boxHeight = height;
		if( lines != null )
			lineCount = lines.length;

		// Widths outside 0..240 become the full screen width, and a negative height becomes the
		// full screen height.
		if( boxWidth < 0 || boxWidth > 240 )
			boxWidth = 240;
		if( boxHeight < 0 )
			boxHeight = 320;
		// The check uses the parameters, so a negative value means "center" even though the fields
		// were already assigned.
		if( left < 0 )
			this.left = (240 - boxWidth) / 2;
		if( top < 0 )
			this.top = (320 - boxHeight) / 2;

		// textX/Y is the upper-left edge of the inner textual
		// area of the box. The text starts this far from the edge
		textX = padX;
		textY = padY;

		// font 1 is drawn 2 pixels higher
		if( font == 1 )
			textY -= 2;

		// we allow for padY/2 pixels of the main rectangle to be free at
		// top/bottom
		if( background == 0 || background == 1 )
			textY += padY / 2;

		// adjust position according to alignment
		if( (align & Graphics.HCENTER) != 0 )
			textX = boxWidth / 2;
		else if( (align & Graphics.RIGHT) != 0 )
			textX = boxWidth - padX;
		// VCENTER and BOTTOM replace the padding-based textY set above. With VCENTER, one line in
		// a 30px box gives 15.
		if( (align & Graphics.VCENTER) != 0 )
			textY = (boxHeight - (lineCount - 1) * (GameAssets.getFontHeight( font ) + 1)) / 2;
		else if( (align & Graphics.BOTTOM) != 0 )
			textY = boxHeight - padY - (lineCount - 1) * (GameAssets.getFontHeight( font ) + 1);
	}

	/*
	 * Set this TextItem's icon
	 */
	public void setIcon( int iconIndex )
	{
		if( iconIndex < 0 || iconIndex >= 456 )
			return;
		this.iconIndex = iconIndex;
		// Icons are treated as square, so both dimensions come from the sprite height.
		iconWidth = GameAssets.getSpriteHeight( iconIndex ); // same values for width + height
		iconHeight = GameAssets.getSpriteHeight( iconIndex ); // same values for width + height
	}

	/*
	 * Allow this TextItem to re-wrap its (potentially changed) text and re-obtain new dimensions.
	 */
	public void wrapText()
	{
		// Needs non-null lines; items built from null text have none. The current lines are
		// rejoined with single spaces and then rewrapped at the current width less any icon.
		String str = "";
		int len = -1, textWidth = 0;
		int outerWidth, innerWidth;

		len = lines.length;
		for( int c = 0; c < len; c++ )
		{
			str += lines[c];
			if( c < len - 1 )
				str += " ";
		}

		textWidth = GameAssets.stringWidth( font, str ) + padX * 2; // we don't want our text to overlap with the rectangle borders

		// subtract any icons we happened to draw from the available space
		if( iconIndex > -1 )
			outerWidth = boxWidth - (0 + iconWidth);
		else
			outerWidth = boxWidth;

		// width left for the text itself, inside the padding
		innerWidth = outerWidth - padX * 2;

		// perform wrapping
		if( textWidth > outerWidth )
		{
			// object's longer than 1 physical line...will have to wrap some of it
			lines = (GameAssets.wrapText( font, str, innerWidth ));
			textWidth = 0;

			// figure out how wide the text actually displays on the screen
			for( int c = 0; c < lines.length; c++ )
				if( GameAssets.stringWidth( font, lines[c] ) > textWidth )
					textWidth = GameAssets.stringWidth( font, lines[c] );
		}
		else
		{
			// the string is already equal to or smaller than the given
			// box area, so we don't bother wrapping and set our own dims later
			// according to the text.
			lines = new String[]{ str };
			textWidth -= padX * 2;
		}

		// make sure we re-calculate the total height
		if( len != lines.length )
			boxHeight = lines.length * (GameAssets.getFontHeight( font ) + 1) - 1 + padY * 2;

		// An autosized item is also recentered, because setBounds gets -1 for left and top.
		if( autoSize )
			setBounds( -1, -1, textWidth + padX * 2, lines.length * (GameAssets.getFontHeight( font ) + 1) - 1 + padY * 2 );
	}

	/*
	 * Get the lowest point of this item.
	 */
	public int getBottom()
	{
		if( lines == null )
			return top + textY;
		return top + textY + lines.length * (GameAssets.getFontHeight( font ) + 1);
	}

	/*
	 * Set this TextItem's text.
	 */
	public void setText( String text )
	{
		// The new text stays one unwrapped line, and the box size is left as is until wrapText
		// runs.
		lines = new String[]{ text };
	}

	/*
	 * Set the item's background image.
	 */
	public void setBackground( int bg )
	{
		background = bg;
	}

	/*
	 * Show or hide this TextItem.
	 */
	public void setVisible( boolean vis )
	{
		visible = vis;
	}

	/*
	 * Paint this TextItem on-screen.
	 */
	public void paint( Graphics g )
	{
		try
		{
			int outerWidth = this.boxWidth;

			if( !visible )
				return;

			// Left-most point on screen where the remaining parts of the
			// text box (rectangle/icons/text/etc.) are allowed to show up.
			int outerLeft = left;

			// draw this TextItem's icon, if one exists
			if( iconIndex > -1 )
			{
				// The icon occupies a strip on the left, and the box and text are drawn to its
				// right.
				outerLeft += 0 + iconWidth;
				outerWidth -= 0 + iconWidth;
				GameAssets.drawSprite( g, iconIndex, left + 0, top + (boxHeight - iconHeight) / 2  );
			}

			GameAssets.drawBox( g, background, outerLeft, top, outerWidth, boxHeight );

			// draw the text lines, if any
			if( lines != null )
			{
				// print each line of text
				if( lines.length == 1 )
					GameAssets.drawText( g, font, lines[0], outerLeft + textX, top + textY, align );
				else
					for( int c = 0; c < lines.length; c++ )
						GameAssets.drawText( g, font, lines[c], outerLeft + textX, top + textY + c * (GameAssets.getFontHeight( font ) + 1), align );
			}
		}
		catch( Exception e ){}
	}
}
