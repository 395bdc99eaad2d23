package ru.dalvalia.android.blendcollage.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ru.dalvalia.android.blendcollage.layers.CollagePage;

/**
 * Hosts a CollagePage: touches go to the collage, every second move goes to the layers listener,
 * and taps and double taps come from the gesture detector.
 */
public class ProjectView extends View {

	// коллаж, отображаемый на View
	public CollagePage project;

	protected OnClickListener dbClickListener;
	protected OnTouchListener layersTouchListener;
	protected boolean enabled = true;
	protected boolean handMode;
	// переключатель: слушателю слоев передается каждое второе событие перемещения
	protected boolean moveToggle = true;
	protected GestureDetector gestureDetector;
	
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		/** {@inheritDoc} */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(dbClickListener != null)
				dbClickListener.onClick(ProjectView.this);
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			performClick();
			return true;
		}
		
	};

	/**
	 * Создание объекта
	 * @param context - контекст приложения
	 */
	public ProjectView(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, gestureListener);
	}

	/**
	 * Создание объекта
	 * @param context - контекст приложения
	 * @param attrs - набор атрибутов объекта, читаемых из xml
	 */
	public ProjectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, gestureListener);
	}

	/**
	 * Создание объекта
	 * @param context - контекст приложения
	 * @param attrs - набор атрибутов объекта, читаемых из xml
	 * @param defStyleRes - стиль 
	 */
	public ProjectView(Context context, AttributeSet attrs, int defStyleRes) {
		super(context, attrs, defStyleRes);
		gestureDetector = new GestureDetector(context, gestureListener);
	}
	
	/**
	 * Устанавливает для view текущий объект, представляющий коллаж.
	 * @param collage
	 */
	public void setProject(CollagePage collage) {
		// A null collage is ignored, so the current project stays shown.
		if(collage != null) {
			project = collage;
			project.draw(null, true);
			// выполняем валидацию view
			project.invalidateView();	
		}
	}
	
	/**
	 * Проверка доступности элемента управления
	 * @return true id view доступен иначе false
	 */
	public boolean getEnabled() {
		return enabled;
	}
	
	/**
	 * Проверка режима работы ProjectView
	 * @return true если выбран был установлен режим ручной прокрутки изображения, иначе false
	 */
	public boolean getHandMode() {
		return handMode;
	}
	
	/** {@inheritDoc} */
	@Override
	public void onDraw(Canvas canvas) {
		if (project != null) {
			// The project may move between views. The first draw on this view rebinds the
			// project's view, viewport and observer, and later draws skip this because
			// project.view is already this.
			if(project.view != this) {
				// переинициализируем действующий view
				project.view = this;
				project.updateViewport(true);
				project.document.selector.initResources(this);
			}
			
			// Drawing waits until the collage is larger than one pixel on both sides.
			if(project.pixelHeight > 1 && project.pixelWidth > 1) {
				// метод отрисовки коллажа
				project.draw(canvas, false);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (project != null) {
			if (enabled && event != null) {
				// передаём событие коллажу для обработки
				project.onTouch(event);
				
				if(layersTouchListener != null) {
					// getAction() keeps the pointer index bits, so secondary pointer down or up
					// events match no case here.
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Each gesture starts with the toggle set, so its 1st, 3rd, 5th... moves
						// reach the listener.
						moveToggle = true;
					break;
					case MotionEvent.ACTION_MOVE:
						if(moveToggle) {
							moveToggle = false;
							layersTouchListener.onTouch(this, event);
						}
						else
							moveToggle = true;
					break;
					}
				}
			}
		}
		// This runs even when the view is disabled or has no project, so clicks and double clicks
		// still fire.
		gestureDetector.onTouchEvent(event);
		// Always consumes the event so the view keeps getting the rest of the gesture.
		return true;
	}

	/**
	 * Установка передаваемого параметра для доступности элемента управления
	 * @param enabled - флаг доступности view
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Only the field is set and super is not called, so View.isEnabled() is unaffected. Use
		// getEnabled().
		this.enabled = enabled;
	}
	
	/**
	 * Управление режимом работы ProjectView
	 * @param enabled - режим работы ProjectView. Если параметр присвоен значение true, 
	 * снимается выделение с выбранного слоя.
	 */
	public void setHandMode(boolean enabled) {
		handMode = enabled;
		// Turning hand mode on drops the current selection.
		if (handMode && project.getSelected() != null) 
			project.deselect();
	}
	
	/**
	 * Установка обрабочика события двойного нажатии ProjectView
	 * @param listener - передаваемый интерфейс обработки событий
	 */
	public void setOnDbClickListener(OnClickListener listener) {
		dbClickListener = listener;
	}
	
	/**
	 * Установка обработчика перемещений по слоям
	 * @param listener
	 */
	public void setOnLayersTouchListener(OnTouchListener listener) {
		layersTouchListener = listener;
	}

}
