package cz.obrirel.auth

/** How an access token goes with a request: as a bearer token, or as the ds cookie. */
enum class SznAuthMethod {
    Bearer,
    DsCookie,
}
