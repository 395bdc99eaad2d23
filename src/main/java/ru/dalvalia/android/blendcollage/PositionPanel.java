/*
 * Runs the bottom toolbar for fine-tuning the selected layer: flipping, 2-degree turns, 4% zooms
 * and moves of displayWidth/80 pixels. show() inflates the views the first time it is used, puts
 * the editor in mode 2 and stores a serialized copy of the page. hide(cancel) reloads that copy
 * when cancelling, or marks the page as modified, and then brings back whichever panel fits the
 * current selection. saveState and restoreState carry the mode and the stored copy across activity
 * recreation. Each button acts directly on the page's selected shape.
 */
package ru.dalvalia.android.blendcollage;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.collage.assets.FileUtils;
import ru.dalvalia.android.blendcollage.free.R;
import ru.dalvalia.android.blendcollage.layers.CollagePage;
import ru.dalvalia.android.blendcollage.layers.Shape;
import ru.dalvalia.android.blendcollage.layers.StampLayer;
import ru.dalvalia.android.blendcollage.layers.TextLayer2;
import ru.dalvalia.android.view.ImgButton;

public class PositionPanel {

    public HorizontalScrollView scrollPanel = null;
    public LinearLayout buttonBar = null;
    public ImgButton flipButton1, rotateButton1, zoomInButton, moveLeftButton, moveUpButton;
    public ImgButton flipButton2, rotateButton2, zoomOutButton, moveRightButton, moveDownButton;
    private ActivityEditor editor;
    /**
     * Serialized page as it was when the panel opened; it is used to undo every change made while
     * the panel was open.
     */
    private String savedPopupValue;

    public PositionPanel(ActivityEditor owner) {
        editor = owner;
    }

    /**
     * The inflated panel is taken as the last child of buttonsLayout, which assumes inflate
     * appended it there.
     */
    private void createViews() {
        editor.getLayoutInflater().inflate(R.layout.layout_edit_position, editor.buttonsLayout, true);
        scrollPanel = (HorizontalScrollView) editor.buttonsLayout.getChildAt(editor.buttonsLayout.getChildCount() - 1);
        buttonBar = (LinearLayout) scrollPanel.findViewById(R.id.LayoutPositionButtons);
        flipButton1 = (ImgButton) buttonBar.findViewById(R.id.ButtonFlip1);
        flipButton2 = (ImgButton) buttonBar.findViewById(R.id.ButtonFlip2);
        rotateButton1 = (ImgButton) buttonBar.findViewById(R.id.ButtonRotate1);
        rotateButton2 = (ImgButton) buttonBar.findViewById(R.id.ButtonRotate2);
        zoomInButton = (ImgButton) buttonBar.findViewById(R.id.ButtonZoom1);
        zoomOutButton = (ImgButton) buttonBar.findViewById(R.id.ButtonZoom2);
        moveLeftButton = (ImgButton) buttonBar.findViewById(R.id.ButtonLocation1);
        moveRightButton = (ImgButton) buttonBar.findViewById(R.id.ButtonLocation2);
        moveUpButton = (ImgButton) buttonBar.findViewById(R.id.ButtonLocation3);
        moveDownButton = (ImgButton) buttonBar.findViewById(R.id.ButtonLocation4);
        // Each button is a quarter of the display wide. Four fit on screen and the rest are
        // reached by scrolling.
        int buttonWidth = FileUtils.displayWidth / 4;
        flipButton1.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        flipButton2.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        rotateButton1.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        rotateButton2.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        zoomInButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        zoomOutButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        moveLeftButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        moveRightButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        moveUpButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        moveDownButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        flipButton1.setOnClickListener(buttonClickListener);
        flipButton2.setOnClickListener(buttonClickListener);
        rotateButton1.setOnClickListener(buttonClickListener);
        rotateButton2.setOnClickListener(buttonClickListener);
        zoomInButton.setOnClickListener(buttonClickListener);
        zoomOutButton.setOnClickListener(buttonClickListener);
        moveLeftButton.setOnClickListener(buttonClickListener);
        moveRightButton.setOnClickListener(buttonClickListener);
        moveUpButton.setOnClickListener(buttonClickListener);
        moveDownButton.setOnClickListener(buttonClickListener);
        // The panel starts hidden; show() makes it visible.
        scrollPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * The stored copy is cleared whether or not one was present. A second call does nothing.
     */
    public void applySavedValue() {
        if (savedPopupValue != null) {
            BlendCollageMaker.page.loadFromString(savedPopupValue, -1, true);
            BlendCollageMaker.page.redrawLayers();
        }
        savedPopupValue = null;
    }

    /**
     * Reopens the panel only if mode 2 was saved. show() stores a copy of the current page, so the
     * saved copy is put in place only afterwards. That keeps the state from before editing as the
     * one a later cancel restores.
     */
    public void restoreState(Bundle savedInstanceState) {
        if ((savedInstanceState != null) && (savedInstanceState.getInt("PopupMode", -1) == 2)) {
            show();
            savedPopupValue = null;
            if (savedInstanceState.containsKey("PopupValue")) {
                savedPopupValue = savedInstanceState.getString("PopupValue");
            }
        }
    }

    /**
     * With cancel true, the page goes back to the copy from show(). Otherwise the edits are kept
     * and the page is marked modified.
     */
    public void hide(final boolean cancel) {
        editor.mode = -1;
        if (cancel) {
            applySavedValue();
        } else {
            BlendCollageMaker.page.modified = true;
        }
        BlendCollageMaker.page.document.selector.state.reset();
        BlendCollageMaker.page.invalidateView();
        editor.projectView.setEnabled(true);
        if (scrollPanel.isShown()) {
            scrollPanel.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_hide));
            scrollPanel.setVisibility(View.INVISIBLE);
        }
        // The next panel depends on the selection: images return to the photo editor (mode 3),
        // styled layers to the text editor (mode 4), and anything else to the main edit layout.
        if (BlendCollageMaker.page.isImageSelected()) {
            editor.mode = 3;
            editor.photoEditor.panel.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_show));
            editor.photoEditor.panel.setVisibility(View.VISIBLE);
        } else if (BlendCollageMaker.page.isStyledSelected()) {
            editor.mode = 4;
            editor.textEditor.panel.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_show));
            editor.textEditor.panel.setVisibility(View.VISIBLE);
        } else {
            editor.editLayout.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_show));
            editor.editLayout.setVisibility(View.VISIBLE);
        }
        editor.invalidateOptionsMenu();
    }

    /**
     * Stores the page as it is right now. show() calls this each time the panel opens.
     */
    public void rememberValue() {
        savedPopupValue = BlendCollageMaker.page.serialize();
    }

    /**
     * Writes state only while the panel is open (mode 2); the keys match those read by
     * restoreState.
     */
    public void saveState(Bundle outState) {
        if ((outState != null) && (editor.mode == 2)) {
            outState.putInt("PopupMode", 2);
            if (savedPopupValue != null) {
                outState.putString("PopupValue", savedPopupValue);
            }
        }
    }

    /**
     * If the page rectangle is larger than the view in either dimension, the viewport is
     * recomputed before the panel opens.
     */
    public void show() {
        editor.mode = 2;
        if (BlendCollageMaker.page != null) {
            if (BlendCollageMaker.page.view != null) {
                if ((BlendCollageMaker.page.pageRect.width() > BlendCollageMaker.page.view.getWidth()) || (BlendCollageMaker.page.pageRect.height() > BlendCollageMaker.page.view.getHeight())) {
                    BlendCollageMaker.page.updateViewport(true);
                }
            }
        }
        if (scrollPanel == null) {
            createViews();
        }
        rememberValue();
        // Only one open panel is hidden: the photo editor first, then the text editor, then the
        // main edit layout.
        if (editor.photoEditor.isActive()) {
            editor.photoEditor.panel.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_hide));
            editor.photoEditor.panel.setVisibility(View.INVISIBLE);
        } else if (editor.textEditor.isPanelShown()) {
            editor.textEditor.panel.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_hide));
            editor.textEditor.panel.setVisibility(View.INVISIBLE);
        } else if (editor.editLayout.getVisibility() == View.VISIBLE) {
            editor.editLayout.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_hide));
            editor.editLayout.setVisibility(View.INVISIBLE);
        }
        scrollPanel.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_show));
        scrollPanel.setVisibility(View.VISIBLE);
        editor.invalidateOptionsMenu();
        editor.getSupportActionBar().setTitle(R.string.caption_edit_position);

        // Scrolls to the right end once the view is laid out, then back to the left after 700 ms,
        // so the bar is seen moving across its full width.
        scrollPanel.post(new Runnable() {
            @Override
            public void run() {
                scrollPanel.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
        scrollPanel.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollPanel.fullScroll(HorizontalScrollView.FOCUS_LEFT);
            }
        }, 700);
    }

    /**
     * All ten buttons are enabled together, and only while a shape is selected.
     */
    public void updateButtons() {
        Shape selected = BlendCollageMaker.page.getSelected();
        flipButton1.setEnabled(selected != null);
        flipButton2.setEnabled(selected != null);
        rotateButton1.setEnabled(selected != null);
        rotateButton2.setEnabled(selected != null);
        zoomInButton.setEnabled(selected != null);
        zoomOutButton.setEnabled(selected != null);
        moveLeftButton.setEnabled(selected != null);
        moveRightButton.setEnabled(selected != null);
        moveUpButton.setEnabled(selected != null);
        moveDownButton.setEnabled(selected != null);
    }

    /**
     * Each group of checks matches at most one button, so a click applies exactly one change.
     * Clicks with no page or no selected shape are ignored.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CollagePage layout = BlendCollageMaker.page;
            if (layout != null) {
                Shape shape = layout.getSelected();
                if (shape != null) {
                    if (v == flipButton1) {
                        shape.flipX = !shape.flipX;
                    } else if (v == flipButton2) {
                        shape.flipY = !shape.flipY;
                    }
                    if (v == rotateButton1) {
                        shape.angle -= 2.0f;
                    } else if (v == rotateButton2) {
                        shape.angle += 2.0f;
                    }
                    if (v == zoomInButton) {
                        // Zooming in and then out divides by the same 1.04, so the scale returns
                        // to its value apart from float rounding.
                        shape.scale[0] *= 1.04;
                        shape.scale[1] *= 1.04;
                    } else if (v == zoomOutButton) {
                        shape.scale[0] /= 1.04;
                        shape.scale[1] /= 1.04;
                    }
                    if (v == moveLeftButton) {
                        // The step uses integer division of the display width; on a
                        // 1080-pixel-wide display it is 13 pixels, and vertical moves use the same
                        // step.
                        shape.center[0] -= FileUtils.displayWidth / 80;
                    } else if (v == moveRightButton) {
                        shape.center[0] += FileUtils.displayWidth / 80;
                    } else if (v == moveUpButton) {
                        shape.center[1] -= FileUtils.displayWidth / 80;
                    } else if (v == moveDownButton) {
                        shape.center[1] += FileUtils.displayWidth / 80;
                    }
                    // Type 3 is a TextLayer2 and type 4 a StampLayer (see CollagePage.loadSettings).
                    switch (shape.type) {
                        case 3:
                            ((TextLayer2) shape).updateLayout();
                            break;
                        case 4:
                            ((StampLayer) shape).updateLayout();
                            break;
                        default:
                            // Shapes other than text and stamps only need their bounds recomputed.
                            shape.updateBounds();
                            break;
                    }
                    // lastSize is read after the bounds are refreshed, so it holds the size that
                    // results from this change.
                    shape.lastSize[0] = shape.bounds.width();
                    shape.lastSize[1] = shape.bounds.height();
                    layout.redrawLayers();
                    layout.invalidateView();
                }
            }
        }
    };
}
