package cz.obrirel.auth.app.web

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a page that the login screen does not show itself. */
interface IWebUrlOpener {
    fun openUrl(url: String)
}

/** Opens it in the browser. */
class StandardWebUrlOpener(private val context: Context) : IWebUrlOpener {
    override fun openUrl(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
