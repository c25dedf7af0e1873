/*
 * Supplies a URL or null, and takes reports on whether a URL worked; EMPTY always returns null and
 * ignores every report.
 */
package unified.vpn.sdk

interface ReportUrlProvider {
    fun provide(): String?
    fun reportUrl(url: String, success: Boolean, exception: Exception? = null)

    companion object {
        val EMPTY: ReportUrlProvider = object : ReportUrlProvider {
            override fun provide(): String? {
                return null
            }

            override fun reportUrl(url: String, success: Boolean, exception: Exception?) {
            }
        }
    }
}
