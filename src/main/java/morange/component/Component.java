package morange.component;

/**
 * UI parts that take the user name, are built once per user, and are activated and deactivated.
 */
public interface Component
{

	public abstract void setText(String s);

	public abstract void activate();

	public abstract void buildOfflineContents();

	public abstract void deactivate();
}
