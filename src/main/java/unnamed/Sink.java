package unnamed;

/** Marks an item that collects the chunks of a record into one payload (PayloadReader). */
public interface Sink {
}
