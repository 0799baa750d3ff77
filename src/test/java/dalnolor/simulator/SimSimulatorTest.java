package dalnolor.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The simulator refuses a malformed data file: a header shorter than 512 bytes, or zero frames. */
public class SimSimulatorTest
{
    private static String openFails(String data) {
        DalnolorSimulator simulator = new DalnolorSimulator(data, "sim/short.dat");
        return assertThrows(IllegalStateException.class, simulator::open).getMessage();
    }

    @Test
    public void shortHeaderIsMalformed() {
        assertEquals("malformed file: header too small", openFails("sim/short.dat"));
    }

    @Test
    public void zeroFramesIsMalformed() {
        assertEquals("malformed file: zero frames", openFails("sim/noframes.dat"));
    }
}
