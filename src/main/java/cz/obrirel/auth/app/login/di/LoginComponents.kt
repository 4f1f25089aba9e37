/*
 * Provides login dependencies from a Context. The back key handler and the login view model are
 * both taken from the hosting SznAccountActivity, and any other context, including null, raises a
 * RuntimeException. The web URL opener is delegated to ActivityComponents.
 */
package cz.obrirel.auth.app.login.di

import android.content.Context
import cz.obrirel.auth.app.IBackKeyHandler
import cz.obrirel.auth.app.SznAccountActivity
import cz.obrirel.auth.app.login.viewmodel.ILoginViewModel
import cz.obrirel.auth.app.web.IWebUrlOpener
import cz.obrirel.auth.dimodule.ActivityComponents

class LoginComponents {
    fun provideBackKeyHandler(context: Context?): IBackKeyHandler {
        // A null context also fails this check, so callers get the exception rather than a null
        // handler.
        if (context !is SznAccountActivity) throw RuntimeException("Back key handler is not set!")
        return context as IBackKeyHandler
    }

    fun provideWebUrlOpener(context: Context?): IWebUrlOpener {
        return ActivityComponents.provideWebUrlOpener(context)
    }

    fun provideLoginViewModel(context: Context): ILoginViewModel {
        // The safe cast gives null for any other context type, which turns into the exception; on
        // success the activity's existing view model instance is returned.
        val activity = context as? SznAccountActivity ?: throw RuntimeException("Login only works via SznAccountActivity!")

        return activity.loginViewModel
    }
}
