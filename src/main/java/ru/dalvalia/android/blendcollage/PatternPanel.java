/*
 * Shows a horizontal strip of round swatches for the page background, rebuilt for one pattern mode
 * at a time. A tap writes the swatch's tag into the page's FillStyle and redraws. show() snapshots
 * the fill as an XML string. close(true) parses that snapshot back, and close(false) marks the
 * page modified. saveState and restoreState carry the mode, the pattern and the snapshot across
 * recreation.
 */
package ru.dalvalia.android.blendcollage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.collage.assets.ClipartResources;
import app.collage.assets.FileUtils;
import app.xml.XmlDocument;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.k.text.FillStyle;
import ru.dalvalia.android.view.RoundImageView;

/**
 * Bottom swatch bar for the page background: colours (0), gradients (1) or textures (2). show()
 * keeps the fill as it was, so close(true) can put it back. mode is 0 while shown.
 */
public class PatternPanel {

	/**
	 * Each swatch's tag holds its colour as an Integer, which the click listener unboxes.
	 */
	private static final int[] colors = {
		0xFFFFFFFF, 0xFFC0C0C0, 0xFF808080, 0xFF404040, 0xFF000000, 0xFFFFE0E0,
		0xFFFF8080, 0xFFFF0000, 0xFF800000, 0xFFFFE0B0, 0xFFFFA040, 0xFFFF8000,
		0xFFFFFFA0, 0xFFFFFF00, 0xFF808000, 0xFFC0FFC0, 0xFF40C040, 0xFF008000,
		0xFFC0FFFF, 0xFF00C0C0, 0xFF008080, 0xFFC0D8FF, 0xFF4080FF, 0xFF0000C0,
		0xFFE0C0FF, 0xFF8040C0, 0xFF400080, 0xFFFFC0E0, 0xFFFF40A0, 0xFF800040 };

	/**
	 * Two colours per entry; the tag holds the row array itself, so the listener must clone it.
	 */
	private static final int[][] gradients = {
		{ 0xFFFFFF00, 0xFFFFFFFF }, { 0xFFFFFFFF, 0xFFC0C0C0 }, { 0xFF808080, 0xFF000000 },
		{ 0xFFFF8080, 0xFF800000 }, { 0xFFFFFFA0, 0xFFFF8000 }, { 0xFFC0FFC0, 0xFF008000 },
		{ 0xFFC0FFFF, 0xFF008080 }, { 0xFFC0D8FF, 0xFF0000C0 }, { 0xFFE0C0FF, 0xFF400080 },
		{ 0xFFFFC0E0, 0xFF800040 }, { 0xFFFFA040, 0xFF8040C0 }, { 0xFF4080FF, 0xFF40C040 } };

	private ActivityEditor activity;
	public HorizontalScrollView panel = null;
	public LinearLayout swatches;
	/**
	 * Any value other than 0 or 1 is treated as textures by addSwatches, the click listener and
	 * the title.
	 */
	private byte patternMode;
	/**
	 * Null before the first show and after any close.
	 */
	private String savedValue;

	public PatternPanel(ActivityEditor activityEditor) {
		activity = activityEditor;
	}

	private void createPanel() {
		activity.getLayoutInflater().inflate(R.layout.layout_edit_pattern, activity.buttonsLayout, true);
		panel = (HorizontalScrollView)activity.buttonsLayout.getChildAt(activity.buttonsLayout.getChildCount() - 1);
		swatches = (LinearLayout)panel.findViewById(R.id.LayoutPatterns);
		panel.setVisibility(View.INVISIBLE);
	}

	/**
	 * Textures are the pattern entries of ClipartResources, named pattern01..pattern15, then
	 * pattern_016 and on.
	 */
	private void addSwatches() {
		swatches.removeAllViews();
		// Each swatch is a square a sixth of the display width: width 1080 gives side 180.
		int side = FileUtils.displayWidth / 6;
		for (int i = 0; ; i++) {
			RoundImageView view = new RoundImageView(activity);
			if (patternMode == 0) {
				if (i >= colors.length) break;
				view.setBgColor(colors[i]);
				view.setTag(colors[i]);
			} else if (patternMode == 1) {
				if (i >= gradients.length) break;
				view.setBgGradient(gradients[i]);
				view.setTag(gradients[i]);
			} else {
				// The list ends at the first name whose id is 0, so a missing number stops it even
				// if later names exist.
				int id = ClipartResources.findResourceId(i < 15 ? String.format("pattern%02d", i + 1) : String.format("pattern_%03d", i + 1), ClipartResources.PRIMARY_CLIPART);
				if (id == 0) break;
				view.setBgTexture(id);
				view.setTag(id);
			}
			view.setOnClickListener(swatchClickListener);
			swatches.addView(view, new LinearLayout.LayoutParams(side, side));
		}
	}

	public View.OnClickListener swatchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FillStyle fill = BlendCollageMaker.page.background.fillStyle;
			// The tags always match the current mode, because show rebuilds the swatches before
			// any tap can happen.
			if (patternMode == 0) {
				fill.type = 0;
				fill.color = (Integer)v.getTag();
			} else if (patternMode == 1) {
				fill.type = 1;
				// Cloned so that later edits to the fill cannot change the shared static table
				// through the tag.
				fill.gradientColors = ((int[])v.getTag()).clone();
			} else {
				fill.type = 2;
				fill.texture.loadResource((Integer)v.getTag());
			}
			// Only the tapped swatch gets draw mode 1; the rest go back to 0 and are redrawn.
			for (int i = 0; i < swatches.getChildCount(); i++) {
				((RoundImageView)swatches.getChildAt(i)).setDrawMode(swatches.getChildAt(i) == v ? (byte)1 : (byte)0);
				swatches.getChildAt(i).invalidate();
			}
			BlendCollageMaker.page.background.updateStyle();
			BlendCollageMaker.page.refresh();
		}
	};

	public void show(byte patternMode) {
		activity.mode = 0;
		this.patternMode = patternMode;
		if (panel == null)
			createPanel();
		addSwatches();
		// The fill is kept as it was before the first swatch is picked.
		XmlDocument doc = new XmlDocument();
		doc.root.tagName = "Fill";
		BlendCollageMaker.page.background.fillStyle.save(doc.root);
		savedValue = doc.toXmlString();
		activity.projectView.setEnabled(false);
		// Any selection is dropped and projectView is disabled while the strip is up.
		BlendCollageMaker.page.deselect();
		if (activity.editLayout.getVisibility() == View.VISIBLE) {
			activity.editLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_hide));
			activity.editLayout.setVisibility(View.INVISIBLE);
		}
		panel.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_show));
		panel.setVisibility(View.VISIBLE);
		activity.invalidateOptionsMenu();
		activity.getSupportActionBar().setTitle(patternMode == 0 ? R.string.caption_bg_color : patternMode == 1 ? R.string.caption_bg_gradient : R.string.caption_bg_texture);
	}

	public void close(boolean cancel) {
		activity.mode = -1;
		// Cancel restores the snapshot however many swatches were tried in between; without a
		// snapshot the current fill stays.
		if (cancel) {
			if (savedValue != null) {
				XmlDocument doc = new XmlDocument();
				doc.parse(savedValue);
				BlendCollageMaker.page.background.fillStyle.load(doc.root);
				BlendCollageMaker.page.background.updateStyle();
				BlendCollageMaker.page.refresh();
			}
		} else
			BlendCollageMaker.page.modified = true;
		savedValue = null;
		activity.projectView.setEnabled(true);
		if (panel.getVisibility() == View.VISIBLE) {
			panel.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_hide));
			panel.setVisibility(View.INVISIBLE);
		}
		activity.editLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_show));
		activity.editLayout.setVisibility(View.VISIBLE);
		activity.invalidateOptionsMenu();
	}

	/**
	 * A photo from the system picker becomes the background, cropped to the page (fill type 4).
	 */
	public void loadImageFromIntent(Intent intent) {
		Uri uri = intent.getData();
		FillStyle fill = BlendCollageMaker.page.background.fillStyle;
		fill.texture.autoRotate = true;
		// A missing Uri or a failed load leaves fill.type unchanged and skips the redraw, although
		// autoRotate stays set.
		if (uri != null && fill.texture.loadFromUri(activity, uri, true)) {
			fill.type = 4;
			BlendCollageMaker.page.background.updateStyle();
			BlendCollageMaker.page.refresh();
		}
	}

	public void saveState(Bundle outState) {
		if (outState != null && activity.mode == 0) {
			outState.putInt("PopupMode", 0);
			outState.putByte("PopupPattern", patternMode);
			// Saving the snapshot lets a cancel after recreation restore the fill from before the
			// panel opened, not the edited one.
			if (savedValue != null)
				outState.putString("PopupValue", savedValue);
		}
	}

	public void restoreState(Bundle state) {
		if (state != null && state.getInt("PopupMode", -1) == 0) {
			show(state.getByte("PopupPattern"));
			// show has just taken a fresh snapshot of the possibly edited fill, so the saved one
			// must overwrite it afterwards; reversing the two lines would make cancel keep the
			// edits.
			savedValue = state.getString("PopupValue");
		}
	}
}
