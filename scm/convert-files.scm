;;; convert-files.scm: converts each MedStat file of a folder into a case data file, then archives it.
(load "splg-lib.scm")

(define dir (arg-required "--convert-files"))

(define (add-code v i code) ; appends CODE to the ,-separated column I
  (vector-set! v i (if (string=? (vector-ref v i) "") code (string-append (vector-ref v i) "," code))))

(define (import! stage r v) ; a record r = (stage fall_id ...) into its case v
  (cond ((string=? stage "neu") (vector-set! v 6 (list-ref r 2)))
        ((string=? stage "diag") (if (string=? (hauptdiagnose v) "") (vector-set! v 7 (list-ref r 2)) (add-code v 8 (list-ref r 2))))
        ((string=? stage "beh") (add-code v 9 (list-ref r 2)))
        ((string=? stage "bew") (vector-set! v 1 (list-ref r 2)))))

(define (base-name name) ; the name without its extension
  (let ((parts (string-split name ".")))
    (if (null? (cdr parts)) name (string-join (reverse (cdr (reverse parts))) "."))))

(for-each
  (lambda (name)
    (let ((recs (map (lambda (line) (string-split line "|")) (read-lines (path dir name))))
          (cases (make-table)) (order '()))
      (for-each
        (lambda (stage)
          (let ((n 0))
            (for-each
              (lambda (r)
                (when (string=? (car r) stage)
                  (set! n (+ n 1))
                  (if (string=? stage "admin")
                      (let ((v (make-vector 10 "")))
                        (for-each (lambda (i) (vector-set! v i (list-ref r (+ i 1)))) '(0 1 2 3 4 5))
                        (table-set! cases (fall-id v) v)
                        (set! order (cons v order)))
                      (let ((v (table-ref cases (cadr r) #f)))
                        (when v (import! stage r v))))))
              recs)
            (report "IMPORT-PROGRESS" stage n)))
        '("admin" "neu" "diag" "beh" "bew"))
      (write-file (path dir (string-append (base-name name) "-falldaten.csv"))
                  (string-join (cons case-header (append (map (lambda (v) (string-join (vector->list v) ";")) (reverse order)) '("")))
                               "\n"))
      (report "WRITE-PROGRESS" (length order))
      (report "ARCHIVE")
      (make-directory (path dir "archiv"))
      (rename-file (path dir name) (path dir (path "archiv" name)))))
  (input-files dir "DATA-CONVERT"))
