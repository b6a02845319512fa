package com.jalralia.inputmethod.core;

/**
 * Declares no fields or methods; only the implicit constructor exists.
 */
public final class EmojiCandidates$$ExternalSyntheticBackport1 {}
