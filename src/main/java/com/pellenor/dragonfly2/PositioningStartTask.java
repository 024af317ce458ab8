/*
 * Timer task scheduled by SdkInitListener: with a non-empty default map name it loads that map and
 * leaves the start to PositioningStartListener; otherwise it starts positioning at once.
 */
package com.pellenor.dragonfly2;

import java.util.TimerTask;

class PositioningStartTask extends TimerTask {
    final SdkInitListener owner;

    PositioningStartTask(SdkInitListener owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        String name = owner.config.getDefaultMap();
        if((name != null) && (!name.isEmpty())) {
            owner.app.getMapController().loadMap(name, false, new PositioningStartListener(this));
        } else {
            owner.app.startPositioning();
        }
    }
}
