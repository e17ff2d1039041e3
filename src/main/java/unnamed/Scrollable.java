package unnamed;

/** A canvas with a scroll bar. */
public interface Scrollable {
	boolean isScrollable();

	void dragScrollbar(int y, int grabOffset);

	int getScrollRange();

	int getVisibleCount();

	int getScrollOffset();

	void scrollPrev();

	void scrollNext();
}
