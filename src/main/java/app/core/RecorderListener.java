package app.core;

/** Told by the battery watchdog (MultiTask kind 7) that the battery ran low mid-clip. */
public interface RecorderListener {
    void onLowBattery();
}
