package com.midelin.Dalnolor;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.midelin.SeekThermal.DeviceManager;
import dalnolor.OperationMode;
import dalnolor.simulator.DalnolorSimulator;

/** J3, the display half: the simulated camera's frames coloured by the chosen palette on screen, and their min/max. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayRig.Gl.class)
public class DisplayLiveViewTest {
    private final DisplayRig rig = new DisplayRig();

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void framesAreDrawnInTheChosenPaletteWithTheirExtremes() throws Exception {
        rig.start();
        // palette 5 of the list is Iron (LUT 105)
        DeviceManager.setLutIndex(5);
        assertEquals(105, DeviceManager.getLutList().get(5).getLutId());
        int framesBefore = DisplayRig.Gl.frames;
        DisplayRig.await(() -> DisplayRig.Gl.frames > framesBefore + 3);
        // no phone camera runs here: each thermal frame is drawn by itself
        assertTrue(DisplayRig.Gl.draws >= DisplayRig.Gl.frames - 1);

        // the camera stops; the last frame stays on screen
        DalnolorManager.getCurrentDevice().setOperationMode(OperationMode.DalnolorOperationModeSleep);
        Thread.sleep(600);
        byte[] rgba = DisplayRig.Gl.lastFrame();
        assertEquals(206, DisplayRig.Gl.width);
        assertEquals(156, DisplayRig.Gl.height);

        ThermalPixel min = new ThermalPixel(), max = new ThermalPixel();
        VideoStreamDisplay2 view = ReflectionHelpers.getStaticField(DeviceManager.class, "displayStream");
        view.getExtremes(min, max);
        // the hottest pixel has the palette's top colour, the coldest its bottom one
        assertEquals(DisplayRig.paletteColor(105, 255), rgbAt(rgba, max.getColumn(), max.getRow()));
        assertEquals(DisplayRig.paletteColor(105, 0), rgbAt(rgba, min.getColumn(), min.getRow()));

        // the extremes are those of one recorded frame (counts are hundredths of a kelvin)
        DalnolorSimulator.SimulatorPlayer player =
                new DalnolorSimulator(SimulatedSeekDevice.DATA_206, SimulatedSeekDevice.TABLE).open();
        ByteBuffer raw = ByteBuffer.allocateDirect(208 * 156 * 2).order(ByteOrder.LITTLE_ENDIAN);
        DalnolorNativeLib.deInit(player.initSeek());
        boolean matched = false;
        while (!matched && player.nextFrame(raw)) {
            int lo = Integer.MAX_VALUE, hi = 0;
            for (int y = 0; y < 156; y++) {
                for (int x = 0; x < 206; x++) {
                    int count = raw.getShort(2 * (y * 208 + x)) & 0xFFFF;
                    lo = Math.min(lo, count);
                    hi = Math.max(hi, count);
                }
            }
            matched = Math.abs(lo / 100f - min.getTemp()) < 0.01f && Math.abs(hi / 100f - max.getTemp()) < 0.01f;
        }
        assertTrue("extremes " + min.getTemp() + ".." + max.getTemp(), matched);
        // the palette limits and the min/max read-out follow the same frame, in degrees C by default
        assertEquals(max.getTemp() - 273.15f, view.getUpperLimit(), 0.01f);
        assertEquals(min.getTemp() - 273.15f, view.getLowerLimit(), 0.01f);
    }

    private static int rgbAt(byte[] rgba, int x, int y) {
        int i = 4 * (y * 206 + x);
        return (rgba[i] & 255) << 16 | (rgba[i + 1] & 255) << 8 | rgba[i + 2] & 255;
    }
}
