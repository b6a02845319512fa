package com.jalralia.inputmethod;

public final /* synthetic */ class KeyboardView$ScrollAnchor$$ExternalSyntheticRecord1 {
    public static /* synthetic */ int m(boolean flag, int first, int second, int third) {
        // Combines the four components with the usual multiplier of 31, in the given order.
        return ((((Boolean.hashCode(flag) * 31) + first) * 31) + second) * 31 + third;
    }
}
