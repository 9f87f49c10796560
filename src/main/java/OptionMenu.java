import javax.microedition.lcdui.Graphics;

/**
 * Vertical list of TextItems with an optional title in items[0]. Public indices skip the title:
 * public index i is items[i + itemOffset], and cursor is always an items index.
 */
public class OptionMenu
{
	private TextItem[] items;
	private String[] labels; // option strings, or the text lines in text mode
	private String title;
	private int[][] optionLabels;
	private int[] selections;
	private int itemOffset;
	private int cursor;
	private int itemCount;
	private int spacing; // extra spacing between items, top and bottom
	
	private boolean laidOut = false;
	private boolean focused = true; // should listbox be focused?
	private boolean textMode = false; // are we showing a list of text lines?
	private boolean needsRedraw = true; // used with paging listboxes to determine when redraw occurs
	private boolean scrolling = false;

	public int style;
	public int originX; // left-most point, in pixels
	public int originY; // top-most point, in pixels
	public int width; // width of entire menu, in pixels
	public int height; // height of entire menu, in pixels
	public int pageSize; // number of items to show when paging on scrolling listboxes

	// style:
	// 0: menu with no title
	// 1: boxed window for scrolling item listings
	// 2: full-width items with a highlighted selection
	// 3: same as 1, but items use font 0
	public OptionMenu( String title, String[] items, int[] icons, int style, int anchor )
	{
		int font = 1;
		int bg = -1;
		int padX = 5;
		int padY = 5;
		int itemHeight = -1;
		boolean autoSize = true;
		this.style = style;
		this.title = title;
		spacing = 0;
		originX = 0;

		// Style 3 becomes style 1 here, so everything below only sees styles 0, 1 and 2.
		if( this.style == 3 )
		{
			// style 3 is style 1 with font 0
			font = 0;
			this.style = 1;
		}

		if( this.style == 2 )
		{
			bg = 0;
			spacing = 2;
			anchor = Graphics.BOTTOM + Graphics.HCENTER;
			itemHeight = GameAssets.getSpriteHeight( 0 ) * 2;
		}
		else if( this.style == 1 )
		{
			bg = -1;
			spacing = 2;
			anchor = Graphics.TOP + Graphics.HCENTER;
			padX = 2;
			padY = 2;
		}
		else
		{
			bg = -1;
			padX = 2;
			padY = 2;
		}

		// With null items the menu keeps no items, and paint draws nothing outside text mode.
		if( items == null )
			return;

		try
		{
			// Style 0 never shows a title, even when one is given.
			if( title != null && this.style != 0 )
			{
				itemOffset = 1;
				itemCount = items.length + 1;
				this.items = new TextItem[itemCount];

				if( this.style == 2 )
					this.items[0] = new TextItem( title, 2, -1, Graphics.VCENTER + Graphics.HCENTER, -1, -1, -1, itemHeight, true, padX, padY );
				else if( this.style == 1 )
					this.items[0] = new TextItem( title, 2, -1, anchor, -1, -1, -1, -1, true, 5, 2 );
				else
					this.items[0] = new TextItem( title, 1, -1, Graphics.TOP + Graphics.HCENTER, -1, -1, -1, itemHeight, true );
			}
			else
			{
				itemOffset = 0;
				itemCount = items.length;
				this.items = new TextItem[itemCount];
			}

			int maxHeight = 0;
			width = 0;
			height = 0;
			pageSize = 0;

			for( int c = 0; c < items.length; c++ )
			{
				// Item c goes to slot c + itemOffset, leaving slot 0 for the title.
				this.items[c + itemOffset] = new TextItem( items[c], font, bg, anchor, -1, -1, -1, itemHeight, autoSize, padX, padY );

				// set icons (if applicable; icons are assumed to have the same width and height)
				if( icons != null && c < icons.length && icons[c] >= 0 )
					this.items[c + itemOffset].setIcon( icons[c] );

				// update listbox bounds
				if( width < this.items[c + itemOffset].boxWidth )
					width = this.items[c + itemOffset].boxWidth;
				if( maxHeight < this.items[c + itemOffset].boxHeight )
					maxHeight = this.items[c + itemOffset].boxHeight + spacing + 0;
			}

			// Allocate extra space for scrollbar if this is a scrolling listbox
			if( this.style == 1 )
				width += 76;

			// if the listbox title is wider than any other item, use that width
			if( itemOffset > 0 && width < this.items[0].boxWidth )
				width = this.items[0].boxWidth;

			// this.items.length includes the title row. For example, 4 rows with maxHeight 22 and
			// spacing 2 give 4*22-2 = 86.
			height = this.items.length * maxHeight - spacing;
			if( this.style == 1 )
				height = height + 19 + (this.items[0].boxHeight - maxHeight);
			// Centers vertically in the top 305 rows of the 320-pixel screen; a height of 85 gives
			// originY 110.
			this.originY = (320 - 15 - height) / 2;
			// originX was zeroed above, so this is a plain horizontal centering; a width of 200
			// gives 20.
			this.originX += (240 - width) / 2;

			// Now that we've determined sizes, perform a layout of all elements
			layoutItems();
			// Layout must come first, because selectIndex sets style 2 highlights and repaints.
			selectIndex( 0 );
		}
		catch( Exception e ){}
	}

	/*
	 * Update the origin X coordinate of the listbox. This repositions all items
	 * relative to the new X coordinate.
	 */
	public void setOriginX( int x )
	{
		try
		{
			// Shifts every item by the same delta so their positions relative to each other are
			// kept.
			int deltaX = x - originX;
			for( int c = 0; c < itemCount; c++ )
				items[c].setBounds( items[c].left + deltaX, items[c].top, items[c].boxWidth, items[c].boxHeight );
			originX = x;
		}
		catch( Exception e ){}
	}

	/*
	 * Update the origin Y coordinate of the listbox. This repositions all items
	 * relative to the new Y coordinate.
	 */
	public void setOriginY( int y )
	{
		try
		{
			int deltaY = y - originY;
			for( int c = 0; c < itemCount; c++ )
				items[c].setBounds( items[c].left, items[c].top + deltaY, items[c].boxWidth, items[c].boxHeight );
			originY = y;
		}
		catch( Exception e ){}
	}

	public void setWidth( int width )
	{
		try
		{
			// Reset all item bounds
			for( int c = 0; c < itemCount; c++ )
			{
				// Autosized items may replace this width again inside wrapText.
				items[c].setBounds( items[c].left, items[c].top, width, items[c].boxHeight );
				items[c].wrapText();
			}

			this.width = width;
		}
		catch( Exception e ){}
	}

	public int getItemCount()
	{
		return itemCount - itemOffset;
	}

	/*
	 * Layout all of the items (with or without a title) vertically, with some
	 * spacing between the items.
	 */
	public void layoutItems()
	{
		try
		{
			int currentY = originY;
			// With a title, this becomes the first real item's height below, so every style 0/1
			// row gets that one height.
			int rowHeight = items[0].boxHeight + spacing;

			if( itemOffset > 0 && currentY < -5 )
				currentY += rowHeight;

			if( itemOffset > 0 )
				rowHeight = items[itemOffset].boxHeight + spacing;

			for( int c = 0; c < itemCount; c++ )
			{
				// Left -1 makes setBounds center the title horizontally.
				if( c == 0 && itemOffset > 0 )
				{
					// the title sits 5px lower, with a further 6px gap below it (as in paint())
					items[c].setBounds( -1, currentY + 5, items[c].boxWidth, items[c].boxHeight - spacing );
					currentY += 5;
					currentY += 6;
				}
				else if( style == 0 || style == 1 )
					items[c].setBounds( -1, currentY + 0, items[c].boxWidth, rowHeight - spacing );
				else
					items[c].setBounds( originX, currentY + 0, width, rowHeight - spacing );

				currentY += items[c].boxHeight + spacing;
			}
		}
		catch( Exception e ){}
	}

	/*
	 * Create a simple piece of scrollable text content within a listbox.
	 */
	public void setContent( String title, String[] content )
	{
		if( content == null )
			return;

		try
		{
			originX = 17;
			originY = 12;
			width = 199;
			// The text area is 199 by 281 pixels.
			height = 305 - 15 - 9;

			// Returns the wrapped lines and one flag per line; paint centers any line whose flag
			// is non-zero.
			Object[] wrapped = GameAssets.wrapTaggedText( -3, content, width );

			// Items then holds at most the title, so text-mode paint draws nothing else from it.
			items = null;
			optionLabels = null;
			focused = true;
			textMode = true;

			if( title != null )
			{
				items = new TextItem[]{ new TextItem( title, 2, -1, Graphics.VCENTER + Graphics.HCENTER, -1, -1, -1, -1, true, 5, 5 ) };
				items[0].top = 5;
				// The text starts 5px below the title, and the area shrinks by all of originY. A
				// title bottom of 30 gives originY 35 and height 246.
				originY = items[0].getBottom() + 5;
				height -= originY;
			}

			labels = (String[])wrapped[0];
			selections = (int[])wrapped[1];
			itemCount = labels.length;

			// When every line fits, the box is unfocused: moveSelection ignores input and no
			// scrollbar is drawn.
			if( height > (GameAssets.getFontHeight( -3 ) + 3) * itemCount )
				focused = false;

			cursor = 0;
			itemOffset = 0;
		}
		catch( Exception e ){}
	}

	/*
	 * Select the item corresponding to the given index. If a title for this listbox exists
	 * (style > 0), then remember that the 0th item is not actually selectable, in effect, so
	 * +1 its index.
	 */
	public void selectIndex( int index )
	{
		try
		{
			// The index is public and excludes the title; out-of-range values are ignored.
			if( index < 0 || index >= itemCount - itemOffset )
				return;

			cursor = itemOffset + index;

			// In text mode the cursor is the first visible line, so there are no item highlights
			// to update.
			if( textMode )
				return;

			if( style == 2 )
			{
				for( int c = itemOffset; c < itemCount; c++ )
				{
					if( c == cursor )
						items[c].setBackground( 9 );
					else
						items[c].setBackground( 0 );
				}
			}

			needsRedraw = true;
			// A null Graphics only re-runs the paging layout of a scrolling listbox, without
			// drawing.
			paint( null );
		}
		catch( Exception e ){}
	}

	public int getSelectedIndex()
	{
		return cursor - itemOffset;
	}

	/*
	 * Advance the cursor accordingly, wrapping around ends of listbox. If a title for this listbox
	 * exists (style > 0), then remember that the 0th item is not actually selectable, in effect, so
	 * wrap to <1st,last> rather than <0th,last>.
	 */
	public void moveSelection( int distance )
	{
		try
		{
			if( !focused && !scrolling )
				return;

			if( textMode )
			{
				int rowHeight = GameAssets.getFontHeight( -3 ) + 3;

				// Scrolling stops once the last line is visible. With 40 lines, height 246 and
				// 13px rows (18 visible), the cursor stops at 22.
				if( distance > 0 && cursor >= itemCount - this.height / rowHeight ||
						distance < 0 && cursor <= 0 )
					return;
			}

			// An unfocused scrolling listbox moves a page at a time, clamped to [1, itemCount -
			// pageSize].
			if( scrolling && !focused )
			{
				// special case for scrollable-without-cursor listboxes
				if( distance > 0 )
					distance = pageSize;
				else if( distance < 0 )
					distance = -pageSize;

				cursor += distance;
				if( cursor < 1 )
					cursor = 1;
				if( cursor > itemCount - pageSize )
					cursor = itemCount - pageSize;
			}
			else
			{
				// all other listboxes
				cursor += distance;
				// Wraps past either end onto the other selectable end. For itemCount 5 with a
				// title, cursor 4+1 becomes 1. This holds only while |distance| is below the item
				// count.
				if( distance > 0 && cursor > itemCount - 1 )
					cursor = cursor - itemCount + itemOffset;
				if( distance < 0 && cursor < itemOffset )
					cursor = cursor + itemCount - itemOffset;

				selectIndex( cursor - itemOffset );
			}

			needsRedraw = true;
		}
		catch( Exception e ){}
	}

	public void setSelectedOption( int index, int optionIndex )
	{
		try
		{
			if( textMode )
				return;
			index += itemOffset;
			if( index < itemOffset || index >= itemCount ||
					optionLabels == null || optionLabels[index] == null ||
					optionIndex < 0 || optionIndex >= optionLabels[index].length )
				return;
			selections[index] = optionIndex;
			// labels is a shared pool; optionLabels[index] holds positions in it, and
			// selections[index] picks one of them.
			items[index].setText( labels[optionLabels[index][selections[index]]] );
		}
		catch( Exception e ){}
	}

	/*
	 * Get the selected option of the given item. If a title for this listbox exists
	 * (style > 0), then remember that the 0th item is not actually selectable, in effect,
	 * so the index is offset past it.
	 */
	public int getSelectedOption( int index )
	{
		if( textMode )
			return 0;
		index += itemOffset;
		if( optionLabels != null && index >= 0 && index < optionLabels.length && optionLabels[index] != null )
			return selections[index];
		return 0;
	}

	/*
	 * Cycle through the options of the current item.
	 */
	public void cycleOption( int distance )
	{
		try
		{
			// A null optionLabels entry means that item has no options to cycle.
			if( optionLabels == null || optionLabels[cursor] == null || !focused || textMode )
				return;

			// Wraps around. With 3 options, selection 2+1 becomes 0 and 0-1 becomes 2.
			selections[cursor] += distance;

			if( distance > 0 && selections[cursor] > optionLabels[cursor].length - 1 )
				selections[cursor] = selections[cursor] - optionLabels[cursor].length;

			if( distance < 0 && selections[cursor] < 0 )
				selections[cursor] = selections[cursor] + optionLabels[cursor].length;

			items[cursor].setText( labels[optionLabels[cursor][selections[cursor]]] );
		}
		catch( Exception e ){}
	}

	/*
	 * Add a set of options to a particular item. Choose the option index to be *selected* by default.
	 */
	public void setOptions( int index, String[] values, int selectedIndex )
	{
		try
		{
			if( textMode )
				return;

			index += itemOffset;
			if( index < itemOffset || index > itemCount - 1 || values == null )
				return;
			// An out-of-range default falls back to the first option.
			if( selectedIndex < 0 || selectedIndex >= values.length )
				selectedIndex = 0;

			int stringCount = 0;
			// The per-item arrays are created on the first call and sized to itemCount.
			if( selections == null )
			{
				selections = new int[itemCount];
				optionLabels = new int[itemCount][];
				labels = new String[values.length];
			}
			else
			{
				// Later calls append to labels without moving earlier strings, so indices already
				// stored stay valid. For example, 3 values and then 2 values fill positions 0-2
				// and then 3-4.
				stringCount = labels.length;
				String[] oldLabels = labels;
				labels = new String[stringCount + values.length];
				System.arraycopy( oldLabels, 0, labels, 0, stringCount );
			}

			System.arraycopy( values, 0, labels, stringCount, values.length );

			optionLabels[index] = new int[values.length];
			for( int c = 0; c < values.length; c++ )
				optionLabels[index][c] = stringCount++;

			selections[index] = selectedIndex;
			items[index].setText( labels[optionLabels[index][selections[index]]] );
		}
		catch( Exception e ){}
	}

	public void setFocused( boolean focus )
	{
		if( textMode )
			return;

		// Style 2 marks focus only through the cursor item's background.
		if( style == 2 )
		{
			if( focus )
				items[cursor].setBackground( 3 );
			else
				items[cursor].setBackground( 2 );
		}
		else if( style == 1 )
		{
			// resize this item when focused/unfocused
			if( focus && !focused )
			{
				setOriginX( originX - 26 );
				setWidth( width + 52 );
				layoutItems();
			}
			else if( !focus && focused )
			{
				setOriginX( originX + 26 );
				setWidth( width - 52 );
				layoutItems();
			}
			// layoutItems places every row, so a paging listbox must lay out its page again
			needsRedraw = true;
		}

		focused = focus;
	}

	public boolean isTextMode()
	{
		return textMode;
	}

	public void paint( Graphics g )
	{
		try
		{
			int pos = 0, milliTime = 0;
			int startIndex = 0, itemsHigh = 0, heightOfItems = 0;
			if( textMode )
			{
				if( g == null )
					return;

				g.setColor( 0 );
				g.fillRect( 0, 0, 240, 320 );
				GameAssets.drawBox( g, 9, 0, 0, 240, 320 - 15 );
				if( items != null )
					items[0].paint( g );
				GameAssets.drawBox( g, 6, originX - 2, originY - 2, width + 4, height + 4 );

				int lineIndex = cursor;
				int rowHeight = GameAssets.getFontHeight( -3 ) + 3;
				int textHeight = GameAssets.getFontHeight( -3 );

				g.setColor( 0 );
				// Clips to the text area so a partial last row can't draw over the frame; the
				// full-screen clip is restored after the loop.
				g.setClip( 0, originY, 240, height );

				// Draws rows from the cursor line until the next row would cross the bottom edge
				// or the lines run out.
				for( int c = originY; c <= originY + height - textHeight; c += rowHeight )
				{
					if( selections != null && selections[lineIndex] != 0 )
						GameAssets.drawText( g, -3, labels[lineIndex++], originX + width / 2 + 2, c, Graphics.HCENTER + Graphics.TOP );
					else
						GameAssets.drawText( g, -3, labels[lineIndex++], originX + 1, c, Graphics.LEFT + Graphics.TOP );
					if( lineIndex >= itemCount )
						break;
				}

				g.setClip( 0, 0, 240, 320 );

				if( focused )
				{
					// draw the little vertical scrollbar
					pos = 100 * cursor / (itemCount - height / (GameAssets.getFontHeight( -3 ) + 3));
					GameAssets.drawScrollbar( g, 227, originY, height, pos );
				}

				return;
			}

			if( items == null )
				return;

			int rowHeight = items[0].boxHeight + spacing;

			// A negative origin is clamped so the list never starts above the screen.
			if( originY < 0 )
				originY = 0;

			int currentY = originY;

			if( itemOffset > 0 )
				currentY += 5;

			// lay out only the visible page of a scrolling listbox
			if( style == 1 && (scrolling || this.height > 305) && needsRedraw )
			{
				needsRedraw = false;
				scrolling = true;

				if( itemOffset > 0 )
					rowHeight = items[1].boxHeight + spacing + 0;
				// Counts rows that fit below the title and frame, minus one. With a 20px title and
				// 22px rows: (305-20-24)/22 = 11, so 10.
				pageSize = ((305 - items[0].boxHeight - 20 - 4) / rowHeight) - 1;

				startIndex = itemOffset;
				itemsHigh = pageSize;
				// When focused, the window starts scrolling once the cursor passes the first page,
				// keeping the cursor on its last row. When unfocused, the window starts at the
				// cursor.
				if( focused )
				{
					if( cursor - itemOffset >= itemsHigh )
						startIndex = cursor - itemsHigh + 1;
				}
				else
					startIndex = cursor;

				heightOfItems = 0;
				if( itemOffset > 0 )
				{
					items[0].setBounds( items[0].left, currentY, items[0].boxWidth, items[0].boxHeight );
					currentY += items[0].boxHeight + spacing;
					currentY += 5;

					// extra gap below the title, as in layoutItems()
					currentY += 6;
				}
				for( int c = itemOffset; c < itemCount; c++ )
				{
					if( c >= startIndex && c < startIndex + itemsHigh )
					{
						items[c].setVisible( true );
						items[c].setBounds( -1, currentY + 0, items[c].boxWidth, items[c].boxHeight );
						currentY += rowHeight + spacing;
						heightOfItems += rowHeight + spacing;
					}
					else
						items[c].setVisible( false );
				}

				// re-center the listbox vertically
				this.height = heightOfItems + items[0].boxHeight + 20 + 4;
				setOriginY( (305 - this.height) / 2 );

				laidOut = true;
			}

			if( g != null )
			{
				if( laidOut )
				{
					// draw the windows
					if( style == 1 )
					{
						GameAssets.drawBox( g, 9, originX, originY, width, this.height );
						GameAssets.drawBox( g, 6, originX + 10, originY + 10 + items[0].boxHeight, width - 20, this.height - 15 - 2 - items[0].boxHeight );
					}

					int scrollbarX = 240 - originX / 2;

					if( !focused && style == 1 )
					{
						// When unfocused, the position is measured against the last possible page
						// start rather than the last item.
						pos = 100 * (cursor - itemOffset) / (itemCount - pageSize - itemOffset);
						GameAssets.drawScrollbar( g, scrollbarX, originY, this.height, pos );
					}
					else
					{
						pos = 100 * (cursor - itemOffset) / (itemCount - itemOffset - 1);
						GameAssets.drawScrollbar( g, scrollbarX, originY, this.height, pos );
					}
				}
				else if( style == 1 )
				{
					GameAssets.drawBox( g, 9, originX, originY, width, this.height );
					GameAssets.drawBox( g, 6, originX + 10, originY + 10 + items[0].boxHeight, width - 20, this.height - 15 - 2 - items[0].boxHeight );
				}

				for( int c = 0; c < itemCount; c++ )
				{
					items[c].paint( g );

					if( style == 1 && c >= itemOffset && items[c].visible )
					{
						g.setColor( 0xCACACA );

						// draw any separators between items (for style=1 list boxes)
						if( c < itemCount - 1 && items[c + 1].visible )
							g.drawLine( originX + 10 + 2, items[c].top + items[c].boxHeight, originX + width - 10 - 2, items[c].top + items[c].boxHeight );
					}
				}

				// draw cursor image (for styles that support it)
				if( (style == 0 || style == 1) && focused  )
				{
					// The cursor sprite alternates between 24 and 25 every 125ms.
					milliTime = (int)(System.currentTimeMillis() % 250);
					if( milliTime <= 125 )
						GameAssets.drawSprite( g, 24, items[cursor].left - 5 - GameAssets.getSpriteWidth( 24 ) + 0, items[cursor].top - 1 );
					else
						GameAssets.drawSprite( g, 25, items[cursor].left - 5 - GameAssets.getSpriteWidth( 25 ) + 0, items[cursor].top - 1 );
				}
			}
		}
		catch( Exception e ){}
	}
}
