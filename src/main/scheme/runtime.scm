;; The runtime module that the companion's pushed code requires.
(module-name com.google.youngandroid.runtime)
(module-export process-repl-input clear-current-form)

;; The block's value goes back to the designer as OK.
(define (process-repl-input blockid result)
  (com.google.appinventor.components.runtime.util.RetValManager:appendReturnValue
   (format #f "~a" blockid) "OK" (format #f "~s" result)))

;; Clears the active screen.
(define (clear-current-form)
  (com.google.appinventor.components.runtime.Form:clearCurrentForm))
