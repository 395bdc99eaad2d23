/*
 * Fetches a news text and a banner image at most once a day, keeps them in static buffers, reports
 * whether the fetched item's id differs from the last one shown, and builds an AlertDialog from
 * it. fetchNews starts NewsFetchTask, which clears the buffers, downloads the text and then the
 * image in the background, and on the main thread publishes both and records the fetch time. After
 * three skipped bytes, the text holds CR LF separated lines: id, title, body, positive label,
 * neutral label, positive URL and neutral URL. buildNewsDialog consumes the text, stores its id,
 * and every dialog button finishes the activity.
 */
package app.collage.assets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.dalvalia.android.blendcollage.free.R;

public class NewsDialog
{
    
    /**
     * The text and image buffers are published together, only in onPostExecute, and both must be
     * non-null before the news counts as available.
     */
    private static byte[]           newsText    = null;
    private static byte[]           newsImage   = null;
    /**
     * Non-null while a download is running, which blocks a second fetchNews call; it is cleared in
     * onPostExecute.
     */
    private static NewsFetchTask    fetchTask   = null;
    private static String           imageUrl    = null;
    private static String           textUrl     = null;
    
    /**
     * Returns true only when the first line parses to a non-zero id that differs from the stored
     * news_lastid. A malformed id throws, is logged, and gives false.
     */
    public static boolean hasNewNews(Context context)
    {
        boolean hasNews = false;
        
        if ((newsText != null) && (newsImage != null))
        {
            try
            {
                // Skips three leading bytes, as DataUtils does for assets; text shorter than 3
                // bytes throws and is caught below.
                String news = new String(newsText, 3, newsText.length - 3, "utf-8");
                int    newsId  = 0;
                if ((news.length() > 4) && (news.indexOf("\r\n") != -1))
                    newsId = Integer.parseInt(news.substring(0, news.indexOf("\r\n")), 10);
                // Если пользователь еще не получал этой новости
                if (newsId != 0)
                {
                    SharedPreferences pref    = PreferenceManager.getDefaultSharedPreferences(context);
                    if (pref != null)
                    {
                        int lastId = pref.getInt("news_lastid", 0);
                        if ((lastId == 0) || (lastId != newsId))
                            hasNews = true;
                    }
                }
            }
            catch (Throwable e)
            {
                Logger.logException(e);
            }
        }
        
        return hasNews;
    }
    
    /**
     * Needs at least seven lines. It returns null when the news is missing, too short or
     * malformed.
     */
    public static Dialog buildNewsDialog(final Activity activity)
    {
        Dialog  dialog      = null;
        
        if ((activity != null) && (newsText != null) && (newsImage != null) && (newsText.length > 4))
        {
            try
            {
                String[] data      = null;
                String  news        = new String(newsText, 3, newsText.length - 3, "utf-8");
                // The text is dropped before parsing, so each fetched item can build a dialog only
                // once, and hasNewNews reports false afterwards.
                newsText            = null;
                if (news.length() > 4)
                    data          = news.split("\r\n");
                if ((data != null) && (data.length > 6))
                {
                    AlertDialog.Builder    builder = new AlertDialog.Builder(activity);
                    builder.setTitle(data[1].trim());
                    
                    try
                    {
                        SharedPreferences pref    = PreferenceManager.getDefaultSharedPreferences(activity);
                        if (pref != null)
                        {
                            SharedPreferences.Editor editor  = pref.edit();
                            if (editor != null)
                            {
                                // Storing the id here means a later fetch of the same item no
                                // longer counts as new.
                                editor.putInt("news_lastid", Integer.parseInt(data[0], 10));
                                editor.commit();
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        Logger.logException(e);
                    }
                    
                    View    view        = activity.getLayoutInflater().inflate(R.layout.layout_news, null);
                    // Загружаем текст новости
                    TextView textNews   = (TextView)(view.findViewById(R.id.textNews));
                    textNews.setText(data[2].trim());
                    // Загружаем баннер новости
                    try
                    {
                        ImageView   imageNews     = (ImageView)(view.findViewById(R.id.imageNews));
                        Bitmap        bmpNews   = BitmapFactory.decodeByteArray(newsImage, 0, newsImage.length);
                        imageNews.setImageBitmap(bmpNews);
                        // Освобождаем память из под данных изображения
                        newsImage       = null;
                    }
                    catch (Throwable e)
                    {
                        Logger.logException(e);
                    }

                    final String    textOk   = data[3].trim();
                    final String    textNone = data[4].trim();
                    final String    urlOk    = data[5].trim();
                    final String    urlNone  = data[6].trim();
                    
                    // A button is added only when both its label and its URL are non-empty. The
                    // cancel button is always present.
                    if ((textOk.length() > 0) && (urlOk.length() > 0))
                        builder.setPositiveButton(textOk, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                FileUtils.openUrl(activity, urlOk);
                                activity.finish();
                            }
                        });
                    if ((textNone.length() > 0) && (urlNone.length() > 0))
                        builder.setNeutralButton(textNone, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                FileUtils.openUrl(activity, urlNone);
                                activity.finish();
                            }
                        });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            activity.finish();
                        }
                    });
                    builder.setView(view);
                    
                    // Создаём диалог
                    dialog      = builder.create();
                }
            }
            catch (Throwable e)
            {
                Logger.logException(e);
            }
        }
        
        return dialog;
    }
    
    public static void fetchNews(Context context, String urlText, String urlImage)
    {
        if ((context == null) || (fetchTask != null))
            return;
        
        textUrl             = urlText;
        imageUrl            = urlImage;
        
        SharedPreferences pref    = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref != null)
        {
            long lastDate     = pref.getLong("news_lastdate", 0);
            // 24 * 60 * 60000 = 86,400,000 ms, which is one day. Math.abs also triggers a fetch
            // when the clock has moved back by more than a day.
            if ((lastDate == 0) || (Math.abs(System.currentTimeMillis() - lastDate) > (24 * 60 * 60000)))
            {
                // fetchTask is assigned before execute, so a call made while this one is pending
                // returns early.
                fetchTask   = new NewsFetchTask(context);
                fetchTask.execute();
            }
        }
    }
    
    /**
     * Results stay in instance fields during the background work and reach the shared static
     * buffers only in onPostExecute, on the main thread.
     */
    private static class NewsFetchTask extends AsyncTask<Void, Void, Boolean>
    {
        private byte[]  textBytes   = null;
        private byte[]  imageBytes  = null;
        
        private Context context     = null;
        
        public NewsFetchTask(Context context)
        {
            this.context     = context;
            // Clearing the shared buffers here hides the old news from hasNewNews and
            // buildNewsDialog until the new download completes.
            newsText         = null;
            newsImage        = null;
        }
        
        /**
         * Sends a GET and copies the body in bufferSize chunks until read returns 0 or -1. A
         * 1300-byte body with a 512-byte buffer is read as 512 + 512 + 276. Any failure is printed
         * and gives null.
         */
        public byte[] download(String url, int bufferSize)
        {
            byte[]        result          = null;
            
            try
            {
                URL                 download    = new URL(url);
                HttpURLConnection   urlc        = (HttpURLConnection)(download.openConnection());
                
                if (urlc != null)
                {
                    urlc.setRequestMethod("GET");
                    urlc.connect();
                    
                    InputStream     input       = urlc.getInputStream();
                    if (input != null)
                    {
                        ByteArrayOutputStream   output      = new ByteArrayOutputStream();
                        byte[]  data        = new byte[bufferSize];
                        int     num         = -1;
                        while ((num = input.read(data)) > 0)
                            output.write(data, 0, num);
                        output.flush();
                        result          = output.toByteArray();
                        output.close();
                        input.close();
                    }
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            
            return result;
        }
        
        @Override
        protected Boolean doInBackground(Void... parms)
        {
            if ((imageUrl != null) && (textUrl != null))
            {
                textBytes         = download(textUrl, 512);
                // The image is requested only when the text is longer than 4 bytes, so a short or
                // failed text download skips the second request.
                if ((textBytes != null) && (textBytes.length > 4))
                    imageBytes    = download(imageUrl, 512);
            }
            // Success requires both downloads to be non-empty.
            return (textBytes != null) && (imageBytes != null) && (textBytes.length > 0) && (imageBytes.length > 0);
        }
        
        @Override
        protected void onPreExecute()
        {
            newsText         = null;
            newsImage        = null;
        }

        @Override
        protected void onPostExecute(Boolean parm)
        {
            if (parm)
            {
                newsImage        = imageBytes;
                newsText         = textBytes;
            }
            // The instance references are cleared whether or not the data was published.
            imageBytes = null;
            textBytes  = null;
            if (context != null)
            {
                SharedPreferences pref    = PreferenceManager.getDefaultSharedPreferences(context);
                if (pref != null)
                {
                    SharedPreferences.Editor edit    = pref.edit();
                    if (edit != null)
                    {
                        // The fetch time is recorded even when the download failed, so a failed
                        // attempt also waits a full day before retrying.
                        edit.putLong("news_lastdate", System.currentTimeMillis());
                        edit.commit();
                    }
                }
            }
            // Clearing the task reference allows the next fetchNews call to start a new download.
            fetchTask        = null;
        }
    }
    
}
