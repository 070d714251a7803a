;;; analyze-input.scm: one scan line per classified input file, and INFOS per case data file.
(load "splg-lib.scm")

(define dir (arg-required "--analyze-input"))

(for-each
  (lambda (name)
    (let ((kind (file-kind dir name)))
      (when kind
        (print-line (string-join (list kind (kind-type kind) name) "|"))
        (when (string=? kind "DATA")
          (let ((cases (map read-case (records (path dir name)))) (latest ""))
            (for-each (lambda (c) (when (string<? latest (austritt c)) (set! latest (austritt c)))) cases)
            (print-line (string-append "INFOS|swissdrg|tarifsystem=" (if (null? cases) "" (tarifsystem (car cases)))
                                       "|austritt=" latest)))))))
  (directory-files dir))
