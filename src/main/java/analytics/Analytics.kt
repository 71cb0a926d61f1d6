/*
 * Looks the logging class up by name once, when this object is first used. A missing class leaves
 * loggerClass null, and then isEnabled is false.
 */
package analytics

/** The analytics library, where it is present: its class has a static log(long, String, int, Bundle). */
object Analytics {
    val loggerClass: Class<*>? = runCatching { Class.forName("com.cylerex.datareport.report.DataAnalysisHelper") }.getOrNull()

    fun isEnabled(id: Long): Boolean = loggerClass != null
}
