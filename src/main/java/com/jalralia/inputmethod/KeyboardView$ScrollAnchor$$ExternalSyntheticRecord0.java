package com.jalralia.inputmethod;

public final /* synthetic */ class KeyboardView$ScrollAnchor$$ExternalSyntheticRecord0 {
    /**
     * Formats a record as "Name[a=1, b=2]". names lists the components separated by semicolons,
     * and values must be in the same order.
     */
    public static /* synthetic */ java.lang.String m(java.lang.Object[] values, java.lang.Class recordClass, java.lang.String names) {
        String[] split;
        int length = names.length();
        int i = 0;
        // An empty names string yields no components and gives "Name[]".
        if (length == 0) {
            split = new String[0];
        } else {
            split = names.split(";");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(recordClass.getSimpleName()).append("[");
        while (i < split.length) {
            builder.append(split[i]).append("=").append(values[i]);
            if (i != split.length - 1) {
                builder.append(", ");
            }
            i++;
        }
        return builder.append("]").toString();
    }
}
