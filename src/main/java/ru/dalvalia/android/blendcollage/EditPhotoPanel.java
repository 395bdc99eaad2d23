/*
 * Manages the edit-photo button strip, inflated once into the activity's buttonsLayout by the
 * constructor. show and close swap the strip with the text editor panel or editLayout using the
 * bottom show and hide animations. saveState and restoreState carry the open state across
 * recreation under the "PopupMode" key. Taps act only while the page has a selected shape.
 */
package ru.dalvalia.android.blendcollage;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.layers.Shape;
import ru.dalvalia.android.view.ImgButton;

/**
 * Bottom button panel for the selected photo layer: position, mask and delete. It sets mode to 3
 * while shown and -1 when closed.
 */
public class EditPhotoPanel {
	private ActivityEditor activity;
	public ImgButton positionButton;
	public ImgButton maskButton;
	public ImgButton deleteButton;
	
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// A tap after the selection is gone does nothing, rather than opening an editor with
			// no target.
			if (BlendCollageMaker.page == null || BlendCollageMaker.page.getSelected() == null)
				return;
			
			if (v == positionButton) {
				activity.positionEditor.show();
			} else if (v == maskButton) {
				activity.dialogFactory.openMaskEditor();
			} else if (v == deleteButton) {
				// This only asks the activity for its dialog 1; nothing is deleted here.
				activity.showDialog(1);
			}
		}
	};
	
	public LinearLayout panel = null;
	
	
	public EditPhotoPanel(ActivityEditor activity) {
		this.activity = activity;
		createPanel();
	}
	
	private void createPanel() {
		this.activity.getLayoutInflater().inflate(R.layout.layout_edit_photo, this.activity.buttonsLayout, true);
		// inflate with attachToRoot true returns the root, not the new view, so the panel is
		// fetched as the last child of buttonsLayout.
		this.panel = (LinearLayout)this.activity.buttonsLayout.getChildAt(this.activity.buttonsLayout.getChildCount() - 1);
		positionButton = (ImgButton)panel.findViewById(R.id.ButtonEditPhoto1);
		maskButton = (ImgButton)panel.findViewById(R.id.ButtonEditPhoto2);
		deleteButton = (ImgButton)panel.findViewById(R.id.ButtonEditPhoto3);
		
		positionButton.setOnClickListener(clickListener);
		maskButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
		
		// INVISIBLE rather than GONE keeps the strip's place in buttonsLayout until show reveals
		// it.
		panel.setVisibility(View.INVISIBLE);
	}
	
	public void close()
	{
		this.activity.mode = -1;
		// Deselecting before re-enabling projectView means the view comes back with nothing
		// selected.
		BlendCollageMaker.page.deselect();
		this.activity.projectView.setEnabled(true);
		// isShown is false when any ancestor is hidden too; then both the hide animation and the
		// INVISIBLE set are skipped.
		if (panel.isShown()) {
			panel.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.panel_bottom_hide));
			panel.setVisibility(View.INVISIBLE);
		}
		
		activity.editLayout.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.panel_bottom_show));
		activity.editLayout.setVisibility(View.VISIBLE);
		activity.invalidateOptionsMenu();
	}
	
	public void restoreState(Bundle state) {
		// A missing key reads as -1, so a fresh start never reopens the strip; 3 matches what
		// saveState writes.
		if (state != null && state.getInt("PopupMode", -1) == 3) {
			show();
		}
	}
	
	public void saveState(Bundle state) {
		// Nothing is written in other modes, so PatternPanel's value 0 under the same key is not
		// overwritten.
		if (state != null && activity.mode == 3) {
			state.putInt("PopupMode", 3);
		}
	}
	
	public boolean isActive() {
		return panel != null && panel.isShown();
	}
	
	public void show()
	{
		activity.mode = 3;
		
		if (BlendCollageMaker.page != null && BlendCollageMaker.page.view != null) {
			// When the page rectangle is wider or taller than its view, updateViewport(true) runs
			// first; pages that fit are left as they are.
			if (BlendCollageMaker.page.pageRect.width() > BlendCollageMaker.page.view.getWidth() || 
					BlendCollageMaker.page.pageRect.height() > BlendCollageMaker.page.view.getHeight()) 
			{
				BlendCollageMaker.page.updateViewport(true);
			}
		}
		
		// Only the first visible panel, in this order, gets the hide animation.
		if (activity.textEditor.isPanelShown()) {
			activity.textEditor.panel.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.panel_bottom_hide));
			activity.textEditor.panel.setVisibility(View.INVISIBLE);
		} else if (activity.editLayout.getVisibility() == View.VISIBLE) {
			activity.editLayout.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.panel_bottom_hide));
			activity.editLayout.setVisibility(View.INVISIBLE);
		}
		// editLayout ends INVISIBLE on every path, including when the text editor panel was the
		// one hidden.
		activity.editLayout.setVisibility(View.INVISIBLE);
		
		panel.startAnimation(AnimationUtils.loadAnimation(this.activity, R.anim.panel_bottom_show));
		panel.setVisibility(View.VISIBLE);
	}
	
	public void refresh() {
		// Buttons are enabled only for a photo layer
		Shape o = BlendCollageMaker.page.getSelected();
		// With no selection, or a shape of another type, all three buttons are disabled.
		positionButton.setEnabled(o != null && o.type == 2);
		maskButton.setEnabled(o != null && o.type == 2);
		deleteButton.setEnabled(o != null && o.type == 2);
	}
	
}
