/*
 * Runs on its own thread, polling the joystick about every 20 ms while polls succeed. It maps the
 * stick position to a direction code and the buttons to on/off, and sends a "cc" map to Dragonfly
 * only when either differs from what was last sent.
 */
package com.pellenor.dragonfly2.sdk;

import java.util.ArrayList;
import java.util.HashMap;

class JoystickPoller implements Runnable {
    final DragonflyJoystick owner;

    JoystickPoller(DragonflyJoystick owner) {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        // The thread ends as soon as a poll fails.
        while (owner.joystick.poll()) {
            // When the button poll fails, nothing is sent for this cycle, but the loop still
            // sleeps.
            if (owner.joystick.pollButtons()) {
                // Rounding snaps each axis to a whole number, -1, 0 or 1 for values in [-1, 1], so
                // the angle below takes only multiples of 45 degrees.
                int x = Math.round(owner.joystick.getAxisX());
                int y = Math.round(owner.joystick.getAxisY());

                // atan2(x, y) measures from the +y axis. For example, x=0, y=1 gives 0 ("bw");
                // x=1, y=-1 gives 135 ("fr"); x=-1, y=0 gives -90 ("l"). The centred stick (0, 0)
                // gives 0 with y=0, matches no case and stays "s".
                long degrees = Math.round(java.lang.Math.atan2(x, y) * 180 / java.lang.Math.PI);
                String direction = "s";

                if (y == 1 && degrees == 0) {
                    direction = "bw"; // x - backward
                } else if (y == 1 && degrees == -45) {
                    direction = "bl"; // x - backward left
                } else if (y == 1 && degrees == 45) {
                    direction = "br"; // x - backward right
                } else if (y == 0 && degrees == -90) {
                    direction = "l"; // x - left
                } else if (y == 0 && degrees == 90) {
                    direction = "r"; // x - right
                } else if (y == -1 && degrees == -135) {
                    direction = "fl"; // x - forward left
                } else if (y == -1 && degrees == 135) {
                    direction = "fr"; // x - forward right
                } else if (y == -1 && degrees == 180) {
                    direction = "fw"; // x - forward
                }

                HashMap<String, String> map = new HashMap<String, String>();

                String buttonState = "off";
                ArrayList<Boolean> buttons = owner.joystick.getButtonStates();
                // Any one pressed button makes the state "on".
                for (Boolean b : buttons) {
                    if (b) {
                        buttonState = "on";
                    }
                }

                // A held stick sends one message only, and a new one goes out when the direction
                // or button state changes.
                if (direction != owner.lastDirection || buttonState != owner.lastButtonState) {
                    owner.lastDirection = direction;
                    owner.lastButtonState = buttonState;

                    map.put("tag", "cc");
                    map.put("c", direction);
                    map.put("b", buttonState);
                    owner.dragonfly.onStringMap(map);
                }
            }

            try {
                Thread.sleep(20); // 50Hz
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt stops the poller.
                return;
            }
        }
    }
}
