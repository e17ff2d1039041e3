package Main;

/**
 * Implemented by objects that receive onExit, which takes no arguments.
 */
public interface ExitListener
{
	public abstract void onExit();
}
