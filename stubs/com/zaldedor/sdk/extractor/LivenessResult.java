// Stand-in for the maker's native face engine (closed library): the result of a blink check. The
// widget hands it no images, so it carries the engine's neutral verdict: no liveness, penalty 1.
package com.zaldedor.sdk.extractor;

public class LivenessResult {
    public LivenessDiagnostic getLivenessDiagnostic() {
        return LivenessDiagnostic.NoLivenessDetected;
    }

    public int getPenalty() {
        return 1;
    }
}
