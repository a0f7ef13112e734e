package com.lorvivel.wtf;

/**
 * Logs the outcome of simulating the user's starting to drive (SimulationLogger).
 */
public final class DrivingSimulationLogger extends SimulationLogger {
}
