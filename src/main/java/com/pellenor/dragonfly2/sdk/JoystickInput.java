/*
 * Wraps a JInput controller. The constructor picks the first controller in the default environment
 * whose type matches either given type, and the poll methods read its state. getButtonStates
 * reflects only the latest pollButtons call, and the axis getters read the values from the last
 * poll.
 */
package com.pellenor.dragonfly2.sdk;

import java.util.ArrayList;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

public class JoystickInput {
    private Controller controller;
    private ArrayList<Boolean> buttonStates;

    public JoystickInput(Controller.Type type, Controller.Type type2) {
        // Sets controller to null, which findController's loop condition depends on.
        reset();
        findController(type, type2); // Find a controller that matches the type
    }

    private void reset() {
        controller = null;
        buttonStates = new ArrayList<>();
    }

    private void findController(Controller.Type type, Controller.Type type2) {
        Controller[] controllers = ControllerEnvironment.getDefaultEnvironment().getControllers();

        // The controller == null condition ends the loop at the first match, so later matching
        // controllers are never chosen.
        for (int i = 0; i < controllers.length && controller == null; i++) {
            if (controllers[i].getType() == type || controllers[i].getType() == type2) {
                controller = controllers[i];
            }
        }
    }

    public boolean poll() {
        try {
            // With no controller found this throws, and the catch turns that into false; this is
            // how absence is reported.
            return controller.poll();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean pollButtons()
    {
        // Cleared before polling, so a failed poll leaves an empty list rather than stale states.
        buttonStates.clear();

        boolean success;
        try {
            success = controller.poll();
        } catch (Exception e) {
            return false;
        }

        if (!success) {
            return false;
        }

        Component[] components = controller.getComponents();
        for (int i = 0; i < components.length; i++) {
            Component component = components[i];
            // A component counts as a button when the lower-cased class name of its identifier
            // contains "button", as for Component.Identifier.Button.
            String s = component.getIdentifier().getClass().getName();
            s = s.toLowerCase();
            if (s.contains("button")) {
                // Only a value of exactly 1.0 counts as pressed; any other value counts as
                // released.
                if (component.getPollData() == 1.0f) { // on
                    buttonStates.add(true);
                } else { // off
                    buttonStates.add(false);
                }
            }
        }

        return success;
    }

    /**
     * Returns the live list, which the next pollButtons call clears and refills.
     */
    public ArrayList<Boolean> getButtonStates()
    {
        return buttonStates;
    }

    public float getAxisX()
    {
        Component.Identifier.Axis x = Component.Identifier.Axis.X;
        return controller.getComponent(x).getPollData();
    }

    public float getAxisY()
    {
        Component.Identifier.Axis y = Component.Identifier.Axis.Y;
        return controller.getComponent(y).getPollData();
    }
}
