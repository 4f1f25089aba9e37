package cz.obrirel.stats.utils

/** The parameters of an event. */
class Data : HashMap<String, Any>()

/** A service that runs while anybody holds it: the first [acquire] starts it, the last [release] stops it. */
abstract class RefCountedService {
    private var count = 0

    @Synchronized
    fun acquire() {
        if (count++ == 0) onStart()
    }

    @Synchronized
    fun release() {
        if (count > 0 && --count == 0) onStop()
    }

    protected abstract fun onStart()
    protected abstract fun onStop()
}
