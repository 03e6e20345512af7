package org.cyberix.softwlc.apb.exception;

import java.util.Set;

import org.cyberix.softwlc.apb.bean.StaKeyBean;

/**
 * Класс для представления исключения, возникающего при отсутствии заданных ключей в кеше сессий абонентов во время обновления.
 */
public class NoCacheElementOnUpdateException extends Exception {

	/**
	 * Holds the caller's set as given, so later changes to that set show through getKeysNotFound.
	 */
	private final Set<StaKeyBean> keysNotFound;

	/**
	 * Создаёт новый экземпляр с переданным множеством {@link StaKeyBean}.
	 * @param keysNotFound множество переданных ключей {@link StaKeyBean}, для которых исключение было брошено
	 */
	public NoCacheElementOnUpdateException(Set<StaKeyBean> keysNotFound) {
		// A null set is kept as null; getKeysNotFound then returns null.
		this.keysNotFound = keysNotFound;
	}

	/**
	 * Возвращает множество ключей {@link StaKeyBean}, для которых исключение было брошено.
	 * @return множество ключей {@link StaKeyBean}
	 */
	public Set<StaKeyBean> getKeysNotFound() {
		return keysNotFound;
	}

}
