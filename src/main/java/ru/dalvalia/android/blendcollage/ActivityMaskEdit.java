/*
 * Screen for editing the clip path and alpha of the selected bitmap layer on the shared page.
 * onCreate closes at once unless the selected shape has type 2. It then loads the layer's bitmap,
 * clip path and alpha into the ImagePathView, with any state saved by onSaveInstanceState taking
 * over. The done item runs applyMask, which writes the view's path and alpha back to the layer,
 * refits its bounds to keep its centre and size, and redraws the page; cancel just finishes.
 */
package ru.dalvalia.android.blendcollage;

import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import app.collage.assets.FileUtils;
import app.collage.assets.GeometryUtils;
import app.collage.assets.Logger;
import app.collage.assets.MediaQueries;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.layers.BitmapLayer;
import ru.dalvalia.android.blendcollage.layers.CollagePage;
import ru.dalvalia.android.blendcollage.layers.Shape;
import ru.dalvalia.android.view.ImagePathView;

//
// задание маски для слоя
//
public class ActivityMaskEdit extends AppCompatActivity {

	public ImagePathView maskView; // вью рисования маски

	private CollagePage editor; // графический редактор

	private MenuItem cancelItem;
	private MenuItem doneItem;

	private boolean applyingMask; // устанавливается при выборе маски для слоя, чтобы избежать повторную обработку последующими нажатиями

	// применение маски на изображении, после закрытия окна редактора путей
	public void applyMask()
	{
		// Works on the static shared page rather than the editor field, and only for a selected
		// shape of type 2, the only type cast to BitmapLayer here.
		CollagePage page = BlendCollageMaker.page;
		if (page != null)
		{
			Shape selected = page.getSelected();
			if ((selected != null) && (selected.type == 2))
			{
				BitmapLayer bl = (BitmapLayer)selected;
				try
				{
					// строим альфа-маску
					bl.alpha = maskView.getAlphaMask();
					// The path is copied into the layer's clip before the bitmap is reloaded; the
					// bitmap's width and height are read only after that reload.
					bl.bitmap.clip.copyFrom(maskView.getPath());
					bl.bitmap.reload(true);
					// обновляем центр и масштаб
					if (bl.bitmap.bitmap != null)
					{
						// трансформируем границы так, чтобы положение центра и размер оставался тем же
						RectF hr = new RectF(bl.bounds);
						// запоминаем текущий размер, если он ещё не задан
						if ((bl.lastSize[0] == 0) || (bl.lastSize[1] == 0))
						{
							bl.lastSize[0] = hr.width();
							bl.lastSize[1] = hr.height();
						}
						// The box is rebuilt around the old centre with the remembered size, e.g.
						// centre (100, 80) and lastSize 60 by 40 gives (70, 60, 130, 100); it then
						// goes with the new bitmap size to fitRectCrop, which writes bl.bounds.
						hr.set(hr.centerX() - bl.lastSize[0] / 2, hr.centerY() - bl.lastSize[1] / 2,
							hr.centerX() + bl.lastSize[0] / 2, hr.centerY() + bl.lastSize[1] / 2);
						GeometryUtils.fitRectCrop(hr, bl.bounds, bl.bitmap.bitmap.getWidth(), bl.bitmap.bitmap.getHeight());
						// центр и масштаб
						bl.center[0] = bl.bounds.centerX();
						bl.center[1] = bl.bounds.centerY();
						// Scale comes from the width only and is copied to y, so both axes share
						// one factor.
						bl.scale[0] = bl.bounds.width() / bl.bitmap.bitmap.getWidth();
						bl.scale[1] = bl.scale[0];
					}
					// обновляем границы
					bl.updateBounds();
					// обновляем данные холста
					BlendCollageMaker.page.redrawLayers();
					// перерисовываем холст
					BlendCollageMaker.page.refresh();
				}
				catch (Throwable e)
				{
					Logger.logException(e);
				}
				// размер размытия по умолчанию
				BlendCollageMaker.page.defBlurSize = bl.bitmap.clip.getBlur();
				// помечаем, что использовано
				BlendCollageMaker.page.modified = true;
			}
		}
	}

	// загрузка маски в соответствующие виджеты
	public void loadMaskIntoView()
	{
		try
		{
			// The bitmap is loaded only if the view has none yet, so a later call keeps the path
			// and alpha being edited.
			BitmapLayer bl = (BitmapLayer)editor.getSelected();
			if (maskView.getBitmap() == null)
			{
				maskView.loadBitmap(bl.bitmap.path, bl.bitmap.autoRotate);
				maskView.setPath(bl.bitmap.clip);
				maskView.setAlphaMask(bl.alpha);
			}
		}
		catch (Throwable e)
		{
			Logger.logException(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_mask_edit);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			editor = BlendCollageMaker.page;
			// Leaving early without a selected type-2 layer keeps the BitmapLayer casts in
			// loadMaskIntoView and applyMask from failing.
			if ((editor == null) || (editor.getSelected() == null) || (editor.getSelected().type != 2))
			{
				finish();
				return;
			}
			FileUtils.readDisplaySize(this);
			// применение не выполнено
			applyingMask = false;
			// заполнение виджетов
			maskView = (ImagePathView)findViewById(R.id.ImagePathView);
			loadMaskIntoView();
			// восстановление из сохраненного
			if (savedInstanceState != null)
			{
				if (savedInstanceState.containsKey("MaskPoints"))
					maskView.setPathData(savedInstanceState.getString("MaskPoints"));
				if (savedInstanceState.containsKey("MaskAlpha"))
					maskView.setAlphaMask(savedInstanceState.getInt("MaskAlpha", 255));
			}
			new MaskPathPanel(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				MediaQueries.enableSoftwareLayer(maskView);
		} catch (Throwable e) {
			// On failure the screen closes only if the shared page is missing; otherwise it stays
			// with whatever was set up before the error.
			Logger.logException(e);
			if (BlendCollageMaker.page == null)
				finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// меню ...
		cancelItem = menu.add(R.string.caption_cancel);
		cancelItem.setIcon(R.drawable.ic_action_cancel);
		MenuItemCompat.setShowAsAction(cancelItem, MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
		doneItem = menu.add(R.string.caption_done);
		doneItem.setIcon(R.drawable.ic_action_done);
		MenuItemCompat.setShowAsAction(doneItem, MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item != null)
		{
			if (item == doneItem)
			{
				// при завершении применяем изменения
				if (!applyingMask && (maskView != null))
				{
					// The flag blocks a second apply while one is running, and the finally resets
					// it so that a failed apply does not leave it stuck.
					applyingMask = true;
					try
					{
						applyMask();
					}
					finally
					{
						applyingMask = false;
					}
				}
			}
			// Any item, including cancel and the up button, closes the screen; only done applies
			// the mask first.
			finish();
		}
		return true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	 @Override
	protected void onDestroy()
	{
		// The view is given a null path when the screen is destroyed.
		if (maskView != null)
			maskView.loadBitmap(null, false);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (maskView != null)
		{
			// состояние виджета с рисованием маски
			outState.putString("MaskPoints", maskView.getPath().serialize());
			outState.putInt("MaskAlpha", maskView.getAlphaMask());
		}
	}

}
