/*
 * Report CSV column header and the logger name its rows use.
 */
@file:JvmName("ApReporterKt")

package org.cyberix.softwlc.ott.activator.report

const val CSV_HEADER = "date;mac;device_type;serial;sw_version;reporter;error_code;error_msg;"
const val CSV_LOG = "report"
