package app.collage.assets;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class StoragePermission
{

    /**
     * onPrepare always runs first. If the permission is already granted, onResult(false) (not
     * denied, as the screens pass on a grant) is called at once. Otherwise either onRationale runs
     * or a request with code 1 goes out, and its answer arrives at the activity, not this callback.
     */
    public static void requestStoragePermission(AppCompatActivity context, PermissionCallback callback)
    {
    	if ((context == null) || (callback == null))
    		return;
    	
    	callback.onPrepare();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                callback.onRationale();
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
        else
        {
            callback.onResult(false);
        }

    }
    
    public interface PermissionCallback
    {
    	void onPrepare();
    	void onRationale();
    	void onResult(boolean result);
    	void onComplete();
    }
}
