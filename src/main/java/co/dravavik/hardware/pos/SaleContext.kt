package co.dravavik.hardware.pos

// Settings-derived knobs passed to the sale engine.
data class SaleContext(
    val userDbId: Long,
    val companyId: Long,
    val branchId: Long,

    val includeObservation: Boolean = false,
    val includeServiceType: Boolean = false,
    val includeAddress: Boolean = false,
    val includePhone: Boolean = false,
    val tablesNumber: Int = 0,

    // Raw global tipsEnabled setting, *before* the admin gate.
    val tipsEnabledSetting: Boolean = false,

    val suggestedTips: String = "",

    val catalogOrderEnabled: Boolean = false,

    val isAdmin: Boolean = false,
) {
    /**
     * Tips count as enabled only when the global setting is on and the user is an admin; otherwise
     * the setting is ignored.
     */
    val tipsEnabled: Boolean get() = isAdmin && tipsEnabledSetting

    val suggestedTipPercentages: List<Double> get() = parseSuggestedTips(suggestedTips)

    companion object {
        // Comma-separated, blanks + junk skipped, negative and non-finite
        // values dropped, rounded to 2dp, deduplicated preserving first-seen
        // order.
        fun parseSuggestedTips(raw: String): List<Double> {
            // For example, "10, x, -5, 15, 10" gives [10.0, 15.0]. An empty or blank string gives
            // an empty list.
            return raw
                .split(",")
                .mapNotNull { it.trim().toDoubleOrNull() }
                .filter { it.isFinite() && it >= 0 }
                .map { PosMath.round2(it) }
                .distinct()
        }
    }
}
