;;; testcase.scm: --create-testcase-for writes a case and its SPLG into a test case file;
;;; --testcase regroups such a file and reports OK or FAIL.
(load "splg-lib.scm")

(define cfg (arg-required "--cfg-dir"))

(define (find-case-line input id) ; the line of case ID in INPUT's case data files, or #f
  (let loop ((lines (apply append (map (lambda (name) (records (path input name))) (input-files input "DATA")))))
    (cond ((null? lines) #f)
          ((string=? (fall-id (read-case (car lines))) id) (car lines))
          (else (loop (cdr lines))))))

(define (create-testcase id)
  (let ((out (arg-required "--output")) (input (arg-required "--input")) (release (arg-required "--release")))
    (make-directory out) ; first, so that an error is logged in it
    (let ((defs (load-definitions cfg release)) (line (find-case-line input id)))
      (unless line (error "case" id "not found in" input))
      (write-file (path out (string-append "testcase-" id ".txt"))
                  (string-join (list (string-append "release=" release)
                                     (string-append "splg=" (group-case defs (read-case line)))
                                     case-header line "")
                               "\n")))))

(define (run-testcase file)
  (let* ((lines (read-lines file))
         (release (cadr (string-split (car lines) "=")))
         (expected (cadr (string-split (cadr lines) "=")))
         (c (read-case (list-ref lines 3)))
         (got (group-case (load-definitions cfg release) c)))
    (if (string=? got expected)
        (print-line (string-join (list "TESTCASE" (fall-id c) "OK" got) "|"))
        (begin (print-line (string-join (list "TESTCASE" (fall-id c) "FAIL" expected got) "|"))
               (exit 1)))))

(let loop ((rest script-arguments)) ; the earlier of the two flags decides
  (cond ((string=? (car rest) "--create-testcase-for") (create-testcase (arg-required "--create-testcase-for")))
        ((string=? (car rest) "--testcase") (run-testcase (arg-required "--testcase")))
        (else (loop (cdr rest)))))
