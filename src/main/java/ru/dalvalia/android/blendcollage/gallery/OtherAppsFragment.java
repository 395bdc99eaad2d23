/*
 * Shows the apps that answer an image GET_CONTENT request and keeps a strip of images picked from
 * them. Tapping an app starts it for a result with request code 2; addFromIntent then resolves the
 * returned URI to a GalleryImage and adds it to the strip. setActivity must run before
 * onCreateView, which uses the activity and the adapter that setActivity builds. Each strip row
 * keeps its own GalleryImage copy as its image view's tag. Until the view exists, picks are held
 * as encoded strings in pendingSelection and replayed when it is created.
 */
package ru.dalvalia.android.blendcollage.gallery;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import app.collage.assets.FileUtils;
import app.collage.assets.ImageItem;
import app.collage.assets.Logger;
import ru.dalvalia.android.blendcollage.BlendCollageMaker;
import ru.dalvalia.android.blendcollage.free.R;

public final class OtherAppsFragment extends Fragment
{
	private ActivityGallery activity;
	private SelectedPanel selectedPanel;
	private AppsAdapter appsAdapter;
	/**
	 * Encoded GalleryImage strings kept while selectedPanel is null, then replayed by onCreateView
	 * and cleared.
	 */
	private String [] pendingSelection;
	/**
	 * Time of the last limit warning, used to throttle the toast.
	 */
	private long lastToastTime;

	public OtherAppsFragment()
	{
		super();
		lastToastTime = 0;
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result;
		ListView lv;
		View spacer;

		result = inflater.inflate(R.layout.activity_gallery_others, container, false);
		lv = (ListView)(result.findViewById(R.id.ListViewOtherApps));
		// activity is dereferenced here, so setActivity must already have been called.
		spacer = new View(activity);
		spacer.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.gallery_list_view_padding)));
		spacer.setBackgroundColor(Color.TRANSPARENT);
		// Two like spacer views serve as a non-selectable header and footer, so list positions are
		// shifted by one.
		lv.addHeaderView(spacer, null, false);
		// The footer gets a separate view because one view instance can have only one parent.
		spacer = new View(activity);
		spacer.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.gallery_list_view_padding)));
		spacer.setBackgroundColor(Color.TRANSPARENT);
		lv.addFooterView(spacer, null, false);
		lv.setAdapter(appsAdapter);
		lv.setOnItemClickListener(itemClickListener);
		// The panel is created after the list is wired, and only then can pending picks be
		// replayed into it.
		selectedPanel = new SelectedPanel(result);

		if (pendingSelection != null)
		{
			restoreSelection(pendingSelection);
			pendingSelection = null;
		}

		return result;
	}

	public void setActivity (ActivityGallery a)
	{
		activity = a;
		// The adapter queries the package manager once, at construction, so the app list is fixed
		// per setActivity call.
		appsAdapter = new AppsAdapter();
	}

	public void addFromIntent (Intent intent)
	{
		Uri u;
		GalleryImage img;
		long id;
		String [] arr;

		if (intent != null)
		{
			u = intent.getData();
			if (null != u)
			{
				id = 0;
				try
				{
					id = ContentUris.parseId(u);
				}
				catch (Throwable e)
				{
					Logger.logException(e);
					id = 0;
				}
				if (id != 0)
					img = GalleryImage.fromMediaId(activity, id);
				else
				{
					img = new GalleryImage();
					img.path = u.toString();
					// Without an id, the raw URI string becomes the path and the rotation is read
					// from the image itself.
					img.orientation = ImageItem.readExifRotation(img.path);
				}
				if (selectedPanel != null)
					selectedPanel.addImage(img, true);
				else
				{
					// the view is not created yet: keep the encoded image until onCreateView
					if (pendingSelection != null)
					{
						// The array grows by one, keeping earlier entries in order and appending
						// the new one last.
						arr = new String [pendingSelection.length + 1];
						System.arraycopy(pendingSelection, 0, arr, 0, pendingSelection.length);
						arr[arr.length - 1] = GalleryImage.toEncoded(img);
						pendingSelection = arr;
					}
					else
					{
						pendingSelection = new String [1];
						pendingSelection[0] = GalleryImage.toEncoded(img);
					}
				}
			}
			// Checked after adding, so it only warns and never blocks. The total counts panel
			// items plus the page's image count. The toast is throttled to once per 2.5
			// seconds.
			if ((selectedPanel != null) && ((selectedPanel.container.getChildCount() + BlendCollageMaker.page.countImageLayers()) > 20))
			{
				if ((System.currentTimeMillis() - lastToastTime) > 2500L)
				{
					lastToastTime = System.currentTimeMillis();
					FileUtils.showToast(activity, getString(R.string.msg_gallery_max_count), Toast.LENGTH_SHORT);
				}
			}
		}
	}

	public void restoreFromIntent (Intent intent)
	{
		if ((intent != null) && intent.hasExtra("SelectedList"))
			restoreSelection(intent.getStringArrayExtra("SelectedList"));
	}

	/**
	 * Null or empty input leaves the current selection untouched. Without a panel, the entries are
	 * copied into pendingSelection, replacing any earlier pending list.
	 */
	public void restoreSelection (String [] sel)
	{
		if ((sel != null) && (sel.length > 0))
		{
			if (selectedPanel != null)
			{
				int i, last;
				GalleryImage img;

				// The strip is emptied first so the restored list replaces it. One GalleryImage is
				// reused for every entry because addImage stores its own copy.
				selectedPanel.clear();
				img = new GalleryImage();
				last = sel.length - 1;
				for (i = 0; i <= last; i ++)
				{
					GalleryImage.parse(img, sel[i]);
					// Only the last added item scrolls the strip, which avoids posting a scroll
					// per entry.
					selectedPanel.addImage(img, i == last);
				}
			}
			else
			{
				int i;

				// Each string is copied into a fresh array, so later changes to sel do not reach
				// pendingSelection.
				pendingSelection = new String [sel.length];
				for (i = 0; i < pendingSelection.length; i ++)
					pendingSelection[i] = new String(sel[i]);
			}
		}
	}

	public void saveToIntent (Intent intent)
	{
		if (intent != null)
			intent.putExtra("SelectedList", getSelectedEncoded());
	}

	public String [] getSelectedPaths()
	{
		GalleryImage srcImg, dstImg;
		String [] result;
		int n;

		result = null;
		if (null != selectedPanel)
		{
			// Rows whose tag is null or whose image cannot be resolved leave a null entry here,
			// while the pending branch below writes "" instead.
			result = new String [selectedPanel.container.getChildCount()];
			for (n = 0; n < result.length; n ++)
			{
				srcImg = (GalleryImage)selectedPanel.container.getChildAt(n).findViewById(R.id.ImageViewSelected).getTag();
				if (srcImg != null)
				{
					// An id re-queries MediaStore for the current file path. Otherwise fromPath
					// runs, which copies a non-file URI into a new local file on every call.
					if (srcImg.id != 0)
						dstImg = GalleryImage.fromMediaId(activity, srcImg.id);
					else
						dstImg = GalleryImage.fromPath(activity, srcImg.path);
					if (dstImg != null)
						result[n] = dstImg.path;
				}
			}
		}
		else
		{
			if (null != pendingSelection)
			{
				GalleryImage img = new GalleryImage();
				result = new String [pendingSelection.length];
				for (n = 0; n < result.length; n ++)
				{
					// parse resets the reused instance first, so no field leaks from the previous
					// entry.
					GalleryImage.parse(img, pendingSelection[n]);
					if (img.id != 0)
						dstImg = GalleryImage.fromMediaId(activity, img.id);
					else
						dstImg = GalleryImage.fromPath(activity, img.path);
					if (dstImg != null)
						result[n] = dstImg.path;
					else
						result[n] = "";
				}
			}
		}
		return result;
	}

	public String [] getSelectedEncoded()
	{
		GalleryImage img;
		String [] result;
		int i;

		result = null;
		if (null != selectedPanel)
		{
			// The strings are rebuilt from the row tags, so the order follows the strip from left
			// to right.
			result = new String [selectedPanel.container.getChildCount()];
			for (i = 0; i < result.length; i ++)
			{
				img = (GalleryImage)selectedPanel.container.getChildAt(i).findViewById(R.id.ImageViewSelected).getTag();
				if (img != null)
					result[i] = GalleryImage.toEncoded(img);
			}
		}
		else
		{
			if (null != pendingSelection)
			{
				result = new String [pendingSelection.length];
				for (i = 0; i < result.length; i ++)
					result[i] = new String(pendingSelection[i]);
			}
		}
		return result;
	}

	public void refreshPlaceholders()
	{
		int i, cnt;
		ImageView iv;

		if ((selectedPanel != null) && (selectedPanel.container != null))
		{
			cnt = selectedPanel.container.getChildCount();
			for (i = 0; i < cnt; i ++)
			{
				iv = (ImageView)(selectedPanel.container.getChildAt(i).findViewById(R.id.ImageViewSelected));
				// CENTER is the scale type addImage sets together with the placeholder icon, so
				// only rows still in that state are queued again.
				if ((iv != null) && (iv.getScaleType() == ImageView.ScaleType.CENTER) && (activity.thumbnailLoader != null))
					activity.thumbnailLoader.enqueuePriority(iv);
			}
		}
	}

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener ()
{
	// Header and footer are not selectable. Even so, a footer position of count + 1 would map to
	// index count, which launchApp rejects.
	@Override
	public void onItemClick (AdapterView<?> parent, View view, int position, long id)
	{
		// position 0 is the list header
		if (appsAdapter != null)
			appsAdapter.launchApp(position - 1);
	}
};

	/**
	 * Wraps the strip of selected rows and its empty-state text. If activity is null when it is
	 * built, every field stays null.
	 */
	private class SelectedPanel
	{
		LayoutInflater inflater;
		HorizontalScrollView scroller;
		LinearLayout container;
		TextView emptyText;
		TextView countText;

		SelectedPanel (View resMain)
		{
			super();
			if (activity != null)
			{
				inflater = activity.getLayoutInflater();
				container = (LinearLayout)(resMain.findViewById(R.id.LayoutSelectedList1));
				scroller = (HorizontalScrollView)(resMain.findViewById(R.id.ScrollSelectedList1));
				emptyText = (TextView)(resMain.findViewById(R.id.TextViewNoSelected1));
				countText = (TextView)(resMain.findViewById(R.id.TextViewBucketSelect1));
				// With a limit of one, the strip is hidden and addImage completes the selection at
				// once.
				if (activity.maxCount == 1)
					hideSelectedStrip(resMain);
				showEmptyState(true);
			}
		}

		void clear()
		{
			ImageView view;
			int i;

			if (container != null)
			{
				for (i = 0; i < container.getChildCount(); i ++)
				{
					view = (ImageView)(container.getChildAt(i).findViewById(R.id.ImageViewSelected));
					if (view != null)
						view.setImageDrawable(null);
				}
				container.removeAllViews();
				showEmptyState(true);
			}
		}

		void hideSelectedStrip (View resMain)
		{
			View main;

			// Zero-size layout params collapse the strip's space as well as hiding it.
			main = resMain.findViewById(R.id.LayoutSelected1);
			if (null != main)
			{
				main.setVisibility(View.INVISIBLE);
				main.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			}
		}

		void addImage (GalleryImage img, boolean scroll)
		{
			GalleryImage src;
			View layout;
			ImageView view;
			Button btn;

			if (img != null)
			{
				// A copy is stored so callers may reuse their instance, as restoreSelection does.
				src = new GalleryImage();
				GalleryImage.copy(src, img);
				layout = inflater.inflate(R.layout.item_gallery_selected, container, false);

				view = (ImageView)(layout.findViewById(R.id.ImageViewSelected));
				view.setImageResource(R.drawable.ic_gallery_empty);
				view.setScaleType(ImageView.ScaleType.CENTER);
				view.setTag(src);

				btn = (Button)(layout.findViewById(R.id.ButtonCloseSelected));
				// The button's tag holds its row, which is how removeListener finds the row to
				// remove.
				btn.setTag(layout);
				btn.setOnClickListener(removeListener);

				container.addView(layout);
				showEmptyState(false);

				if (activity.thumbnailLoader != null)
					activity.thumbnailLoader.enqueuePriority(view);
				if (activity.maxCount == 1)
					activity.completeSelection();
				else
				{
					// The scroll is posted so it runs after layout has measured the new child. Run
					// at once, it would stop short of the new item.
					if (scroll)
						scroller.post(new Runnable ()
					{
						public void run()
						{
							scroller.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
						}
					});
				}
			}
		}

		/**
		 * Gives the full panel height to either the empty text or the scroller and collapses the
		 * other to 0×0. The visibility checks skip layout changes that are already in place. The
		 * caption shows the row count when not empty.
		 */
		void showEmptyState (boolean show)
		{
			if ((!show) && (emptyText.getVisibility() != View.INVISIBLE))
			{
				emptyText.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
				emptyText.setVisibility(View.INVISIBLE);
				scroller.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.gallery_bottom_panel_size)));
				scroller.setVisibility(View.VISIBLE);
			}
			else if (show && (emptyText.getVisibility() != View.VISIBLE))
			{
				scroller.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
				scroller.setVisibility(View.INVISIBLE);
				emptyText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.gallery_bottom_panel_size)));
				emptyText.setVisibility(View.VISIBLE);
			}
			if (show)
				countText.setText(activity.getString(R.string.caption_gallery_count_1));
			else
				countText.setText(String.format(activity.getString(R.string.caption_gallery_count_2), container.getChildCount()));
		}

		public View.OnClickListener removeListener = new View.OnClickListener ()
	{
		public void onClick (View v)
		{
			View layout;

			if ((v != null) && (v.getTag() != null))
			{
				layout = (View)v.getTag();
				if (layout != null)
				{
					((ImageView)(layout.findViewById(R.id.ImageViewSelected))).setImageDrawable(null);
					container.removeView(layout);
					showEmptyState(container.getChildCount() < 1);
				}
			}
		}
	};
	}

	/**
	 * Lists the activities that resolve an image GET_CONTENT intent. The list position, minus the
	 * header, is used as the index into resolvers.
	 */
	private class AppsAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		List<ResolveInfo> resolvers;
		PackageManager pkgMan;
		boolean newApi;

		AppsAdapter()
		{
			super();
			Intent mainIntent;

			// The check is strictly above Honeycomb. Older releases get a light-theme text colour
			// in getView.
			newApi = Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB;
			inflater = activity.getLayoutInflater();
			pkgMan = activity.getPackageManager();
			if (pkgMan != null)
			{
				mainIntent = new Intent(Intent.ACTION_GET_CONTENT);
				mainIntent.setType("image/*");
				resolvers = pkgMan.queryIntentActivities(mainIntent, 0);
			}
		}

		public void launchApp (int idx)
		{
			ResolveInfo app;
			Intent mainIntent;

			// A maxCount of -1 means no limit. Otherwise, with maxCount 5 and five rows already in
			// the strip, nothing is launched.
			if ((idx >= 0) && (idx < resolvers.size()) && ((activity.maxCount == -1) || (selectedPanel.container.getChildCount() < activity.maxCount)))
			{
				app = resolvers.get(idx);
				if ((app != null) && (app.activityInfo != null))
				{
					mainIntent = new Intent(Intent.ACTION_GET_CONTENT);
					mainIntent.setType("image/*");
					mainIntent.setPackage(app.activityInfo.packageName);
					// The class name targets the exact resolved activity rather than letting the
					// system offer a chooser.
					mainIntent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
					activity.startActivityForResult(mainIntent, 2);
				}
			}
		}

		@Override
		public View getView (int position, View v, ViewGroup parent)
		{
			View view;
			AppViewHolder holder;

			if (v == null)
			{
				view = inflater.inflate(R.layout.item_gallery_apps, parent, false);
				holder = new AppViewHolder();
				holder.icon = (ImageView)(view.findViewById(R.id.ImageViewAppIcon));
				holder.label = (TextView)(view.findViewById(R.id.TextViewAppName));
				if (!newApi)
					holder.label.setTextColor(getResources().getColor(android.R.color.primary_text_light));
				view.setTag(holder);
			}
			else
			{
				view = v;
				// A recycled row reuses its holder, so only the label and icon are reset.
				holder = (AppViewHolder)v.getTag();
			}
			holder.label.setText(resolvers.get(position).loadLabel(pkgMan));
			holder.icon.setImageDrawable(resolvers.get(position).loadIcon(pkgMan));

			return view;
		}

		@Override
		public int getCount()
		{
			return (resolvers != null) ? resolvers.size() : 0;
		}

		@Override
		public long getItemId (int position)
		{
			return position;
		}

		@Override
		public Object getItem (int position)
		{
			// Rows read their data straight from resolvers by position, so no item object is
			// needed.
			return null;
		}

		private class AppViewHolder
		{
			ImageView icon;
			TextView label;
		}
	}
}
