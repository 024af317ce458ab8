/*
 * Looks for a joystick or gamepad at construction. If one answers a poll, it starts a
 * JoystickPoller thread that sends stick direction and button changes to the Dragonfly instance;
 * the two last* fields hold what was last sent.
 */
package com.pellenor.dragonfly2.sdk;

import static com.pellenor.dragonfly2.sdk.DragonflySdkUtils.defaultLogger;

import net.java.games.input.Controller;

public class DragonflyJoystick {
    Dragonfly dragonfly;
    JoystickInput joystick;

    String lastDirection = null;
    String lastButtonState = null;

    public DragonflyJoystick(Dragonfly dragonfly, CarDemoConfigurationRequest initial) {
        // Silences JInput logging before the controller environment is first queried.
        System.setProperty("jinput.loglevel", "OFF");
        this.dragonfly = dragonfly;

        joystick = new JoystickInput(Controller.Type.STICK, Controller.Type.GAMEPAD);

        // Fails both when no controller was found and when the found one does not answer, and in
        // that case no poller thread starts.
        if (!joystick.poll()) {
            defaultLogger.info("Dragonfly2SDK: No joystick controller found");
            return;
        }

        defaultLogger.info("Dragonfly2SDK: Joystick controller found");
        new Thread(new JoystickPoller(this)).start();
    }
}
