package gles;

import app.render.ThermalOverlayRenderer;

/**
 * Draws a Geometry with the camera texture through the overlay renderer's program.
 */
public class SceneDrawer {
    private final Geometry geometry;
    private int textureId = -1;

    public SceneDrawer(Geometry geometry) {
        this.geometry = geometry;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void draw(ThermalOverlayRenderer renderer, float[] projection) {
        renderer.draw(projection, geometry.getVertexArray(), geometry.getTexCoordArray(),
                geometry.getVertexCount(), textureId);
    }
}
