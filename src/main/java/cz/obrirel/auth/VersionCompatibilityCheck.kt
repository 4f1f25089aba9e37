/*
 * Holds messages telling integrators what to check after a version change; the companion exposes
 * the current check by wrapping V917 in CheckedVersions.
 */
package cz.obrirel.auth

/**
 * Objekty informující o kompatibilitách mezi verzemi
 */
interface VersionCompatibilityCheck {
    val message: String
    companion object {
        internal val currentCheck: CheckedVersions = CheckedVersions(V917)
    }
    object V917: VersionCompatibilityCheck {
        override val message = """
      Zkontrolovat, zda je ve strings.xml konkretni aplikace spravne nastaven sznauth_redirect_protocol 
      a zda funguje spravne prihlaseni na sluzbe. Viz. CHANGELOG pro verzi 9.17.0.
    """
    }
}
