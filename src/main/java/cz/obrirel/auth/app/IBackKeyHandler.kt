package cz.obrirel.auth.app

/** Hands the back key to its callbacks first. */
interface IBackKeyHandler {
    fun addCallback(callback: IBackKeyCallback)
    fun removeCallback(callback: IBackKeyCallback)
}

fun interface IBackKeyCallback {
    /** True when the back key was used up. */
    fun onBackKeyClicked(): Boolean
}
