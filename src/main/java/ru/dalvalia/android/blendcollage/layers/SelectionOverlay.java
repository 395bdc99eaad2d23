/*
 * Tracks the on-screen selection of one shape layer. It copies the layer's position, scale,
 * rotation and flips into a TouchTransformer in view coordinates, then draws either a dashed
 * border with a handle icon or a live preview of the layer during a gesture. Touches go from
 * onTouch into the transformer, which calls onTransformChanged to write values back into the layer
 * through updateTransform, and onTransformEnd to rebuild the layer's bitmap, text layout and
 * handle position. setLayer runs syncFromLayer, reloadBitmap and updateText in that order because
 * they share the transformer's bounds and tempBounds. initResources must run before the handle has
 * a size.
 */
package ru.dalvalia.android.blendcollage.layers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.collage.touch.TouchListener;
import app.collage.touch.TouchTransformer;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.k.text.TextRenderer;

public class SelectionOverlay {
	/**
	 * Margin, in layerBitmap pixels, that draw adds back around the layer's bounds when it
	 * stretches the cached bitmap. The same object is passed to the layer's render call.
	 */
	public PointF padding;
	public ShapeCanvas document;
	public TextRenderer textRenderer;
	
	public SelectionOverlay(ShapeCanvas project) {
		// Stroke width and dash pattern set here are replaced in initResources once a View
		// supplies dimensions.
		this.borderPaint = new Paint();
		this.borderPaint.setAntiAlias(true);
		this.borderPaint.setFilterBitmap(true);
		this.borderPaint.setDither(true);
		this.borderPaint.setAlpha(0xFF);
		this.borderPaint.setColor(0xffffa73d);
		this.borderPaint.setStyle(Paint.Style.STROKE);
		this.borderPaint.setStrokeWidth(2);
		this.layer = null;
		this.layerBitmap = null;
		this.padding = new PointF();
		this.tempRect = new RectF();
		this.document = project;
		this.textRenderer = new TextRenderer();
		this.textBounds = new RectF();
	}
	
	public void fitHandleToBounds() {
		// The first four points are corners (bottom-right, top-right, top-left, bottom-left), and
		// the next four are edge midpoints (top, right, bottom, left), both as x,y pairs.
		final float[] fittingPoints = new float[16];
		final float[] points = new float[16];
		
		fittingPoints[0] = this.state.bounds.right;
		fittingPoints[1] = this.state.bounds.bottom;
		fittingPoints[2] = this.state.bounds.right;
		fittingPoints[3] = this.state.bounds.top;
		fittingPoints[4] = this.state.bounds.left;
		fittingPoints[5] = this.state.bounds.top;
		fittingPoints[6] = this.state.bounds.left;
		fittingPoints[7] = this.state.bounds.bottom;
		final float halfWidth = this.state.bounds.width() / 2;
		final float halfHeight = this.state.bounds.height() / 2;
		fittingPoints[8] = this.state.bounds.left + halfWidth;
		fittingPoints[9] = this.state.bounds.top;
		fittingPoints[10] = this.state.bounds.right;
		fittingPoints[11] = this.state.bounds.top + halfHeight;
		fittingPoints[12] = this.state.bounds.left + halfWidth;
		fittingPoints[13] = this.state.bounds.bottom;
		fittingPoints[14] = this.state.bounds.left;
		fittingPoints[15] = this.state.bounds.top + halfHeight;
		
		final TouchTransformer trns = this.state;
		
		// points holds the same candidates rotated into view positions, and only these are tested
		// against the view rectangle.
		trns.baseMatrix.mapPoints( points, fittingPoints );
		// prefer a corner that keeps the handle inside the view, then an edge midpoint, else the first corner
		int index = 0;
		if( points[ 0 ] - trns.handleRadius < 0 || points[ 1 ] - trns.handleRadius < 0 || points[ 0 ] + trns.handleRadius > this.document.surface.viewRect.right || points[ 1 ] + trns.handleRadius > this.document.surface.viewRect.bottom ) {
			// Example: with radius 24 and viewRect.right 1080, a bottom-right corner at x 1070
			// fails because 1070 + 24 > 1080, so the top-right corner is tested next. If all four
			// corners fail, the loop leaves index at 8.
			for( index = 0; index < 8; index += 2 ) {
				if( points[ index ] - trns.handleRadius >= 0 && points[ index + 1 ] - trns.handleRadius >= 0 && points[ index ] + trns.handleRadius <= this.document.surface.viewRect.right && points[ index + 1 ] + trns.handleRadius <= this.document.surface.viewRect.bottom ) break;
			}
			if( index >= 8 ) {
				index = 0;
				for( int edge = 8; edge < 16; edge += 2 ) {
					if( points[ edge ] - trns.handleRadius >= 0 && points[ edge + 1 ] - trns.handleRadius >= 0 && points[ edge ] + trns.handleRadius <= this.document.surface.viewRect.right && points[ edge + 1 ] + trns.handleRadius <= this.document.surface.viewRect.bottom ) {
						index = edge;
						break;
					}
				}
			}
		}
		
		// The unrotated candidate is mapped again here, so handlePoint ends up equal to
		// points[index].
		trns.handlePoint[ 0 ] = fittingPoints[ index ];
		trns.handlePoint[ 1 ] = fittingPoints[ index + 1 ];
		trns.baseMatrix.mapPoints( trns.handlePoint );
	}
	
	public void draw( final Canvas canvas, final boolean renderSimple ) {
		if( this.layer == null ) return;
		if( this.layer.isShrunk() ) return;
		// save and restore sit in try/finally so the concat and rotate calls below never reach the
		// handle icon or the caller's later drawing.
		canvas.save();
		try {
			if( !renderSimple ) {
				// The border uses baseMatrix, which is rotation only, and the handle-inflated
				// bounds, so flips never mirror the border.
				canvas.concat( this.state.baseMatrix );
				canvas.drawRect( this.state.bounds, this.borderPaint );
			} else {
				// Preview branches: type 2 stretches the source bitmap, types 6 and 5 draw vectors
				// when idle or a cached bitmap while touched, and types 3 and 4 draw text.
				if( this.layer.type == 2 ) {
					canvas.concat( this.state.matrix );
					canvas.drawBitmap( ( (BitmapLayer)this.layer ).bitmap.bitmap, null, this.state.tempBounds, this.layer.paint );
				} else if( this.layer.type == 6 ) {
					if( this.state.touchMode == 0 ) {
						( (PathShape)this.layer ).drawBitmapTransformed( canvas, this.layer.angle,
								this.layer.scale[ 0 ], this.layer.scale[ 1 ], this.state.tempBounds, ( (PathShape)this.layer ).font );
					} else {
						tempRect.set( this.state.tempBounds );
						// Example: a 220 px wide bitmap with padding.x 10 has 200 px of content. A
						// 400 px wide tempBounds then gives deltaW = 400 / 200 * 10 = 20, so the
						// rect grows 20 px on each side.
						float coeffW = this.layerBitmap.getWidth() - padding.x * 2;
						float coeffH = this.layerBitmap.getHeight() - padding.y * 2;
						float deltaW = this.state.tempBounds.width() / coeffW * padding.x;
						float deltaH = this.state.tempBounds.height() / coeffH * padding.y;
						this.tempRect.inset( -(deltaW), -(deltaH) );
						float dx = ((PathShape)this.layer).pathBounds.left * this.layer.scale[ 0 ];
						float dy = ((PathShape)this.layer).pathBounds.top * this.layer.scale[ 1 ];
						// The pivot is moved by the path's own top-left offset scaled to the
						// layer, rather than being the plain rect centre.
						canvas.rotate( this.state.rotation, this.tempRect.centerX() + dx, this.tempRect.centerY() + dy );
						canvas.drawBitmap( this.layerBitmap, null, this.tempRect, this.layer.paint );
					}
				} else if( this.layer.type == 3 ) {
					if( this.layerBitmap != null ) {
						canvas.concat( this.state.matrix );
						// When idle and a text layout exists, text is drawn live from
						// textRenderer. Otherwise the cached bitmap is stretched.
						if( this.state.touchMode == 0 && this.textBounds.width() > 0 && this.textBounds.height() > 0 ) {
							this.textRenderer.draw( canvas, ((TextLayer2)this.layer).lines, ((TextLayer2)this.layer).align,
									this.textBounds, this.state.tempBounds.left, this.state.tempBounds.top );
						} else {
							canvas.drawBitmap( this.layerBitmap, null, this.state.tempBounds, this.layer.paint );
						}
					}
				} else if( this.layer.type == 4 ) {
					if( this.layerBitmap != null ) {
						canvas.concat( this.state.matrix );
						if( this.state.touchMode == 0 && this.textBounds.width() > 0 && this.textBounds.height() > 0 ) {
							this.textRenderer.draw( canvas, ((StampLayer)this.layer).lines, ((StampLayer)this.layer).align,
									this.textBounds, this.state.tempBounds.left, this.state.tempBounds.top );
						} else {
							canvas.drawBitmap( this.layerBitmap, null, this.state.tempBounds, this.layer.paint );
						}
					}
				} else if( this.layer.type == 5 ) {
					if( this.layerBitmap != null ) {
						if( this.state.touchMode == 0 ) {
							((SvgShape)this.layer).drawShape( canvas, this.layer.angle, this.layer.scale[ 0 ],
									this.layer.scale[ 1 ], this.state.tempBounds, ((SvgShape)this.layer).font );
						} else {
							tempRect.set( this.state.tempBounds );
							float coeffW = this.layerBitmap.getWidth() - padding.x * 2;
							float coeffH = this.layerBitmap.getHeight() - padding.y * 2;
							float deltaW = this.state.tempBounds.width() / coeffW * padding.x;
							float deltaH = this.state.tempBounds.height() / coeffH * padding.y;
							this.tempRect.inset( -(deltaW), -(deltaH) );
							float dx = ((SvgShape)this.layer).pathBounds.left * this.layer.scale[ 0 ];
							float dy = ((SvgShape)this.layer).pathBounds.top * this.layer.scale[ 1 ];
							canvas.rotate( this.state.rotation, this.tempRect.centerX() + dx, this.tempRect.centerY() + dy );
							canvas.drawBitmap( this.layerBitmap, null, this.tempRect, this.layer.paint );
						}
					}
				}
			}
		} finally {
			canvas.restore();
		}
		// The handle icon is drawn after restore in plain view coordinates, only in border mode,
		// while no gesture is active and the transformer is enabled.
		if( !renderSimple ) {
			if( this.state.touchMode == 0 ) {
				if( this.state.enabled ) {
					if( this.rotateIcon != null ) {
						// Subtracting the radius from both coordinates centres the icon on
						// handlePoint, because handleRadius is half the icon width.
						canvas.drawBitmap( this.rotateIcon, this.state.handlePoint[ 0 ] - this.state.handleRadius,
								this.state.handlePoint[ 1 ] - this.state.handleRadius, null );
					}
				}
			}
		}
	}
	
	/**
	 * Must run before the handle is placed and before sizes are clamped: handleRadius, slop and
	 * minSize all derive from the icon width. Example: a 48 px icon gives radius 24, slop 16,
	 * minSize 12.
	 */
	public void initResources( final View view ) {
		this.rotateIcon = BitmapFactory.decodeResource( view.getResources(), R.drawable.ic_rotate );
		this.state.view = view;
		this.state.handleRadius = this.rotateIcon.getWidth() / 2;
		this.state.slop = this.state.handleRadius / 1.5f;
		this.state.minSize = this.state.handleRadius / 2.0f;
		final int intervals = view.getResources().getDimensionPixelSize(R.dimen.project_selection_intervals);
		// The dash pattern uses equal on and off lengths taken from a dimension, with phase 1.
		this.dashEffect = new DashPathEffect( new float[] { intervals, intervals }, 1f );
		this.borderPaint.setPathEffect( this.dashEffect );
		// Integer division runs first. For example, a 7 px line width gives 7 / 5 * 4 = 4, and
		// anything below 2 is raised to 2.
		this.borderPaint.setStrokeWidth( Math.max( 2, view.getResources().getDimensionPixelSize( R.dimen.path_view_line_width ) / 5 * 4 ) );
	}
	
	/**
	 * The old bitmap is recycled before a new one replaces it. With no layer, layerBitmap stays
	 * null and the bitmap preview branches of draw are skipped.
	 */
	public void reloadBitmap() {
		if( this.layerBitmap != null ) {
			this.layerBitmap.recycle();
			this.layerBitmap = null;
		}
		if( this.layer != null ) this.layerBitmap = this.layer.render( this.padding );
	}
	
	/**
	 * setLayer skips its rebuild when the layer is unchanged, so clearing first forces a full
	 * resync. The lock that setLayer sets is then released.
	 */
	public void reselectLayer() {
		final Shape selectedLayer = this.layer;
		this.setLayer( null );
		this.setLayer( selectedLayer );
		this.state.locked = false;
	}
	
	/**
	 * Inverse of updateTransform: translation = (center + page offset) / zoom and scale = layer
	 * scale / zoom.
	 */
	public void syncFromLayer() {
		if( this.layer == null ) return;
		final float scale = this.document.surface.zoom;
		final int dx = this.document.surface.pageRect.left;
		final int dy = this.document.surface.pageRect.top;
		this.state.rotation = this.layer.angle;
		this.state.translation.x = ( this.layer.center[ 0 ] + dx ) / scale;
		this.state.translation.y = ( this.layer.center[ 1 ] + dy ) / scale;
		this.state.scale.x = this.layer.scale[ 0 ] / scale;
		this.state.scale.y = this.layer.scale[ 1 ] / scale;
		// bounds are offset by the page origin and then multiplied by zoom, while translation
		// divides by zoom.
		this.state.bounds.set( this.layer.bounds );
		this.state.bounds.offset( dx, dy );
		this.state.bounds.left *= scale;
		this.state.bounds.top *= scale;
		this.state.bounds.right *= scale;
		this.state.bounds.bottom *= scale;
		// tempBounds keeps the exact layer rectangle for previews. bounds is then grown by
		// handleRadius on every side for the border and the handle.
		this.state.tempBounds.set( this.state.bounds );
		this.state.bounds.inset( -this.state.handleRadius, -this.state.handleRadius );
		this.state.matrix.reset();
		// Because preScale follows preRotate, the flip is applied to points before the rotation,
		// both around the layer centre.
		this.state.matrix.preRotate( this.state.rotation, this.state.translation.x, this.state.translation.y );
		if( this.layer.flipX && this.layer.flipY ) {
			this.state.matrix.preScale( -1, -1, this.state.translation.x, this.state.translation.y );
		} else if( this.layer.flipX && !this.layer.flipY ) {
			this.state.matrix.preScale( -1, 1, this.state.translation.x, this.state.translation.y );
		} else if( !this.layer.flipX && this.layer.flipY ) {
			this.state.matrix.preScale( 1, -1, this.state.translation.x, this.state.translation.y );
		}
		// baseMatrix holds only the rotation and is used for the border and for placing the
		// handle.
		this.state.baseMatrix.reset();
		this.state.baseMatrix.preRotate( this.state.rotation, this.state.translation.x, this.state.translation.y );
	}
	
	/**
	 * Writes the transformer's gesture state into the layer as layer scale = state scale * zoom
	 * and center = translation * zoom - page offset, then rebuilds bounds and both matrices as
	 * syncFromLayer does.
	 */
	public void updateTransform() {
		if( this.layer == null ) return;
		final float scale = this.document.surface.zoom;  
		final float dx = this.document.surface.pageRect.left;
		final float dy = this.document.surface.pageRect.top;
		float scaleX = this.state.scale.x * scale;
		float scaleY = this.state.scale.y * scale;
		final float w0 = this.layer.getWidth() * scaleX;
		final float h0 = this.layer.getHeight() * scaleY;
		// keep the layer from shrinking below the minimal size
		if( w0 < this.state.minSize || h0 < this.state.minSize ) {
			if( w0 < this.state.minSize ) {
				// Example: minSize 12 and a layer 100 wide at scale 0.1 give w0 = 10, so both
				// scales become 0.12 and the width is exactly 12.
				scaleX = this.state.minSize / this.layer.getWidth();
				scaleY = scaleX;
			} else if( h0 < this.state.minSize ) {
				scaleX = this.state.minSize / this.layer.getHeight();
				scaleY = scaleX; 
			}
		}
		this.layer.angle = this.state.rotation;
		this.layer.center[ 0 ] = ( this.state.translation.x ) * scale - dx;
		this.layer.center[ 1 ] = ( this.state.translation.y ) * scale - dy;
		this.layer.scale[ 0 ] = scaleX;
		this.layer.scale[ 1 ] = scaleY;
		// The layer recomputes its own bounds from the new centre, scale and angle before they are
		// copied back into the transformer.
		this.layer.updateBounds();
		this.state.bounds.set( this.layer.bounds );
		this.state.bounds.offset( dx, dy );
		this.state.bounds.left *= scale;
		this.state.bounds.top *= scale;
		this.state.bounds.right *= scale;
		this.state.bounds.bottom *= scale;
		this.state.tempBounds.set( this.state.bounds );
		this.state.bounds.inset( -this.state.handleRadius, -this.state.handleRadius );
		this.state.matrix.reset();
		this.state.matrix.preRotate( this.state.rotation, this.state.translation.x, this.state.translation.y );
		if( this.layer.flipX && this.layer.flipY ) {
			this.state.matrix.preScale( -1, -1, this.state.translation.x, this.state.translation.y );
		} else if( this.layer.flipX && !this.layer.flipY ) {
			this.state.matrix.preScale( -1, 1, this.state.translation.x, this.state.translation.y );
		} else if( !this.layer.flipX && this.layer.flipY ) {
			this.state.matrix.preScale( 1, -1, this.state.translation.x, this.state.translation.y );
		}
		this.state.baseMatrix.reset();
		this.state.baseMatrix.preRotate( this.state.rotation, this.state.translation.x, this.state.translation.y );
		this.state.locked = false;
	}
	
	public DashPathEffect dashEffect;
	public Bitmap rotateIcon;
	public Paint borderPaint;
	public Shape layer;
	public Bitmap layerBitmap;
	public RectF tempRect;
	public RectF textBounds;
	
	/**
	 * Callbacks from the TouchTransformer: onTransformChanged fires during a gesture and
	 * onTransformEnd when it finishes.
	 */
	public TouchListener touchListener = new TouchListener() {
		@Override
		public void onTransformEnd() {
			if( layer == null ) return;
			if( layer.type == 4 ) {
				((StampLayer)layer).updateLayout();
				// The bitmap is rebuilt from the new layout first. syncFromLayer must come before
				// updateText, because text gradients are anchored at tempBounds' top-left.
				reloadBitmap();
				syncFromLayer();
				updateText();
			} else if( layer.type == 3 ) {
				((TextLayer2)layer).updateLayout();
				reloadBitmap();
				syncFromLayer();
				updateText();
			} else if( layer.type == 5 ) {
				layer.updateBounds();
				reloadBitmap();
				syncFromLayer();
				updateText();
			} else if( layer.type == 2 ) {
				layer.updateBounds();
				reloadBitmap();
				syncFromLayer();
				updateText();
			}
			// Every layer type, including types with no branch above, gets its handle refitted, a
			// redraw and an unlock.
			fitHandleToBounds();
			document.surface.invalidateView();
			state.locked = false;
		}
		@Override
		public void onTransformChanged() {
			updateTransform();
			document.surface.invalidateView();
		}
	};
	
	/**
	 * Declared after touchListener, so field initialisation has already created the listener when
	 * the transformer is constructed with it.
	 */
	public TouchTransformer state = new TouchTransformer( null, touchListener, null );


	public void setLayer( final Shape newLayer ) {
		// Any pending gesture mode is cleared even when the same layer is set again.
		this.state.touchMode = 0;
		if( this.layer != newLayer ) {
			layer = newLayer;
			// syncFromLayer must come before updateText, because updateText anchors gradients at
			// tempBounds. With a null layer, sync returns at once and reloadBitmap only frees the
			// bitmap.
			syncFromLayer();
			reloadBitmap();
			updateText();
			fitHandleToBounds();
			// A newly selected layer starts locked. reselectLayer and the end of a transform
			// unlock it.
			this.state.locked = true;
		}
		fitHandleToBounds();
	}
	public boolean onTouch( MotionEvent event ) {
		if( layer == null ) return false;
		state.handleTouch( event );
		// Returns true only while the transformer is in a gesture mode, and false when no layer is
		// selected.
		return state.touchMode != 0;
	}
	/**
	 * Only text (type 3) and stamp (type 4) layers are laid out. textBounds receives the measured
	 * text area, which draw checks before drawing text live.
	 */
	public void updateText() {
		if( this.layer != null ) {
			if( this.layer.type == 3 ) {
				this.textRenderer.copyFrom( ((TextLayer2)this.layer).font );
				this.textRenderer.layout( ((TextLayer2)this.layer).lines, ((TextLayer2)this.layer).textSize, ((TextLayer2)this.layer).align, this.textBounds );
				this.textRenderer.createGradients( ((TextLayer2)this.layer).lines, this.state.tempBounds.left, this.state.tempBounds.top );
			} else if( this.layer.type == 4 ) {
				this.textRenderer.copyFrom( ((StampLayer)this.layer).font );
				this.textRenderer.layout( ((StampLayer)this.layer).lines, ((StampLayer)this.layer).textSize, ((StampLayer)this.layer).align, this.textBounds );
				this.textRenderer.createGradients( ((StampLayer)this.layer).lines, this.state.tempBounds.left, this.state.tempBounds.top );
			}
		}
	}
}
