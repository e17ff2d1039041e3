package unnamed;

/** Receives the keys a KeyTranslator passes on. */
public interface KeyHandler {
}
