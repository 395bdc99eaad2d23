/*
 * Hosts the collage editor: a ProjectView bound to the shared BlendCollageMaker.page, six panel
 * objects, and a dialog factory. The int mode records which panel is open, with -1 meaning none.
 * Button clicks, shape selection, the back key and the menu all go through applyMode to close the
 * current panel, passing whether to cancel. Results from other activities, keyed by request codes
 * 1 to 8, load images, text or clip art into the project and then redraw it. onSaveInstanceState
 * writes the project, panel states and camera path, and onCreate reads them back in that same
 * order around view binding.
 */
package ru.dalvalia.android.blendcollage;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.collage.assets.FileUtils;
import app.collage.assets.Logger;
import app.collage.assets.MediaQueries;
import app.collage.assets.StoragePermission;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.gallery.ImageLoadTask;
import ru.dalvalia.android.blendcollage.layers.BitmapLayer;
import ru.dalvalia.android.blendcollage.layers.Shape;
import ru.dalvalia.android.blendcollage.layers.ShapeListener;
import ru.dalvalia.android.blendcollage.view.ProjectView;
import ru.dalvalia.android.view.ImgButton;

/*
 * ActivityEditor - редактор изображений
 */

public class ActivityEditor extends AppCompatActivity
{
	/**
	 * Stays null until onCreate constructs it, which is why onCreateDialog checks it before use.
	 */
	public EditorDialogs dialogFactory;
	public PatternPanel patternEditor;
	public PositionPanel positionEditor;
	public RatioPanel ratioEditor;
	public EditPhotoPanel photoEditor;
	public TextEditPanel textEditor;
	public LayerMovePanel layersEditor;
	public LinearLayout editorLayout;
	public RelativeLayout buttonsLayout;
	public LinearLayout editLayout;
	public ImgButton addLayerButton, backgroundButton, moveLayersButton;
	public ProjectView projectView;
	private MenuItem ratioItem, saveItem, doneItem, cancelItem;
	/**
	 * -1 means no panel mode. applyMode closes modes 0 to 5 through their panels, the toolbar
	 * buttons act only at -1, and onCreateOptionsMenu picks its items from this value.
	 */
	public int mode;
	/**
	 * File path read back for request code 8. It is kept across recreation under the
	 * "lastCameraFile" key.
	 */
	public String cameraFilePath;

	/**
	 * The rationale snackbar's action requests WRITE_EXTERNAL_STORAGE with request code 1, which
	 * onRequestPermissionsResult routes back to onResult or onComplete.
	 */
	public StoragePermission.PermissionCallback permissionCallback = new StoragePermission.PermissionCallback()
	{
		@Override
		public void onPrepare()
		{
		}

		@Override
		public void onRationale()
		{
			Snackbar snackbar = Snackbar.make( editorLayout, R.string.msg_permission_write_storage_rationale, Snackbar.LENGTH_INDEFINITE );
			snackbar.setAction( R.string.caption_ok, new View.OnClickListener()
			{
				public void onClick(View view)
				{
					ActivityCompat.requestPermissions( ActivityEditor.this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1 );
				}
			} );
			snackbar.show();
		}

		@Override
		public void onResult(boolean ok)
		{
		}

		// Reached when the permission was not granted. It shows the rationale text again, as a
		// long toast.
		@Override
		public void onComplete()
		{
			FileUtils.showToast( ActivityEditor.this,
				getResources().getString( R.string.msg_permission_write_storage_rationale ), Toast.LENGTH_LONG );
		}
	};

	/**
	 * Cached selection from the project, refreshed on double click and in onResume.
	 */
	public Shape selectedItem = null;
	/**
	 * A double click with nothing selected acts like the add-layer button. Because that listener
	 * returns unless mode is -1, the double click does nothing while a panel is open.
	 */
	public OnClickListener doubleClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			selectedItem = projectView.project.getSelected();
			if( selectedItem == null )
				buttonClickListener.onClick( addLayerButton );
		}
	};

	public OnClickListener buttonClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			if( mode != -1 )
				return;
			if( v == addLayerButton )
				dialogFactory.showAddMenu();
			else if( v == backgroundButton )
				dialogFactory.showBackgroundMenu();
			else if( v == moveLayersButton )
				layersEditor.show();
		}
	};

	/**
	 * Refreshes the open position, photo or text panel first, then decides whether the new
	 * selection opens or closes an edit panel.
	 */
	public ShapeListener projectListener = new ShapeListener()
	{
		@Override
		public void onShapeSelected(Shape shape)
		{
			switch( mode )
			{
				case 2:
					positionEditor.updateButtons();
					break;
				case 3:
					photoEditor.refresh();
					break;
				case 4:
					textEditor.updateButtons();
					break;
				default:
			}
			// A panel opens for the new shape only when no panel is open or an edit panel is
			// already showing. Type 2 goes to the photo editor, types 3 to 6 to the text
			// editor, and other types open nothing.
			if( shape != null && ( mode == -1 || photoEditor.isActive() || textEditor.isPanelShown() ) )
			{
				switch( shape.type )
				{
					case 2:
						if( !photoEditor.isActive() )
						{
							photoEditor.refresh();
							photoEditor.show();
						}
						break;
					case 3:
					case 4:
					case 5:
					case 6:
						if( !textEditor.isPanelShown() )
						{
							textEditor.updateButtons();
							textEditor.show();
						}
						break;
					default:
				}
			}
			else
			{
				// Reached when the shape is null, or when another panel mode is active with no
				// edit panel shown. Only in the first case can an edit panel be open, so
				// deselecting while the photo or text editor shows closes it with cancel=true.
				if( photoEditor.isActive() || textEditor.isPanelShown() )
					applyMode( true );
			}
		}
	};

	/**
	 * The title is reset even when mode matches no panel. The photo and text panels close without
	 * being told whether to cancel.
	 */
	public void applyMode(boolean cancel)
	{
		getSupportActionBar().setTitle( R.string.caption_editor );
		switch( mode )
		{
			default:
				return;
			case 0:
				patternEditor.close( cancel );
				break;
			case 1:
				ratioEditor.hidePanel( cancel );
				break;
			case 2:
				positionEditor.hide( cancel );
				break;
			case 3:
				photoEditor.close();
				break;
			case 4:
				textEditor.hide();
				break;
			case 5:
				layersEditor.hide( cancel );
				break;
		}
	}

	/**
	 * ImageLoadTask.instance is a single static slot. An instance that is not running is cancelled
	 * and cleared, while a running one makes this call return without loading. Zero or one item is
	 * loaded synchronously on this thread and the slot is cleared at once. Two or more go through
	 * execute() and leave the slot set, so a list of 3 runs in the background.
	 */
	public void loadImages(String[] items, boolean asBackground)
	{
		if( ImageLoadTask.instance != null && !ImageLoadTask.instance.running )
		{
			ImageLoadTask.instance.cancel( true );
			ImageLoadTask.instance = null;
		}
		if( items == null || ImageLoadTask.instance != null )
			return;
		try
		{
			ImageLoadTask.instance = new ImageLoadTask( this, items, asBackground );
			if( items.length <= 1 )
			{
				ImageLoadTask.instance.onPostExecute( ImageLoadTask.instance.doInBackground() );
				ImageLoadTask.instance = null;
			}
			else
				ImageLoadTask.instance.execute();
		}
		catch( Throwable ex )
		{
			Logger.logException( ex );
		}
	}

	/**
	 * Needs BlendCollageMaker.page already set, since the project view takes it directly. onCreate
	 * restores it before calling this.
	 */
	public void bindViews()
	{
		editorLayout = (LinearLayout)findViewById(R.id.LayoutEditor);
		buttonsLayout = (RelativeLayout)findViewById( R.id.ButtonsLayout );
		editLayout = (LinearLayout)findViewById( R.id.LayoutEdit );
		addLayerButton = (ImgButton)findViewById( R.id.ButtonAddLayer );
		backgroundButton = (ImgButton)findViewById( R.id.ButtonBackground );
		moveLayersButton = (ImgButton)findViewById( R.id.ButtonMoveLayers );
		projectView = (ProjectView)findViewById( R.id.projectView );
		projectView.setProject( BlendCollageMaker.page );
		projectView.project.setListener( projectListener );
		projectView.setOnDbClickListener( doubleClickListener );
		addLayerButton.setOnClickListener( buttonClickListener );
		backgroundButton.setOnClickListener( buttonClickListener );
		moveLayersButton.setOnClickListener( buttonClickListener );
	}

	public void handleBackPress()
	{
		// open panel modes are closed first, otherwise the project is saved and the editor left
		if( mode >= 0 && mode <= 5 )
			applyMode( true );
		else
		{
			try
			{
				if( projectView.getVisibility() == View.VISIBLE )
				{
					// A page with a file name is saved even when unmodified.
					if( projectView.project.modified || BlendCollageMaker.page.fileName != null )
						BlendCollageMaker.storage.saveProject( BlendCollageMaker.page, BlendCollageMaker.page.fileName, BlendCollageMaker.page.favorite );
				}
				// If saving throws, hiding and resetting are skipped, but finish() still runs
				// because it sits after the catch.
				projectView.setVisibility( View.INVISIBLE );
				BlendCollageMaker.page.reset();
			}
			catch( Throwable ex )
			{
				Logger.logException( ex );
			}
			finish();
		}
	}

	public void openSaver()
	{
		Intent intent = new Intent();
		intent.setClass( this, ActivitySaver.class );
		startActivity( intent );
	}

	/**
	 * Non-OK results only redraw. Each request code below decides how the returned intent changes
	 * the project.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult( requestCode, resultCode, intent );
		if( resultCode != RESULT_OK )
		{
			projectView.invalidate();
			return;
		}
		switch( requestCode )
		{
			// Applies the edited text, then behaves as if Done was pressed. If doneItem is null
			// because the current mode shows no Done item, onOptionsItemSelected returns at once.
			case 6:
				ActivityEditText.applyIntent( intent );
				onOptionsItemSelected( doneItem );
				break;
			case 5:
				ActivityEditText.applyIntent( intent );
				projectView.project.redrawLayers();
				break;
			case 7:
				if( intent.hasExtra( "ClipArtId" ) )
					ActivityClipArt.applyClipArtResult( intent );
				else
					ActivityClipArt.applyTextResult( intent );
				break;
			// A pattern image counts as a change, so the project will be saved on exit.
			case 4:
				patternEditor.loadImageFromIntent( intent );
				projectView.project.modified = true;
				break;
			// Picked images are added as ordinary layers. A result without a list only clears the
			// selection.
			case 1:
				if( intent.hasExtra( "ImagesList" ) )
				{
					String[] items = intent.getStringArrayExtra( "ImagesList" );
					loadImages( items, false );
				} else
					projectView.project.deselect();
				break;
			// The same image list, loaded with asBackground=true.
			case 2:
				if( intent.hasExtra( "ImagesList" ) )
				{
					String[] items = intent.getStringArrayExtra( "ImagesList" );
					loadImages( items, true );
				}
				break;
			// Replaces the image in the selected bitmap layer. A clipped layer is refit to its
			// bounds, while an unclipped one is fully reset. Either way the selector is detached
			// and the project marked modified.
			case 3:
				Uri uri = intent.getData();
				BitmapLayer layer = projectView.project.document.getSelectedBitmap();
				if( layer != null && uri != null )
				{
					layer.bitmap.loadFromUri( this, uri, true );
					layer.resetScale();
					if( layer.hasClip() )
					{
						layer.fitBounds( null );
						projectView.project.document.selector.setLayer( null );
						projectView.project.refresh();
						projectView.project.modified = true;
					} else
					{
						layer.reset();
						projectView.project.document.selector.setLayer( null );
						projectView.project.refresh();
						projectView.project.modified = true;
					}
				}
				break;
			// Same replacement as code 3, but from the camera file whose path was stored before
			// the capture.
			case 8:
				if( cameraFilePath != null )
				{
					layer = projectView.project.document.getSelectedBitmap();
					if( layer != null )
					{
						layer.bitmap.loadFromPath( cameraFilePath, true );
						layer.resetScale();
						if( layer.hasClip() )
						{
							layer.fitBounds( null );
							projectView.project.document.selector.setLayer( null );
							projectView.project.refresh();
							projectView.project.modified = true;
						} else
						{
							layer.reset();
							projectView.project.document.selector.setLayer( null );
							projectView.project.refresh();
							projectView.project.modified = true;
						}
					}
				}
				break;
		}
		projectView.invalidate();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate( savedInstanceState );
			setContentView( R.layout.activity_editor );
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );
			FileUtils.readDisplaySize( this );
			// The project is restored before the views are bound to it, and before the panel
			// states. Panels restore their own state only when "PopupMode" was saved.
			if( savedInstanceState != null )
				EditorActions.restoreProject( this, savedInstanceState );
			bindViews();
			// Defaults are set before the panels are built. The saved camera path then overrides
			// the null below.
			cameraFilePath = null;
			mode = -1;
			dialogFactory = new EditorDialogs( this );
			patternEditor = new PatternPanel( this );
			positionEditor = new PositionPanel( this );
			ratioEditor = new RatioPanel( this );
			photoEditor = new EditPhotoPanel( this );
			textEditor = new TextEditPanel( this );
			layersEditor = new LayerMovePanel( this );
			if( savedInstanceState != null )
			{
				if( savedInstanceState.containsKey( "lastCameraFile" ) )
					cameraFilePath = savedInstanceState.getString( "lastCameraFile" );
			}
			if( savedInstanceState != null && savedInstanceState.containsKey( "PopupMode" ) )
			{
				patternEditor.restoreState( savedInstanceState );
				ratioEditor.restoreState( savedInstanceState );
				positionEditor.restoreState( savedInstanceState );
				photoEditor.restoreState( savedInstanceState );
				textEditor.restoreState( savedInstanceState );
				layersEditor.restoreState( savedInstanceState );
			}
			// The project view uses a software layer from API 11 onward.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
				MediaQueries.enableSoftwareLayer( projectView );
		}
		catch( Throwable ex )
		{
			Logger.logException( ex );
			// The editor is closed only if no page exists. Otherwise it stays open
			// despite the failure.
			if( BlendCollageMaker.page == null )
				finish();
		}
	}

	/**
	 * Ids 1 to 3 are built by the dialog factory once it exists, otherwise they fall through to
	 * super. Id 4 is an indeterminate progress dialog that the user cannot cancel.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch( id )
		{
			case 1:
				if( dialogFactory != null )
					return dialogFactory.createDeleteDialog( this );
				break;
			case 2:
			case 3:
				if( dialogFactory != null )
					return dialogFactory.createDialog( id );
				break;
			case 4:
				ProgressDialog dialog = new ProgressDialog( this );
				dialog.setMessage( getString( R.string.caption_adding_photos ) );
				dialog.setIndeterminate( true );
				dialog.setCancelable( false );
				return dialog;
		}
		return super.onCreateDialog( id );
	}

	/**
	 * Modes 0, 1, 2 and 5 get Cancel and Done. Every other mode, including -1, 3 and 4, gets Ratio
	 * and Save. The items not shown are nulled so onOptionsItemSelected cannot match stale
	 * references.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		switch( mode )
		{
			case 0:
			case 1:
			case 2:
			case 5:
				ratioItem = saveItem = null;
				cancelItem = menu.add( R.string.caption_cancel );
				cancelItem.setIcon( R.drawable.ic_action_cancel );
				MenuItemCompat.setShowAsAction( cancelItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
				doneItem = menu.add( R.string.caption_done );
				doneItem.setIcon( R.drawable.ic_action_done );
				MenuItemCompat.setShowAsAction( doneItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
				break;
			default:
				cancelItem = doneItem = null;
				ratioItem = menu.add( R.string.caption_ratio );
				MenuItemCompat.setShowAsAction( ratioItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
				saveItem = menu.add( R.string.caption_editor_save );
				MenuItemCompat.setShowAsAction( saveItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
				break;
		}
		return true;
	}

	/**
	 * The back key is always consumed, so handleBackPress alone decides between closing a panel
	 * and leaving the editor.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			handleBackPress();
			return true;
		}
		return super.onKeyDown( keyCode, event );
	}

	/**
	 * A null item comes from the request code 6 path when no Done item exists. Save opens the
	 * saver activity and also cancels any open panel.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if( item == null )
			return true;
		if( item == ratioItem )
			ratioEditor.showPanel();
		else
			if( item == saveItem )
			{
				openSaver();
				applyMode( true );
			}
			else
				if( item == cancelItem )
					applyMode( true );
				else
					if( item == doneItem )
						applyMode( false );
		// Checked separately from the chain above. With mode 0 or more, Up cancels the panel.
		// Otherwise it finishes without the project save that handleBackPress performs.
		if( item.getItemId() == android.R.id.home )
			if( mode >= 0 )
				applyMode( true );
			else
				finish();
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch( requestCode )
		{
			// Request code 1 is the one sent from the rationale snackbar.
			case 1:
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					permissionCallback.onResult( false );
				else
					permissionCallback.onComplete();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		try
		{
			// A failure while restoring view state is logged instead of crashing the activity.
			super.onRestoreInstanceState( savedInstanceState );
		}
		catch( Throwable ex )
		{
			Logger.logException( ex );
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Coming back with nothing selected closes any open panel mode with cancel.
		if( projectView != null && projectView.project != null )
		{
			selectedItem = projectView.project.getSelected();
			if( selectedItem == null )
				applyMode( true );
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try
		{
			// The custom state below is still written if super fails, and onCreate reads it back.
			// Panels restore their state only when "PopupMode" is present.
			super.onSaveInstanceState( outState );
		}
		catch( Throwable ex )
		{
			Logger.logException( ex );
		}
		EditorActions.saveProject( this, outState );
		patternEditor.saveState( outState );
		positionEditor.saveState( outState );
		ratioEditor.saveState( outState );
		photoEditor.saveState( outState );
		textEditor.saveState( outState );
		layersEditor.saveState( outState );
		if( cameraFilePath != null )
			outState.putString( "lastCameraFile", cameraFilePath );
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Storage permission is checked on every start, and the callback above handles the
		// rationale and the result.
		StoragePermission.requestStoragePermission( this, permissionCallback );
	}
}
