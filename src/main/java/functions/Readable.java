package functions;

/** A function of no argument that gives an R. */
public interface Readable<R> {
}
