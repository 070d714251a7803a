/*
 * Reads Scheme source one character at a time into forms built from Pair, interned String symbols,
 * Long, char[] strings and Boolean, then evaluates each form against one global environment that
 * the constructor fills with Java builtins. evalFile alternates read and eval and records the file
 * being run in current, so load resolves relative paths against the loading file's folder and the
 * outer file is restored afterwards. eval rebinds x and env inside a loop, instead of recursing,
 * for if, begin, when, unless, the last operand of and/or, cond, let and closure calls. call is
 * the non-tail entry used by builtins such as map and apply, and it wraps any exception from a
 * builtin other than SchemeError in a SchemeError. Environments are chains of HashMap frames, and
 * a closure keeps the frame it was created in.
 */
package scheme;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A small Scheme interpreter: the special forms and builtins that the grouper's scripts use.
 * Tail calls of closures run in a loop, so a named let can walk long lists.
 */
public class Scheme {

	/** An error raised by a script or by the interpreter. */
	public static class SchemeError extends RuntimeException {
		private static final long serialVersionUID = 1L;

		SchemeError(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/** A procedure written in Java. */
	interface Builtin {
		/**
		 * Receives the already evaluated arguments in call order; call turns any exception it
		 * throws into a SchemeError.
		 */
		Object apply(Object[] args) throws Exception;
	}

	/** A procedure written in Scheme. */
	private static final class Closure extends Value {
		/**
		 * params is a proper list of symbols, a dotted list whose tail symbol collects the
		 * remaining arguments, or a lone symbol that takes all of them; body is the list of forms
		 * run in the new frame.
		 */
		final Object params, body;
		final Env env;

		Closure(Object params, Object body, Env env) {
			this.params = params;
			this.body = body;
			this.env = env;
		}

		/**
		 * Binds positionally in a child of the captured frame: params (a . r) with args [1, 2, 3]
		 * gives a=1 and r=(2 3), and params () with one argument throws "too many arguments".
		 */
		Env bind(Object[] args) {
			Env frame = new Env(env);
			Object p = params;
			int i = 0;
			for (; p instanceof Pair pair; p = pair.cdr, i++) {
				if (i >= args.length)
					throw error("too few arguments", null);
				// Every parameter must be a symbol; any other datum fails this cast.
				frame.vars.put((String) pair.car, args[i]);
			}
			if (p instanceof String rest)
				frame.vars.put(rest, list(Arrays.copyOfRange(args, i, args.length)));
			else if (i < args.length)
				throw error("too many arguments", null);
			return frame;
		}
	}

	/**
	 * One scope; lookups walk parent links outward to the global frame, whose parent is null.
	 */
	private static final class Env {
		final Map<String, Object> vars = new HashMap<>();
		final Env parent;

		Env(Env parent) {
			this.parent = parent;
		}

		/**
		 * Returns the frame instead of the value, so set! can overwrite the binding where it lives
		 * rather than shadow it in an inner frame.
		 */
		Env find(String name) {
			for (Env e = this; e != null; e = e.parent)
				if (e.vars.containsKey(name))
					return e;
			throw error("unbound variable: " + name, null);
		}
	}

	/**
	 * Fresh object used as the end-of-input marker; no datum the reader builds is this instance.
	 */
	private static final Object EOF = new Object();

	/**
	 * Shared by every evalFile on this instance: builtins, bind and top-level define all write
	 * here, so later files see earlier definitions.
	 */
	private final Env global = new Env(null);
	/**
	 * Created once so successive read-line calls share one buffer; a BufferedReader made per call
	 * could read ahead and lose lines.
	 */
	private final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
	/**
	 * Starts as the absolute working folder, so a load before any evalFile resolves against its
	 * parent, the working directory.
	 */
	private File current = new File(".").getAbsoluteFile();

	public Scheme() {
		// Arithmetic and comparisons use the first two arguments and accept only Long; overflow
		// wraps as Java long arithmetic does.
		def("+", a -> num(a[0]) + num(a[1]));
		// A zero divisor throws ArithmeticException, which call wraps in a SchemeError.
		def("remainder", a -> num(a[0]) % num(a[1]));
		def("=", a -> num(a[0]) == num(a[1]));
		def("<", a -> num(a[0]) < num(a[1]));
		// Base-10 integers only: "12" gives 12, while "1.5" or "" give #f instead of an error.
		def("string->number", a -> {
			try {
				return Long.parseLong(str(a[0]));
			} catch (NumberFormatException e) {
				return false;
			}
		});
		// The result is the display text as a new string, e.g. the list (1 "a") becomes "(1 a)".
		def("->string", a -> Value.show(a[0]).toCharArray());
		// The identity test works because the reader and builtins box booleans through autoboxing,
		// which yields the cached Boolean instances.
		def("not", a -> a[0] == Boolean.FALSE);
		def("equal?", a -> Value.equal(a[0], a[1]));
		def("cons", a -> new Pair(a[0], a[1]));
		// On the empty list these throw "not a pair", since NIL is not a Pair.
		def("car", a -> pair(a[0]).car);
		def("cdr", a -> pair(a[0]).cdr);
		def("cadr", a -> pair(pair(a[0]).cdr).car);
		def("cddr", a -> pair(pair(a[0]).cdr).cdr);
		def("caar", a -> pair(pair(a[0]).car).car);
		def("list", a -> list(a));
		def("null?", a -> a[0] == Value.NIL);
		def("pair?", a -> a[0] instanceof Pair);
		// items walks to NIL, so an improper list fails with "not a pair".
		def("length", a -> (long) items(a[0]).size());
		// Copies the list and then indexes it; an index out of range is wrapped into a SchemeError
		// by call.
		def("list-ref", a -> items(a[0]).get((int) num(a[1])));
		def("reverse", a -> {
			Object r = Value.NIL;
			for (Object o : items(a[0]))
				r = new Pair(o, r);
			return r;
		});
		// Copies every argument list, including the last, so the result shares no cells with any
		// argument.
		def("append", a -> {
			List<Object> all = new ArrayList<>();
			for (Object l : a)
				all.addAll(items(l));
			return list(all.toArray());
		});
		// Returns the tail starting at the first element equal? to the key, or #f; the walk stops
		// quietly at an improper tail.
		def("member", a -> {
			for (Object l = a[1]; l instanceof Pair p; l = p.cdr)
				if (Value.equal(a[0], p.car))
					return p;
			return false;
		});
		// Every element must be a pair; the whole matching entry is returned, not just its value.
		def("assoc", a -> {
			for (Object o : items(a[1]))
				if (Value.equal(a[0], pair(o).car))
					return o;
			return false;
		});
		// The final argument is a list whose elements become the separate arguments of the call.
		def("apply", a -> call(a[0], items(a[1]).toArray()));
		// Takes exactly one list, and each element is applied through call, a non-tail Java call.
		def("map", a -> {
			List<Object> out = new ArrayList<>();
			for (Object o : items(a[1]))
				out.add(call(a[0], o));
			return list(out.toArray());
		});
		def("for-each", a -> {
			for (Object o : items(a[1]))
				call(a[0], o);
			return Value.NIL;
		});
		def("filter", a -> {
			List<Object> out = new ArrayList<>();
			for (Object o : items(a[1]))
				if (Value.isTrue(call(a[0], o)))
					out.add(o);
			return list(out.toArray());
		});
		// Builds a new char[], so mutating the result never changes an argument.
		def("string-append", a -> {
			StringBuilder sb = new StringBuilder();
			for (Object o : a)
				sb.append(chars(o));
			return sb.toString().toCharArray();
		});
		def("string?", a -> a[0] instanceof char[]);
		def("string-length", a -> (long) chars(a[0]).length);
		// Compares content, so two separately built strings with the same characters are equal.
		def("string=?", a -> Arrays.equals(chars(a[0]), chars(a[1])));
		// Orders by UTF-16 code units through String.compareTo.
		def("string<?", a -> str(a[0]).compareTo(str(a[1])) < 0);
		// The prefix comes first: (string-prefix? "ab" "abc") is #t.
		def("string-prefix?", a -> str(a[1]).startsWith(str(a[0])));
		def("string-replace", a -> str(a[0]).replace(str(a[1]), str(a[2])).toCharArray());
		def("string-split", a -> {
			// Pattern.quote makes the separator literal, and limit -1 keeps trailing empty fields:
			// "a;;b;" split on ";" gives a, "", b, "".
			String[] parts = str(a[0]).split(Pattern.quote(str(a[1])), -1);
			Object[] out = new Object[parts.length];
			for (int i = 0; i < parts.length; i++)
				out[i] = parts[i].toCharArray();
			return list(out);
		});
		// The separator goes only between items: ("a" "b") with "," gives "a,b", and an empty list
		// gives "".
		def("string-join", a -> {
			List<Object> parts = items(a[0]);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < parts.size(); i++)
				sb.append(i > 0 ? str(a[1]) : "").append(chars(parts.get(i)));
			return sb.toString().toCharArray();
		});
		// Every slot holds the same fill object, which is not copied.
		def("make-vector", a -> {
			Object[] v = new Object[(int) num(a[0])];
			Arrays.fill(v, a[1]);
			return v;
		});
		def("list->vector", a -> items(a[0]).toArray());
		def("vector->list", a -> list((Object[]) a[0]));
		def("vector-ref", a -> ((Object[]) a[0])[(int) num(a[1])]);
		// The assignment expression makes vector-set! return the value it stored.
		def("vector-set!", a -> ((Object[]) a[0])[(int) num(a[1])] = a[2]);
		def("make-table", a -> new HashMap<Object, Object>());
		// The third argument is required; it is returned when the key is absent.
		def("table-ref", a -> table(a[0]).getOrDefault(key(a[1]), a[2]));
		def("table-set!", a -> {
			table(a[0]).put(key(a[1]), a[2]);
			return Value.NIL;
		});
		def("display", a -> {
			System.out.print(Value.show(a[0]));
			return Value.NIL;
		});
		// The explicit flush makes each finished line reach a reading process at once, which a
		// line-by-line exchange over pipes depends on.
		def("newline", a -> {
			System.out.println();
			System.out.flush();
			return Value.NIL;
		});
		// Returns #f at end of input; the line terminator is removed.
		def("read-line", a -> {
			String line = stdin.readLine();
			return line == null ? (Object) false : line.toCharArray();
		});
		def("directory?", a -> new File(str(a[0])).isDirectory());
		// Also creates missing parents; mkdirs returns #f when nothing was created, including when
		// the folder already exists.
		def("make-directory", a -> new File(str(a[0])).mkdirs());
		def("directory-files", a -> {
			// Only plain files are listed; a null result means the path could not be listed as a
			// folder.
			File[] files = new File(str(a[0])).listFiles(File::isFile);
			if (files == null)
				throw error("not a folder: " + str(a[0]), null);
			// Sorted by pathname, so the order does not depend on how the file system lists
			// entries.
			Arrays.sort(files);
			Object[] names = new Object[files.length];
			for (int i = 0; i < files.length; i++)
				names[i] = files[i].getName().toCharArray();
			return list(names);
		});
		def("read-lines", a -> {
			List<Object> lines = new ArrayList<>();
			// The optional second argument caps the number of lines, e.g. 1 reads only a header
			// line.
			long max = a.length > 1 ? num(a[1]) : Long.MAX_VALUE;
			try (BufferedReader in = Files.newBufferedReader(new File(str(a[0])).toPath(), StandardCharsets.UTF_8)) {
				// The size is checked before readLine, so no line beyond the cap is consumed.
				for (String line; lines.size() < max && (line = in.readLine()) != null;)
					lines.add(line.toCharArray());
			}
			return list(lines.toArray());
		});
		def("write-file", a -> {
			Files.writeString(new File(str(a[0])).toPath(), str(a[1]), StandardCharsets.UTF_8);
			return Value.NIL;
		});
		def("rename-file", a -> {
			// REPLACE_EXISTING lets the move overwrite an existing target.
			Files.move(new File(str(a[0])).toPath(), new File(str(a[1])).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return Value.NIL;
		});
		// Resolves against the folder of the file being evaluated and returns the last value of
		// the loaded file.
		def("load", a -> evalFile(new File(current.getParentFile(), str(a[0]))));
		// Joins the display texts of all arguments with single spaces, e.g. "missing argument"
		// "--x" gives "missing argument --x"; call rethrows this SchemeError unchanged.
		def("error", a -> {
			StringBuilder sb = new StringBuilder();
			for (Object o : a)
				sb.append(sb.length() > 0 ? " " : "").append(Value.show(o));
			throw error(sb.toString(), null);
		});
		def("exit", a -> {
			System.out.flush();
			// Flushing first keeps buffered output from being lost; the return below only
			// satisfies the lambda's type.
			System.exit((int) num(a[0]));
			return Value.NIL;
		});
	}

	/** Defines a global. */
	public void bind(String name, Object value) {
		// Host code can add globals before evalFile; the name is interned like the reader's
		// symbols.
		global.vars.put(name.intern(), value);
	}

	/** Evaluates every form of a file; relative loads inside it resolve against its folder. */
	public Object evalFile(File file) throws IOException {
		// current is restored in finally, so after a nested load, even a failing one, relative
		// paths resolve against the outer file again.
		File outer = current;
		current = file.getAbsoluteFile();
		// PushbackReader's default one-character buffer is enough, because the reader never
		// unreads more than one character in a row.
		try (PushbackReader in = new PushbackReader(Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))) {
			Object result = Value.NIL;
			// Top-level forms run in order in the global frame, so a define is visible to later
			// forms; an empty file yields ().
			for (Object form = read(in); form != EOF; form = read(in))
				result = eval(form, global);
			return result;
		} finally {
			current = outer;
		}
	}

	/**
	 * Names given here are string literals, which Java already interns.
	 */
	private void def(String name, Builtin builtin) {
		global.vars.put(name, builtin);
	}

	// ---------------------------------------------------------------------------
	// reader

	private Object read(PushbackReader in) throws IOException {
		int c = skipBlank(in);
		if (c == -1)
			return EOF;
		if (c == '(')
			return readList(in);
		if (c == ')')
			throw error("unexpected )", null);
		// 'x reads as (quote x).
		if (c == '\'')
			return list("quote", read(in));
		StringBuilder sb = new StringBuilder();
		if (c == '"') {
			while ((c = in.read()) != '"') {
				if (c == -1)
					throw error("unterminated string", null);
				// \n and \t become newline and tab; any other escaped character stands for itself,
				// such as \" or \\.
				if (c == '\\') {
					c = in.read();
					c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
				}
				sb.append((char) c);
			}
			// Strings become char[], so equal?, string=? and table keys compare their content.
			return sb.toString().toCharArray();
		}
		// A token ends at whitespace, a parenthesis, a quote character or ';', and that stopping
		// character is pushed back for the next read.
		for (; c != -1 && !Character.isWhitespace(c) && "()\";'".indexOf(c) < 0; c = in.read())
			sb.append((char) c);
		if (c != -1)
			in.unread(c);
		String token = sb.toString();
		if (token.equals("#t") || token.equals("#f"))
			return token.equals("#t");
		try {
			// Tokens that are not integers become interned symbols, so eval can match "." and
			// "else" by identity.
			return Long.parseLong(token);
		} catch (NumberFormatException e) {
			return token.intern();
		}
	}

	/**
	 * Recurses once per element, so Java stack depth grows with the length of a literal list.
	 */
	private Object readList(PushbackReader in) throws IOException {
		int c = skipBlank(in);
		if (c == ')')
			return Value.NIL;
		if (c == -1)
			throw error("unterminated list", null);
		in.unread(c);
		Object head = read(in);
		// A lone "." makes the next datum the cdr: (a . b) reads as Pair(a, b), and anything but
		// ')' after it is an error.
		if (head == ".") {
			Object tail = read(in);
			if (skipBlank(in) != ')')
				throw error("bad dotted list", null);
			return tail;
		}
		return new Pair(head, readList(in));
	}

	/** Skips blanks and comments; returns the next character. */
	private static int skipBlank(PushbackReader in) throws IOException {
		// A comment runs to the end of its line, and that newline is then skipped as whitespace.
		for (int c = in.read();; c = in.read()) {
			if (c == ';')
				while (c != '\n' && c != -1)
					c = in.read();
			if (c == -1 || !Character.isWhitespace(c))
				return c;
		}
	}

	// ---------------------------------------------------------------------------
	// evaluator

	private Object eval(Object x, Env env) {
		// Forms in tail position assign x (and env where needed) and continue, so tail calls do
		// not grow the Java stack.
		while (true) {
			if (x instanceof String name)
				return env.find(name).vars.get(name);
			// Numbers, strings, booleans and () evaluate to themselves.
			if (!(x instanceof Pair form))
				return x;
			Object args = form.cdr;
			// A special form is recognized by its head symbol alone, even when that symbol is also
			// bound locally.
			if (form.car instanceof String op) {
				switch (op) {
				case "quote":
					return pair(args).car;
				case "if":
					// With no else branch nth yields (), so (if #f 1) gives ().
					x = Value.isTrue(eval(pair(args).car, env)) ? nth(args, 1) : nth(args, 2);
					continue;
				case "define":
					// (define (f . args) ...) binds a closure whose parameters are sig.cdr; either
					// form writes into the current frame, so a define inside a body stays local.
					if (pair(args).car instanceof Pair sig)
						env.vars.put((String) sig.car, new Closure(sig.cdr, pair(args).cdr, env));
					else
						env.vars.put((String) pair(args).car, eval(nth(args, 1), env));
					return Value.NIL;
				case "set!":
					// The variable must already be bound somewhere in the chain; the innermost
					// binding is overwritten.
					env.find((String) pair(args).car).vars.put((String) pair(args).car, eval(nth(args, 1), env));
					return Value.NIL;
				case "lambda":
					return new Closure(pair(args).car, pair(args).cdr, env);
				case "begin":
					x = body(args, env);
					continue;
				case "when":
				case "unless":
					// when proceeds on a true test and unless on a false one; otherwise the result
					// is ().
					if (Value.isTrue(eval(pair(args).car, env)) != op.equals("when"))
						return Value.NIL;
					x = body(pair(args).cdr, env);
					continue;
				case "and":
				case "or":
					// All but the last operand are evaluated here, returning at the first deciding
					// value: (and 1 #f 2) gives #f and (or #f 2) gives 2; (and) is #t and (or) is
					// #f.
					boolean and = op.equals("and");
					if (args == Value.NIL)
						return and;
					for (; pair(args).cdr != Value.NIL; args = pair(args).cdr) {
						Object v = eval(pair(args).car, env);
						if (Value.isTrue(v) != and)
							return v;
					}
					x = pair(args).car;
					continue;
				case "cond":
					x = cond(args, env);
					continue;
				case "let":
				case "let*":
					Env frame = new Env(env);
					if (pair(args).car instanceof String loopName) {
						// named let: a local procedure called with the initial values
						Object bindings = nth(args, 1);
						List<Object> names = new ArrayList<>();
						List<Object> values = new ArrayList<>();
						for (Object b : items(bindings)) {
							names.add(pair(b).car);
							values.add(eval(nth(b, 1), env));
						}
						// Initial values are evaluated in the outer env, while the loop closure
						// captures frame, which holds the loop name, so the body can call itself;
						// the body is everything after the bindings.
						Closure loop = new Closure(list(names.toArray()), pair(pair(args).cdr).cdr, frame);
						frame.vars.put(loopName, loop);
						// Only the first iteration enters here; later calls to the loop name take
						// the general closure path below.
						env = loop.bind(values.toArray());
						x = body(loop.body, env);
						continue;
					}
					for (Object b : items(pair(args).car))
						frame.vars.put((String) pair(b).car, eval(nth(b, 1), op.equals("let*") ? frame : env));
					env = frame;
					x = body(pair(args).cdr, env);
					continue;
				default:
				}
			}
			// The operator is evaluated first, then the arguments left to right.
			Object f = eval(form.car, env);
			List<Object> values = new ArrayList<>();
			for (Object a = args; a instanceof Pair p; a = p.cdr)
				values.add(eval(p.car, env));
			if (f instanceof Closure closure) {
				env = closure.bind(values.toArray());
				x = body(closure.body, env);
				continue;
			}
			return call(f, values.toArray());
		}
	}

	/** Evaluates all forms but the last, and returns the last one unevaluated (a tail call). */
	private Object body(Object forms, Env env) {
		// An empty body yields ().
		if (forms == Value.NIL)
			return Value.NIL;
		for (; pair(forms).cdr != Value.NIL; forms = pair(forms).cdr)
			eval(pair(forms).car, env);
		return pair(forms).car;
	}

	/** Returns the form to evaluate for the first clause whose test holds. */
	private Object cond(Object clauses, Env env) {
		for (Object c : items(clauses)) {
			Object test = pair(c).car;
			// else is matched by identity against the interned symbol.
			Object v = test == "else" ? true : eval(test, env);
			if (Value.isTrue(v))
				return pair(c).cdr == Value.NIL ? list("quote", v) : body(pair(c).cdr, env);
		}
		return Value.NIL;
	}

	/**
	 * Non-tail call: a closure body runs in a nested eval, so recursion through builtins such as
	 * map uses Java stack.
	 */
	private Object call(Object f, Object... args) {
		if (f instanceof Closure closure) {
			Env env = closure.bind(args);
			return eval(body(closure.body, env), env);
		}
		if (!(f instanceof Builtin builtin))
			throw error("not a procedure: " + Value.show(f), null);
		try {
			return builtin.apply(args);
		} catch (SchemeError e) {
			throw e;
		} catch (Exception e) {
			throw error(e.toString(), e);
		}
	}

	// ---------------------------------------------------------------------------
	// helpers

	private static SchemeError error(String message, Throwable cause) {
		return new SchemeError(message, cause);
	}

	/**
	 * Conses from the back, so element order is kept; no items give ().
	 */
	static Object list(Object... items) {
		Object l = Value.NIL;
		for (int i = items.length - 1; i >= 0; i--)
			l = new Pair(items[i], l);
		return l;
	}

	/**
	 * Copies into an ArrayList, stopping at (); an improper list fails with "not a pair".
	 */
	private static List<Object> items(Object l) {
		List<Object> out = new ArrayList<>();
		for (; l != Value.NIL; l = pair(l).cdr)
			out.add(pair(l).car);
		return out;
	}

	/**
	 * Gives () when the list is shorter than n+1, which if and binding lists use for missing
	 * parts.
	 */
	private static Object nth(Object l, int n) {
		for (int i = 0; i < n && l instanceof Pair p; i++)
			l = p.cdr;
		return l instanceof Pair p ? p.car : Value.NIL;
	}

	private static Pair pair(Object x) {
		if (x instanceof Pair p)
			return p;
		throw error("not a pair: " + Value.show(x), null);
	}

	private static long num(Object x) {
		if (x instanceof Long n)
			return n;
		throw error("not a number: " + Value.show(x), null);
	}

	private static char[] chars(Object x) {
		if (x instanceof char[] s)
			return s;
		throw error("not a string: " + Value.show(x), null);
	}

	private static String str(Object x) {
		return new String(chars(x));
	}

	@SuppressWarnings("unchecked")
	private static Map<Object, Object> table(Object x) {
		return (Map<Object, Object>) x;
	}

	/** Strings are keys by their content. */
	private static Object key(Object x) {
		// Arrays hash by identity, while CharBuffer compares and hashes by content, so a key built
		// with string-append finds an entry stored under the same literal.
		return x instanceof char[] s ? CharBuffer.wrap(s) : x;
	}
}
