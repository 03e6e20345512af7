package org.cyberix.softwlc.pcrf.vertx.script.handler;

/**
 * Which scripts to run; the table name and title separator are in ScriptsConst.
 */
public enum  SelectScriptMode {
    // Выполнить все скрипты, заапуска/завершения сессии в последовательности определяемой полем priority.
    EVERYTHING,
    // Найти скрипт с марщрутом "login@domain" (не работает, если login содержит @)
    STRICT_SEARCH,
    // Найти все скрипты для домена и выполнить в последовательности определяемой полем priority.
    DOMAIN_SCOPE,
    // Найти и выполнить скрипты по переданному в script_title значению.
    BY_TITLE
}
