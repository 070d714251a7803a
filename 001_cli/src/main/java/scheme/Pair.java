/*
 * Mutable two-field cell that the interpreter chains into lists and dotted pairs.
 */
package scheme;

/** A list cell. */
public final class Pair extends Value {

	public Object car, cdr;

	public Pair(Object car, Object cdr) {
		this.car = car;
		this.cdr = cdr;
	}
}
