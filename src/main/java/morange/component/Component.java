package morange.component;

/**
 * UI parts that take text and are activated, repainted and deactivated.
 */
public interface Component
{

	public abstract void setText(String s);

	public abstract void activate();

	public abstract void repaint2();

	public abstract void deactivate();
}
