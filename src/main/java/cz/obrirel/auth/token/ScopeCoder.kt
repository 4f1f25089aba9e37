/*
 * Normalises comma-separated scope strings by decoding them into hash sets, applying set
 * operations and encoding them back, so duplicates collapse and output order follows set
 * iteration.
 */
package cz.obrirel.auth.token

object ScopeCoder {

    @JvmStatic
    fun decodeScopes(scopes: String): MutableSet<String> {
        // Trimming before filtering means " a, ,b,a " decodes to {a, b}.
        val splittedScopes = scopes.split(",").map { scope -> scope.trim() }
        return splittedScopes.filterTo(HashSet()) { it.isNotEmpty() }
    }

    @JvmStatic
    fun encodeScopes(scopes: Set<String>): String {
        val globalScopes = scopes.map { scope -> scope.trim() }
        return globalScopes.filter { it.isNotEmpty() }.joinToString(",")
    }

    @JvmStatic
    fun mergeScopes(scopes1: String, scopes2: String): String {
        val mergedScopes = decodeScopes(scopes1)
        // For "a,b" and "b,c" the set ends as a, b, c, with b kept once.
        mergedScopes.addAll(decodeScopes(scopes2))

        return encodeScopes(mergedScopes)
    }

    fun removeScopes(sourceScopes: String, scopesToRemove: String): String {
        val filteredScopes = decodeScopes(sourceScopes)
        filteredScopes.removeAll(decodeScopes(scopesToRemove))

        return encodeScopes(filteredScopes)
    }

    fun containsScopes(sourceScopes: String, checkedScopes: String): Boolean {
        val filteredScopes = decodeScopes(sourceScopes)
        val scopesToCheck = decodeScopes(checkedScopes)

        // An empty checked string decodes to an empty set, so the result is then true.
        return filteredScopes.containsAll(scopesToCheck)
    }

    @JvmStatic
    fun sortScopes(scopes: String): String {
        return encodeScopes(decodeScopes(scopes))
    }
}
