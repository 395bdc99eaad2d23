package app.collage.assets;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Vector;

/**
 * Shared font list set up by init: asset .ttf files first, then six system faces appended last.
 * After init, fontFiles and fontNames have the same length and matching indexes.
 */
public class FontLoader
{
    public static String[] fontFiles;
    public static String[] fontNames;
    public static Context context;
    
    /**
     * Index rules: [0, length-6) loads the asset file at that index, and the last six indexes
     * build system faces. Integer.MAX_VALUE loads stamps.ttf. Any other index, a call before init,
     * or a load error returns null.
     */
    public static Typeface loadTypeface(int index)
    {
        Typeface result       = null;
        
        try
        {
            if ((fontFiles != null) && (index >= 0) && (index < fontFiles.length))
            {
                // Если индекс соответствует загружаемому шрифту
                if (index < (fontFiles.length - 6))
                {
                    // Загружаем шрифт из файла
                    result        = Typeface.createFromAsset(context.getAssets(), fontFiles[index]);
                }
                else 
                {
                    // Иначе загружаем встроенный шрифт
                    int    dindex = fontNames.length - index - 1;
                    // dindex counts back from the end of fontNames, so this chain must mirror the
                    // name order in init. Example: with 4 asset fonts the length is 10, so index 9
                    // gives dindex 0 (Serif Bold Italic) and index 4 gives dindex 5 (Sans Serif).
                    if (dindex == 0)
                        // Serif Bold Italic
                        result    = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
                    else
                    if (dindex == 1)
                        // Serif Italic
                        result    = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
                    else
                    if (dindex == 2)
                        // Serif Bold
                        result    = Typeface.create(Typeface.SERIF, Typeface.BOLD);
                    else
                    if (dindex == 3)
                        // Serif Regular
                        result    = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
                    else
                    if (dindex == 4)
                        // Sans Serif Bold
                        result    = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
                    else
                    if (dindex == 5)
                        // Sans Serif Regular
                        result    = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                }
            }
            else
            if (index == Integer.MAX_VALUE)
                result        = Typeface.createFromAsset(context.getAssets(), "stamps.ttf");
        }
        catch (Throwable e)
        {
            // Ошибка загрузки шрифта из файла или сборки шрифта внутри системы
            Logger.logException(e);
        }
        
        return result;
    }
    
    /**
     * Matching ignores case and returns the first hit. "stamps" is matched case-sensitively and
     * reaches stamps.ttf, which init never lists because its 10-character name fails the length
     * filter.
     */
    public static Typeface findTypeface(String name)
    {
        // Before init this always returns null.
        if ((name == null) || (fontFiles == null) || (fontNames == null))
            return null;
        
        // Если шрифт к вставке поставляется в файле stamps.ttf
        if ("stamps".equals(name))
            return loadTypeface(Integer.MAX_VALUE);
        
        for (int i = 0; i < fontNames.length; i++)
            if (fontNames[i].equalsIgnoreCase(name))
                return loadTypeface(i);
        
        return null;
    }
    
    /**
     * Both arrays are cleared first so a failed listing never leaves data from an earlier init.
     * Each step falls back to empty arrays, so the six system faces are always added.
     */
    public static void init(Context context)
    {
        fontFiles              = null;
        fontNames              = null;
        FontLoader.context     = context;

        // Получаем список шрифтов
        String[] fonts         = null;
        
        // Открываем каталог с файлами шрифтов
        AssetManager assets     = context.getAssets();
        // Если упешно открылся каталог с файлами шрифтов
        if (assets != null)
        {
            // Пытаемся в нем получить список файлов шрифтов
            try
            {
                fonts             = assets.list("");
            }
            catch (Throwable e)
            {
                // Ошибка открытия списка файлов шрифтов
                Logger.logException(e);
                
                fonts             = null;
            }
            // Если не удалось получить список файлов шрифтов
            if (fonts == null)
            {
                // Пробуем другое корневой каталог для файлов шрифтов
                try
                {
                    // Second try with "/" as root, used only when listing "" returned null or
                    // threw.
                    fonts             = assets.list("/");
                }
                catch (Throwable e)
                {
                    // Ошибка открытия списка файлов шрифтов
                    Logger.logException(e);
                    
                    fonts             = null;
                }
            }
            // Если удалось получить список файлов шрифтов, строим список шрифтов для использвания
            if (fonts != null)
            {
                try
                {
                    Vector<String> validFiles = new Vector<String>();
                    Vector<String> validNames = new Vector<String>();
                    // Строим список шрифтов
                    for (int i = 0; i < fonts.length; i++)
                    {
                        // Пропускаем некорректные имена или имена длиной не более 10 символов или имена файлов без расширения .ttf
                        if ((fonts[i] == null) || (fonts[i].length() <= 10) || (!fonts[i].toLowerCase().endsWith(".ttf")))
                            continue;
                        // Удаляем трёхсимвольный префикс и расширение .ttf из имени файла
                        String name      = fonts[i].substring(3, fonts[i].length() - 4);
                        // Only names longer than 10 characters ending in .ttf (any case) get here.
                        // The display name drops the first 3 characters and the extension, with
                        // '_' turned into a space. Example: "ab_My_Font.ttf" gives "My Font".
                        validFiles.add(fonts[i]);
                        // Добавляем название шрифта в список без расширения и префикса
                        validNames.add(name.replace('_', ' '));
                    }
                    // Опеределяем количество доступных шрифтов
                    fontFiles        = new String[validFiles.size()];
                    fontNames        = new String[validFiles.size()];
                    // Строим список имен файлов и имен шрифтов
                    for (int i = 0; i < fontFiles.length; i++)
                    {
                        fontFiles[i]  = validFiles.elementAt(i);
                        fontNames[i]  = validNames.elementAt(i);
                    }
                }
                catch (Throwable e)
                {
                    // Ошибка формирования данных о шрифтах
                    Logger.logException(e);
                    
                    // On failure both arrays become empty below, leaving only the system faces.
                    fontFiles     = null;
                    fontNames     = null;
                }
            }
        }
        if (fontFiles == null)
            fontFiles = new String[0];
        if (fontNames == null)
            fontNames = new String[0];
        // Расширяем массив шрифтов со списком 6 шрифтов, встроенных в систему
        String[] tFontFiles   = new String[fontNames.length + 6];
        // Both copies use fontNames.length, which relies on the two arrays always having equal
        // length.
        System.arraycopy(fontFiles, 0, tFontFiles, 0, fontNames.length);
        // The last six file slots stay null; loadTypeface never reads them for those indexes.
        fontFiles             = tFontFiles;
        // Расширяем массив названий шрифтов со списком 6 шрифтов, встроенных в систему
        String[] tFontNames   = new String[fontNames.length + 6];
        System.arraycopy(fontNames, 0, tFontNames, 0, fontNames.length);
        fontNames             = tFontNames;
        // Добавляем в массив названия шрифтов, встроенных в систему
        fontNames[fontNames.length - 6] = "Sans Serif";
        fontNames[fontNames.length - 5] = "Sans Serif Bold";
        fontNames[fontNames.length - 4] = "Serif";
        fontNames[fontNames.length - 3] = "Serif Bold";
        fontNames[fontNames.length - 2] = "Serif Italic";
        fontNames[fontNames.length - 1] = "Serif Bold Italic";
    }
    
    /**
     * A null name returns length-2 (the "Serif Italic" slot after init). An unknown name, or a
     * call before init, returns -1.
     */
    public static int indexOfFont(String name)
    {
        if ((name == null) || (fontFiles == null) || (fontNames == null))
        {
            if (fontNames != null)
            {
                // Если ничего не указано, выбираем версию шрифта по умолчанию
                if (fontNames.length > 2)
                    return fontNames.length - 2;
                else
                    return 0;
            }
            return -1;
        }
        for (int i = 0; i < fontNames.length; i++)
            if (fontNames[i].equalsIgnoreCase(name))
                return i;
        
        return -1;
    }
}
