/*
 * Lets the user move the selected layer one step or all the way up or down the stack, and can roll
 * the whole session back. show() records a snapshot before the panel appears. The shared click
 * listener then reorders BlendCollageMaker.page's shapes and redraws. hide() either reverts to the
 * snapshot or marks the page modified. saveState and restoreState carry the snapshot across
 * activity recreation through the "PopupMode", "PopupValue" and "PopupValueAdds" keys, keyed on
 * activity.mode while the panel is open.
 */
package ru.dalvalia.android.blendcollage;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.collage.assets.DataUtils;
import app.collage.assets.FileUtils;
import app.collage.assets.Logger;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.layers.Shape;
import ru.dalvalia.android.view.ImgButton;

/**
 * Reorders the selected layer. show() snapshots the layer ids and the serialized page, so
 * hide(true) can undo every move. popupMode is 5 while shown.
 */
public class LayerMovePanel {
	private ActivityEditor activity;
	/**
	 * The randomId of each shape in draw order when the snapshot was taken; null means there is no
	 * order to put back.
	 */
	private int[] savedLayerOrder;
	/**
	 * Output of page.serialize() taken together with the order snapshot, reloaded by revertLayers
	 * after the reorder.
	 */
	private String savedLayerAdds;
	public ImgButton buttonMoveTop;
	public ImgButton buttonMoveBottom;
	public ImgButton buttonMoveTopAll;
	public ImgButton buttonMoveBottomAll;
	
	
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// With no page open the click is ignored, and with no selected layer only a toast is
			// shown.
			if (BlendCollageMaker.page == null)
				return;
			Shape o = BlendCollageMaker.page.getSelected();
			if (o == null) {
				FileUtils.showToast(activity, activity.getString(R.string.msg_no_select_layer), Toast.LENGTH_SHORT);
				return;
			}
			if (v == buttonMoveTop) {
				o.moveForward();
			} else if (v == buttonMoveBottom) {
				o.moveBackward();
			} else if (v == buttonMoveTopAll){
				o.bringToFront();
			} else if (v == buttonMoveBottomAll) {
				o.sendToBack();
			}
			
			// Runs after any click that got this far, even from a view that matched none of the
			// four buttons.
			BlendCollageMaker.page.redrawLayers();
			BlendCollageMaker.page.refresh();
			
		}
	};
	
	public LinearLayout panel = null;
	
	
	public LayerMovePanel(ActivityEditor activity) {
		this.activity = activity;
	}
	
	private void createPanel() {
		// With attachToRoot true the inflater returns buttonsLayout rather than the new view, so
		// the panel is fetched as that layout's last child.
		this.activity.getLayoutInflater().inflate(R.layout.layout_move_layers, this.activity.buttonsLayout, true);
		this.panel = (LinearLayout)this.activity.buttonsLayout.getChildAt(this.activity.buttonsLayout.getChildCount() - 1);
		buttonMoveTop = (ImgButton)panel.findViewById(R.id.ButtonMoveTop);
		buttonMoveBottom = (ImgButton)panel.findViewById(R.id.ButtonMoveBottom);
		buttonMoveTopAll = (ImgButton)panel.findViewById(R.id.ButtonMoveTopAll);
		buttonMoveBottomAll = (ImgButton)panel.findViewById(R.id.ButtonMoveBottomAll);
		
		buttonMoveTop.setOnClickListener(clickListener);
		buttonMoveBottom.setOnClickListener(clickListener);
		buttonMoveTopAll.setOnClickListener(clickListener);
		buttonMoveBottomAll.setOnClickListener(clickListener);
		
		panel.setVisibility(View.INVISIBLE);
	}
	
	public void revertLayers() {
		try {
			// Put every saved layer id back at its saved position
			if (savedLayerOrder != null) {
				// Each pass pulls the shape out and puts it back at index i. For saved ids [a,b,c]
				// and current order [c,a,b]: a goes to 0 giving [a,c,b], then b goes to 1 giving
				// [a,b,c], and c stays at 2.
				for (int i = 0; i < savedLayerOrder.length; i++) {
					Shape o = BlendCollageMaker.page.document.findShapeById(savedLayerOrder[i]);
					if (o != null) {
						BlendCollageMaker.page.document.shapes.remove(o);
						// An id that no longer resolves is skipped, so the list is shorter than
						// the snapshot and a later i can pass its size; that shape is then
						// appended.
						if (i > BlendCollageMaker.page.document.shapes.size()) {
							BlendCollageMaker.page.document.shapes.add(o);
						} else {
							BlendCollageMaker.page.document.shapes.insertElementAt(o, i);
						}
					}
				}
			}
			if (savedLayerAdds != null) {
				// After reordering, the page is reloaded from the serialized snapshot.
				BlendCollageMaker.page.loadFromString(savedLayerAdds, -1.0f, true);
			}
			BlendCollageMaker.page.redrawLayers();
		} catch (Throwable e) {
			Logger.logException(e);
		}
		
		// Cleared even after a failure, so a second revert only redraws.
		savedLayerOrder = null;
		savedLayerAdds = null;
	}
	
	public void restoreState(Bundle state) {
		if (state != null) {
			int popupMode = state.getInt("PopupMode", -1);
			// Popup mode 5 is the layer move panel
			if (popupMode == 5) {
				// show() must run first, because it calls saveLayerOrder, which would overwrite
				// the snapshot restored just below.
				show();
				
				savedLayerOrder = null;
				savedLayerAdds = null;
				// A missing key leaves its field null, and that part of the revert is skipped.
				if (state.containsKey("PopupValue")) {
					savedLayerOrder = DataUtils.parseInts(state.getString("PopupValue"), 10, ",");
				}
				if (state.containsKey("PopupValueAdds")) {
					savedLayerAdds = state.getString("PopupValueAdds");
				}
			}
		}
	}
	
	public void hide(boolean needRevertLayers)
	{
		activity.mode = -1;
		
		if (needRevertLayers) {
			revertLayers();
		} else {
			// Keeping the moves flags the page as changed; reverting does not.
			BlendCollageMaker.page.modified = true;
		}

		activity.projectView.project.deselect();
		
		activity.projectView.setEnabled(true);
		// panel is used without a null check, so show() must have created it before hide is
		// called.
		if (panel.getVisibility() == View.VISIBLE) {
			panel.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.panel_bottom_hide));
			panel.setVisibility(View.INVISIBLE);
		}
		
		activity.editLayout.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.panel_bottom_show));
		activity.editLayout.setVisibility(View.VISIBLE);
		activity.invalidateOptionsMenu();
	}
	
	public void saveLayerOrder() 
	{
		try {
			// Failures are only logged. The array may then be only partly filled, and
			// savedLayerAdds may keep its earlier value.
			savedLayerOrder = new int[BlendCollageMaker.page.document.shapes.size()];
			for (int i = 0; i < savedLayerOrder.length; i++) {
				savedLayerOrder[i] = BlendCollageMaker.page.document.getShape(i).randomId;
			}
			savedLayerAdds = BlendCollageMaker.page.serialize();
		} catch (Throwable e) {
			Logger.logException(e);
		}
	}
	
	public void saveState(Bundle state) {
		if (state != null) {
			// Writes nothing unless this panel is the open one.
			if (activity.mode == 5) {
				state.putInt("PopupMode", 5);
				if (savedLayerOrder != null) {
					state.putString("PopupValue", DataUtils.intsToString(savedLayerOrder));
				}
				if (savedLayerAdds != null) {
					state.putString("PopupValueAdds", savedLayerAdds);
				}
			}
		}
	}
	
	public void show()
	{
		activity.mode = 5;
		
		// A page larger than its view in either dimension gets its viewport recalculated before
		// the panel takes screen space.
		if (BlendCollageMaker.page != null && BlendCollageMaker.page.view != null) {
			if (BlendCollageMaker.page.pageRect.width() > BlendCollageMaker.page.view.getWidth() || 
					BlendCollageMaker.page.pageRect.height() > BlendCollageMaker.page.view.getHeight()) 
			{
				BlendCollageMaker.page.updateViewport(true);
			}
		}
		
		// The snapshot is retaken on every show, so a revert only undoes moves made since the
		// panel last opened.
		saveLayerOrder();
		if (panel == null) {
			createPanel();
		}
		// Only one of the photo panel, the text panel or the edit layout is hidden, checked in
		// that order.
		if (activity.photoEditor.isActive()) {
			activity.photoEditor.panel.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.panel_bottom_hide));
			activity.photoEditor.panel.setVisibility(View.INVISIBLE);
		} else if (activity.textEditor.isPanelShown()) {
			activity.textEditor.panel.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.panel_bottom_hide));
			activity.textEditor.panel.setVisibility(View.INVISIBLE);
		} else if (activity.editLayout.getVisibility() == View.VISIBLE) {
			activity.editLayout.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.panel_bottom_hide));
			activity.editLayout.setVisibility(View.INVISIBLE);
		}

		this.panel.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.panel_bottom_show));
		this.panel.setVisibility(View.VISIBLE);
		activity.invalidateOptionsMenu();
		activity.getSupportActionBar().setTitle(R.string.caption_move_title);
	}
	
	
}
