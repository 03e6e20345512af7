/*
 * Reads a Typesafe Config setting as a File; a value whose type is not STRING is rejected with
 * ConfigException.WrongType.
 */
package org.cyberix.softwlc.ott.activator.util

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigValueType
import java.io.File

fun Config.getFile(key: String): File =
    getValue(key)?.let {
        if (it.valueType() == ConfigValueType.STRING) File(it.unwrapped() as String)
        else throw ConfigException.WrongType(it.origin(), "String expected")
    } ?: throw ConfigException.Generic("No property with $key found in configuration")
