/*
 * Draws a titled, fixed-size list of strings with one highlighted row and moves that highlight on
 * key input. Callers fill rows with setItem, call move on input, then paint; move keeps the old
 * selection in previous so that a paint with redraw false repaints only the rows that changed.
 */
package Galnorex;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ListMenu
{
	String[] items;
	int itemCount;

	int selected;
	int previous;

	String title;
	Image icon;

	static Font itemFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
	static Font titleFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );


	ListMenu( String title, int itemCount ) {
		this.title = title;
		this.itemCount = itemCount;
		this.items = new String[ this.itemCount ];
		this.selected = 0;
		this.previous = 0;
	}

	/**
	 * Indices outside 0 to itemCount-1 are ignored.
	 */
	void setItem( int index, String text ) {
		if( index < 0 || index >= this.itemCount ) {
			return;
		}

		this.items[ index ] = text;
	}


	void paint( Graphics g, int width, int height, boolean redraw ) {
		int top = 0;
		int bottom = this.itemCount;

		final int PAD = 8;
		final int TITLE_SPACE = 2;
		final int LINE_SPACE = 0;
		final Font f = itemFont;
		final Font f2 = titleFont;
		// Row i starts at PAD + fontHeight*(i+1), leaving slot 0 for the title; with a 12-pixel
		// font, fontHeight is 14 and row 2 starts at 8 + 14*3 = 50.
		final int fontHeight = f.getHeight() + 2;

		g.setColor( 255, 255, 255 );

		if( redraw ) {
			g.fillRect( 0, 0, width, height );

			g.setColor( 168, 168, 0 );
			g.fillRect( 0, 0, width, PAD + fontHeight + TITLE_SPACE - 3 );


			g.setColor( 0, 0, 0 );
			g.setFont( f2 );
			g.drawString( this.title, width >> 1, 2, Graphics.TOP | Graphics.HCENTER );

			g.drawLine( 0, PAD + fontHeight + TITLE_SPACE - 3,
				    width - 1, PAD + fontHeight + TITLE_SPACE - 3 );
		}
		else {
			// Covers the old and new rows, widened by one: previous 3 and selected 4 give rows 2
			// to 4.
			top = Math.min( this.previous, this.selected );
			bottom = Math.max( this.previous, this.selected ) + 1;
			if( this.previous < this.selected && top > 0 ) {
				top--;
			}
			if( this.previous > this.selected && bottom < this.itemCount ) {
				bottom++;
			}

			g.fillRect( 0, PAD + ( fontHeight + LINE_SPACE ) * ( top + 1 ), width,
				   ( 1 + Math.abs(this.previous - this.selected ) )* fontHeight );
		}

		g.setFont( f );

		for( int i = top; i < bottom; ++i ) {
			g.setColor( 0, 0, 0 );
			if( i == this.selected ) {
				g.setColor( 0, 32, 255 );
				g.fillRect( 0, PAD + ( fontHeight + LINE_SPACE )* ( i + 1 ), width - 1, fontHeight );
				g.setColor( 255, 255, 255 );
			}

			g.drawString( this.items[ i ], 0, PAD + 1 + ( fontHeight + LINE_SPACE )* ( i + 1 ), Graphics.TOP | Graphics.LEFT );
		}

	}

	/**
	 * -1 or '2' moves up and -2 or '8' moves down, stopping at the first and last rows.
	 */
	void move( int direction ) {
		this.previous = this.selected;

		if( (direction==-1 || direction == '2' ) && this.selected > 0 )
			this.selected--;

		if( (direction==-2 || direction == '8') && this.selected < this.itemCount - 1 )
			this.selected++;
	}
}
