package org.cyberix.softwlc.pcrf.vertx.script.util

/** Keys of the PCRF scripts in the local map PCRF_SCRIPTS: "title:domain". */
class ScriptsUtils {
    companion object {
        fun getKey(title: String?, domain: String?): String = getScriptFormPrefix(title) + domain

        /** The part of every key of the scripts with this title. */
        fun getScriptFormPrefix(name: String?): String = "$name:"
    }
}
