package com.lorvivel.wtf;

/**
 * Logs the outcome of simulating the user's going to sleep (SimulationLogger).
 */
public final class SleepSimulationLogger extends SimulationLogger {
}
