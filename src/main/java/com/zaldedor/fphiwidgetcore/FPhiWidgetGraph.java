/*
 * Runs a state machine whose states and transitions come from an XML raw resource. The constructor
 * parses each State element, and the Transition elements under it, into a map from state name to a
 * map from message to target state name. setInitialState picks the starting state. sendMessage
 * posts a message to the UI thread, where sendMessageSafe looks up the transition, switches the
 * current state, gets the matching IWidgetState object from a lazy cache and notifies the handler.
 * hasMessageTransition repeats the lookup without changing anything, and the two widgetStateOn
 * methods forward calls to the current state object.
 */
package com.zaldedor.fphiwidgetcore;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.zaldedor.fphiwidgetcore.states.IWidgetState;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCCancelByUser;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCCancelByUserPrev;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCExtracting;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCFinish;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCFinishPrev;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCLivenessDetectionStep1;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCLivenessDetectionStep2;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCLivenessDetectionStep3;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCLivenessMoveDetecting;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCLivenessMoveEnd;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCLivenessMoveProcessing;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCLivenessMoveStabilized;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCLivenessMoveStabilizing;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCNothing;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCQR;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCQRCameraChanged;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCQRChangeCamera;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCShowResults;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCTimeout;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCTutorialBlink1;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCTutorialBlink2;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCTutorialBlink3;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCTutorialMove1;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCTutorialMove2;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCTutorialMove3;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCTutorialRegister1;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCTutorialRegister2;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCTutorialSelector;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCWaitingEyeDetection;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCWaitingFacePrev;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCWaitingFaceStart;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCWizardCompleted;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FPhiWidgetGraph {

    /**
     * State name to a HashMap of message to target state name; declared with Object values, so
     * every read casts back to a map and then to String.
     */
    Map<String, Object> states;

    /**
     * Cache filled by createWidgetState so each state name gets one instance, which is reused
     * every time that state is entered again.
     */
    HashMap<String, IWidgetState> widgetStates;
    /**
     * Current state object; null until setInitialState succeeds, and also null after entering a
     * state name that createWidgetState does not know.
     */
    IWidgetState widgetState;
    Context context;

    /**
     * Name of the current state; while it is empty and no state in the XML has an empty name, both
     * transition lookups return early.
     */
    String actualState = "";

    /**
     * Called after each state change with the new state object and its name.
     */
    public interface IFPhiWidgetGraph {
        void newState(IWidgetState widgetGraphState, String actualState);
    }

    private static final String TAG_STATE = "State";
    private static final String TAG_TRANSITION = "Transition";

    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_MESSAGE = "message";
    private static final String ATTRIBUTE_TO = "to";

    /**
     * When null, setInitialState still sets the state, but sendMessageSafe never applies a
     * transition, because it only updates state inside its null check.
     */
    IFPhiWidgetGraph eventHandler = null;

    public FPhiWidgetGraph(Context context, int idRawFile, IFPhiWidgetGraph eventHandler) {

        states = new HashMap<String, Object>();
        widgetStates = new HashMap<String, IWidgetState>();

        this.eventHandler = eventHandler;
        this.context = context;

        // Opened before the try so the finally block can always close it, whether parsing succeeds
        // or fails.
        InputStream is = context.getResources().openRawResource(idRawFile);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element elemento = document.getDocumentElement();
            // getElementsByTagName searches all descendants, not only direct children, so State
            // elements at any depth are collected in document order.
            NodeList nodeList = elemento.getElementsByTagName(TAG_STATE);
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node nodeStateXML = nodeList.item(i);
                // A State without a name attribute gets the empty string as its key, because DOM
                // getAttribute returns "" for a missing attribute.
                String nameState = ((Element)nodeStateXML).getAttribute(ATTRIBUTE_NAME);
                HashMap<String, Object> mapStatedTransitions = new HashMap<String, Object>();

                // This also collects Transition elements inside any State nested within this one,
                // so those transitions are added to both states.
                NodeList nodeListTransition = ((Element) nodeStateXML).getElementsByTagName(TAG_TRANSITION);
                for (int j = 0; j < nodeListTransition.getLength(); j++) {
                    Node nodeTransisionXML = nodeListTransition.item(j);
                    String message = ((Element) nodeTransisionXML).getAttribute(ATTRIBUTE_MESSAGE);
                    String to = ((Element) nodeTransisionXML).getAttribute(ATTRIBUTE_TO);
                    // If a state has two transitions with the same message, the later one replaces
                    // the earlier one.
                    mapStatedTransitions.put(message, to);
                }
                // If the same state name appears twice, the later state's whole transition map
                // replaces the earlier one.
                states.put(nameState, mapStatedTransitions);
            }

        } catch (Exception e) {
            // A missing or malformed resource makes the constructor fail, so no graph object
            // exists with half-parsed states.
            throw new RuntimeException(e);
        } finally {
            try {
                // A failure while closing is only printed, so it never hides a parse exception or
                // the result of a successful parse.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the cached instance when there is one; otherwise it builds the class whose name
     * matches the state name, caches it and reads it back from the cache.
     */
    private IWidgetState createWidgetState(String id) {

        IWidgetState state = widgetStates.get(id);
        if (state != null) {
            return state;
        }

        switch (id) {

            case "UCNothing": {
                widgetStates.put("UCNothing", new WidgetStateUCNothing());
                break;
            }

            case "UCWaitingFacePrev": {
                widgetStates.put("UCWaitingFacePrev", new WidgetStateUCWaitingFacePrev());
                break;
            }

            case "UCExtracting": {
                widgetStates.put("UCExtracting", new WidgetStateUCExtracting());
                break;
            }

            case "UCWaitingFaceStart": {
                widgetStates.put("UCWaitingFaceStart", new WidgetStateUCWaitingFaceStart());
                break;
            }

            case "UCShowResults": {
                widgetStates.put("UCShowResults", new WidgetStateUCShowResults());
                break;
            }

            case "UCWizardCompleted": {
                widgetStates.put("UCWizardCompleted", new WidgetStateUCWizardCompleted());
                break;
            }

            case "UCLivenessDetectionStep1": {
                widgetStates.put("UCLivenessDetectionStep1", new WidgetStateUCLivenessDetectionStep1());
                break;
            }

            case "UCLivenessDetectionStep2": {
                widgetStates.put("UCLivenessDetectionStep2", new WidgetStateUCLivenessDetectionStep2());
                break;
            }

            case "UCLivenessDetectionStep3": {
                widgetStates.put("UCLivenessDetectionStep3", new WidgetStateUCLivenessDetectionStep3());
                break;
            }

            case "UCFinishPrev": {
                widgetStates.put("UCFinishPrev", new WidgetStateUCFinishPrev());
                break;
            }

            case "UCWaitingEyeDetection": {
                widgetStates.put("UCWaitingEyeDetection", new WidgetStateUCWaitingEyeDetection());
                break;
            }

            case "UCQR": {
                widgetStates.put("UCQR", new WidgetStateUCQR());
                break;
            }

            case "UCQRChangeCamera": {
                widgetStates.put("UCQRChangeCamera", new WidgetStateUCQRChangeCamera());
                break;
            }

            case "UCQRCameraChanged": {
                widgetStates.put("UCQRCameraChanged", new WidgetStateUCQRCameraChanged());
                break;
            }

            case "UCLivenessMoveStabilizing": {
                widgetStates.put("UCLivenessMoveStabilizing", new WidgetStateUCLivenessMoveStabilizing());
                break;
            }

            case "UCLivenessMoveStabilized": {
                widgetStates.put("UCLivenessMoveStabilized", new WidgetStateUCLivenessMoveStabilized());
                break;
            }

            case "UCLivenessMoveDetecting": {
                widgetStates.put("UCLivenessMoveDetecting", new WidgetStateUCLivenessMoveDetecting());
                break;
            }

            case "UCLivenessMoveProcessing": {
                widgetStates.put("UCLivenessMoveProcessing", new WidgetStateUCLivenessMoveProcessing());
                break;
            }

            case "UCLivenessMoveEnd": {
                widgetStates.put("UCLivenessMoveEnd", new WidgetStateUCLivenessMoveEnd());
                break;
            }

            case "UCCancelByUserPrev": {
                widgetStates.put("UCCancelByUserPrev", new WidgetStateUCCancelByUserPrev());
                break;
            }

            case "UCCancelByUser": {
                widgetStates.put("UCCancelByUser", new WidgetStateUCCancelByUser());
                break;
            }

            case "UCTimeout": {
                widgetStates.put("UCTimeout", new WidgetStateUCTimeout());
                break;
            }

            case "UCFinish": {
                widgetStates.put("UCFinish", new WidgetStateUCFinish());
                break;
            }

            case "UCTutorialSelector": {
                widgetStates.put("UCTutorialSelector", new WidgetStateUCTutorialSelector());
                break;
            }

            case "UCTutorialRegister1": {
                widgetStates.put("UCTutorialRegister1", new WidgetStateUCTutorialRegister1());
                break;
            }

            case "UCTutorialRegister2": {
                widgetStates.put("UCTutorialRegister2", new WidgetStateUCTutorialRegister2());
                break;
            }

            case "UCTutorialBlink1": {
                widgetStates.put("UCTutorialBlink1", new WidgetStateUCTutorialBlink1());
                break;
            }

            case "UCTutorialBlink2": {
                widgetStates.put("UCTutorialBlink2", new WidgetStateUCTutorialBlink2());
                break;
            }

            case "UCTutorialBlink3": {
                widgetStates.put("UCTutorialBlink3", new WidgetStateUCTutorialBlink3());
                break;
            }

            case "UCTutorialMove1": {
                widgetStates.put("UCTutorialMove1", new WidgetStateUCTutorialMove1());
                break;
            }

            case "UCTutorialMove2": {
                widgetStates.put("UCTutorialMove2", new WidgetStateUCTutorialMove2());
                break;
            }

            case "UCTutorialMove3": {
                widgetStates.put("UCTutorialMove3", new WidgetStateUCTutorialMove3());
                break;
            }
        }

        // For a name the switch does not handle, nothing was cached, so this returns null.
        return widgetStates.get(id);
    }

    /**
     * Returns false and does nothing when there is no current state object, so callers can tell
     * whether the call reached a state.
     */
    public boolean widgetStateOnEnterState(FPhiWidgetPreview fPhiWidgetPreview, String stateName) {

        if (widgetState != null) {

            this.widgetState.onEnterState(fPhiWidgetPreview, stateName);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Forwards the frame bytes and camera to the current state object; returns false when there is
     * none, for example before setInitialState.
     */
    public boolean widgetStateOnNewFrame(FPhiWidgetPreview fPhiWidgetPreview, byte[] data, Camera camera) {

        if (widgetState != null) {
            this.widgetState.onNewFrame(fPhiWidgetPreview, data, camera);
            return true;
        } else {
            return false;
        }
    }

    /**
     * An unknown name is logged and ignored, so the previous state, if there was one, stays
     * current.
     */
    public void setInitialState(String estadoActual) {


        if (this.states.containsKey(estadoActual) == false) {
            Log.e("FPhiWidget", "FPhiWidgetGraph: Initial state unknown: " + estadoActual);
            return;
        }

        this.actualState = estadoActual;
        // Unlike a transition, this sets the state even when eventHandler is null; the handler is
        // only notified when there is one.
        this.widgetState = createWidgetState(this.actualState);

        if (this.eventHandler != null)
            this.eventHandler.newState(widgetState, this.actualState);
    }

    /**
     * Uses the same lookup as sendMessageSafe but changes no state; writeDebug only controls
     * whether misses are logged.
     */
    public boolean hasMessageTransition(String message, boolean writeDebug) {

        if (this.states.containsKey(this.actualState) == false) {
            return false;
        }

        Map<String, Object> mapTransitions = (Map<String, Object>) this.states.get(this.actualState);
        String estadoNext = null;

        // Holds the key that actually matched, which is used in the log message for a null target.
        String keyMessage = message;

        // The exact message is tried first; the fallback applies only when there is no exact key.
        if (mapTransitions.containsKey(message) == false) {

            // A message of the form "key//extra" falls back to its "key" part
            String auxMsgs[] = message.split("\\/\\/");
            // Example: with a transition on "Timeout", the message "Timeout//3" splits into
            // ["Timeout","3"] and matches "Timeout". "Timeout//" splits into just ["Timeout"],
            // because trailing empty strings are dropped, so it takes the no-match branch.
            if (auxMsgs.length > 1) {
                if (mapTransitions.containsKey(auxMsgs[0]) == false) {
                    if (writeDebug) {
                        Log.d("FPhiWidget", this.actualState + "->" + message);
                    }
                    return false;
                } else {
                    keyMessage = auxMsgs[0];
                    estadoNext = (String) mapTransitions.get(auxMsgs[0]);
                }

            } else {
                if (writeDebug) {
                    Log.d("FPhiWidget", this.actualState + "->" + message);
                }
                return false;
            }

        } else {
            estadoNext = (String) mapTransitions.get(message);
        }

        // Guards against a key that is present but mapped to null.
        if (estadoNext == null) {
            if (writeDebug) {
                Log.d("FPhiWidget", this.actualState + "->" + keyMessage + " -X->");
            }
            return false;
        }
        return true;
    }

    /**
     * Runs on the UI thread when called through sendMessage; the lookup matches
     * hasMessageTransition, followed by the state change itself.
     */
    private void sendMessageSafe(String message) {

        if (this.states.containsKey(this.actualState) == false) {
            return;
        }

        Map<String, Object> mapTransitions = (Map<String, Object>) this.states.get(this.actualState);
        String estadoNext = null;

        // Used for log output and the exact lookup, while the full message is what gets recorded
        // in lastTransitionMessage.
        String keyMessage = message;

        if (mapTransitions.containsKey(message) == false) {

            // A message of the form "key//extra" falls back to its "key" part
            String auxMsgs[] = message.split("\\/\\/");
            if (auxMsgs.length > 1) {
                if (mapTransitions.containsKey(auxMsgs[0]) == false) {
                    Log.d("FPhiWidget", this.actualState + "->" + message);
                    return;
                } else {
                    keyMessage = auxMsgs[0];
                    estadoNext = (String) mapTransitions.get(auxMsgs[0]);
                }

            } else {
                Log.d("FPhiWidget", this.actualState + "->" + message);
                return;
            }

        } else {
            // Here keyMessage still equals message, because the exact key was found.
            estadoNext = (String) mapTransitions.get(keyMessage);
        }

        if (estadoNext == null) {
            Log.d("FPhiWidget", this.actualState + "->" + keyMessage + " -X->");
            return;
        }

        // The state is only advanced when a handler is present; without one, a message that
        // matches is silently dropped.
        if (this.eventHandler != null) {
            Log.d("FPhiWidget", this.actualState + "->" + keyMessage + " ===> " + estadoNext);
            // Stores the full message, including any "//extra" part, not only the key that
            // matched.
            this.lastTransitionMessage = message;
            this.actualState = estadoNext;
            // Comes from the cache, so a state entered again is the same object, with whatever
            // fields it kept from its last visit.
            this.widgetState = createWidgetState(this.actualState);

            this.eventHandler.newState(widgetState, this.actualState);
        }
    }

    /**
     * Full text of the last message that caused a transition; it stays empty until the first
     * transition is applied.
     */
    String lastTransitionMessage = "";

    /**
     * The context must be an Activity, or the cast throws ClassCastException. Running on the UI
     * thread keeps state changes and newState callbacks in order on one thread; a call made from
     * the UI thread runs at once, and calls from other threads are queued in the order they were
     * posted.
     */
    public void sendMessage(final String message) {

        ((Activity)this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // message is final so the Runnable can capture it; the transition is looked up
                // against whatever the current state is when the Runnable runs, not when it was
                // posted.
                sendMessageSafe(message);
            }
        });
    }
}
