;;; run-service.scm: answers each case line on stdin at once with fall_id|splg|groupable.
(load "splg-lib.scm")

(define defs (load-definitions (arg-required "--cfg-dir") (arg-required "--release")))

(let loop ((line (read-line)))
  (when line
    (let ((fields (string-split line ";")))
      (if (= (length fields) 10)
          (let ((c (list->vector fields)))
            (print-line (string-join (list (fall-id c) (group-case defs c) (if (groupable? c) "1" "0")) "|")))
          (print-line (string-append "ERROR|" (say "BAD-LINE" (length fields))))))
    (loop (read-line))))
