/*
 * Lists the card reader's states as lowercase enum constants with no fields or methods, so each
 * constant's name() is exactly the identifier written below.
 */
package com.norvilia.merchant.sdk.domain

/**
 * Koard Reader Status Events
 */
enum class KoardReaderStatus {
    /**
     * Ordinals follow declaration order, so adding or moving a constant changes the ordinal of
     * every constant after it.
     */
    preparing,
    readyForTap,
    cardDetected,
    pinEntryRequested,
    pinEntryCompleted,
    readCompleted,
    readNotCompleted,
    readCancelled,
    readRetry,
    processing,
    complete,
    developerModeEnabled,
    seePhone,
    removeCard,
    tryAnotherCard,
    presentOneCardOnly,
    signatureRequested,
    cancelOrEnter,
    practiceMode,
    authorizing,
    pinIncorrect,
    strongCvm,
    pinBypassed,
    pinNotProvided,
    unknown,
}
