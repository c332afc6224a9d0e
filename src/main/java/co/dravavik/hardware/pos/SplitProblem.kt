/*
 * Names the split problems; SplitPlan.problem returns EMPTY_NEW_ACCOUNT before EMPTY_ORIGINAL when
 * both columns are empty.
 */
package co.dravavik.hardware.pos

enum class SplitProblem { EMPTY_NEW_ACCOUNT, EMPTY_ORIGINAL, NOTHING_MOVED }
