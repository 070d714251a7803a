/*
 * Checks the interpreter rules the scripts depend on: each test writes a program to main.scm in a
 * temp folder, runs it in a fresh Scheme, and compares the display text of its last value.
 */
package scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The interpreter's rules that the scripts rest on. */
class SchemeTest {

	@TempDir
	Path dir;

	String eval(String code) throws Exception {
		Path file = dir.resolve("main.scm");
		Files.writeString(file, code);
		return Value.show(new Scheme().evalFile(file.toFile()));
	}

	@Test
	void tailCallsRunInConstantStack() throws Exception {
		// 100000 iterations of a self-calling define and of a named let; count returns 2 x 100000.
		assertEquals("200000", eval("(define (count n acc) (if (= n 100000) acc (count (+ n 1) (+ acc 2))))"
				+ "(let loop ((i 0)) (cond ((< i 100000) (loop (+ i 1))) (else (count 0 0))))"));
	}

	@Test
	void stringsCompareAndKeyByContent() throws Exception {
		// Doubled and trailing separators give empty strings, shown as nothing between spaces.
		assertEquals("(a  b )", eval("(string-split \"a;;b;\" \";\")"));
		assertEquals("(#t (b c) x)", eval("(define t (make-table)) (table-set! t (string-append \"k\" \"1\") \"x\")"
				+ "(list (equal? \"ab\" (string-append \"a\" \"b\")) (member \"b\" '(\"a\" \"b\" \"c\")) (table-ref t \"k1\" #f))"));
	}

	@Test
	void scopesAndBooleanForms() throws Exception {
		// set! changes the let* frame's x, not the global, so x is still 1 and cond gives done.
		assertEquals("(3 #f 2 (1 2) done)", eval("(define x 1) (define (f . rest) rest)"
				+ "(let* ((x 2) (y (+ x 1))) (set! x y)) (list (let ((x 3)) x) (and 1 #f 2) (or #f 2) (f 1 2)"
				+ " (cond ((= x 2) 'no) (else 'done)))"));
	}

	@Test
	void loadIsRelativeToTheLoadingFile() throws Exception {
		Files.createDirectories(dir.resolve("lib"));
		Files.writeString(dir.resolve("lib/a.scm"), "(load \"b.scm\")");
		Files.writeString(dir.resolve("lib/b.scm"), "(define loaded \"yes\")");
		// a.scm's load of b.scm resolves inside lib, the loading file's folder.
		assertEquals("yes", eval("(load \"lib/a.scm\") loaded"));
	}

	@Test
	void errorsThrow() {
		assertEquals("missing argument --x", assertThrows(Scheme.SchemeError.class,
				() -> eval("(error \"missing argument\" \"--x\")")).getMessage());
		// Calling an unbound symbol fails at lookup, before any call.
		assertEquals("unbound variable: nope", assertThrows(Scheme.SchemeError.class, () -> eval("(nope)")).getMessage());
		assertThrows(Scheme.SchemeError.class, () -> eval("(car '())"));
	}
}
