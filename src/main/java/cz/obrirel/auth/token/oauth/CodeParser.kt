/*
 * Pulls the code and state query parameters out of a redirect URL, turning URL syntax errors or
 * either missing value into a CodeParseException.
 */
package cz.obrirel.auth.token.oauth

import java.net.URI

class CodeParser {

    @Throws(CodeParseException::class)
    fun parseCodeFromUrl(url: String): Code {
        var code: String? = null
        var state: String? = null

        val params: List<String>
        // A URL without a query leaves uri.query null; the exception from split is a
        // RuntimeException, so it also becomes a CodeParseException.
        try {
            val uri = URI.create(url)
            params = uri.query.split("&")
        } catch (e: RuntimeException) {
            throw CodeParseException(url, "Error parsing url.")
        }

        for (param in params) {
            val keyValue = param.split("=")

            // A repeated key keeps its last value, and other keys are ignored.
            if (CODE ==keyValue[0]) {
                code = keyValue[1]
            } else if (STATE == keyValue[0]) {
                state = keyValue[1]
            }
        }

        if (state == null && code == null) {
            throw CodeParseException(url, "There is no state nor code")
        } else if (state == null) {
            throw CodeParseException(url, "There is no state")
        } else if (code == null) {
            throw CodeParseException(url, "There is no code")
        }

        return Code(code, state)
    }

    companion object {
        private const val CODE: String = "code"
        private const val STATE: String = "state"
    }
}
