package core;

/** The result type of a call that returns nothing. */
public final class Unit {
}
