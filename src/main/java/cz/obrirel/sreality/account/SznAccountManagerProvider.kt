/*
 * Builds a fresh CheckedVersions on each call and hands it to SznAccountManager.getInstance, which
 * decides whether an instance is shared.
 */
package cz.obrirel.sreality.account

import android.app.Application

import cz.obrirel.auth.CheckedVersions
import cz.obrirel.auth.SznAccountManager
import cz.obrirel.auth.VersionCompatibilityCheck

class SznAccountManagerProvider {

    companion object {

        fun getInstance(app: Application): SznAccountManager {
            val versions = CheckedVersions(VersionCompatibilityCheck.V917)
            return SznAccountManager.getInstance(app, versions)
        }
    }
}
