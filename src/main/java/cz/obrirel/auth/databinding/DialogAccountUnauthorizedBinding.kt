/*
 * Adds the dialog's close, log-out and relogin buttons to the account row binding. bind returns
 * null when the given view has no closeButton, so no binding is built over a view lacking it.
 */
package cz.obrirel.auth.databinding

import android.view.View
import cz.obrirel.auth.R

/** The unauthorized-account dialog (layout dialog_account_unauthorized): the account row and its three buttons. */
class DialogAccountUnauthorizedBinding private constructor(root: View) : ListAccountBinding(root) {

    val closeButton: View = root.findViewById(R.id.closeButton)
    val logOutUnauthrorizedButton: View = root.findViewById(R.id.logOutUnauthrorizedButton)
    val reloginButton: View = root.findViewById(R.id.reloginButton)

    companion object {
        @JvmStatic
        fun bind(root: View): DialogAccountUnauthorizedBinding? =
            if (root.findViewById<View>(R.id.closeButton) != null) DialogAccountUnauthorizedBinding(root) else null
    }
}
