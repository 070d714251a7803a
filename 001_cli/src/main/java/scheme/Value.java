package scheme;

import java.util.Arrays;

/**
 * Base of the interpreter's own values, and the rules that all values follow. Other values are
 * plain Java objects: symbols are interned Strings, strings char[], numbers Long, booleans Boolean.
 */
public abstract class Value {

	/** The empty list. */
	public static final Value NIL = new Value() {
	};

	/** Only #f is false. */
	static boolean isTrue(Object x) {
		return x != Boolean.FALSE;
	}

	/** equal?: strings and lists by content, other values by equals. */
	static boolean equal(Object a, Object b) {
		if (a instanceof char[] s && b instanceof char[] t)
			return Arrays.equals(s, t);
		if (a instanceof Pair p && b instanceof Pair q)
			return equal(p.car, q.car) && equal(p.cdr, q.cdr);
		return a.equals(b);
	}

	/** The text that display prints. */
	static String show(Object x) {
		StringBuilder sb = new StringBuilder();
		print(x, sb);
		return sb.toString();
	}

	private static void print(Object x, StringBuilder sb) {
		if (x instanceof char[] s) {
			sb.append(s);
		} else if (x instanceof Boolean b) {
			sb.append(b ? "#t" : "#f");
		} else if (x == NIL) {
			sb.append("()");
		} else if (x instanceof Pair p) {
			sb.append('(');
			Object o = p;
			for (; o instanceof Pair q; o = q.cdr) {
				if (q != p)
					sb.append(' ');
				print(q.car, sb);
			}
			if (o != NIL) {
				sb.append(" . ");
				print(o, sb);
			}
			sb.append(')');
		} else {
			sb.append(x);
		}
	}
}
