/*
 * Closes one movement-liveness attempt. It copies the attempt's timing, diagnostic and running
 * counters into the widget's stat fields. It then appends a JSON-like object describing the
 * attempt to stat_attempt_string and clears the per-attempt fields for the next try. Last, it
 * reports success or failure through an event and a graph message. It relies on the processing
 * state having already set resultLivenessDiagnostic and increased the success or failure counter
 * for this attempt.
 */
package com.zaldedor.fphiwidgetcore.states;

import android.graphics.Canvas;
import android.hardware.Camera;

import com.zaldedor.fphiwidgetcore.FPhiWidgetPreview;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;

/**
 * Estado en el que muestra el resultado del intento de vivacidad por movimiento realizado.
 */
public class WidgetStateUCLivenessMoveEnd implements IWidgetState{

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEnterState(final FPhiWidgetPreview widget, String _fromState) {
        widget.stat_attempt_movement_end = System.currentTimeMillis();
        widget.stat_attempt_movement_result = widget.resultLivenessDiagnostic.ordinal();
        widget.stat_success_attemps = widget.livenessMoveActualSuccessfulAttempts;
        widget.stat_fail_attemps = widget.livenessMoveActualFailedAttempts;

        // Stays -1 when the start was never stamped; the end was set just above, so only the start
        // can leave it unknown. For example, a start of 1000 and an end of 3400 give 2400.
        long totalTime_millis = -1;
        if(widget.stat_attempt_movement_start != -1 && widget.stat_attempt_movement_end != -1){
            totalTime_millis = widget.stat_attempt_movement_end - widget.stat_attempt_movement_start;
        }

        // The counters already include this attempt, so a sum above 1 means an earlier object
        // exists and needs a separator; after one success and one failure the sum is 2 and ", " is
        // added.
        if(widget.stat_success_attemps + widget.stat_fail_attemps > 1){
            widget.stat_attempt_string += ", ";
        }

        widget.stat_attempt_string += "{ ";
        widget.stat_attempt_string += "\"Stabilizing time\"" + ": " + "\"" + widget.stat_attempt_stabilizing_time + "\"" + ", ";
        widget.stat_attempt_string += "\"Stabilized status\"" + ": " + "\"" + widget.stat_attempt_stabilizing_result + "\"" + ", ";
        widget.stat_attempt_string += "\"Movement time\"" + ": " + "\"" + totalTime_millis + "\"" + ", ";
        widget.stat_attempt_string += "\"Movement status\"" + ": " + "\"" + widget.stat_attempt_movement_result + "\"" + " ";
        widget.stat_attempt_string += "} ";

        // Reset to -1 so that values from this attempt cannot leak into the next record.
        widget.stat_attempt_stabilizing_time = -1;
        widget.stat_attempt_stabilizing_result = -1;
        widget.stat_attempt_movement_start = -1;
        widget.stat_attempt_movement_end = -1;
        widget.stat_attempt_movement_result = -1;

        if(widget.resultLivenessDiagnostic == LivenessDiagnostic.LivenessDetected){
            widget.stat_final_status = "Successful";

            widget.sendEvent("LivenessMoveSuccess", widget.resultLivenessDiagnostic.toString());
            // Finishes only when the success counter exactly equals the configured target;
            // otherwise the graph gets the running counts, e.g. a target of 2 after the first
            // success sends "LivenessMoveRetry//1,0".
            if(widget.livenessMoveActualSuccessfulAttempts == widget.livenessMoveSuccessfulAttempts){
                widget.graph.sendMessage("LivenessMoveFinished//Success");
            } else {
                widget.graph.sendMessage("LivenessMoveRetry//" + widget.livenessMoveActualSuccessfulAttempts + "," + widget.livenessMoveActualFailedAttempts);
            }
        } else {
            widget.stat_final_status = "Unsuccessful";

            widget.sendEvent("LivenessMoveFail", widget.resultLivenessDiagnostic.toString());

            // The same rule applies on the failure side: reaching the configured failure limit
            // ends with Failed, and any count below it asks for a retry with "successes,failures".
            if(widget.livenessMoveActualFailedAttempts == widget.livenessMoveFailedAttempts){
                widget.graph.sendMessage("LivenessMoveFinished//Failed");
            } else {
                widget.graph.sendMessage("LivenessMoveRetry//" + widget.livenessMoveActualSuccessfulAttempts + "," + widget.livenessMoveActualFailedAttempts);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNewFrame(FPhiWidgetPreview widget, byte[] _data, Camera _camera){

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDraw(FPhiWidgetPreview widget, Canvas _canvas){

    }
}
