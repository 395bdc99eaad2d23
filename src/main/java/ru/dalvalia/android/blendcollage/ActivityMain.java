/*
 * Home screen of the collage app. On the first launch it creates the shared page, editor actions
 * and project store held in BlendCollageMaker. It also wires the three main buttons and fills up
 * to four preview frames with recent projects. Starting a new collage or tapping a preview runs
 * ProjectLoadTask, which loads into the shared page off the UI thread behind progress dialog 1 or
 * 2 and then opens ActivityEditor. The static loading flag links the task, the click handlers,
 * onResume and onCreateDialog, so a progress dialog is only built while a load is running. Storage
 * permission callbacks lead back to reloading projects and refreshing the previews.
 */
package ru.dalvalia.android.blendcollage;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.collage.assets.DataUtils;
import app.collage.assets.FileUtils;
import app.collage.assets.FontLoader;
import app.collage.assets.Logger;
import app.collage.assets.NewsDialog;
import app.collage.assets.StoragePermission;
import app.ads.banner.AdBannerManager;
import app.dialog.SignatureCheck;
import app.dialog.ThanksDialog;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.layers.CollagePage;
import ru.dalvalia.android.blendcollage.storage.ProjectStore;

public class ActivityMain extends AppCompatActivity {

	private ImageView[] previewImages;
	private FrameLayout[] previewFrames;
	private LinearLayout layoutMain;
	private FrameLayout adsFrame;
	private Button newCollageButton;
	private Button myCollagesButton;
	private Button tutorialButton;
	private MenuItem aboutItem;
	private MenuItem preferencesItem;

	private boolean firstStart;

	/**
	 * Static so it outlives a recreated activity; it is set before a load starts and cleared in
	 * onPostExecute, and gates whether onCreateDialog builds dialogs 1 and 2 and whether onResume
	 * removes them.
	 */
	private static boolean loading = false; // прогресс-диалог о загрузке проекта

	// класс для асинхронной загрузки проектов
	private class ProjectLoadTask extends AsyncTask<Void, Void, Boolean>
	{
		private String projectPath; // путь к файлу
		private String templateData; // данные шаблона
		private boolean favorite;

		/**
		 * A null path means a new collage: the raw template text is read here, on the calling
		 * thread, and its presence later selects the template branch in both doInBackground and
		 * onPostExecute.
		 */
		public ProjectLoadTask(String path, boolean favorite)
		{
			projectPath = path;
			this.favorite = favorite;
			if (path == null)
				templateData = DataUtils.readRawText(getResources(), R.raw.template, false);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// Template text takes priority over the path; both calls load into the shared
				// BlendCollageMaker.page, so two loads at once would write into the same page,
				// which the loading flag guards against for preview taps.
				if (templateData != null)
					return BlendCollageMaker.page.loadFromString(templateData, Settings.ratioValue, false);
				else
					return BlendCollageMaker.page.loadProject(null, projectPath, favorite);
			}
			catch (Throwable e)
			{
				// Any failure, errors included, is logged and turned into false, so onPostExecute
				// shows the load-failure toast instead of opening the editor.
				Logger.logException(e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Cleared before the dialogs are removed, so a recreated activity will not rebuild
			// them through onCreateDialog.
			loading = false;
			removeDialog(1);
			removeDialog(2);
			if (result)
			{
				// сбрасываем связь со старым файлом, если был загружен работы из шаблона
				if (templateData != null)
				{
					BlendCollageMaker.page.fileName = null;
					BlendCollageMaker.page.favorite = false;
				}
				// The freshly loaded page starts unmodified, whether it came from the template or
				// a saved file.
				BlendCollageMaker.page.modified = false;
				Intent intentEdit = new Intent();
				intentEdit.setClass(ActivityMain.this, ActivityEditor.class);
				startActivity(intentEdit);
			}
			else
				FileUtils.showToast(ActivityMain.this, getString(R.string.msg_project_noload),
					Toast.LENGTH_SHORT);
			// Dropped once used, so the finished task no longer holds the template text.
			templateData = null;
		}

		@Override
		protected void onPreExecute()
		{
			// Dialog 1 says a project is being created, dialog 2 that one is being read;
			// onCreateDialog builds them only while loading is true, so callers set the flag
			// before execute.
			if (projectPath == null)
				showDialog(1);
			else
				showDialog(2);
		}

	}

	/**
	 * Built by onCreateDialog for id 18; it cannot be cancelled, and both buttons finish the
	 * activity, the positive one after opening the app's Google Play page.
	 */
	public Dialog createInvalidApkDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.msg_err_apk_file);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.caption_download_market,
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				FileUtils.openUrl(ActivityMain.this, "https://play.google.com/store/apps/details?id=ru.dalvalia.android.blendcollage.free");
				finish();
			}
		});
		builder.setNegativeButton(R.string.caption_cancel,
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		return builder.create();
	}

	/**
	 * Callbacks passed to StoragePermission.requestStoragePermission from onStart; request code 1
	 * used in the snackbar is the one onRequestPermissionsResult checks.
	 */
	public StoragePermission.PermissionCallback permissionCallback = new StoragePermission.PermissionCallback()
	{
		@Override
		public void onRationale()
		{
			// An indefinite snackbar stays until the user taps OK, which then asks for write
			// access to external storage.
			Snackbar snack = Snackbar.make(layoutMain, R.string.msg_permission_write_storage_rationale, Snackbar.LENGTH_INDEFINITE);
			snack.setAction(R.string.caption_ok, new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					ActivityCompat.requestPermissions(ActivityMain.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				}
			});
			snack.show();
		}

		@Override
		public void onPrepare()
		{
			// The store is null only before onCreate has created it; otherwise projects are
			// re-read from storage and the previews rebuilt.
			if (BlendCollageMaker.storage != null)
			{
				BlendCollageMaker.storage.reloadProjects();
				refreshLastProjects();
			}
		}

		@Override
		public void onResult(boolean canceled)
		{
			if (BlendCollageMaker.storage != null)
			{
				BlendCollageMaker.storage.reloadProjects();
				refreshLastProjects();
			}
		}

		@Override
		public void onComplete()
		{
			FileUtils.showToast(ActivityMain.this, getResources().getString(R.string.msg_permission_write_storage_rationale), Toast.LENGTH_LONG);
		}
	};

	/**
	 * Fills preview frames from the last index down: the j-th stored project goes to frame 3 - j,
	 * and frames below the final index are hidden. With two projects, frames 3 and 2 get previews
	 * and frames 1 and 0 are hidden; with recents off, all four are hidden. With more than four
	 * items the index goes below 0 and the exception is logged by the catch, leaving frames 3 to 0
	 * filled.
	 */
	public void refreshLastProjects()
	{
		try
		{
			int i = 3;
			if (Settings.showRecents)
			{
				int count = BlendCollageMaker.storage.projects.size();
				for (int j=0; j<count; ++j)
				{
					ProjectStore.ProjectItem it = BlendCollageMaker.storage.projects.elementAt(j);
					// предпросмотр последних проектов
					previewImages[i].setImageBitmap(BitmapFactory.decodeFile(it.path + ".preview"));
					previewFrames[i].setVisibility(View.VISIBLE);
					previewFrames[i].setTag(it);
					previewFrames[i].setOnClickListener(projectClickListener);
					--i;
				}
			}
			// не использованные окошки скрываем
			for (; i>=0; --i)
				previewFrames[i].setVisibility(View.INVISIBLE);
		}
		catch (Throwable e)
		{
			Logger.logException(e);
		}
	}

	// обработчик нажатия на кнопки
	public View.OnClickListener mainClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			FileUtils.readDisplaySize(ActivityMain.this);
			if (view == newCollageButton) // новый проект
			{
				FileUtils.readDisplaySize(ActivityMain.this);
				// Set before execute so that onPreExecute's showDialog call finds loading true and
				// a progress dialog is actually created.
				loading = true;
				new ProjectLoadTask(null, false).execute();
			}
			else if (view == myCollagesButton) // список проектов
			{
				Intent intentProjects = new Intent();
				intentProjects.setClass(ActivityMain.this, ActivityProjects.class);
				// Request code 1 is matched in onActivityResult, which opens the editor when the
				// projects screen returns RESULT_OK.
				startActivityForResult(intentProjects, 1);
			}
			else if (view == tutorialButton)
			{
				Intent intentTutorial = new Intent();
				intentTutorial.setClass(ActivityMain.this, ActivityTutorial.class);
				startActivity(intentTutorial);
			}
		}
	};
	
	public View.OnClickListener projectClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			FileUtils.readDisplaySize(ActivityMain.this);
			ProjectStore.ProjectItem pi = (ProjectStore.ProjectItem)view.getTag();
			// Taps on a frame with no tag, or made while another load runs, are ignored.
			if ((pi != null) && !loading)
			{
				loading = true;
				// The item's favorite flag is passed on to loadProject.
				new ProjectLoadTask(pi.path, pi.favorite).execute();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// A null bundle means a fresh start rather than a recreation; the flag drives the one-time
		// news, thanks and run-counter steps.
		firstStart = savedInstanceState == null;
		FileUtils.readDisplaySize(this);
		// The shared objects are built only once per process; a recreated activity reuses the
		// existing page, actions and store.
		if (BlendCollageMaker.page == null)
		{
			FontLoader.init(this);
			BlendCollageMaker.page = new CollagePage(this, null);
			BlendCollageMaker.editorActions = new EditorActions();
			BlendCollageMaker.storage = new ProjectStore(this);
		}
		layoutMain = (LinearLayout)findViewById(R.id.LayoutMain);
		adsFrame = (FrameLayout)findViewById(R.id.FrameLayoutAds1);
		newCollageButton = (Button)findViewById(R.id.ButtonNewCollage);
		myCollagesButton = (Button)findViewById(R.id.ButtonMyCollages);
		tutorialButton = (Button)findViewById(R.id.ButtonTutorial);
		// четыре окошка, для предпросмотра последних проектов
		previewFrames = new FrameLayout[4];
		previewImages = new ImageView[4];
		previewImages[0] = (ImageView)findViewById(R.id.image_last_project1);
		previewImages[1] = (ImageView)findViewById(R.id.image_last_project2);
		previewImages[2] = (ImageView)findViewById(R.id.image_last_project3);
		previewImages[3] = (ImageView)findViewById(R.id.image_last_project4);
		previewFrames[0] = (FrameLayout)findViewById(R.id.frame_last_project1);
		previewFrames[1] = (FrameLayout)findViewById(R.id.frame_last_project2);
		previewFrames[2] = (FrameLayout)findViewById(R.id.frame_last_project3);
		previewFrames[3] = (FrameLayout)findViewById(R.id.frame_last_project4);
		// интерфейс
		newCollageButton.setOnClickListener(mainClickListener);
		myCollagesButton.setOnClickListener(mainClickListener);
		tutorialButton.setOnClickListener(mainClickListener);
		if (firstStart)
		{
			// 910825210 - хеш имени пакета платной версии
			if (getPackageName().hashCode() != 910825210)
			{
				ThanksDialog.updateThanksState(this);
				NewsDialog.fetchNews(getApplicationContext(), getString(R.string.url_check_news_1), getString(R.string.url_check_news_2));
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on every start, so permission state is checked again after returning from other
		// screens.
		StoragePermission.requestStoragePermission(this, permissionCallback);
		SignatureCheck.verifySignature(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A grant reloads projects and previews; a denial or an empty result shows the rationale
		// text as a long toast instead.
		if (requestCode == 1)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				permissionCallback.onResult(false);
			else
				permissionCallback.onComplete();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Settings.load(this);
		if (firstStart)
		{
			// Counted once per start. A value of 1 opens the tutorial.
			firstStart = false;
			++Settings.counterRun;
			Settings.save(this);
			if (Settings.counterRun == 1)
				mainClickListener.onClick(tutorialButton);
		}
		// With no load running, dialogs 1 and 2 left from a finished or interrupted load are
		// removed.
		if (!loading)
		{
			removeDialog(1);
			removeDialog(2);
		}
		AdBannerManager.show(this, adsFrame);
		// Refreshes the previews on every resume, so the list reflects the store after returning
		// from other screens.
		permissionCallback.onPrepare();
	}

	@Override
	protected void onStop()
	{
		// Hidden before the superclass stop, pairing with show in onResume; the banner is
		// destroyed only in onDestroy.
		AdBannerManager.hide(this, adsFrame);
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		AdBannerManager.destroy();
		super.onDestroy();
	};

	// возвращение результата с Activity проектов после выбора проекта
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 1:
			// Only RESULT_OK opens the editor with the shared page as it stands; any other result
			// leaves this screen shown.
			if (resultCode == RESULT_OK)
			{
				// после открытия проекта, сразу переход в редактор
				BlendCollageMaker.page.modified = false;
				Intent intentEdit = new Intent();
				intentEdit.setClass(this, ActivityEditor.class);
				startActivity(intentEdit);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	// создание диалогов
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog dia;
		Dialog d;
		switch (id) {
			case 1: // создание проекта
				// Returning null when no load is running keeps a recreated activity from showing a
				// stale progress dialog.
				if (!loading)
					return null;
				dia = new ProgressDialog(this);
				dia.setMessage(getString(R.string.msg_project_creating));
				dia.setIndeterminate(true);
				dia.setCancelable(false);
				d = dia;
				break;
			case 2: // чтение проекта
				if (!loading)
					return null;
				dia = new ProgressDialog(this);
				dia.setMessage(getString(R.string.msg_project_loading));
				dia.setIndeterminate(true);
				dia.setCancelable(false);
				d = dia;
				break;
			case 3: // информация
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.caption_about);
				View aboutView = getLayoutInflater().inflate(R.layout.layout_about, null);
				((TextView)aboutView.findViewById(R.id.textAppName)).setText("Blend Collage");
				// The same package-name hash test as in onCreate and onKeyDown picks the version
				// text and whether a buy button is added.
				if (getPackageName().hashCode() == 910825210)
					((TextView)aboutView.findViewById(R.id.textAppVersion)).setText(getString(R.string.caption_version) + ": 2.4");
				else
				{
					((TextView)aboutView.findViewById(R.id.textAppVersion)).setText(getString(R.string.caption_version) + ": 2.4 (Free)");
					builder.setNegativeButton(R.string.caption_about_buy, buyClickListener);
				}
				((TextView)aboutView.findViewById(R.id.textAppAuthor)).setText("\u00a9 Example Studio, 2019");
				builder.setPositiveButton(R.string.caption_ok, null);
				builder.setView(aboutView);
				d = builder.create();
				break;
			case 4: // уведомления
				// Id 4 is shown from onKeyDown when unseen news exists.
				d = NewsDialog.buildNewsDialog(this);
				break;
			case 18: // недействительное приложения
				d = createInvalidApkDialog();
				break;
			case 44: // благодарности
				d = ThanksDialog.createThanksDialog(this);
				break;
			default:
				d = super.onCreateDialog(id);
				break;
			}
		return d;
	}

	public DialogInterface.OnClickListener buyClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			FileUtils.openUrl(ActivityMain.this, "https://play.google.com/store/apps/details?id=ru.dalvalia.android.blendcollage.pro");
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// For non-matching package names, Back first shows unseen news, then any pending thanks
		// dialog; each consumes the key, so leaving can take further presses.
		if (getPackageName().hashCode() != 910825210)
		{
			if ((keyCode == KeyEvent.KEYCODE_BACK) && NewsDialog.hasNewNews(getApplicationContext()))
			{
				showDialog(4);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				if (ThanksDialog.showPendingDialog(this))
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// меню ...
		aboutItem = menu.add(R.string.caption_about);
		aboutItem.setIcon(R.drawable.ic_action_info);
		MenuItemCompat.setShowAsAction(aboutItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		preferencesItem = menu.add(R.string.caption_preferences);
		preferencesItem.setIcon(R.drawable.ic_action_gear);
		MenuItemCompat.setShowAsAction(preferencesItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item == aboutItem) // всплывашка с информацией
			showDialog(3);
		// параметры
		else if (item == preferencesItem)
		{
			Intent intentPref = new Intent();
			intentPref.setClass(this, ActivityPreferences.class);
			startActivity(intentPref);
		}
		// Every item is reported handled, including items neither branch matches.
		return true;
	}

}
