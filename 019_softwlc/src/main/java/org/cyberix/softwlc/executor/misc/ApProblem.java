/*
 * Lists access point problem states, each carrying a fixed Russian description returned by
 * getDescription.
 */
package org.cyberix.softwlc.executor.misc;

public enum ApProblem {
	NO_PROBLEM("Проблемы отсутствуют"),
	ACCIDENTS("Есть аварии"),
	NOT_AVAILABLE("Недоступно"),
	OUT_OF_SERVICE("Выведено из обслуживания"),
	NOT_SYNCHRONIZED("Нет синхронизации"),
	IP_NOT_SET("Отсутствует IP-адрес"),
	UNKNOWN("Неизвестно");

	private final String description;

	ApProblem(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

}
