// Stand-in for the maker's native face engine (closed library): the verdict on an extraction.
package com.zaldedor.sdk.extractor;

public enum FinalDiagnostic {
    NotRated, TemplateValid;

    public static FinalDiagnostic getEnum(int value) {
        return values()[value];
    }

    public static int getValue(FinalDiagnostic diagnostic) {
        return diagnostic.ordinal();
    }
}
