/*
 * Callback told which shape layer has been selected.
 */
package ru.dalvalia.android.blendcollage.layers;

public interface ShapeListener {

    public void onShapeSelected(Shape layer);
}
