package cz.obrirel.auth

/** The compatibility checks the caller has gone through (see [VersionCompatibilityCheck]). */
class CheckedVersions(vararg val checks: VersionCompatibilityCheck)
