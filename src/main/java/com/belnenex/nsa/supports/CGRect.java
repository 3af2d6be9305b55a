package com.belnenex.nsa.supports;

/**
 * A view frame: origin and size in pixels. The size is returned boxed, because callers read it
 * with intValue().
 */
public class CGRect {

    private final Float x;
    private final Float y;
    private final Float width;
    private final Float height;

    public CGRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Float getWidth() {
        return width;
    }

    public Float getHeight() {
        return height;
    }
}
