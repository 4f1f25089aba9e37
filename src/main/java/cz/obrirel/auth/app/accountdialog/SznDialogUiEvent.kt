package cz.obrirel.auth.app.accountdialog

/**
 * Enum class for all events that can occur in the dialog.
 */
enum class SznDialogUiEvent {
    // main
    AddAccountClick,
    /**
     * Kept apart from the RemoveAccountFromApps events, whose three values cover showing and
     * answering that dialog.
     */
    RemoveAccountRequest,

    // remove account from apps
    RemoveAccountFromAppsDialogShow,
    RemoveAccountFromAppsConfirmed,
    RemoveAccountFromAppsCanceled,

    // other accounts
    ActiveAccountClicked,
    InactiveAccountClicked,
    ReenterPasswordClicked,

    // sso
    SsoAccountClicked,
    SsoAddAccountClicked,

    // unauthorized
    UnauthorizedEnterPasswordClicked,
    UnauthorizedRemoveAccountClicked,
    CorrectAccountSettingsClicked
}
