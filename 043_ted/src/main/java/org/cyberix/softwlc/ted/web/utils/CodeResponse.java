/*
 * Jackson serialises the private field directly and ignores getters, giving {"code": n}; code
 * stays 0 until setCode is called.
 */
package org.cyberix.softwlc.ted.web.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Ответ, содержащий только код результата.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
public class CodeResponse {

  private int code;

  public void setCode(int code) {
    this.code = code;
  }
}
