/*
 * Takes photos through DeviceManager.saveImage while DisplayRig runs the display on simulated
 * frames, then reads the files back from the pictures folder. Each test starts the rig, sets the
 * save options it needs (PNG, GPS stamping, Thermal+ with the phone camera, stream recording with
 * a display mode), saves under the prefix "img" and waits for the file by name prefix. The checks
 * cover image size and content compared with recent frames, EXIF tags read through both
 * ExifInterface and Sanselan, and the photo's presence among the MediaItem entries. tearDown stops
 * the rig after every test.
 */
package com.midelin.Dalnolor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import com.midelin.SeekThermal.DeviceManager;

/** J11: the shutter on the simulated camera's frames, and the branches the photo rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DisplayRig.Gl.class, DisplayRig.ScalingCanvas.class, DisplayRig.JpegYuvImage.class})
public class DisplayCaptureTest {
    private final DisplayRig rig = new DisplayRig();
    // Read once per test instance; every file search below looks in this folder.
    private final String pictures = DalnolorManager.getPicturesPath();

    @After
    public void tearDown() {
        // Runs even when a test fails, so the display rig never stays running after a test.
        rig.stop();
    }

    @Test
    public void shutterSavesTheFrameAsJpegWithExifInTheGallery() throws Exception {
        rig.start();
        // The file is polled for by prefix afterwards, since the test does not assume it exists
        // when saveImage returns.
        assertTrue(DeviceManager.saveImage("img"));
        File photo = DisplayRig.awaitFile(pictures, "img_thermal_");
        assertTrue(photo.getName().endsWith(".jpg"));

        // the photo is one of the frames shown, scaled to 1280x960 (the default White palette is grey)
        Bitmap image = BitmapFactory.decodeFile(photo.getPath());
        // Frames are 206x156, so the saved photo is scaled about 6.2 times in each direction.
        assertEquals(1280, image.getWidth());
        assertEquals(960, image.getHeight());
        // Several recent frames are tried because the shutter may catch any of them; one match is
        // enough.
        boolean fromFrames = false;
        for (byte[] frame : DisplayRig.Gl.recentFrames()) {
            fromFrames |= showsFrame(image, frame);
        }
        assertTrue(fromFrames);

        ExifInterface exif = new ExifInterface(photo.getPath());
        assertEquals("Seek Thermal, Inc.", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("PIR206", exif.getAttribute(ExifInterface.TAG_MODEL));
        // Only the shape of the EXIF date YYYY:MM:DD HH:MM:SS is checked, not the time itself.
        assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME).matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // orientation quadrant 0 is a portrait phone
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertNull("no location stamp unless asked for", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata(photo);
        assertTrue(metadata.findEXIFValue(ExifTagConstants.EXIF_TAG_SOFTWARE).getStringValue().contains("SDK 1.9.8.11 HW"));
        // A plain photo has no Document Name tag, unlike the thermal file of a Thermal+ pair
        // further down.
        assertNull(metadata.findEXIFValue(ExifTagConstants.EXIF_TAG_DOCUMENT_NAME));

        // Polled, as the gallery list may be filled after the file appears.
        DisplayRig.await(() -> galleryHolds(photo));
    }

    @Test
    public void losslessSavesPngAndLocationStampsGps() throws Exception {
        // The permission, the enabled GPS provider and the simulated fix are all set before
        // rig.start, so a location is available when the photo is saved.
        shadowOf(rig.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = rig.app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5125);
        here.setLongitude(-122.25);
        here.setAltitude(12.5);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        rig.start();
        // These options are set after start and apply to the next saveImage.
        DeviceManager.setUsePng(true);
        DeviceManager.setIncludeGps(true);

        assertTrue(DeviceManager.saveImage("img"));
        File photo = DisplayRig.awaitFile(pictures, "img_thermal_");
        assertTrue(photo.getName().endsWith(".png"));
        byte[] head = Arrays.copyOf(Files.readAllBytes(photo.toPath()), 8);
        // The eight-byte PNG file signature, which shows the file really is PNG and not JPEG.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, head);

        ExifInterface exif = new ExifInterface(photo.getPath());
        // 37.5125 degrees is 37 degrees plus 0.5125*60 = 30.75 minutes, that is 30 minutes plus
        // 0.75*60 = 45 seconds, stored as EXIF rationals.
        assertEquals("37/1,30/1,45/1", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        // The longitude -122.25 is negative, giving reference W; the positive latitude gives N.
        assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        assertEquals(12.5, exif.getAltitude(0), 0.001);
        assertEquals("PIR206", exif.getAttribute(ExifInterface.TAG_MODEL));
    }

    @Test
    public void plusModeAlsoSavesTheCameraPhoto() throws Exception {
        // The camera feature and one camera info entry give the app a phone camera that Thermal+
        // can open.
        shadowOf(rig.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        rig.start();
        DeviceManager.setThermalPlus(true);
        // one 640x480 NV21 preview frame, mid grey
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // NV21 holds a full Y plane (640*480 = 307200 bytes) followed by interleaved chroma of
        // half that size. 128 everywhere means mid luma with neutral chroma, which is plain grey.
        Arrays.fill(nv21, (byte) 128);
        // Reaches the phone camera through the private fields displayStream, glRenderer,
        // cameraController and camera; renaming any of them breaks this test.
        VideoStreamDisplay2 view = ReflectionHelpers.getStaticField(DeviceManager.class, "displayStream");
        Object renderer = ReflectionHelpers.getField(view, "glRenderer");
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "cameraController"), "camera");
        // Waits until the app has started the preview before handing it the frame.
        DisplayRig.await(() -> shadowOf(camera).isPreviewing());
        shadowOf(camera).invokePreviewCallback(nv21);

        assertTrue(DeviceManager.saveImage("img"));
        File thermal = DisplayRig.awaitFile(pictures, "img_tp_thermal_");
        File visible = DisplayRig.awaitFile(pictures, "img_tp_visible_");
        // Both files share one stamp: replacing _thermal_ with _visible_ in one name gives the
        // other.
        assertEquals(thermal.getName().replace("_thermal_", "_visible_"), visible.getName());
        Bitmap image = BitmapFactory.decodeFile(visible.getPath());
        assertEquals(1280, image.getWidth());
        // The centre pixel of the 1280x960 visible photo should be grey 128, within 4 to allow for
        // JPEG rounding.
        assertEquals(128, Color.green(image.getPixel(640, 480)), 4);
        // The visible photo's model tag is PIR-206, while the thermal photos carry PIR206.
        assertEquals("PIR-206", new ExifInterface(visible.getPath()).getAttribute(ExifInterface.TAG_MODEL));
        JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata(thermal);
        // The thermal photo of a Thermal+ pair carries Document Name and Page Name tags.
        assertEquals("Thermal+", metadata.findEXIFValue(ExifTagConstants.EXIF_TAG_DOCUMENT_NAME).getStringValue());
        assertEquals("0.5", metadata.findEXIFValue(ExifTagConstants.EXIF_TAG_PAGE_NAME).getStringValue());
        DisplayRig.await(() -> galleryHolds(thermal));
    }

    @Test
    public void fullFrameModeAlsoWritesTheRadiometricTiff() throws Exception {
        rig.start();
        DeviceManager.setStreamRecording(true);
        // Together with stream recording, this mode makes saveImage write a TIFF as well as the
        // usual photo.
        DeviceManager.setDisplayMode(0x80);
        assertTrue(DeviceManager.saveImage("img"));
        File tiff = DisplayRig.awaitFile(pictures, "img_thermo_");
        assertTrue(tiff.getName().endsWith(".tiff"));
        // sized like the sensor: 206 wide, 156 high
        assertEquals(206, Sanselan.getImageInfo(tiff).getWidth());
        assertEquals(156, Sanselan.getImageInfo(tiff).getHeight());
        // The regular thermal photo is still written next to the TIFF.
        DisplayRig.awaitFile(pictures, "img_thermal_");
    }

    /** Whether the photo shows this RGBA frame (206x156), sampled on a grid. */
    private static boolean showsFrame(Bitmap image, byte[] frame) {
        // Samples every tenth pixel starting at 5: 16 rows (5..155) by 21 columns (5..205).
        for (int y = 5; y < 156; y += 10) {
            for (int x = 5; x < 206; x += 10) {
                // 4*(y*206+x) is the pixel's first RGBA byte; the palette is grey, so any colour
                // channel will do.
                int grey = frame[4 * (y * 206 + x)] & 255;
                // Maps the centre of source pixel x to photo column (x+0.5)*1280/206: x=5 gives
                // 7040/206 = 34, and y=5 gives 5280/156 = 33.
                int pixel = image.getPixel((x * 1280 + 640) / 206, (y * 960 + 480) / 156);
                // 24 levels allow for scaling and JPEG loss; a single miss rejects the frame.
                if (Math.abs(Color.green(pixel) - grey) > 24) {
                    return false;
                }
            }
        }
        return true;
    }

    static boolean galleryHolds(File file) {
        // Photos are matched on ThermalImage.mainFile and videos on VideoFileStream.file; any
        // other item yields null and never matches.
        for (int i = 0; i < MediaItem.getCount(); i++) {
            MediaItem item = MediaItem.getItem(i);
            File shown = item instanceof ThermalImage ? ((ThermalImage) item).mainFile
                    : item instanceof VideoFileStream ? ((VideoFileStream) item).file : null;
            if (file.equals(shown)) {
                return true;
            }
        }
        return false;
    }
}
