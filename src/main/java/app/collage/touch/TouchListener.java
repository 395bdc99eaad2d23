/*
 * Callbacks that TouchTransformer fires on each move and when a finger lifts or the transform is
 * re-read.
 */
package app.collage.touch;

public interface TouchListener {
	
	void onTransformChanged();
	void onTransformEnd();
}
