package com.lorvivel.wtf;

/**
 * Logs the outcome of simulating the user's leaving home (SimulationLogger).
 */
public final class LeftHomeSimulationLogger extends SimulationLogger {
}
