;;; splg-lib.scm: what the scripts share: arguments, output lines, input files,
;;; definitions, the grouping rules and the output formats.

;; --- arguments

(define (arg-value flag) ; the value after the first FLAG, or #f
  (let loop ((rest script-arguments))
    (cond ((or (null? rest) (null? (cdr rest))) #f)
          ((string=? (car rest) flag) (cadr rest))
          (else (loop (cdr rest))))))

(define (arg-values flag) ; the values after every FLAG, in order
  (let loop ((rest script-arguments) (found '()))
    (cond ((or (null? rest) (null? (cdr rest))) (reverse found))
          ((string=? (car rest) flag) (loop (cddr rest) (cons (cadr rest) found)))
          (else (loop (cdr rest) found)))))

(define (arg-flag? flag) (pair? (member flag script-arguments)))

(define (arg-required flag)
  (or (arg-value flag) (error "missing argument" flag)))

;; --- output lines: TAG|field|... with --tech-output, else a readable line in --lang

(define tech-output (arg-flag? "--tech-output"))

(define lang-index
  (let ((lang (arg-value "--lang")))
    (cond ((not lang) 0) ((string=? lang "fr") 1) ((string=? lang "it") 2) (else 0))))

;; tag, then the German, French and Italian text; ~ stands for the next field
(define texts
  '(("RELEASE" "Release: ~" "Release : ~" "Release: ~")
    ("DEF-VERSION" "Definitionsversion: ~" "Version des définitions : ~" "Versione delle definizioni: ~")
    ("SPITALLISTE" "Spitalliste: ~" "Liste hospitalière : ~" "Lista ospedaliera: ~")
    ("AUGMENT-BEGIN" "Standortdatei ~ (~) ~/~ wird gelesen" "Lecture du fichier des sites ~ (~) ~/~"
     "Lettura del file delle sedi ~ (~) ~/~")
    ("AUGMENT-END" "Standortdatei ~ (~) ~/~ gelesen" "Fichier des sites ~ (~) ~/~ lu" "File delle sedi ~ (~) ~/~ letto")
    ("DATA-BEGIN" "Datendatei ~ (~) ~/~ wird gruppiert" "Groupage du fichier de données ~ (~) ~/~"
     "Raggruppamento del file di dati ~ (~) ~/~")
    ("PROGRESS" "~: ~ Fälle, ~ Fälle gesamt" "~ : ~ cas, ~ cas au total" "~: ~ casi, ~ casi in totale")
    ("DATA-END" "Datendatei ~ (~) ~/~ gruppiert: ~ Fälle, ~ Fälle gesamt"
     "Fichier de données ~ (~) ~/~ groupé : ~ cas, ~ cas au total"
     "File di dati ~ (~) ~/~ raggruppato: ~ casi, ~ casi in totale")
    ("ERROR" "Fehler: ~" "Erreur : ~" "Errore: ~")
    ("OVERVIEW" "SPLG ~: ~ Fälle, davon ~ gruppierbar" "SPLG ~ : ~ cas, dont ~ groupables"
     "SPLG ~: ~ casi, di cui ~ raggruppabili")
    ("OVERVIEW-END" "Ende der Übersicht" "Fin de l'aperçu" "Fine della panoramica")
    ("TOTAL" "Total: ~ Fälle" "Total : ~ cas" "Totale: ~ casi")
    ("IMPORT-PROGRESS" "Import ~: ~ Datensätze gelesen" "Import ~ : ~ enregistrements lus"
     "Importazione ~: ~ record letti")
    ("WRITE-PROGRESS" "~ Fälle geschrieben" "~ cas écrits" "~ casi scritti")
    ("ARCHIVE" "Quelldatei wird archiviert" "Archivage du fichier source" "Archiviazione del file sorgente")
    ("NOT-GROUPABLE" "Fall ~ in ~ nicht gruppierbar: Hauptdiagnose, Alter oder Austritt fehlt oder ist ungültig"
     "Cas ~ dans ~ non groupable : diagnostic principal, âge ou sortie manquant ou invalide"
     "Caso ~ in ~ non raggruppabile: diagnosi principale, età o dimissione mancante o non valida")
    ("BAD-LINE" "Zeile mit ~ statt 10 Spalten" "Ligne de ~ colonnes au lieu de 10" "Riga con ~ colonne invece di 10")))

(define (say tag . fields) ; the text of TAG in --lang, with the fields filled in
  (let fill ((parts (string-split (list-ref (assoc tag texts) (+ 1 lang-index)) "~")) (fields fields))
    (if (null? fields)
        (car parts)
        (string-append (car parts) (->string (car fields)) (fill (cdr parts) (cdr fields))))))

(define (print-line text) (display text) (newline))

(define (report tag . fields)
  (print-line (if tech-output
                  (string-join (cons tag (map ->string fields)) "|")
                  (apply say (cons tag fields)))))

;; --- input files, classified by their first line

(define case-header
  "fall_id;burnr;alter;wohnkanton;tarifsystem;austritt;gewicht;hauptdiagnose;nebendiagnosen;behandlungen")
(define site-header "burnr;kuerzel;name;plz;kanton")

(define (path dir name) (string-append dir "/" name))

(define (file-kind dir name) ; "DATA", "AUGMENT", "DATA-CONVERT" or #f
  (let ((first (read-lines (path dir name) 1)))
    (cond ((null? first) #f)
          ((string=? (car first) case-header) "DATA")
          ((string=? (car first) site-header) "AUGMENT")
          ((string-prefix? "admin|" (car first)) "DATA-CONVERT")
          (else #f))))

(define (kind-type kind)
  (cadr (assoc kind '(("DATA" "SwissDRG") ("AUGMENT" "Standorte") ("DATA-CONVERT" "MedStat")))))

(define (input-files dir kind) ; the names of DIR's files of KIND, sorted
  (filter (lambda (name) (equal? (file-kind dir name) kind)) (directory-files dir)))

(define (records file) ; the lines of a file after its header
  (cdr (read-lines file)))

;; --- cases: the columns of case-header

(define (read-case line) (list->vector (string-split line ";")))
(define (fall-id c) (vector-ref c 0))
(define (burnr c) (vector-ref c 1))
(define (alter c) (vector-ref c 2))
(define (wohnkanton c) (vector-ref c 3))
(define (tarifsystem c) (vector-ref c 4))
(define (austritt c) (vector-ref c 5))
(define (gewicht c) (vector-ref c 6))
(define (hauptdiagnose c) (vector-ref c 7))
(define (nebendiagnosen c) (string-split (vector-ref c 8) ","))
(define (behandlungen c) (string-split (vector-ref c 9) ","))

(define (groupable? c)
  (and (not (string=? (hauptdiagnose c) ""))
       (string->number (alter c))
       (= (string-length (austritt c)) 8)
       (string->number (austritt c))
       #t))

;; --- definitions: rows (splg bezeichnung feld codes) of cfg/<release>/splg.csv

(define (release-file cfg release name)
  (let ((dir (path cfg release)))
    (if (directory? dir) (path dir name) (error "unknown release" release "in" cfg))))

(define (load-definitions cfg release)
  (map (lambda (line)
         (let ((f (string-split line ";")))
           (list (car f) (cadr f) (list-ref f 2)
                 (filter (lambda (code) (not (string=? code ""))) (string-split (list-ref f 3) " ")))))
       (records (release-file cfg release "splg.csv"))))

(define (definition-version cfg release) (car (read-lines (release-file cfg release "version.txt") 1)))

(define (code-match? prefixes codes) ; does one of CODES start with one of PREFIXES?
  (let loop ((codes codes))
    (and (pair? codes)
         (or (pair? (filter (lambda (prefix) (string-prefix? prefix (car codes))) prefixes))
             (loop (cdr codes))))))

(define (row-matches? row c)
  (let ((feld (list-ref row 2)) (codes (list-ref row 3)))
    (cond ((string=? feld "hd") (code-match? codes (list (hauptdiagnose c))))
          ((string=? feld "diag") (code-match? codes (cons (hauptdiagnose c) (nebendiagnosen c))))
          ((string=? feld "beh") (code-match? codes (behandlungen c)))
          ((string=? feld "gewicht")
           (let ((g (string->number (gewicht c))))
             (and g (< 0 g) (< g (string->number (car codes))))))
          (else (string=? feld "alle")))))

(define (group-case defs c) ; the splg of the first row that matches the case
  (let loop ((rows defs))
    (cond ((null? rows) "")
          ((row-matches? (car rows) c) (caar rows))
          (else (loop (cdr rows))))))

;; --- output tables: a list of columns and rows of values, in one of five formats

(define (quoted value) ; a string in double quotes, as JSON and Scheme write it
  (string-append "\"" (string-replace (string-replace value "\\" "\\\\") "\"" "\\\"") "\""))

(define (xml-text value)
  (string-replace (string-replace (string-replace (->string value) "&" "&amp;") "<" "&lt;") ">" "&gt;"))

(define (cell-lines columns row cell) ; (cell column value) of each column of a row
  (let loop ((columns columns) (row row) (out '()))
    (if (null? columns)
        (reverse out)
        (loop (cdr columns) (cdr row) (cons (cell (car columns) (car row)) out)))))

(define (format-row fmt columns row)
  (cond ((string=? fmt "csv") (string-join (map ->string row) ";"))
        ((string=? fmt "json")
         (string-append "{" (string-join (cell-lines columns row
           (lambda (col v) (string-append (quoted col) ":" (if (string? v) (quoted v) (->string v))))) ",") "}"))
        ((string=? fmt "xml")
         (string-append "<row>" (string-join (cell-lines columns row
           (lambda (col v) (string-append "<" col ">" (xml-text v) "</" col ">"))) "") "</row>"))
        ((string=? fmt "scm")
         (string-append "(" (string-join (cell-lines columns row
           (lambda (col v) (string-append "(" col " . " (if (string? v) (quoted v) (->string v)) ")"))) " ") ")"))
        (else
         (string-append "<Row>" (string-join (map (lambda (v)
           (string-append "<Cell><Data ss:Type=\"" (if (string? v) "String" "Number") "\">" (xml-text v) "</Data></Cell>"))
           row) "") "</Row>"))))

(define (write-table file fmt columns rows) ; writes FILE.<ext>
  (let ((lines (map (lambda (row) (format-row fmt columns row)) rows)))
    (cond ((string=? fmt "csv")
           (write-file (string-append file ".csv") (string-join (cons (string-join columns ";") (append lines '(""))) "\n")))
          ((string=? fmt "json")
           (write-file (string-append file ".json") (string-append "[\n" (string-join lines ",\n") "\n]\n")))
          ((string=? fmt "xml")
           (write-file (string-append file ".xml") (string-join (append (list "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" "<rows>")
                                                                        lines '("</rows>" "")) "\n")))
          ((string=? fmt "scm")
           (write-file (string-append file ".scm") (string-append "(" (string-join lines "\n ") ")\n")))
          ((string=? fmt "excel")
           (write-file (string-append file ".xls")
             (string-join (append (list "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                                        "<?mso-application progid=\"Excel.Sheet\"?>"
                                        "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">"
                                        "<Worksheet ss:Name=\"splg\"><Table>"
                                        (format-row fmt columns columns))
                                  lines '("</Table></Worksheet></Workbook>" "")) "\n")))
          (else (error "unknown format" fmt)))))
