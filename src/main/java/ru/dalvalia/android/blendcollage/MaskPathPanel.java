/*
 * Drives the mask editor's bottom controls: four pages (0 path, 1 library shapes, 2 blur, 3 alpha)
 * chosen by four page buttons, all acting on activity.maskView and its path. showPage switches
 * layouts and sets the path's mode and the view's mask drawing flag. updatePageButtons then
 * mirrors the visible page and the path's blur and alpha back into the buttons and seek bars.
 * Picking a gallery shape loads it into the path by resource id, and the path view's ready
 * callback brings the gallery and page back in line. initViews runs from the constructor and finds
 * every view the other methods use.
 */
package ru.dalvalia.android.blendcollage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.storage.ShapeLibrary;
import ru.dalvalia.android.view.ImagePathCallback;
import ru.dalvalia.android.view.ImagePathView;
import ru.dalvalia.android.view.ImgButton;
import ru.dalvalia.android.view.ShapeView;

public class MaskPathPanel {
	private ActivityMaskEdit activity;
	private LinearLayout shapesLayout; 
	private LinearLayout pathLayout; 
	private LinearLayout blurLayout; 
	private LinearLayout alphaLayout; 
	private ImgButton pathPageButton;
	private ImgButton shapesPageButton;
	private ImgButton blurPageButton;
	private ImgButton alphaPageButton;
	private Gallery pathGallery;
	private SeekBar blurSeekBar;
	private SeekBar alphaSeekBar;
	
	private ShapeAdapter shapeAdapter;
	
	public View.OnClickListener pageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any view other than the four page buttons is ignored.
			int page = 0;
			if (v == pathPageButton) {
				page = 0;
			} else if (v == shapesPageButton) {
				page = 1;
			} else if (v == blurPageButton) {
				page = 2;
			} else if (v == alphaPageButton) {
				page = 3;
			} else {
				return;
			}
			
			showPage(page);
		}
	};
	public AdapterView.OnItemClickListener pathItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (activity.maskView != null && activity.maskView.getPath() != null) {
				// The gallery position indexes the shape library directly, since the adapter's
				// items and ids carry no data.
				int resId = shapeAdapter.shapeList.getResourceId(position);
				// Tapping the shape already in use first resets its angle to 0 before it is loaded
				// again.
				if (resId == activity.maskView.getPath().getRawId()) {
					activity.maskView.getPath().setAngle(0.0f);
					activity.maskView.getPath().setMode((byte) 2);
				}
				activity.maskView.getPath().setRawId(resId);
				activity.maskView.getPath().setMode((byte) 1);
				activity.maskView.refreshShape();
				activity.maskView.invalidate();
				// Redraws the gallery so the active highlight moves to the new shape, then resyncs
				// the buttons and seek bars.
				shapeAdapter.notifyDataSetChanged();
				updatePageButtons();
			}
		}
	};
	public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Values are applied only when the user lets go of the thumb, not on each step of a
			// drag.
			if (seekBar == blurSeekBar) {
				activity.maskView.setBlurRadius(seekBar.getProgress());
			} else if (seekBar == alphaSeekBar) {
				// The alpha seek bar starts at a mask alpha of 8
				activity.maskView.setAlphaMask(seekBar.getProgress() + 8);
			}
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};
	
	private class ShapeAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ShapeLibrary shapeList;
		
		public ShapeAdapter() {
			inflater = activity.getLayoutInflater();
			shapeList = new ShapeLibrary(activity);
		}

		@Override
		public int getCount() {
			return shapeList.count();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShapeView v = null;
			if (convertView == null) {
				// The ShapeView is kept in the row's tag, so recycled rows skip findViewById.
				convertView = inflater.inflate(R.layout.item_editor_shape, null);
				v = (ShapeView)convertView.findViewById(R.id.ShapeView);
				convertView.setTag(v);
			} else {
				v = (ShapeView)convertView.getTag();
			}
			if (v != null) {
				v.setPath(shapeList.getPath(position));
				// Highlights the row whose resource id matches the path's current one.
				v.setActive(activity.maskView.getPath().getRawId() == shapeList.getResourceId(position));
			}
			
			return convertView;
		}
	}
	
	public MaskPathPanel(ActivityMaskEdit activity) 
	{
		this.activity = activity;
		initViews();
	}
	
	public void syncSelectedShape()
	{
		// Only a path in mode 1 is synced. An id not in the library gives index -1 and leaves the
		// gallery where it is.
		if (activity.maskView.getPath().getMode() == 1) {
			int shapeId = activity.maskView.getPath().getRawId();
			int index = shapeAdapter.shapeList.indexOfResource(shapeId);
			if (index != -1) {
				pathGallery.setSelection(index, false);
			}
		}
	}
	
	public void showPage(int page)
	{
		// Only the requested page is made visible; a value outside 0 to 3 hides all four and
		// matches no switch case.
		if (page == 0) {
			pathLayout.setVisibility(View.VISIBLE);
		} else {
			pathLayout.setVisibility(View.INVISIBLE);
		}
		if (page == 1) {
			shapesLayout.setVisibility(View.VISIBLE);
		} else {
			shapesLayout.setVisibility(View.INVISIBLE);
		}
		if (page == 2) {
			blurLayout.setVisibility(View.VISIBLE);
		} else {
			blurLayout.setVisibility(View.INVISIBLE);
		}
		if (page == 3) {
			alphaLayout.setVisibility(View.VISIBLE);
		} else {
			alphaLayout.setVisibility(View.INVISIBLE);
		}

		switch (page) {
		case 0:
			// Entering the draw page discards the current path, unless it is already a contour.
			if (activity.maskView.getPath().getMode() != 0) {
				activity.maskView.getPath().setMode((byte) 0);
				activity.maskView.getPath().reset();
			}
			activity.maskView.setDrawMaskMode(false);
			break;
		case 1:
			// A rawId of 0 means no library shape yet, so the first shape is loaded by simulating
			// a tap on position 0. The listener never reads the null parent and view.
			if (activity.maskView.getPath().getRawId() == 0)
				pathItemClickListener.onItemClick(null, null, 0, 0L);
			else {
				activity.maskView.getPath().setMode((byte) 1);
				syncSelectedShape();
			}
			activity.maskView.refreshShape();
			activity.maskView.setDrawMaskMode(false);
			break;
		case 2:
			// Blur and alpha turn mask drawing on only for a non-empty path; with an empty path
			// the flag keeps its previous value.
			if (!activity.maskView.getPath().isEmpty()) {
				activity.maskView.setDrawMaskMode(true);
			}
			break;
		case 3:
			if (!activity.maskView.getPath().isEmpty()) {
				activity.maskView.setDrawMaskMode(true);
			}
			break;
		}
		// Runs last so the button states reflect the visibility just set.
		updatePageButtons();
	}
	
	public void initViews()
	{
		pathLayout = (LinearLayout)activity.findViewById(R.id.LayoutPathPage);
		pathPageButton = (ImgButton)activity.findViewById(R.id.ButtonDrawPathPage);
		pathPageButton.setOnClickListener(pageClickListener);
		
		shapesLayout = (LinearLayout)activity.findViewById(R.id.LayoutShapes);
		shapesPageButton = (ImgButton)activity.findViewById(R.id.ButtonShapesPage);
		shapesPageButton.setOnClickListener(pageClickListener);
		shapeAdapter = new ShapeAdapter();
		pathGallery = (Gallery)shapesLayout.findViewById(R.id.GalleryPaths);
		pathGallery.setAdapter(shapeAdapter);
		pathGallery.setOnItemClickListener(pathItemClickListener);
		// An alpha of 1 draws unselected gallery items at full opacity.
		pathGallery.setUnselectedAlpha(1.0f);
		
		blurLayout = (LinearLayout)activity.findViewById(R.id.LayoutBlur);
		blurPageButton = (ImgButton)activity.findViewById(R.id.ButtonBlurPage);
		blurSeekBar = (SeekBar)activity.findViewById(R.id.SeekBarBlur);
		blurPageButton.setOnClickListener(pageClickListener);
		blurSeekBar.setOnSeekBarChangeListener(seekBarListener);
		
		alphaLayout = (LinearLayout)activity.findViewById(R.id.LayoutAlpha);
		alphaPageButton = (ImgButton)activity.findViewById(R.id.ButtonAlphaPage);
		alphaSeekBar = (SeekBar)activity.findViewById(R.id.SeekBarAlpha);
		alphaPageButton.setOnClickListener(pageClickListener);
		alphaSeekBar.setOnSeekBarChangeListener(seekBarListener);
		
		activity.maskView.setOnPathViewModeListener(pathViewModeListener);
		
		syncSelectedShape();
		// A path in any mode other than 1 opens on page 0, and showPage(0) resets it unless it
		// is a contour (mode 0).
		selectInitialPage();
	}
	
	public void selectInitialPage()
	{
		if (activity.maskView.getPath().getMode() != 1) {
			showPage(0);
		} else {
			showPage(1);
		}
	}
	
	public void updatePageButtons()
	{
		shapesPageButton.setSelected(shapesLayout.getVisibility() == View.VISIBLE);
		blurPageButton.setSelected(blurLayout.getVisibility() == View.VISIBLE);
		alphaPageButton.setSelected(alphaLayout.getVisibility() == View.VISIBLE);
		pathPageButton.setSelected(pathLayout.getVisibility() == View.VISIBLE);
		// setProgress reaches onProgressChanged, which is empty, not onStopTrackingTouch, so
		// syncing from the model writes nothing back.
		blurSeekBar.setProgress(activity.maskView.getPath().getBlur());
		// Inverse of the +8 in the seek bar listener: a mask alpha of 136 shows as progress 128.
		alphaSeekBar.setProgress(activity.maskView.getAlphaMask() - 8);
	}
	
	/**
	 * When the path view reports a finished path, the gallery is resynced. Unless mask drawing is
	 * on, the panel returns to page 0, where showPage resets any path not already in mode 0.
	 */
	public ImagePathCallback pathViewModeListener = new ImagePathCallback() {
		@Override
		public void onPathReady(ImagePathView v)
		{
			syncSelectedShape();
			if (!activity.maskView.getDrawMaskMode())
				showPage(0);
		}
	};
}
