/*
 * Lets the user edit the text or style of the selected shape on the global page, or write a new
 * text. The page comes from BlendCollageMaker.page, and shape type codes pick the branch: 3 is
 * text, 4 is stamp, 5 and 6 are clipart. updatePreview builds one private preview layer from one
 * of three sources: saved state, the selected shape, or the document's default text style. It
 * renders that layer into an image. A two-page pager holds a preset gallery and a panel of colour,
 * border, shadow and typeface controls; both change the preview layer's font and call
 * updatePreview again. Done returns the edit box text and the serialized font in the result
 * intent, and the static applyIntent writes them onto the page.
 */
package ru.dalvalia.android.blendcollage;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.collage.assets.FileUtils;
import app.collage.assets.FontLoader;
import app.collage.assets.Logger;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.layers.PathShape;
import ru.dalvalia.android.blendcollage.layers.Shape;
import ru.dalvalia.android.blendcollage.layers.StampLayer;
import ru.dalvalia.android.blendcollage.layers.SvgShape;
import ru.dalvalia.android.blendcollage.layers.TextLayer;
import ru.dalvalia.android.blendcollage.layers.TextLayer2;
import ru.dalvalia.android.blendcollage.k.text.StyleLibrary;
import ru.dalvalia.android.blendcollage.k.text.TextRenderer;
import ru.dalvalia.android.view.ImgButton;
import yuku.ambilwarna.AmbilWarnaDialog;

// Shape type codes: 3 - text, 4 - stamp, 5 and 6 - clipart.
public class ActivityEditText extends AppCompatActivity {
	/**
	 * True only when the intent extra "CHANGE" is true and a shape is selected. It is sent back as
	 * "IsEditMode" so applyIntent knows whether to restyle the selected shape or create a new one.
	 */
	private boolean isEditMode;

	private ViewPager stylePager;
	private Button styleButton;
	private Button styleButtonInvisible;
	private ImageView previewImage;
	private EditText editText;
	private LinearLayout editorLayout;
	private LinearLayout editLayout1;
	private LinearLayout editLayout2;
	/**
	 * The bitmap currently shown in previewImage; updatePreview recycles it only after the image
	 * view has been given its replacement.
	 */
	private Bitmap previewBitmap;
	private StylePanel stylePanel;
	private StyleGallery styleGallery;
	/**
	 * A separate layer object built once by updatePreview and reused afterwards. Every style
	 * control writes into its font, and that font is what gets serialized on done and on state
	 * save.
	 */
	private TextLayer previewLayer;

	private MenuItem doneItem;
	private MenuItem cancelItem;
	private Paint borderPaint;
	/**
	 * Set by showColorPicker before the dialog opens. colorPickListener compares it against each
	 * button to decide which font property receives the picked colour.
	 */
	private View pickingView;
	/**
	 * Initial colour for the picker dialog, read by onCreateDialog.
	 */
	private int pickerColor;

	/**
	 * Exists only for text layers (see onStart); textWatcher writes its lastChangeTime.
	 */
	private PreviewUpdateTask previewTask;
	private boolean isSaving = false;

	/**
	 * The order matters: views are found first, and the gallery and panel are built before
	 * StylePagerAdapter, whose constructor calls their createView. The first updatePreview runs
	 * before layout, so previewImage may still measure 0 by 0; the global layout listener renders
	 * again once real sizes are known.
	 */
	public void setup(Bundle savedInstanceState) {
		isSaving = false;
		isEditMode = false;
		Bundle params = getIntent().getExtras();
		Shape shape = BlendCollageMaker.page.getSelected();
		if ((params != null) && params.getBoolean("CHANGE", false) && (shape != null)) {
			isEditMode = true;
			// Shape types outside 3 to 6 keep the layout's default title.
			switch (shape.type) {
				case 6 :
				case 5 :
					setTitle(R.string.caption_editor_clipart_edit);
					break;
				case 4 :
					setTitle(R.string.caption_editor_stamps_edit);
					break;
				case 3 :
					setTitle(R.string.caption_edit_text);
					break;
			}
		}
		// One-pixel black outline that fillIcon draws around each colour swatch.
		borderPaint = new Paint();
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(1);
		editorLayout = (LinearLayout) findViewById(R.id.LayoutTextEditor);
		editLayout1 = (LinearLayout) findViewById(R.id.LayoutEditText1);
		editLayout2 = (LinearLayout) findViewById(R.id.LayoutEditText2);
		previewImage = (ImageView) findViewById(R.id.ImageTextPreview);
		editText = (EditText) findViewById(R.id.EditTextEditor);
		styleButton = (Button) findViewById(R.id.ButtonEditStyle);
		stylePager = (ViewPager) findViewById(R.id.ViewPagerTextStyles);
		styleButtonInvisible = (Button) findViewById(R.id.ButtonEditStyleInvisible);
		styleGallery = new StyleGallery();
		stylePanel = new StylePanel();
		// The adapter attaches itself to the pager in its constructor, so no reference to it is
		// kept.
		new StylePagerAdapter(stylePager);
		editText.addTextChangedListener(textWatcher);
		previewImage.setOnClickListener(previewClickListener);
		styleButton.setOnClickListener(previewClickListener);
		// Passing the saved bundle lets updatePreview restore the style, preview text and edit
		// text after recreation.
		updatePreview(savedInstanceState);
		updateLayout();
		if (isEditMode) {
			// For text in edit mode, focus is moved to the container layout rather than left with
			// the EditText.
			if ((previewLayer != null) && (previewLayer.type == 3)) {
				editorLayout.setFocusableInTouchMode(true);
				editorLayout.requestFocus();
			}
		}
		previewImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings({
					"deprecation", "null"
			})
			@Override
			public void onGlobalLayout() {
				// Removing the listener first makes this a one-time re-render after the first
				// layout pass.
				previewImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				updatePreview(null);
			}
		});
	}

	/**
	 * Creates previewLayer only on the first call, then renders it on every call at the view's
	 * width and 80% of its height. For example, a 600 by 400 view gives a 600 by 320 bitmap. Any
	 * error is logged and swallowed, so a failed render leaves the previous image in place.
	 */
	public void updatePreview(Bundle savedInstanceState) {
		try {
			final Shape shape = BlendCollageMaker.page.getSelected();
			if (previewLayer == null) {
				// Restore path: the layer class follows the selected shape's type, falling back to
				// a text layer when nothing is selected or the type is unknown.
				if ((savedInstanceState != null) && savedInstanceState.containsKey("PreviewStyle")) {
					if (shape != null) {
						switch (shape.type) {
							case 6 :
								previewLayer = new PathShape(null);
								break;
							case 5 :
								previewLayer = new SvgShape(null);
								break;
							case 4 :
								previewLayer = new StampLayer(null);
								break;
							case 3 :
								previewLayer = new TextLayer2(null);
								break;
							default :
								previewLayer = new TextLayer2(null);
								break;
						}
					}
					else {
						previewLayer = new TextLayer2(null);
					}
					// The font is restored from its serialized string, and the cursor is put at
					// the end of the restored edit text.
					previewLayer.font.loadFromString(savedInstanceState.getString("PreviewStyle"));
					previewLayer.setText(savedInstanceState.getString("PreviewText"));
					editText.setText(savedInstanceState.getString("EditText"));
					editText.setSelection(editText.getText().length());
				}
				else {
					// Edit path: the preview layer mirrors the selected shape's class, and its
					// style and text are copied from the shape.
					if (isEditMode && (shape != null)) {
						switch (shape.type) {
							case 6 :
								previewLayer = new PathShape(null);
								break;
							case 5 :
								previewLayer = new SvgShape(null);
								break;
							case 4 :
								previewLayer = new StampLayer(null);
								break;
							case 3 :
								previewLayer = new TextLayer2(null);
								break;
							default :
								previewLayer = new TextLayer2(null);
								break;
						}
						// For text and stamps, the preview shows only the first line, trimmed; for
						// example, lines "  Hello " and "World" preview as "Hello". With no lines,
						// the default caption fills both the preview and the edit box, and the
						// shape's font is still copied.
						switch (previewLayer.type) {
							case 4 :
							case 3 : {
								if ((((TextLayer2) shape).lines != null) && (((TextLayer2) shape).lines.length > 0)) {
									previewLayer.setText(((TextLayer2) shape).lines[0].trim());
									previewLayer.font.copyFrom(((TextLayer2) shape).font);
									// The edit box gets the layer's full text from getText,
									// while the preview shows only the trimmed first line.
									editText.setText(((TextLayer2) shape).getText());
									editText.setSelection(editText.getText().length());
								}
								else {
									previewLayer.setText(getString(R.string.caption_preview_text));
									previewLayer.font.copyFrom(((TextLayer2) shape).font);
									editText.setText(getString(R.string.caption_preview_text));
									editText.setSelection(editText.getText().length());
								}
								break;
							}
							// Clipart copies font and text only; the edit box is left alone
							// because updateLayout hides it for these types.
							case 6 : {
								previewLayer.font.copyFrom(((PathShape) shape).font);
								previewLayer.setText(((PathShape) shape).getText());
								break;
							}
							case 5 : {
								previewLayer.font.copyFrom(((SvgShape) shape).font);
								previewLayer.setText(((SvgShape) shape).getText());
								break;
							}
						}
					}
					else {
						// New text starts from the document's default text style, which
						// applyIntent updates after every saved text.
						previewLayer = new TextLayer2(null);
						previewLayer.setText(getString(R.string.caption_preview_text));
						previewLayer.font.copyFrom(BlendCollageMaker.page.document.textStyle);
					}
				}
				// A style carrying a highlight opens the panel page at once. The null view makes
				// the pager switch without animation.
				if (previewLayer.font.hasHighlight) {
					previewClickListener.onClick(null);
				}
			}
			// The old bitmap is recycled only after the new one is set, so the image view never
			// draws a recycled bitmap.
			Bitmap oldBitmap = previewBitmap;
			previewBitmap = previewLayer.createBitmap(previewImage.getWidth(),
					Math.round(previewImage.getHeight() * 0.8f), previewLayer.font);
			previewImage.setImageBitmap(previewBitmap);
			if (oldBitmap != null) {
				oldBitmap.recycle();
			}
			// Keeps the panel's colour swatches and typeface selection in step with the font just
			// rendered.
			if (stylePanel != null) {
				stylePanel.updateButtons();
			}
		} catch (Throwable e) {
			Logger.logException(e);
		}
	}

	/**
	 * For stamps and clipart, hides the edit box, moves the style button into the first row, and
	 * collapses the second row to 0 by 0. The early return keeps the invisible placeholder button.
	 * For text, or when nothing is selected, only the placeholder is removed.
	 */
	public void updateLayout() {
		Shape shape = BlendCollageMaker.page.getSelected();
		if (shape != null) {
			switch (shape.type) {
				case 6 :
				case 5 :
				case 4 :
					editText.setVisibility(View.INVISIBLE);
					editLayout2.removeView(styleButton);
					editLayout1.addView(styleButton);
					editLayout2.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
					return;
			}
		}
		editLayout1.removeView(styleButtonInvisible);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_text_editor);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// setup reads the global page throughout, so it runs only when the page exists.
			if (BlendCollageMaker.page != null) {
				FileUtils.readDisplaySize(this);
				setup(savedInstanceState);
			}
			else {
				// setup reads the global page, so the screen closes when it is not
				// available.
				finish();
			}
		} catch (Throwable e) {
			Logger.logException(e);
			// After an exception the screen closes only when the page is missing; otherwise it
			// stays open with whatever setup completed.
			if (BlendCollageMaker.page == null) {
				finish();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 1 is the colour picker. It is built from pickerColor and the panel's listener,
		// and is not built without a pending button.
		switch (id) {
			case 1 : {
				if ((pickingView != null) && (stylePanel != null)) {
					return new AmbilWarnaDialog(ActivityEditText.this, pickerColor,
							stylePanel.colorPickListener).getDialog();
				}
				break;
			}
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// onOptionsItemSelected tells the items apart by these stored references.
		cancelItem = menu.add(R.string.caption_cancel);
		cancelItem.setIcon(R.drawable.ic_action_cancel);
		MenuItemCompat.setShowAsAction(cancelItem,
				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		doneItem = menu.add(R.string.caption_done);
		doneItem.setIcon(R.drawable.ic_action_done);
		MenuItemCompat.setShowAsAction(doneItem,
				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
		} catch (Throwable e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any non-null item finishes the screen, including cancel and the up button, but only done
		// with a preview layer sets RESULT_OK. The extras "IsEditMode", "Text" and "TextStyle" are
		// the keys applyIntent reads. "Text" is the full edit box content, not the single line
		// shown in the preview.
		if (item != null) {
			if ((item == doneItem) && !isSaving && (previewLayer != null)) {
				isSaving = true;
				try {
					Intent intent = new Intent();
					intent.putExtra("IsEditMode", isEditMode);
					intent.putExtra("Text", editText.getText().toString());
					intent.putExtra("TextStyle", previewLayer.font.serialize());
					setResult(RESULT_OK, intent);
				} finally {
					isSaving = false;
				}
			}
			finish();
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			super.onSaveInstanceState(outState);
		} catch (Throwable e) {
			Logger.logException(e);
		}
		// These three keys are the ones updatePreview looks for on restore. Nothing is saved if no
		// preview layer was built.
		if (previewLayer != null) {
			outState.putString("PreviewStyle", previewLayer.font.serialize());
			outState.putString("PreviewText", previewLayer.getText());
			outState.putString("EditText", editText.getText().toString());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// An AsyncTask can be executed only once, so each start creates a fresh task. Only text
		// layers get one, since other types hide the edit box.
		if ((previewLayer != null) && (previewLayer.type == 3)) {
			previewTask = null;
			previewTask = new PreviewUpdateTask();
			previewTask.execute();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (previewTask != null) {
			// cancel(false) does not interrupt the sleep; the loop notices the cancellation within
			// about 200 ms.
			previewTask.cancel(false);
		}
	}

	// Refreshes the preview once the text has not changed for 400 ms.
	private class PreviewUpdateTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Zero means no pending change. Each keystroke sets it to the current time, and the
		 * background loop resets it to zero when it publishes.
		 */
		public long lastChangeTime = 0;

		@Override
		protected Void doInBackground(final Void... args) {
			try {
				while (!isCancelled()) {
					Thread.sleep(200);
					if ((lastChangeTime != 0) && (System.currentTimeMillis() - lastChangeTime >= 400)) {
						lastChangeTime = 0;
						publishProgress();
					}
				}
			} catch (Throwable e) {
				Logger.logException(e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Runs on the UI thread. Empty text previews as the default caption, and otherwise
			// only the trimmed first line is shown. For example, "  Hi\nthere" previews as "Hi".
			String text = editText.getText().toString();
			if ((text == null) || (text.length() <= 0)) {
				text = getString(R.string.caption_preview_text);
			}
			else {
				final String[] lines = text.split("\n");
				if ((lines != null) && (lines.length > 0)) {
					text = lines[0].trim();
				}
			}
			previewLayer.setText(text);
			updatePreview(null);
		}
	}

	public TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Only records the time of the change; rendering is left to the task, so rapid typing does
		// not re-render on each key. It does nothing when no task exists.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (previewTask != null) {
				try {
					previewTask.lastChangeTime = System.currentTimeMillis();
				} catch (Throwable e) {
					Logger.logException(e);
				}
			}
		}
	};

	public View.OnClickListener previewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int current = stylePager.getCurrentItem();
			if (current == 0) {
				stylePager.setCurrentItem(1, v != null);
			}
			else {
				stylePager.setCurrentItem(0, v != null);
			}
		}
	};

	/**
	 * Page 1 of the pager. Its buttons and spinner edit colours, border widths, shadow and
	 * typeface directly on previewLayer.font, then re-render.
	 */
	private final class StylePanel {
		private LinearLayout bgButtonsLayout;
		private LinearLayout bgColor1Layout;
		private LinearLayout bgColor2Layout;
		private Spinner typefaceSpinner;
		private ImgButton shadowColorButton;
		private ImgButton shadowResetButton;
		private ImgButton bgColor1Button;
		private ImgButton bgColor2Button;
		private ImgButton borderColor1Button;
		private ImgButton borderReset1Button;
		private ImgButton borderColor2Button;
		private ImgButton borderReset2Button;

		/**
		 * Draws into the bitmap behind the icon, so the drawable must be a BitmapDrawable, as
		 * updateButtons creates. With fill false the swatch is transparent, showing an effect that
		 * is switched off. The rectangle ends one pixel short: for a 24 px bitmap it spans 0 to
		 * 23, keeping the right and bottom edges inside.
		 */
		private void fillIcon(Drawable drawable, int color, boolean fill) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			bitmap.eraseColor(fill ? color : android.graphics.Color.TRANSPARENT);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawRect(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1, borderPaint);
		}

		/**
		 * Inflated without a parent, because the pager adapter adds it later. Errors are logged
		 * and the partly wired layout is still returned.
		 */
		public View createView() {
			View layout = getLayoutInflater().inflate(R.layout.layout_text_style_buttons, null);
			try {
				typefaceSpinner = (Spinner) layout.findViewById(R.id.SpinnerTypefaces);
				bgColor1Button = (ImgButton) layout.findViewById(R.id.buttonBgColor1);
				bgColor2Button = (ImgButton) layout.findViewById(R.id.buttonBgColor2);
				borderColor1Button = (ImgButton) layout.findViewById(R.id.buttonBorderColor1);
				borderReset1Button = (ImgButton) layout.findViewById(R.id.buttonBorderReset1);
				borderColor2Button = (ImgButton) layout.findViewById(R.id.buttonBorderColor2);
				borderReset2Button = (ImgButton) layout.findViewById(R.id.buttonBorderReset2);
				shadowColorButton = (ImgButton) layout.findViewById(R.id.buttonShadowColor);
				shadowResetButton = (ImgButton) layout.findViewById(R.id.buttonShadowReset);
				bgColor1Layout = (LinearLayout) layout.findViewById(R.id.layoutBgColor1);
				bgColor2Layout = (LinearLayout) layout.findViewById(R.id.layoutBgColor2);
				bgButtonsLayout = (LinearLayout) layout.findViewById(R.id.layoutBgButtons);
				shadowColorButton.setAlign(Paint.Align.LEFT);
				borderColor2Button.setAlign(Paint.Align.LEFT);
				borderColor1Button.setAlign(Paint.Align.LEFT);
				bgColor1Button.setAlign(Paint.Align.LEFT);
				bgColor2Button.setAlign(Paint.Align.LEFT);
				shadowColorButton.setOnClickListener(buttonClickListener);
				borderColor1Button.setOnClickListener(buttonClickListener);
				borderColor2Button.setOnClickListener(buttonClickListener);
				bgColor1Button.setOnClickListener(buttonClickListener);
				bgColor2Button.setOnClickListener(buttonClickListener);
				shadowResetButton.setOnClickListener(buttonClickListener);
				borderReset2Button.setOnClickListener(buttonClickListener);
				borderReset1Button.setOnClickListener(buttonClickListener);
				typefaceSpinner.setOnItemSelectedListener(spinnerListener);
				// Fonts are loaded before updateButtons so the spinner has an adapter when the
				// current typeface is selected.
				loadFonts();
				updateButtons();
			} catch (Throwable e) {
				Logger.logException(e);
			}
			return layout;
		}

		public void showColorPicker(View button) {
			// The picker opens on the current value of the matched property, or white for any
			// other view.
			pickingView = button;
			pickerColor = android.graphics.Color.WHITE;
			if (button == bgColor1Button) {
				pickerColor = previewLayer.font.fill.gradientColors[0];
			}
			else if (button == bgColor2Button) {
				pickerColor = previewLayer.font.fill.gradientColors[1];
			}
			else if (button == borderColor1Button) {
				pickerColor = previewLayer.font.outerStrokeColor;
			}
			else if (button == borderColor2Button) {
				pickerColor = previewLayer.font.innerStrokeColor;
			}
			else if (button == shadowColorButton) {
				pickerColor = previewLayer.font.shadowColor;
			}
			// Removing the managed dialog first forces onCreateDialog to build it again; otherwise
			// the cached dialog would reopen with the previous colour.
			removeDialog(1);
			showDialog(1);
		}

		public View.OnClickListener buttonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset buttons set a width or radius to zero, which turns the effect off and
				// empties its swatch. Colour buttons only open the picker; their change and
				// re-render happen in onOk.
				boolean doUpdate = false;
				if (v == borderReset1Button) {
					previewLayer.font.outerStrokeWidth = 0;
					doUpdate = true;
				}
				else if (v == borderReset2Button) {
					previewLayer.font.innerStrokeWidth = 0;
					doUpdate = true;
				}
				else if (v == shadowResetButton) {
					previewLayer.font.shadowRadius = 0;
					doUpdate = true;
				}
				else if ((v == bgColor1Button) || (v == bgColor2Button) || (v == borderColor1Button)
						|| (v == borderColor2Button) || (v == shadowColorButton)) {
					showColorPicker(v);
				}
				if (doUpdate) {
					previewLayer.font.hasHighlight = true;
					updatePreview(null);
				}
			}
		};

		public AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only text layers change typeface. The position indexes FontLoader.fontNames
				// because the spinner's adapter holds a copy in the same order. hasHighlight is
				// set true only while the panel page is showing.
				if ((previewLayer != null) && (previewLayer.type == 3)) {
					((TextLayer2) previewLayer).renderer.setTypefaceName(FontLoader.fontNames[position]);
					previewLayer.font.hasHighlight = (stylePager.getCurrentItem() == 1);
					updatePreview(null);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		};

		public AmbilWarnaDialog.OnAmbilWarnaListener colorPickListener = new AmbilWarnaDialog.OnAmbilWarnaListener() {
			@Override
			public void onCancel(AmbilWarnaDialog dialog) {
			}

			@Override
			public void onOk(AmbilWarnaDialog dialog, int newColor) {
				// Picking a border or shadow colour also sets that effect's size (0.08 outer, 0.18
				// inner, 0.08 shadow), so choosing a colour turns on an effect that a reset had
				// zeroed. Gradient colours change only the colour.
				if (pickingView != null) {
					if (pickingView == borderColor1Button) {
						previewLayer.font.outerStrokeColor = newColor;
						previewLayer.font.outerStrokeWidth = 0.08f;
					}
					else if (pickingView == borderColor2Button) {
						previewLayer.font.innerStrokeColor = newColor;
						previewLayer.font.innerStrokeWidth = 0.18f;
					}
					else if (pickingView == shadowColorButton) {
						previewLayer.font.shadowColor = newColor;
						previewLayer.font.shadowRadius = 0.08f;
					}
					else if (pickingView == bgColor1Button) {
						previewLayer.font.fill.gradientColors[0] = newColor;
					}
					else if (pickingView == bgColor2Button) {
						previewLayer.font.fill.gradientColors[1] = newColor;
					}
					previewLayer.font.hasHighlight = true;
					updatePreview(null);
				}
			}
		};

		public void updateButtons() {
			if (previewLayer != null) {
				// Stamps and clipart hide the typeface spinner; its height is set to 0 so it takes
				// no space.
				if ((previewLayer.type == 4) || (previewLayer.type == 5) || (previewLayer.type == 6)) {
					typefaceSpinner.setVisibility(View.INVISIBLE);
					typefaceSpinner.getLayoutParams().height = 0;
				}
				// Clipart drops both gradient colour rows. The fields are nulled afterwards, so
				// the removal happens only on the first call.
				if ((previewLayer.type == 5) || (previewLayer.type == 6)) {
					if (bgColor1Layout != null) {
						bgButtonsLayout.removeView(bgColor1Layout);
						bgButtonsLayout.removeView(bgColor2Layout);
						bgColor1Layout = null;
						bgColor2Layout = null;
					}
				}
				if (previewLayer.font instanceof TextRenderer) {
					typefaceSpinner
							.setSelection(FontLoader.indexOfFont(((TextRenderer) previewLayer.font).getTypefaceName()));
				}
				// Swatch bitmaps are created on the first call, at the size of the
				// text_styles_preview_color_size dimension, and repainted from the font on every
				// call.
				int size = getResources().getDimensionPixelSize(R.dimen.text_styles_preview_color_size);
				if (bgColor1Button.getIcon() == null) {
					bgColor1Button.setIcon(new BitmapDrawable(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)));
				}
				if (bgColor2Button.getIcon() == null) {
					bgColor2Button.setIcon(new BitmapDrawable(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)));
				}
				if (borderColor1Button.getIcon() == null) {
					borderColor1Button.setIcon(new BitmapDrawable(Bitmap.createBitmap(size, size,
							Bitmap.Config.ARGB_8888)));
				}
				if (borderColor2Button.getIcon() == null) {
					borderColor2Button.setIcon(new BitmapDrawable(Bitmap.createBitmap(size, size,
							Bitmap.Config.ARGB_8888)));
				}
				if (shadowColorButton.getIcon() == null) {
					shadowColorButton
							.setIcon(new BitmapDrawable(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)));
				}
				fillIcon(bgColor1Button.getIcon(), previewLayer.font.fill.gradientColors[0], true);
				fillIcon(bgColor2Button.getIcon(), previewLayer.font.fill.gradientColors[1], true);
				fillIcon(borderColor1Button.getIcon(), previewLayer.font.outerStrokeColor,
						(previewLayer.font.outerStrokeWidth > 0));
				fillIcon(borderColor2Button.getIcon(), previewLayer.font.innerStrokeColor,
						(previewLayer.font.innerStrokeWidth > 0));
				fillIcon(shadowColorButton.getIcon(), previewLayer.font.shadowColor,
						(previewLayer.font.shadowRadius > 0));
				bgColor1Button.invalidate();
				bgColor2Button.invalidate();
				borderColor1Button.invalidate();
				borderColor2Button.invalidate();
				shadowColorButton.invalidate();
			}
		}

		public void loadFonts() {
			FontLoader.init(ActivityEditText.this);
			if (FontLoader.fontNames != null) {
				// The adapter gets its own copy of the names in the same order. If FontLoader has
				// no names, the spinner is left without an adapter.
				String[] fontNames = new String[FontLoader.fontNames.length];
				System.arraycopy(FontLoader.fontNames, 0, fontNames, 0, fontNames.length);
				final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ActivityEditText.this,
						android.R.layout.simple_spinner_item, fontNames);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				typefaceSpinner.setAdapter(dataAdapter);
			}
		}
	}

	/**
	 * Page 0 of the pager: a grid of preset styles from StyleLibrary. The library is created with
	 * true for clipart (types 5 and 6) and false otherwise.
	 */
	private final class StyleGallery {
		private StyleLibrary styleLibrary;

		public View.OnClickListener clearClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turns off both borders and the shadow but keeps the fill colours. createView
				// keeps this button only for clipart.
				previewLayer.font.outerStrokeWidth = 0;
				previewLayer.font.innerStrokeWidth = 0;
				previewLayer.font.shadowRadius = 0;
				previewLayer.font.hasHighlight = false;
				updatePreview(null);
			}
		};

		public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (previewLayer != null) {
					// Copies the chosen preset over the preview font and clears hasHighlight. For
					// stamps, the typeface name is then set to "stamps".
					previewLayer.font.copyFrom(styleLibrary.get(position));
					previewLayer.font.hasHighlight = false;
					if (previewLayer.type == 4) {
						((StampLayer) previewLayer).renderer.setTypefaceName("stamps");
					}
					updatePreview(null);
				}
			}
		};

		/**
		 * getItem and getItemId both return the position. Each cell's tag holds its style object,
		 * so a recycled cell is re-rendered only when it now shows a different style. The cell's
		 * previous bitmap is recycled after the new one is set.
		 */
		public class StyleAdapter extends BaseAdapter {
			@Override
			public int getCount() {
				return styleLibrary.size();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView image = null;

				if (convertView == null) {
					image = new ImageView(ActivityEditText.this);
					// Cell size comes from the gallery_svg_item_size dimension for clipart
					// previews and from gallery_bg_item_size otherwise.
					int side;
					if ((previewLayer.type == 6) || (previewLayer.type == 5)) {
						side = getResources().getDimensionPixelSize(R.dimen.gallery_svg_item_size);
					}
					else {
						side = getResources().getDimensionPixelSize(R.dimen.gallery_bg_item_size);
					}
					image.setLayoutParams(new GridView.LayoutParams(side, side));
				}
				else {
					image = (ImageView) convertView;
				}
				if (image.getTag() != styleLibrary.get(position)) {
					image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					image.setTag(styleLibrary.get(position));
					Drawable dRec = image.getDrawable();
					image.setImageBitmap(styleLibrary.renderStyleBitmap(position, previewLayer));
					if (dRec != null) {
						Bitmap bmRec = ((BitmapDrawable) dRec).getBitmap();
						bmRec.recycle();
					}
				}
				return image;
			}
		}

		public StyleGallery() {
			// Reads the selected shape from the global page, so it must be constructed only after
			// onCreate has checked that the page exists.
			Shape shape = BlendCollageMaker.page.getSelected();
			if ((shape != null) && ((shape.type == 5) || (shape.type == 6))) {
				styleLibrary = new StyleLibrary(ActivityEditText.this, true);
			}
			else {
				styleLibrary = new StyleLibrary(ActivityEditText.this, false);
			}
		}

		public View createView() {
			ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_svg_list_styles, null);
			final GridView grid = (GridView) layout.findViewById(R.id.layoutGridView);
			grid.setAdapter(new StyleAdapter());
			grid.setOnItemClickListener(itemClickListener);
			final Button clearBtn = (Button) layout.findViewById(R.id.buttonClearStyle);
			clearBtn.setOnClickListener(clearClickListener);
			Shape shape = BlendCollageMaker.page.getSelected();
			// Clipart gets the wider svg item spacing and keeps the clear button; every other type
			// loses the clear button.
			if ((shape != null) && ((shape.type == 5) || (shape.type == 6))) {
				grid.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.gallery_svg_item_spacing));
			}
			else {
				layout.removeView(clearBtn);
			}
			return layout;
		}
	}

	/**
	 * Serves exactly two pages whose views are built once in the constructor and handed out again
	 * by instantiateItem. Because instantiateItem returns the view itself, isViewFromObject
	 * compares the two directly. onPageSelected marks the style button as selected while the panel
	 * page is showing.
	 */
	private class StylePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
		private final ViewPager pager;
		private View panelView;
		private View galleryView;

		public StylePagerAdapter(ViewPager view) {
			pager = view;
			pager.setAdapter(this);
			pager.setOnPageChangeListener(this);
			galleryView = styleGallery.createView();
			panelView = stylePanel.createView();
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View result = null;
			if (position == 0) {
				result = galleryView;
			}
			else {
				result = panelView;
			}
			((ViewPager) container).addView(result, 0);
			return result;
		}

		@Override
		public boolean isViewFromObject(View container, Object object) {
			return container.equals(object);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			if (styleButton != null) {
				styleButton.setSelected(position == 1);
			}
		}
	}

	/**
	 * A new text layer is added only when not editing and the text is not empty. In edit mode the
	 * selected shape gets the result; an empty new text changes nothing.
	 */
	public static void applyIntent(Intent data) {
		// Reads the extras written when done is pressed. The page is taken from the static
		// BlendCollageMaker.page, which must be set.
		boolean isEditMode = data.getBooleanExtra("IsEditMode", false);
		String lastEditedText = data.getStringExtra("Text");
		// In edit mode the target is the selected shape, and text is applied only when it is a
		// text shape. Otherwise a new shape is created from non-empty text; the branches below
		// pick it up by its type code.
		Shape shape = isEditMode ? BlendCollageMaker.page.getSelected() : null;
		if (!isEditMode && (lastEditedText != null) && (lastEditedText.length() > 0)) {
			shape = BlendCollageMaker.page.document.createShapeFromString(lastEditedText);
		}
		// The returned style also becomes the document's default text style, which updatePreview
		// copies when the next new text starts. Each branch marks the page modified, updates the
		// layers and refreshes the page.
		if ((shape != null) && (shape.type == 3)) {
			TextLayer2 textLayer = (TextLayer2) shape;
			try {
				if (BlendCollageMaker.page.document.textStyle == null) {
					BlendCollageMaker.page.document.textStyle = new TextRenderer();
				}
				if (BlendCollageMaker.page.document.textStyle != null) {
					BlendCollageMaker.page.document.textStyle.loadFromString(data.getStringExtra("TextStyle"));
				}
				textLayer.setText(lastEditedText);
				textLayer.font.loadFromString(data.getStringExtra("TextStyle"));
				textLayer.updateLayout();
				BlendCollageMaker.page.modified = true;
				BlendCollageMaker.page.updateLayers(false);
				BlendCollageMaker.page.refresh();
			} catch (Throwable e) {
				Logger.logException(e);
			}
		}
		// Stamps take only the style; the returned text is not applied to them, and the style also
		// becomes the document's stamp default.
		if ((shape != null) && (shape.type == 4)) {
			StampLayer stampLayer = (StampLayer) shape;
			try {
				if (BlendCollageMaker.page.document.stampStyle == null) {
					BlendCollageMaker.page.document.stampStyle = new TextRenderer();
				}
				if (BlendCollageMaker.page.document.stampStyle != null) {
					BlendCollageMaker.page.document.stampStyle.loadFromString(data.getStringExtra("TextStyle"));
				}
				stampLayer.font.loadFromString(data.getStringExtra("TextStyle"));
				stampLayer.updateLayout();
				BlendCollageMaker.page.modified = true;
				BlendCollageMaker.page.updateLayers(false);
				BlendCollageMaker.page.refresh();
			} catch (Throwable e) {
				Logger.logException(e);
			}
		}
		// Both clipart types share the document's clipartStyle default. They differ only in how
		// the shape is re-sized after the style loads: updateScale for type 5 and fitPathToImage
		// for type 6.
		if ((shape != null) && (shape.type == 5)) {
			SvgShape svgShape = (SvgShape) shape;
			try {
				if (BlendCollageMaker.page.document.clipartStyle == null) {
					BlendCollageMaker.page.document.clipartStyle = new TextRenderer();
				}
				if (BlendCollageMaker.page.document.clipartStyle != null) {
					BlendCollageMaker.page.document.clipartStyle.loadFromString(data.getStringExtra("TextStyle"));
				}
				svgShape.font.loadFromString(data.getStringExtra("TextStyle"));
				svgShape.updateScale();
				BlendCollageMaker.page.modified = true;
				BlendCollageMaker.page.updateLayers(false);
				BlendCollageMaker.page.refresh();
			} catch (Throwable e) {
				Logger.logException(e);
			}
		}
		if ((shape != null) && (shape.type == 6)) {
			PathShape pathShape = (PathShape) shape;
			try {
				if (BlendCollageMaker.page.document.clipartStyle == null) {
					BlendCollageMaker.page.document.clipartStyle = new TextRenderer();
				}
				if (BlendCollageMaker.page.document.clipartStyle != null) {
					BlendCollageMaker.page.document.clipartStyle.loadFromString(data.getStringExtra("TextStyle"));
				}
				pathShape.font.loadFromString(data.getStringExtra("TextStyle"));
				pathShape.fitPathToImage();
				BlendCollageMaker.page.modified = true;
				BlendCollageMaker.page.updateLayers(false);
				BlendCollageMaker.page.refresh();
			} catch (Throwable e) {
				Logger.logException(e);
			}
		}
	}
}
