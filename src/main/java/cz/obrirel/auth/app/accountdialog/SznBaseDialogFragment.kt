/*
 * Common base of the account dialogs. Each user choice is packed into a bundle with an event name,
 * an optional user and an optional action. The bundle is posted to the parent fragment manager
 * under REQUEST_KEY, and the dialog is dismissed. ResultListener, registered by the host for that
 * key, unpacks the bundle and calls the matching ISznAccountDialogListener method. The theme and
 * the account manager name come from the arguments, with defaults when they are absent.
 */
package cz.obrirel.auth.app.accountdialog

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentResultListener
import cz.obrirel.auth.R
import cz.obrirel.auth.SznAccountManager
import cz.obrirel.auth.SznUser
import cz.obrirel.auth.VersionCompatibilityCheck

/**
 * An account dialog: what the user chooses goes back as the fragment result "sznAccountDialogRequest", which
 * [ResultListener] turns into calls of an [ISznAccountDialogListener].
 */
abstract class SznBaseDialogFragment : DialogFragment() {

    companion object {
        const val REQUEST_KEY = "sznAccountDialogRequest"
        private const val KEY_EVENT = "event"
        private const val KEY_USER = "user"
        private const val KEY_ACTION = "action"
    }

    /**
     * Events travel by name and are read back with valueOf, so a name the listener's Event does
     * not contain makes it throw.
     */
    private enum class Event { Selected, Profile, Action, LogOut, AddNew, EnterPassword }

    /**
     * The style is used when there are no arguments or no sznDialogTheme key in them.
     */
    protected fun getDialogTheme(): Int = arguments?.getInt("sznDialogTheme", R.style.SznAccountTheme) ?: R.style.SznAccountTheme

    protected val accountManagerName: String
        get() = arguments?.getString("accountManagerName") ?: SznAccountManager.DEFAULT_ACCOUNT_MANAGER_NAME

    /**
     * Looked up again on each access, with the current compatibility check.
     */
    protected val sznAccountManager: SznAccountManager
        get() = SznAccountManager.getInstance(requireActivity().application, accountManagerName,
            VersionCompatibilityCheck.currentCheck)

    /**
     * A null user or action is stored as a null entry; the result is set before dismiss, so the
     * host's listener receives it as the dialog closes.
     */
    private fun send(event: Event, user: SznUser? = null, action: IAccountDialogAction? = null) {
        parentFragmentManager.setFragmentResult(REQUEST_KEY,
            bundleOf(KEY_EVENT to event.name, KEY_USER to user, KEY_ACTION to action))
        dismiss()
    }

    protected fun onAccountSelected(user: SznUser) = send(Event.Selected, user)
    protected fun onShowProfile(user: SznUser) = send(Event.Profile, user)
    protected fun onAction(user: SznUser, action: IAccountDialogAction) = send(Event.Action, user, action)
    protected fun onAccountLogOut(user: SznUser) = send(Event.LogOut, user)
    protected fun onAddNewAccount() = send(Event.AddNew)
    protected fun onEnterPassword(user: SznUser) = send(Event.EnterPassword, user)

    class ResultListener(private val listener: ISznAccountDialogListener) : FragmentResultListener {
        @Suppress("DEPRECATION")
        override fun onFragmentResult(requestKey: String, result: Bundle) {
            val user = result.getParcelable<SznUser>(KEY_USER)
            // A bundle without an event is ignored. Every event except AddNew requires a user and
            // throws if it is missing, and Action also requires an action.
            when (Event.valueOf(result.getString(KEY_EVENT) ?: return)) {
                Event.Selected -> listener.onAccountSelected(user!!)
                Event.Profile -> listener.onShowProfile(user!!)
                Event.Action -> listener.onAction(user!!, result.getParcelable(KEY_ACTION)!!)
                Event.LogOut -> listener.onAccountLogOut(user!!)
                Event.AddNew -> listener.onAddNewAccount()
                Event.EnterPassword -> listener.onEnterPassword(user!!)
            }
        }
    }
}
