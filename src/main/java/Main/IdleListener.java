package Main;

/**
 * Implemented by objects that receive onIdle with a busy flag.
 */
public interface IdleListener
{
	public abstract void onIdle (boolean busy);
}
