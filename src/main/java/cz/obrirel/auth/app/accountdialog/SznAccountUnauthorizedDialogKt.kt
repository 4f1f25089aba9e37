/*
 * Adapts a coroutine scope into a LifecycleOwner, so data binding can observe for exactly as long
 * as the scope lives. The lifecycle runs from the launched coroutine, not from any UI component.
 */
package cz.obrirel.auth.app.accountdialog

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

// Lifecycle owner that stays resumed until the scope is cancelled.
internal fun CoroutineScope.asLifecycleOwner() = object : LifecycleOwner {

    private val registry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = registry

    init {
        // Lifecycle events run on the scope's dispatcher, so with MainScope they run on the main
        // thread.
        launch {
            // ON_RESUME moves the registry from INITIALIZED through CREATED and STARTED to
            // RESUMED.
            registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)

            try {
                awaitCancellation()
            } finally {
                // The finally block runs on cancellation, so observers tied to this owner are
                // stopped once the scope is cancelled.
                registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            }
        }
    }
}
