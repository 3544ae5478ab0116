// Stand-in for the maker's native face engine (closed library): what one frame's face looks like.
package com.zaldedor.sdk.extractor;

public enum SampleDiagnostic {
    NotRated, Ok, FaceNotFound, FaceTooFar, FaceTooClose
}
