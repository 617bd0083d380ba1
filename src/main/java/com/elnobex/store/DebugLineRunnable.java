/*
 * Carries one log line from CallEngine.log to the engine's Ui.onDebug when run on the main
 * handler.
 */
package com.elnobex.store;

class DebugLineRunnable implements Runnable {
    final CallEngine engine;
    private final String line;

    DebugLineRunnable(CallEngine engine, String line) {
        this.engine = engine;
        this.line = line;
    }

    @Override
    public void run() {
        engine.ui.onDebug(this.line);
    }
}
