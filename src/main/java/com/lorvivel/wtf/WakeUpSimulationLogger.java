package com.lorvivel.wtf;

/**
 * Logs the outcome of simulating the user's waking up (SimulationLogger).
 */
public final class WakeUpSimulationLogger extends SimulationLogger {
}
