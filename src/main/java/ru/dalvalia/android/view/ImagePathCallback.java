/*
 * Declares a single callback, onPathReady, that hands over an ImagePathView instance.
 */
package ru.dalvalia.android.view;

public interface ImagePathCallback
{
  public void onPathReady (ImagePathView obj);
}
