/*
 * Drives the bottom panel that changes the page's aspect ratio or rotates the page. showPanel
 * switches the activity to mode 1, hides whichever edit panel is up and builds the buttons on
 * first use. The first button press in a session serializes the page and records every shape's
 * bounds as fractions of the page size, and these fractions are handed to each resize or rotate
 * call. hidePanel either restores that snapshot (cancel) or keeps the changes. saveState and
 * restoreState carry the mode and snapshot across activity recreation.
 */
package ru.dalvalia.android.blendcollage;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.layers.Shape;
import ru.dalvalia.android.view.ImgButton;

public class RatioPanel {
	
	/**
	 * The three arrays are parallel: both label sets name ratios[i], which is always long side
	 * over short side (at least 1), and the portrait labels show the same ratio flipped.
	 */
	private String[] landscapeLabels = { "1:1", "3:2", "4:3", "7:5", "16:9", "3:1" };
	private String[] portraitLabels = { "1:1", "2:3", "3:4", "5:7", "9:16", "1:3" };
	private float[] ratios = new float[] { 1, 1.5f, 1.3333f, 1.4f, 1.7777f, 3 };
	/**
	 * Serialized page taken before the first change of a session; cancelling reloads it.
	 */
	private String popupValue;
	/**
	 * Shape bounds as fractions of page size, indexed like the document's shapes; null until the
	 * first button press of a session.
	 */
	private RectF[] normalizedRects;
	
	public LinearLayout panel = null;
	private ActivityEditor activity;
	
	public RatioPanel(ActivityEditor activityEditor) {
		activity = activityEditor;
	}
	
	public void addButtons() {
		LayoutInflater inflater = activity.getLayoutInflater();
		inflater.inflate(R.layout.layout_bottom, activity.buttonsLayout, true);
		// The freshly inflated bottom layout is the last child of buttonsLayout.
		panel = (LinearLayout)activity.buttonsLayout.getChildAt(activity.buttonsLayout.getChildCount() - 1);
		for (int i = 0, cnt = portraitLabels.length; i < cnt; i++) {
			inflater.inflate(R.layout.layout_button, panel, true);
			ImgButton button = (ImgButton)panel.getChildAt(panel.getChildCount() - 1);
			button.setText(portraitLabels[i]);
			button.setTag(ratios[i]);
			button.setOnClickListener(buttonClickListener);
			// A layout_image child follows every ratio button, so the ratio buttons sit at even
			// child indices; updateButtons depends on this layout.
			inflater.inflate(R.layout.layout_image, panel, true);
		}
		inflater.inflate(R.layout.layout_button, panel, true);
		ImgButton button = (ImgButton)panel.getChildAt(panel.getChildCount() - 1);
		// Tag -1 marks the rotate button, which gets an icon instead of a label and ends up as the
		// last child, at index 12.
		button.setTag(-1f);
		button.setIcon(activity.getResources().getDrawable(R.drawable.ic_action_ratio));
		button.setOnClickListener(buttonClickListener);
	}
	
	public View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				// The snapshot is taken only once per session, so cancel returns to the state
				// before the first press, not the latest one.
				if (popupValue == null) {
					captureValue();
				}
				// Положительный тег - соотношение сторон, отрицательный - поворот
				float ratio = (Float)v.getTag();
				if (ratio > 0)
					BlendCollageMaker.editorActions.applyAspectRatio(ratio, normalizedRects);
				else
					BlendCollageMaker.editorActions.rotateProject(true, normalizedRects);
				updateButtons();
			}
		}
	};

	public void restoreState(Bundle state) {
		if (state != null && state.getInt("PopupMode", -1) == 1) {
			// showPanel clears the snapshot, so the snapshot is read from the bundle afterwards;
			// normalizedRects stays null here.
			showPanel();
			popupValue = null;
			normalizedRects = null;
			if (state.containsKey("PopupValue"))
				popupValue = state.getString("PopupValue");
		}
	}

	public void hidePanel(boolean cancel) {
		// Cancel reloads the snapshot and discards every ratio and rotate change made since the
		// panel opened; otherwise the page is only flagged modified.
		activity.mode = -1;
		if (cancel)
			applyPopupValue();
		else
			BlendCollageMaker.page.modified = true;
		BlendCollageMaker.page.document.selector.state.update();
		BlendCollageMaker.page.invalidateView();
		activity.projectView.setEnabled(true);
		if (panel.getVisibility() == View.VISIBLE) {
			panel.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_hide));
			panel.setVisibility(View.INVISIBLE);
		}
		// Only the main edit layout is shown again, whichever panel showPanel hid.
		activity.editLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_show));
		activity.editLayout.setVisibility(View.VISIBLE);
		activity.invalidateOptionsMenu();
		popupValue = null;
		normalizedRects = null;
	}

	public void applyPopupValue() {
		// If no button was pressed there is no snapshot, and nothing is reloaded.
		if (popupValue != null)
			BlendCollageMaker.page.loadFromString(popupValue, -1, true);
		popupValue = null;
		normalizedRects = null;
	}

	public void saveState(Bundle outState) {
		// Written only while the panel is open (mode 1), which is the value restoreState checks
		// for.
		if (outState != null && activity.mode == 1) {
			outState.putInt("PopupMode", 1);
			if (popupValue != null)
				outState.putString("PopupValue", popupValue);
		}
	}

	public void captureValue() {
		popupValue = BlendCollageMaker.page.serialize();
		computeNormalizedRects();
	}

	public void computeNormalizedRects() {
		// Computed once per session, so later presses reuse the fractions from before the first
		// change. Example: a shape with left 300 on a page 1200 pixels wide gets left 0.25. A null
		// shape leaves a null slot.
		if (normalizedRects == null) {
			int px = BlendCollageMaker.page.pixelWidth;
			int py = BlendCollageMaker.page.pixelHeight;
			int cnt = BlendCollageMaker.page.document.shapes.size();
			normalizedRects = new RectF[cnt];
			// Границы фигур в долях от размеров страницы
			for (int i = 0; i < cnt; i++) {
				Shape shape = BlendCollageMaker.page.document.getShape(i);
				if (shape != null) {
					normalizedRects[i] = new RectF();
					normalizedRects[i].set(shape.bounds);
					normalizedRects[i].left /= px;
					normalizedRects[i].top /= py;
					normalizedRects[i].right /= px;
					normalizedRects[i].bottom /= py;
				}
			}
		}
	}

	public void showPanel() {
		activity.mode = 1;
		// The viewport is recomputed only when the page rect is larger than the view in either
		// dimension.
		if (BlendCollageMaker.page != null && BlendCollageMaker.page.view != null && 
				(BlendCollageMaker.page.pageRect.width() > BlendCollageMaker.page.view.getWidth() || 
				BlendCollageMaker.page.pageRect.height() > BlendCollageMaker.page.view.getHeight())) {
			BlendCollageMaker.page.updateViewport(true);
		}
		// Touch editing is disabled and the selection dropped while the panel is open; hidePanel
		// enables the view again.
		activity.projectView.setEnabled(false);
		BlendCollageMaker.page.deselect();
		if (panel == null)
			addButtons();
		updateButtons();
		popupValue = null;
		normalizedRects = null;
		// Only one lower panel is hidden, checked in this order.
		if (activity.photoEditor.isActive()) {
			activity.photoEditor.panel.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_hide));
			activity.photoEditor.panel.setVisibility(View.INVISIBLE);
		} else if (activity.textEditor.isPanelShown()) {
			activity.textEditor.panel.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_hide));
			activity.textEditor.panel.setVisibility(View.INVISIBLE);
		} else if (activity.editLayout.getVisibility() == View.VISIBLE) {
			activity.editLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_hide));
			activity.editLayout.setVisibility(View.INVISIBLE);
		}
		panel.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_show));
		panel.setVisibility(View.VISIBLE);
		activity.invalidateOptionsMenu();
		activity.getSupportActionBar().setTitle(R.string.caption_ratio);
	}

	public void updateButtons() {
		boolean portrait = BlendCollageMaker.page.portrait;
		int pageWidth = BlendCollageMaker.page.pageWidth;
		int pageHeight = BlendCollageMaker.page.pageHeight;
		// The ratio is long side over short side, so one table serves both orientations, and the
		// closest entry within 0.4 wins. Example: 1200x800 gives 1.5, and the 3:2 entry differs by
		// 0 and is chosen; 2.5 is at least 0.5 from every entry, so no button is chosen.
		float ratio = pageWidth > pageHeight ? (float)pageWidth / (float)pageHeight : (float)pageHeight / (float)pageWidth;
		float approx = 0.4f;
		int index = -1;
		for (int i = 0; i < ratios.length; i++) {
			if (Math.abs(ratio - ratios[i]) < approx) {
				approx = Math.abs(ratio - ratios[i]);
				index = i;
			}
		}
		int count = panel.getChildCount();
		float value = 0;
		// Even children are buttons and value counts them, so the k-th button is selected when
		// index equals k. The last child, the rotate button, is never relabelled or selected; the
		// labels follow page.portrait.
		for (int i = 0; i < count; i++) {
			if (i % 2 == 0) {
				panel.getChildAt(i).setSelected(index == value);
				value++;
				if (i < count - 1)
					((ImgButton)panel.getChildAt(i)).setText(portrait ? portraitLabels[i / 2] : landscapeLabels[i / 2]);
			}
		}
	}
}
