package app.simulation;

/** Controls whether a device will be simulated
 */
public enum SimulationMode {
    NO_SIMULATION,

    SIMULATE_80K,

    SIMULATE_PIR206
}
