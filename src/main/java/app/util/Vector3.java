/*
 * A mutable holder for three float coordinates, each 0 until set.
 */
package app.util;

public class Vector3 {
    private float x;
    private float y;
    private float z;

    public float getZ() {
        return z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

}
