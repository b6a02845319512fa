package com.jalralia.inputmethod.core;

/**
 * This class declares no members and adds no behaviour of its own.
 */
public final class NextWordSuggestions$$ExternalSyntheticBackport0 {}
