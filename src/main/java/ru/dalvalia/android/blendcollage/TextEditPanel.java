/*
 * Shows a bottom button bar for the selected layer with three actions: open the position editor,
 * edit the text, or ask to delete it. show() and hide() swap the bar with the activity's other
 * bottom panels and set activity.mode to 4 or -1. saveState and restoreState use that mode to
 * reopen the bar after recreation. updateButtons enables the actions by the selected shape's type.
 */
package ru.dalvalia.android.blendcollage;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.layers.Shape;
import ru.dalvalia.android.view.ImgButton;

public class TextEditPanel {
	private ActivityEditor activity;
	public ImgButton positionButton;
	public ImgButton editTextButton;
	public ImgButton deleteButton;
	
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// The buttons do nothing unless a page exists and a layer is selected.
			if (BlendCollageMaker.page == null || BlendCollageMaker.page.getSelected() == null)
				return;
			
			// Each button hands off to another component; this panel changes no layer itself.
			if (v == positionButton) {
				activity.positionEditor.show();
			} else if (v == editTextButton) {
				activity.dialogFactory.openTextEditorForEdit();
			} else if (v == deleteButton) {
				// Deletion goes through the activity's dialog 1 rather than removing the layer
				// here.
				activity.showDialog(1);
			}
		}
	};
	
	public LinearLayout panel = null;
	
	
	public TextEditPanel(ActivityEditor activity) {
		this.activity = activity;
		// The bar is built at construction, so it exists before any show or hide call.
		createPanel();
	}
	
	private void createPanel() {
		this.activity.getLayoutInflater().inflate(R.layout.layout_edit_text, this.activity.buttonsLayout, true);
		// With the root attached, inflate returns buttonsLayout, so the new bar is taken as its
		// last child.
		this.panel = (LinearLayout)this.activity.buttonsLayout.getChildAt(this.activity.buttonsLayout.getChildCount() - 1);
		positionButton = (ImgButton)panel.findViewById(R.id.ButtonEditText1);
		editTextButton = (ImgButton)panel.findViewById(R.id.ButtonEditText2);
		deleteButton = (ImgButton)panel.findViewById(R.id.ButtonEditText3);
		
		positionButton.setOnClickListener(clickListener);
		editTextButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
		
		panel.setVisibility(View.INVISIBLE);
	}
	
	public void hide()
	{
		this.activity.mode = -1;
		// Clears the page selection, which the click guard then treats as nothing to act on.
		BlendCollageMaker.page.deselect();
		this.activity.projectView.setEnabled(true);
		// isShown also requires every ancestor to be visible, so the hide animation runs only when
		// the bar is on screen.
		if (panel.isShown()) {
			panel.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.panel_bottom_hide));
			panel.setVisibility(View.INVISIBLE);
		}
		
		activity.editLayout.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.panel_bottom_show));
		activity.editLayout.setVisibility(View.VISIBLE);
		activity.invalidateOptionsMenu();
	}
	
	public void restoreState(Bundle state) {
		if (state != null) {
			// Any other mode, including the -1 default for a missing key, leaves the bar closed.
			int popupMode = state.getInt("PopupMode", -1);
			// Popup mode 4 is the text edit panel
			if (popupMode == 4) {
				show();
			}
		}
	}
	
	public void saveState(Bundle state) {
		if (state != null) {
			if (activity.mode == 4) {
				// Only the mode is saved; no layer data is written here.
				state.putInt("PopupMode", 4);
			}
		}
	}
	
	public boolean isPanelShown() {
		// LayerMovePanel.show uses this to decide whether the text bar is the one to hide.
		return panel != null && panel.isShown();
	}
	
	public void show()
	{
		activity.mode = 4;
		
		if (BlendCollageMaker.page != null && BlendCollageMaker.page.view != null) {
			if (BlendCollageMaker.page.pageRect.width() > BlendCollageMaker.page.view.getWidth() || 
					BlendCollageMaker.page.pageRect.height() > BlendCollageMaker.page.view.getHeight()) 
			{
				BlendCollageMaker.page.updateViewport(true);
			}
		}
		
		if (panel == null) {
			createPanel();
		}
		// Only one of the photo panel or the edit layout gets the hide animation.
		if (activity.photoEditor.isActive()) {
			activity.photoEditor.panel.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.panel_bottom_hide));
			activity.photoEditor.panel.setVisibility(View.INVISIBLE);
		} else if (activity.editLayout.getVisibility() == View.VISIBLE) {
			activity.editLayout.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.panel_bottom_hide));
			activity.editLayout.setVisibility(View.INVISIBLE);
		}
		// editLayout ends up invisible on every path, including when the photo panel was the
		// one hidden with an animation.
		activity.editLayout.setVisibility(View.INVISIBLE);

		panel.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.panel_bottom_show));
		panel.setVisibility(View.VISIBLE);
	}
	
	public void updateButtons() {
		if (panel == null)
			return;
		
		// Buttons are enabled only for text layer types
		Shape o = BlendCollageMaker.page.getSelected();
		// With no selection all three buttons are disabled; types 3 to 6 enable all three
		// together.
		positionButton.setEnabled(o != null && 
				(o.type == 3 || o.type == 4 || o.type == 5
				|| o.type == 6));
		editTextButton.setEnabled(o != null && 
						(o.type == 3 || o.type == 4 || o.type == 5
						|| o.type == 6));
		deleteButton.setEnabled(o != null && 
				(o.type == 3 || o.type == 4 || o.type == 5
				|| o.type == 6));
	}
	
}
