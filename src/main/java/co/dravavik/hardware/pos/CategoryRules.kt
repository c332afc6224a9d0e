package co.dravavik.hardware.pos

/** Pure allowed-category computation. */
object CategoryRules {

    /** [roots] plus all their descendants via a child -> parent map. */
    fun withDescendants(roots: Set<Long>, parentOf: Map<Long, Long?>): Set<Long> {
        val result = roots.toMutableSet()
        var changed = true
        // Repeat passes until none adds an id, so a child listed before its parent in the map is
        // still picked up on a later pass. Each pass adds at least one new id or ends the loop, so
        // a cycle in parentOf cannot loop forever.
        while (changed) {
            changed = false
            for ((id, parent) in parentOf) {
                if (id !in result && parent != null && parent in result) {
                    result += id
                    changed = true
                }
            }
        }
        return result
    }

    /**
     * The effective allowed-category set:
     * - both lists empty -> null (no restriction);
     * - branch list non-empty -> the branch roots with their descendants;
     * - else the company roots with their descendants.
     */
    fun allowed(
        branchCategories: Set<Long>,
        companyCategories: Set<Long>,
        parentOf: Map<Long, Long?>,
    ): Set<Long>? = when {
        // A non-empty branch list replaces the company list entirely; the two are never merged.
        branchCategories.isNotEmpty() -> withDescendants(branchCategories, parentOf)
        companyCategories.isNotEmpty() -> withDescendants(companyCategories, parentOf)
        else -> null
    }
}
