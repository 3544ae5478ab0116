// Stand-in for the maker's native face engine (closed library): the head movement a move attempt asks for.
package com.zaldedor.sdk.extractor;

public enum LivenessHeadMovement {
    None, CenterUp, CenterRight, CenterDown, CenterLeft
}
