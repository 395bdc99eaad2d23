/*
 * Shows the user's saved collage projects as two tabbed, swipeable grids of preview images, with
 * page 0 listing BlendCollageMaker.storage.recentPaths and page 1 listing favoritePaths. A tap
 * starts ProjectLoadTask, which loads the project through BlendCollageMaker.page behind a progress
 * dialog and finishes with RESULT_OK on success. A long press stores the cell index in
 * selectedPosition and opens a menu dialog whose rows move, open, delete (after confirmation) or
 * copy that project. Each change goes to storage, and the pager is then rebuilt. Storage
 * permission is requested on every start, and a grant reloads storage and rebinds the grid
 * fragments.
 */
package ru.dalvalia.android.blendcollage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Vector;

import app.collage.assets.FileUtils;
import app.collage.assets.GeometryUtils;
import app.collage.assets.Logger;
import app.collage.assets.StoragePermission;
import app.ads.banner.AdBannerManager;
import ru.dalvalia.android.blendcollage.free.R;

public class ActivityProjects extends AppCompatActivity
{
	
	/**
	 * Tab captions, where index 0 is the recent group and index 1 the favorites group; the length
	 * of this array sets both the tab count and the pager page count.
	 */
	private String[] groupTitles;
	private LinearLayout layoutProjects;
	private FrameLayout adsFrame;
	private ViewPager pagerProjects;
	private ProjectsPagerAdapter pagerAdapter;
	/**
	 * Index into the current page's path list picked by the last long press; -1 means nothing is
	 * picked, and every project action checks for it. It survives activity recreation under the
	 * key "lastProjectIndex".
	 */
	private int selectedPosition;
		
	/**
	 * Driven by StoragePermission.requestStoragePermission from onStart and by
	 * onRequestPermissionsResult, which routes the system answer to onResult or onComplete.
	 */
	public StoragePermission.PermissionCallback storagePermissionListener = new StoragePermission.PermissionCallback()
	{

		@Override
		public void onPrepare()
		{
			// Nothing
		}

		@Override
		public void onRationale()
		{
			// The snackbar stays until OK is tapped, and that tap sends request code 1, the code
			// onRequestPermissionsResult matches.
			Snackbar snackbar = Snackbar.make(layoutProjects, R.string.msg_permission_write_storage_rationale, Snackbar.LENGTH_INDEFINITE);
			snackbar.setAction(R.string.caption_ok, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ActivityCompat.requestPermissions(ActivityProjects.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				}
			});
			snackbar.show();
		}

		@Override
		public void onResult(boolean denied)
		{
			// Runs only on a grant and only once the pager adapter exists: storage is reloaded
			// first so the fragments rebound afterwards read the new path lists.
			if (!denied && (pagerAdapter != null))
			{
				if (BlendCollageMaker.storage != null)
				{
					BlendCollageMaker.storage.reloadProjects();
				}
				pagerAdapter.updateFragments(getSupportFragmentManager());
			}
		}

		@Override
		public void onComplete()
		{
			// Reached on denial; the rationale text is shown again as a long toast.
			FileUtils.showToast(ActivityProjects.this, getResources().getString(R.string.msg_permission_write_storage_rationale), Toast.LENGTH_LONG);
		}		
	};

	public ActivityProjects()
	{
		// The back listener is created but not kept
		new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		};
	}
	
	/**
	 * Copies the long-pressed project. Its path comes from the favorites list on page 1 and from
	 * the recent list otherwise. A stale index throws from elementAt and is only logged by the
	 * catch below.
	 */
	public void copyProject()
	{
		try 
		{
			if (selectedPosition != -1)
			{
				String pth = null;
				// Example: on page 1 with selectedPosition 2, pth becomes the third favorite path
				// and fav is true.
				boolean fav = pagerProjects.getCurrentItem() == 1; 
				if (fav)
				{
					pth = BlendCollageMaker.storage.favoritePaths.elementAt(selectedPosition);
				}
				else
				{
					pth = BlendCollageMaker.storage.recentPaths.elementAt(selectedPosition);
				}
				// A false return from storage is reported as a duplicate-project error, and the
				// pager is left as it was.
				if (BlendCollageMaker.storage.copyProject(pth, fav))
				{
					// The page is saved before setAdapter because reassigning the adapter moves
					// the pager back to the first page; reassigning it also rebuilds the pages so
					// the grids redraw the changed lists.
					int selectedPage = pagerProjects.getCurrentItem(); 
					pagerProjects.setAdapter(pagerAdapter);
					pagerProjects.setCurrentItem(selectedPage);
				}
				else
				{
					FileUtils.showToast(ActivityProjects.this, getString(R.string.msg_err_dublicate_project), Toast.LENGTH_SHORT);		    	
				}
			}
		}
		catch (Throwable e) 
		{
			Logger.logException(e);
		}
	}

	/**
	 * Same path lookup as copyProject, but hands the path and its source-list flag to
	 * storage.moveProject; this is row 0 of the long-press menu.
	 */
	public void moveProject()
	{
		try 
		{
			if (selectedPosition != -1)
			{
				String pth = null;
				boolean fav = pagerProjects.getCurrentItem() == 1; 
				if (fav)
				{
					pth = BlendCollageMaker.storage.favoritePaths.elementAt(selectedPosition);
				}
				else
				{
					pth = BlendCollageMaker.storage.recentPaths.elementAt(selectedPosition);
				}
				if (BlendCollageMaker.storage.moveProject(pth, fav))
				{
					int selectedPage = pagerProjects.getCurrentItem(); 
					pagerProjects.setAdapter(pagerAdapter);
					pagerProjects.setCurrentItem(selectedPage);
				}
				else
				{
					FileUtils.showToast(ActivityProjects.this, getString(R.string.msg_err_move_project), Toast.LENGTH_SHORT);
				}
			}
		}
		catch (Throwable e) 
		{
			Logger.logException(e);
		}
	}
	
	/**
	 * Reached only from the positive button of confirmation dialog 3; the path is resolved from
	 * the page shown at that moment.
	 */
	public void deleteProject()
	{
		try 
		{
			if (selectedPosition != -1)
			{
				String pth = null;
				boolean fav = pagerProjects.getCurrentItem() == 1; 
				if (fav)
				{
					pth = BlendCollageMaker.storage.favoritePaths.elementAt(selectedPosition);
				}
				else
				{
					pth = BlendCollageMaker.storage.recentPaths.elementAt(selectedPosition);
				}
				// The first argument to removeProject is passed as null; a false result shows the
				// removal error toast instead of rebuilding the pager.
				if (BlendCollageMaker.storage.removeProject(null, pth, fav))
				{
					int selectedPage = pagerProjects.getCurrentItem(); 
					pagerProjects.setAdapter(pagerAdapter);
					pagerProjects.setCurrentItem(selectedPage);
				}
				else
				{
					FileUtils.showToast(ActivityProjects.this, getString(R.string.msg_err_remove_project), Toast.LENGTH_SHORT);
				}
			}
		}
		catch (Throwable e) 
		{
			Logger.logException(e);
		}
	}
	
	/**
	 * Builds the screen, restores selectedPosition, and attaches the pager adapter, which in turn
	 * sets up the action-bar tabs. Any exception is logged and the activity closes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_projects);
			FileUtils.readDisplaySize(this);
			selectedPosition = -1;
			if (savedInstanceState != null)
			{
				selectedPosition = savedInstanceState.getInt("lastProjectIndex", selectedPosition);
			}
			groupTitles = new String[2];
			groupTitles[0] = getResources().getString(R.string.caption_project_group_1);
			groupTitles[1] = getResources().getString(R.string.caption_project_group_2);
			pagerProjects = (ViewPager) findViewById(R.id.PagerProjects);
			// Must follow the findViewById for the pager, because the adapter's constructor binds
			// itself to that pager and needs the support action bar to add tabs.
			pagerAdapter = new ProjectsPagerAdapter(this, pagerProjects, groupTitles);
			layoutProjects = (LinearLayout) findViewById(R.id.LayoutProjects);
			adsFrame = (FrameLayout) findViewById(R.id.FrameLayoutAds3);
			// Without these editor objects a project could not be loaded (ProjectLoadTask calls
			// BlendCollageMaker.page), so the screen closes at once.
			if ((BlendCollageMaker.editorActions == null) || (BlendCollageMaker.page == null))
			{
				finish();
			}
		}
		catch (Throwable e) 
		{
			Logger.logException(e);
			finish();
		}
	}

	/**
	 * Dialog ids: 1 is the non-cancelable loading spinner, 2 is the long-press project menu, and 3
	 * is the delete confirmation; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		if (id == 1)
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.msg_project_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			return progressDialog;
		}
		else if (id == 2)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.caption_menu_title_projects);
			// The menu adapter reads the current page when it is built, which is why callers
			// remove dialog 2 before showing it again.
			builder.setAdapter(new ProjectMenuAdapter(this), menuClickListener);
			return builder.create();
		}
		else if (id == 3)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.caption_collage);
			builder.setMessage(R.string.msg_que_remove_project);
			builder.setPositiveButton(R.string.caption_del, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					deleteProject();
				}
			});
			builder.setNegativeButton(R.string.caption_cancel, null);
			return builder.create();
		}
		else
		{
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try 
		{
			// Written before calling super so the index is part of the saved state.
			outState.putInt("lastProjectIndex", selectedPosition);
			super.onSaveInstanceState(outState);
		} 
		catch (Throwable e)
		{
			Logger.logException(e);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Code 1 matches the request sent from the snackbar action. An empty result array, which a
		// cancelled request gives, counts as a denial.
		if (requestCode == 1) 
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
			{
				storagePermissionListener.onResult(false);
			}
			else 
			{
				storagePermissionListener.onComplete();
			}
		} 
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on every start, so coming back from system settings checks the permission again.
		StoragePermission.requestStoragePermission(this, storagePermissionListener);
	}

	@Override
	protected void onStop()
	{
		// The ad banner is hidden on stop and shown again on resume, so it appears only while the
		// screen is active.
		AdBannerManager.hide(this, adsFrame);
		super.onStop();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		AdBannerManager.show(this, adsFrame);
	}

	@Override
	protected void onDestroy()
	{
		try 
		{
			// Any exception from the superclass teardown is swallowed.
			super.onDestroy();
		} 
		catch (Throwable e) 
		{
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
		// Returns true for every item, so none falls through to the superclass handler.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU) // Процесс проверки клавиши.
		{
			// The menu key shows an info toast instead of an options menu; every other key and
			// action goes to the superclass.
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				FileUtils.showToast(this, getString(R.string.msg_inf_projects_info), Toast.LENGTH_SHORT);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Supplies the four rows of dialog 2; a row's position is the which value handled in
	 * menuClickListener.
	 */
	private class ProjectMenuAdapter extends BaseAdapter
	{

		private class ViewHolder
		{
			ImageView icon;
			TextView label;
		}

		private LayoutInflater inflater;
		private final int[] labelIds = {R.string.caption_menu_project1, R.string.caption_menu_project2, 
				R.string.caption_menu_project3, R.string.caption_menu_project4};
		private final int[] iconIds = {R.drawable.ic_my_collages, R.drawable.ic_action_edit, 
				R.drawable.ic_action_trash, R.drawable.ic_action_copy};
		
		public ProjectMenuAdapter(Activity activity)
		{
			inflater = activity.getLayoutInflater();
			// On the favorites page the first row is relabelled and its icon swapped. Each adapter
			// instance has its own arrays, so this change does not leak between dialogs.
			if (pagerProjects.getCurrentItem() == 1)
			{
				labelIds[0] = R.string.caption_menu_project5;
				iconIds[0] = R.drawable.ic_action_favdel;
			}
			else
			{
				labelIds[0] = R.string.caption_menu_project1;
				iconIds[0] = R.drawable.ic_my_collages;
			}
		}

		@Override
		public int getCount()
		{
			return labelIds.length;
		}

		@Override
		public Object getItem(int position)
		{
			// Rows carry no data object; the dialog only uses the clicked position.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A new row inflates its views once and caches them in a ViewHolder tag; a recycled
			// row just refills the label and icon.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.list_item_icon, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.list_item_image);
				holder.label = (TextView) convertView.findViewById(R.id.list_item_text);
				holder.label.setTextColor(getResources().getColor(android.R.color.primary_text_light));
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.label.setText(labelIds[position]);
			holder.icon.setImageResource(iconIds[position]);
			return convertView;
		}
	}
	
	/**
	 * Maps menu rows to actions: 0 moves, 1 opens as a tap would, 2 asks for delete confirmation,
	 * and 3 copies. Nothing happens if no cell was long-pressed.
	 */
	public DialogInterface.OnClickListener menuClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (selectedPosition != -1)
			{
				switch (which)
				{
				case 0:
					moveProject();
					break;
				case 1:
					// The page index is passed as the id argument, but itemClickListener ignores
					// it and reads the pager itself.
					itemClickListener.onItemClick(null, null, selectedPosition, pagerProjects.getCurrentItem());
					break;
				case 2:
					// Dropping the cached dialog first makes showDialog build a fresh confirmation
					// through onCreateDialog.
					removeDialog(3);
					showDialog(3);
					break;
				case 3:
					copyProject();
					break;
				}
			}
		}
	};
	
	/**
	 * Page 0 loads from the recent list and any other page from favorites; the position indexes
	 * that list directly.
	 */
	public OnItemClickListener itemClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			if (pagerProjects.getCurrentItem() == 0)
				new ProjectLoadTask(BlendCollageMaker.storage.recentPaths.elementAt(position), false).execute();
			else
				new ProjectLoadTask(BlendCollageMaker.storage.favoritePaths.elementAt(position), true).execute();
		}
	};

	public OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// The position is recorded before dialog 2 is rebuilt, so the menu actions and the row
			// labels both match the page shown.
			selectedPosition = position;
			removeDialog(2);
			showDialog(2);
			return true;
		}
	};

	/**
	 * Grid cells for one path list. Each cell shows the image file at the project path plus
	 * ".preview", scaled to fit a square of template_preview_size pixels.
	 */
	public static class ProjectPreviewAdapter extends BaseAdapter
	{
		
		private boolean favorites;
		private Activity activity;
		private int previewSize;
		
		public ProjectPreviewAdapter(boolean favorites, Activity activity)
		{
			this.favorites = favorites;
			this.activity = activity;
			previewSize = this.activity.getResources().getDimensionPixelSize(R.dimen.template_preview_size);
		}

		/**
		 * The content box is the square minus the view's padding; GeometryUtils.fitRect sets rd
		 * from that box and the drawable's minimum size. Then the padding is added back, so left
		 * and right padding of 4 each widen the result by 8. Without a BitmapDrawable the view
		 * takes the full square.
		 */
		private void resizePreview(ImageView v)
		{
			Rect rs = new Rect(v.getPaddingLeft(), v.getPaddingTop(), previewSize - v.getPaddingRight(), previewSize - v.getPaddingBottom());
			Rect rd = new Rect(0, 0, previewSize, previewSize);
			Drawable dw = v.getDrawable();
			if ((dw != null) && (dw instanceof BitmapDrawable))
			{
				GeometryUtils.fitRect(rs, rd, dw.getMinimumWidth(), dw.getMinimumHeight());
				rd.right += v.getPaddingRight() + v.getPaddingLeft();
				rd.bottom += v.getPaddingTop() + v.getPaddingBottom();
			}
			v.setLayoutParams(new LinearLayout.LayoutParams(rd.width(), rd.height()));			
		}
		
		@Override
		public int getCount() 
		{
			Vector<String> sv = null;
			if (favorites)
			{
				sv = BlendCollageMaker.storage.favoritePaths;
			}
			else
			{
				sv = BlendCollageMaker.storage.recentPaths;
			}
			return sv.size();
		}
	
		@Override
		public Object getItem(int position) 
		{
			return null;
		}
	
		@Override
		public long getItemId(int position) 
		{
			// Returns the list flag (1 for favorites, 0 for recent) rather than the position, so
			// every cell in one grid shares the same id.
			return favorites ? 1 : 0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Vector<String> sv = null;
			if (favorites)
			{
				sv = BlendCollageMaker.storage.favoritePaths;
			}
			else
			{
				sv = BlendCollageMaker.storage.recentPaths;
			}
			StringBuilder sb = new StringBuilder();
			// Example: a path ending "/a" gives the preview file "/a.preview".
			sb.append(sv.elementAt(position));
			sb.append(".preview");
			LinearLayout view = null;
			try 
			{
				if (convertView == null)
				{
					// A new cell is a centered vertical LinearLayout holding one framed ImageView.
					// Recycled cells rely on that ImageView being child 0.
					view = new LinearLayout(activity);
					view.setLayoutParams(new GridView.LayoutParams(previewSize, previewSize));
					view.setGravity(Gravity.CENTER);
					view.setOrientation(LinearLayout.VERTICAL);
					ImageView v = new ImageView(activity);
					v.setBackgroundResource(R.drawable.frame_collages);
					v.setScaleType(ScaleType.FIT_CENTER);
					Bitmap bm = BitmapFactory.decodeFile(sb.toString());
					v.setImageBitmap(bm);
					// Resize
					resizePreview(v);
					view.addView(v);
				}
				else
				{
					view = (LinearLayout) convertView;
					ImageView v = (ImageView) view.getChildAt(0);
					Bitmap bm = BitmapFactory.decodeFile(sb.toString());
					v.setImageBitmap(bm);
					// Resize
					resizePreview(v);
				}
			} 
			catch (Throwable e) 
			{
				// Decode or layout errors are logged, and the cell built so far is still returned.
				Logger.logException(e);
			}
			return view;
		}
	}
	
	/**
	 * One grid page. setup must be called to give it the list flag, listeners and adapter; it may
	 * run before the view exists, in which case onCreateView applies the state later.
	 */
	public static class ProjectGridFragment extends Fragment
	{
		
		private Activity activity;
		private boolean favorites;
		private OnItemClickListener itemClickListener;
		private OnItemLongClickListener itemLongClickListener;
		private ProjectPreviewAdapter previewAdapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
			View view = inflater.inflate(R.layout.layout_grid_projects, null);
			updateGrid(view);
			return view;
		}
		
		public void setup(boolean favorites, OnItemClickListener itemClickListener, OnItemLongClickListener itemLongClickListener, Activity activity)
		{
			this.favorites = favorites;
			this.activity = activity;
			this.itemClickListener = itemClickListener;
			this.itemLongClickListener = itemLongClickListener;
			this.previewAdapter = new ProjectPreviewAdapter(this.favorites, this.activity);
			refreshGrid();
		}
		
		public void updateGrid(View view)
		{
			if (view != null)
			{
				TextView tvEmptyList = (TextView) view.findViewById(R.id.TextViewEmptyProjects);
		    	GridView gv= (GridView) view.findViewById(R.id.GridViewProjects);
		    	// The grid is shown only when storage exists and the chosen list holds at least
		    	// one path; otherwise only the empty-list text is visible.
		    	if ((BlendCollageMaker.storage != null) && ((favorites && (BlendCollageMaker.storage.favoritePaths.size() >= 1)) || (!favorites && (BlendCollageMaker.storage.recentPaths.size() >= 1))))
		    	{
		    		tvEmptyList.setVisibility(View.INVISIBLE);
		    		gv.setVisibility(View.VISIBLE);
		    		gv.setAdapter(previewAdapter);
		    		gv.setOnItemClickListener(itemClickListener);
		    		gv.setOnItemLongClickListener(itemLongClickListener);
		    	}
		    	else
		    	{
		    		tvEmptyList.setVisibility(View.VISIBLE);
		    		gv.setVisibility(View.INVISIBLE);
		    	}
			}
		}
		
		public void refreshGrid()
		{
			// getView is null before onCreateView, and updateGrid then does nothing.
			updateGrid(getView());
		}

	}
	
	/**
	 * Keeps the action-bar tabs and the pager pages in step both ways and creates the two grid
	 * fragments.
	 */
	private class ProjectsPagerAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener 
	{
		
		private final Activity activity;
		private final String[] titles;
		private final ActionBar actionBar;
		private final ViewPager pager;

		public ProjectsPagerAdapter(AppCompatActivity activity, ViewPager pager, String[] titles) 
		{
			super(activity.getSupportFragmentManager());
			this.activity = activity;
			this.titles = titles;
			actionBar = activity.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			this.pager = pager;
			this.pager.setAdapter(this);
			this.pager.setOnPageChangeListener(this);
			addTabs();
			updateFragments(activity.getSupportFragmentManager());
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
		{
		}

		@Override
		public void onPageSelected(int position) 
		{
			// A swipe selects the matching tab; onTabSelected below does the reverse by moving the
			// pager.
			actionBar.setSelectedNavigationItem(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) 
		{
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			pager.setCurrentItem(tab.getPosition());
		}


		@Override
		public int getCount() 
		{
			return titles.length;
		}

		/**
		 * The "Favorites" argument is stored because fragment fields are lost when the fragment
		 * manager recreates fragments; updateFragments reads it back to call setup again.
		 */
		@Override
		public Fragment getItem(int position)
		{
			boolean fav = position == 1;
			ProjectGridFragment fragment = new ProjectGridFragment();
			fragment.setup(fav, itemClickListener, itemLongClickListener, activity);
			Bundle args = new Bundle();
			args.putBoolean("Favorites", position == 1);
			fragment.setArguments(args);
			return fragment;
		}

		public void addTabs() 
		{
			for (int i = 0; i < titles.length; i++) 
			{
				ActionBar.Tab tab = actionBar.newTab();
				tab.setText(titles[i]);
				tab.setTabListener(this);
				actionBar.addTab(tab);
			}
			// Tells the pager the page count is ready once the tabs exist.
			notifyDataSetChanged();
		}
		
	    public void updateFragments(FragmentManager fm)
	    {
	    	// Rebinds every grid fragment already held by the manager, including ones restored
	    	// after recreation. A null list means there are no fragments and nothing is done.
	    	List<Fragment> lf = fm.getFragments();
	    	if (lf != null)
	    	{
	    		for (Fragment f: lf)
	    		{
	    			if ((f != null) && (f instanceof ProjectGridFragment))
	    			{
	    				Bundle args = f.getArguments();
	    				if ((args != null) && args.containsKey("Favorites"))
	    				{
	    					boolean fav = args.getBoolean("Favorites", false);
	    					ProjectGridFragment fpgv = (ProjectGridFragment) f;
	    					fpgv.setup(fav, itemClickListener, itemLongClickListener, activity);
	    				}
	    			}
	    		}
	    	}
	    }
		
	}
	
	/**
	 * Shows progress dialog 1 on the UI thread, loads the project on a background thread, then
	 * either finishes with RESULT_OK or dismisses the dialog and shows a load-failure toast.
	 */
	private class ProjectLoadTask extends AsyncTask<Void, Void, Boolean>
	{
		
		private String projectPath;
		private boolean favorites;
		
		public ProjectLoadTask(String projectPath, boolean favorites)
		{
			this.projectPath = projectPath;
			this.favorites = favorites;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// The path and favorites flag go unchanged to BlendCollageMaker.page.loadProject,
			// whose Boolean result decides onPostExecute.
			return BlendCollageMaker.page.loadProject(null, projectPath, favorites);
		}

		@Override
		protected void onPreExecute()
		{
			showDialog(1);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (result) 
			{
  				// On success the dialog is not dismissed, because finish closes the activity with
  				// its result.
  				setResult(RESULT_OK);
  				finish();
  			}
  			else 
  			{
  				try
  				{
  					// Dismissal is wrapped because the dialog may no longer be managed by this
  					// activity, for example after recreation; a failure is only logged.
  					dismissDialog(1);
  				}
  				catch (Throwable e)
  				{
  					Logger.logException(e);
  				}
  		    	FileUtils.showToast(ActivityProjects.this, getString(R.string.msg_project_noload), Toast.LENGTH_SHORT);
  			}
		}
		
	}

}
