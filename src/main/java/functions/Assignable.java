package functions;

/** A function of one P that gives an R. */
public interface Assignable<P, R> {
}
