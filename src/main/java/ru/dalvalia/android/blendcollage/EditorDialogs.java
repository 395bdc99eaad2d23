/*
 * Builds and dispatches the editor's two pop-up list menus, one for adding content and one for
 * choosing a page background, and launches the activities they lead to. The show methods refill a
 * menu's items and then ask the activity to show dialog 2 or 3, and createDialog supplies the
 * cached dialog for that id. Every menu item reports its id to the shared menuListener, which
 * routes to photo picking, camera, text, clip-art or the pattern editor. Results come back to the
 * activity through startActivityForResult, and each launcher uses its own request code.
 */
package ru.dalvalia.android.blendcollage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.MediaStore;

import java.io.File;

import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.gallery.ActivityGallery;
import ru.dalvalia.android.view.ListDialog;

public class EditorDialogs {
	
	// Всплывающее меню
	private ListDialog addMenu;
	private ListDialog backgroundMenu;
	/**
	 * Dialogs are built lazily by createDialog and then reused; each is backed by the ListDialog
	 * of the same menu.
	 */
	private Dialog addDialog;
	private Dialog backgroundDialog;
	
	private ActivityEditor activity;
	
	private Resources resources;
	
	public EditorDialogs(ActivityEditor activityEditor) {
		activity = activityEditor;
		// Both menus share menuListener, so item ids must stay distinct across them: 0-3 for
		// adding, 5-8 for background.
		addMenu = new ListDialog(activity, 2);
		addMenu.setListener(menuListener);
		backgroundMenu = new ListDialog(activity, 3);
		backgroundMenu.setListener(menuListener);
		resources = activity.getResources();
	}
	
	/**
	 * Returns the dialog for id 2 (add) or 3 (background), creating it on first use. Returns null
	 * for any other id or while the menu has no items, so a show method must fill the menu before
	 * the dialog is requested.
	 */
	public Dialog createDialog(int id) {
		switch (id) {
			case 2:
				if (addDialog == null) {
					addDialog = addMenu.createDialog("");
					addDialog.setTitle(activity.getString(R.string.caption_add));
				}
				if (addMenu.getItemCount() > 0)
					return addDialog;
				break;
			case 3:
				if (backgroundDialog == null) {
					backgroundDialog = backgroundMenu.createDialog("");
					backgroundDialog.setTitle(activity.getString(R.string.caption_background));
				}
				if (backgroundMenu.getItemCount() > 0)
					return backgroundDialog;
				break;
		}
		return null;
	}
	
	public void showAddMenu() {
		// The same ListDialog is refilled on every show, so it is cleared first; without this the
		// entries would repeat.
		addMenu.clear();
		addMenu.addItem(resources, R.string.caption_add_photo, R.drawable.ic_action_picture, 0);
		addMenu.addItem(resources, R.string.caption_add_camera, R.drawable.ic_action_camera, 1);
		addMenu.addItem(resources, R.string.caption_add_text, R.drawable.ic_action_add_text, 2);
		addMenu.addItem(resources, R.string.caption_add_clipart, R.drawable.ic_action_sun, 3);
		activity.showDialog(2);
	}
	
	public void showBackgroundMenu() {
		backgroundMenu.clear();
		backgroundMenu.addItem(resources, R.string.caption_bg_color, R.drawable.ic_action_bg_color, 5);
		backgroundMenu.addItem(resources, R.string.caption_bg_gradient, R.drawable.ic_action_bg_gradient, 6);
		backgroundMenu.addItem(resources, R.string.caption_bg_texture, R.drawable.ic_action_bg_texture, 7);
		backgroundMenu.addItem(resources, R.string.caption_bg_photo, R.drawable.ic_action_picture, 8);
		activity.showDialog(3);
	}
	
	// BEGIN: Обработчики элементов всплывающего меню
	public ListDialog.ItemClickListener menuListener = new ListDialog.ItemClickListener() {
		@Override
		public void onItemClick(int id) {
			// Ids 5, 6 and 7 open the pattern editor, passing 0, 1 and 2; id 8 picks a photo for
			// the background.
			switch (id) {
				case 0:
					openPhotoPicker(false);
					break;
				case 1:
					openCamera();
					break;
				case 2:
					openTextEditor();
					break;
				case 3:
					openClipArt();
					break;
				case 5:
					activity.patternEditor.show((byte) 0);
					break;
				case 6:
					activity.patternEditor.show((byte) 1);
					break;
				case 7:
					activity.patternEditor.show((byte) 2);
					break;
				case 8:
					openPhotoPicker(true);
					break;
			}
		}
	};
	
	public void openPhotoPicker(boolean background) {
		// Своя галерея или системный выбор изображения
		System.gc();
		// Request codes 1 and 2 are for the in-app gallery (layer, background), and 3 and 4 are
		// for the system ACTION_GET_CONTENT picker, so the result handler knows both the source
		// and the target.
		if (Settings.kdGalleryType) {
			// MaxCount is 1 for a background, which takes one image, and -1 when adding layers.
			int maxCount = background ? 1 : -1;
			Intent intent = new Intent();
			intent.setClass(activity, ActivityGallery.class);
			intent.putExtra("MaxCount", maxCount);
			if (background)
				activity.startActivityForResult(intent, 2);
			else
				activity.startActivityForResult(intent, 1);
		} else {
			Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT); 
			photoPickerIntent.setType("image/*");
			if (background)
				activity.startActivityForResult(photoPickerIntent, 4);
			else
				activity.startActivityForResult(photoPickerIntent, 3);
		}
	}
	// END: Обработчики элементов всплывающего меню
	
	public void openClipArt() {
		Intent intent = new Intent();
		intent.setClass(activity, ActivityClipArt.class);
		activity.startActivityForResult(intent, 7);
	}
	
	public void openTextEditor() {
		Intent intent = new Intent();
		intent.setClass(activity, ActivityEditText.class);
		activity.startActivityForResult(intent, 5);
	}
	
	public void openTextEditorForEdit() {
		Intent intent = new Intent();
		intent.setClass(activity, ActivityEditText.class);
		// Shares request code 5 with openTextEditor; the CHANGE extra set to true is the only
		// difference.
		intent.putExtra("CHANGE", true);
		activity.startActivityForResult(intent, 5);
	}
	
	public android.app.Dialog createDeleteDialog(Context context) {
		// No dialog is built when there is no page or nothing is selected.
		if (BlendCollageMaker.page != null && BlendCollageMaker.page.getSelected() != null) {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
			builder.setTitle(R.string.caption_que_delete);
			builder.setMessage(R.string.msg_que_delete_layer);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The selection is read again when the user confirms, so the shape removed is
					// the one selected at that moment. The page is then flagged modified and
					// applyMode refreshes the editor.
					BlendCollageMaker.page.document.removeShape(BlendCollageMaker.page.getSelected());
					BlendCollageMaker.page.modified = true;
					activity.applyMode(true);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			return builder.create();
		}
		return null;
	}

	public void openCamera() {
		// The target path is stored on the activity before launch so the capture result (request
		// code 8) can find the file; a timestamp goes into the file name.
		activity.cameraFilePath = app.collage.assets.FileUtils.getOrCreateSubDir(
				"Blend Collage", 
				"Camera") +
				java.io.File.separator +
				"Photo - " + app.collage.assets.DataUtils.timestamp(true, true) + ".jpg";
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File photo = new File(activity.cameraFilePath);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, 
					app.io.files.FileUtils.getFileUri(activity, photo));
			activity.startActivityForResult(intent, 8);
		} catch (Throwable ex) {
			// Any failure, such as no activity handling ACTION_IMAGE_CAPTURE or an error building
			// the URI, clears the stored path and logs the error.
			activity.cameraFilePath = null;
			app.collage.assets.Logger.logException(ex);
		}
	}
	
	public void openMaskEditor() {
		Intent intent = new Intent();
		intent.setClass(activity, ActivityMaskEdit.class);
		activity.startActivityForResult(intent, 10);
	}
}
