package ru.dalvalia.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.dalvalia.android.blendcollage.free.R;

/**
 * Кастомный диалог со списком иконка-текст. Измерения, верстка и прочие вычисления - по минимуму.
 */
public class ListDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener
{
  /**
   * With null Resources the text is empty and there is no icon. An iconId of -1 means no icon.
   */
  protected class ListItem
  {
    public final CharSequence text;
    public final Drawable icon;
    public final int id;

    public ListItem(Resources res, int textId, int iconId, int id)
    {
      text = (res != null) ? res.getString (textId) : "";
      icon = (res != null && iconId != -1) ? res.getDrawable (iconId) : null;
      this.id = id;
    }
  }

  /**
   * Rows are inflated through the enclosing activity, not the constructor's context.
   */
  protected class ItemAdapter extends BaseAdapter
  {
    private ArrayList<ListItem> items = new ArrayList<ListItem> ();

    public ItemAdapter (Context context)
    {
    }

    public void clear ()
    {
      items.clear ();
    }

    public void add (ListItem item)
    {
      items.add (item);
    }

    @Override
    public int getCount ()
    {
      return items.size ();
    }

    @Override
    public Object getItem (int position)
    {
      return items.get (position);
    }

    @Override
    public long getItemId (int position)
    {
      // Returns the caller's id instead of the position, so the dialog reports ListItem.id.
      ListItem item = (ListItem)getItem (position);
      return item.id;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
      ListItem item = (ListItem)getItem (position);
      ViewHolder holder = null;

      if (convertView == null) // если нет inflated-вьюшки - создаем
      {
        // attachToRoot is false because the list adds the row itself. The holder caches child
        // lookups for reused rows.
        convertView = activity.getLayoutInflater().inflate (R.layout.list_item_icon, parent, false);
        holder = new ViewHolder ();
        holder.image = (ImageView)convertView.findViewById (R.id.list_item_image);
        holder.title = (TextView)convertView.findViewById (R.id.list_item_text);
        holder.title.setTextColor (activity.getResources ().getColor (android.R.color.primary_text_light));
        convertView.setTag (holder);
      }
      else
        // если есть - получаем
        holder = (ViewHolder)convertView.getTag ();

      holder.title.setText (item.text);
      holder.image.setImageDrawable (item.icon);

      return convertView;
    }

    private class ViewHolder
    {
      TextView title;
      ImageView image;
    }
  }

  private ItemAdapter adapter = null; // список внутренних объектов, соответствующих диалогу
  private Activity activity = null; // родительская активити
  private int dialogId = 0; // идентификатор диалога в activity
  private ItemClickListener listener = null; // внешний обработчик событий

  /**
   * Обработчик выбора элемента, передаваемый в метод setListener.
   */
  public interface ItemClickListener
  {
    public abstract void onItemClick (int itemId);
  }

  /**
   * id must be the one used with Activity.showDialog, because a cancel closes the dialog through
   * dismissDialog(dialogId).
   */
  public ListDialog(Activity act, int id)
  {
    activity = act;
    dialogId = id;
    adapter = new ItemAdapter (activity);
  }

  /**
   * Закрыть диалог (используется при отмене).
   */
  private void dismiss ()
  {
    // Activity.dismissDialog throws IllegalArgumentException if no dialog with this id was shown
    // through showDialog.
    activity.dismissDialog (dialogId);
  }

  /**
   * Создать диалог с установленными заголовком и списком (должны быть подготовлены до этого моента).
   *
   * @param title
   *          - заголовок диалога
   * @return - возвращает подготовленный диалог
   */
  public Dialog createDialog (String title)
  {
    // создаем и заполняем список: список с иконками - кастомный Adapter
    AlertDialog.Builder builder = new AlertDialog.Builder (activity);
    builder.setTitle (title);
    // Every dialog shares this one adapter, so items must be added before the dialog is shown. The
    // listener is read at click time, so it may be set after createDialog.
    builder.setAdapter (adapter, new DialogInterface.OnClickListener () {
      @Override
      public void onClick (DialogInterface dialog, int which)
      {
        ListItem item = (ListItem)adapter.getItem (which);
        if (listener != null)
          listener.onItemClick (item.id);
      }
    });
    builder.setInverseBackgroundForced (true);
    AlertDialog dialog = builder.create ();
    // A cancel by Back or an outside touch goes through dismiss(), so the activity's managed
    // dialog is closed too.
    dialog.setOnCancelListener (this);
    dialog.setOnDismissListener (this);

    return dialog;
  }

  public void clear ()
  {
    adapter.clear ();
  }

  /**
   * Добавить элемент в модель через переданные параметры.
   *
   * @param res
   *          - ресурс, который берется за основу
   * @param titleId
   *          - идентификатор заголовка (ресурс-строка)
   * @param iconId
   *          - идентификатор иконки (drawable)
   * @param id
   *          - идентификатор элемента (передается в ItemClickListener при выборе позиции)
   */
  public void addItem (Resources res, int titleId, int iconId, int id)
  {
    adapter.add (new ListItem (res, titleId, iconId, id));
  }

  /**
   * Установить обработчик событий для диалога
   *
   * @param listener
   *          - новый обработчик
   */
  public void setListener (ItemClickListener listener)
  {
    this.listener = listener;
  }

  public int getItemCount ()
  {
    return adapter.getCount ();
  }

  @Override
  public void onCancel (DialogInterface dlgInt)
  {
    dismiss ();
  }

  @Override
  public void onDismiss (DialogInterface dialog)
  {
  }
}
