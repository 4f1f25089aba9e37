/*
 * Lists the sign-in server setups the library can target, each with a login host, an OAuth path
 * and an account-profile host. Both hosts are read anew on every access, so setting the system
 * property at any time redirects every constant.
 */
package cz.obrirel.auth

/**
 * Enum představující dostupné environmenty IDP.
 */
enum class SznEnvironment(
    host: String,
    val path: String,
    profileHost: String,
) {
    Prod(
        host = "https://login.example",
        path = "/api/v1/oauth/",
        profileHost = "https://account.example",
    ),

    Dev(
        host = "https://login.dev.example",
        path = "/api/v1/oauth/",
        profileHost = "https://account.dev.example",
    ),

    Test(
        host = "https://login.test.example",
        path = "/api/v1/oauth/",
        profileHost = "https://account.test.example",
    ),

    /**
     * Has its own login host but shares the profile host with Dev.
     */
    Zarovka(
        host = "https://login.sandbox.dev.example",
        path = "/api/v1/oauth/",
        profileHost = "https://account.dev.example",
    );

    /** The setting `sznauth.host` points both hosts at another server (the sign-in stand-in in a run). */
    private val defaultHost = host
    private val defaultProfileHost = profileHost
    val host: String get() = System.getProperty("sznauth.host") ?: defaultHost
    val profileHost: String get() = System.getProperty("sznauth.host") ?: defaultProfileHost
}
