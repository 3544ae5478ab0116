// Stand-in for the maker's native face engine (closed library): the verdict of a liveness check.
package com.zaldedor.sdk.extractor;

public enum LivenessDiagnostic {
    NotRated, LivenessDetected, NoLivenessDetected, UnsuccessGlasses;

    public static LivenessDiagnostic getEnum(int value) {
        return values()[value];
    }

    public static int getValue(LivenessDiagnostic diagnostic) {
        return diagnostic.ordinal();
    }
}
