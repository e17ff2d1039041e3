package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An empty cell of a chat row. A cell followed by an item gives that item its column width; a
 * cell followed by another cell is blank space. A row runs from its first cell to the cell
 * marked as row end and is laid out on one line (inline).
 */
public final class LayoutCell extends QueueEntry {

	/** Set when rows before it were removed; cleared by the next layout. */
	public boolean shifted;

	private boolean rowEnd;

	public LayoutCell(PageView page) {
		super(page);
	}

	public final LayoutCell setWidth(int cellWidth) {
		width=Math.max(0, cellWidth);
		return this;
	}

	public final LayoutCell setRowEnd(boolean end) {
		rowEnd=end;
		return this;
	}

	public final boolean isRowEnd() {
		return rowEnd;
	}

	/**
	 * The first cell of a row carries the row's marker as payload. Once the row is complete (its
	 * end cell added), that cell lays the row out on one line: the other items continue the line,
	 * each item as wide as the cell before it.
	 */
	public final int layout(int w) {
		shifted=false;
		height=0;
		Vector items=page==null? null : page.items;
		int index=items==null || getPayload()==null? -1 : items.indexOf(this);
		if(index<0) {
			return 0;
		}
		int end=index+1;
		while(end<items.size() && !(items.elementAt(end) instanceof LayoutCell && ((LayoutCell)items.elementAt(end)).rowEnd)) {
			end++;
		}
		if(end==items.size()) {
			return 0;
		}
		inline=false;
		int column=width;
		for(int i=index+1; i<=end; i++) {
			QueueEntry item=(QueueEntry)items.elementAt(i);
			item.inline=true;
			if(item instanceof LayoutCell) {
				column=item.width;
			} else {
				item.width=column;
			}
		}
		return 0;
	}

	public final void paint(Graphics g, int x, int y, int w, boolean focused) {
	}
}
