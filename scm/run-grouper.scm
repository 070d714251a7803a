;;; run-grouper.scm: groups every case of the input folder's case data files (the CLI's default mode).
(load "splg-lib.scm")

(define out (arg-required "--output-dir"))
(make-directory out) ; first, so that an error is logged in it
(define release (arg-required "--release"))
(define cfg (arg-required "--cfg-dir"))
(define input (arg-required "--input"))
(define defs (load-definitions cfg release))
(unless (directory? input) (error "input folder not found:" input))
(define fmt (or (arg-value "--fmt") "excel"))
(define gaf (arg-value "--gaf"))
(define override (arg-value "--wohnkanton-override"))
(define spitallisten (arg-values "--spitalliste"))
(define filter-cases (and (arg-flag? "--filter-cases-sl") (pair? spitallisten)))

(report "RELEASE" release)
(report "DEF-VERSION" (definition-version cfg release))

(define mandates (make-table)) ; "burnr;splg" -> #t
(for-each (lambda (file)
            (report "SPITALLISTE" file)
            (for-each (lambda (line) (table-set! mandates line #t)) (records file)))
          spitallisten)

(define (each-file names proc) ; (proc name i n) for each name, i counting from 1
  (let loop ((rest names) (i 1))
    (unless (null? rest)
      (proc (car rest) i (length names))
      (loop (cdr rest) (+ i 1)))))

(define sites (make-table)) ; burnr -> row of the sites file
(each-file (input-files input "AUGMENT")
  (lambda (name i n)
    (report "AUGMENT-BEGIN" name "Standorte" i n)
    (for-each (lambda (line) (let ((site (string-split line ";"))) (table-set! sites (car site) site)))
              (records (path input name)))
    (report "AUGMENT-END" name "Standorte" i n)))

(define cases '()) ; (case . splg) of every case kept, the latest first
(define total 0)
(each-file (input-files input "DATA")
  (lambda (name i n)
    (report "DATA-BEGIN" name "SwissDRG" i n)
    (let ((count 0))
      (for-each
        (lambda (line)
          (let ((c (read-case line)))
            (when override (vector-set! c 3 override))
            (let ((splg (group-case defs c)))
              (when (or (not filter-cases) (table-ref mandates (string-append (burnr c) ";" splg) #f))
                (set! count (+ count 1))
                (set! total (+ total 1))
                (set! cases (cons (cons c splg) cases))
                (unless (groupable? c) (report "ERROR" (say "NOT-GROUPABLE" (fall-id c) name)))
                (when (= 0 (remainder count 100)) (report "PROGRESS" name count total))))))
        (records (path input name)))
      (report "DATA-END" name "SwissDRG" i n count total))))
(set! cases (reverse cases))

(define (overview-rows cases) ; (splg bezeichnung total groupable) per SPLG that got cases, in definition order
  (let ((counts (make-table)))
    (for-each (lambda (entry)
                (let ((old (table-ref counts (cdr entry) '(0 0))))
                  (table-set! counts (cdr entry)
                              (list (+ 1 (car old)) (+ (cadr old) (if (groupable? (car entry)) 1 0))))))
              cases)
    (let loop ((rows defs) (out '()))
      (if (null? rows)
          (reverse out)
          (let ((n (table-ref counts (caar rows) #f)))
            (table-set! counts (caar rows) #f) ; a SPLG with several rows is listed once
            (loop (cdr rows) (if n (cons (list (caar rows) (cadr (car rows)) (car n) (cadr n)) out) out)))))))

(for-each (lambda (row) (report "OVERVIEW" (car row) (list-ref row 2) (list-ref row 3))) (overview-rows cases))
(report "OVERVIEW-END")
(report "TOTAL" total)

;; --- output files, once per --split key value

(define (gaf-row entry)
  (let ((c (car entry)))
    (if (string=? gaf "verbose")
        (list (fall-id c) (cdr entry) (burnr c) (wohnkanton c) (hauptdiagnose c) (if (groupable? c) 1 0))
        (list (fall-id c) (cdr entry)))))

(define (write-outputs suffix cases)
  (write-table (string-append out "/splg-overview" suffix) fmt '("splg" "bezeichnung" "total" "gruppierbar")
               (overview-rows cases))
  (when gaf
    (write-table (string-append out "/splg-gaf" suffix) fmt
                 (if (string=? gaf "verbose")
                     '("fall_id" "splg" "burnr" "wohnkanton" "hauptdiagnose" "gruppierbar")
                     '("fall_id" "splg"))
                 (map gaf-row cases))))

(define site-columns '(("burnr" . 0) ("skz" . 1) ("sn" . 2) ("plz" . 3) ("kanton" . 4)))

(define (split-key tokens c) ; the values of the tokens for a case, joined by _
  (string-join (map (lambda (token)
                      (let ((column (assoc token site-columns)) (site (table-ref sites (burnr c) #f)))
                        (cond ((string=? token "wohnkanton") (wohnkanton c))
                              ((not column) (error "unknown split token" token))
                              (site (list-ref site (cdr column)))
                              (else ""))))
                    tokens)
               "_"))

(let ((split (arg-value "--split")))
  (if (not split)
      (write-outputs "" cases)
      (let ((tokens (string-split split "-")) (groups (make-table)) (keys '()))
        (for-each (lambda (entry)
                    (let ((key (split-key tokens (car entry))))
                      (unless (table-ref groups key #f) (set! keys (cons key keys)))
                      (table-set! groups key (cons entry (table-ref groups key '())))))
                  cases)
        (for-each (lambda (key) (write-outputs (string-append "_" key) (reverse (table-ref groups key '()))))
                  (reverse keys)))))
