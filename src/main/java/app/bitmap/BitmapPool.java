/*
 * Creates ARGB_8888 bitmaps, remembers them and recycles them one at a time or all at once. Where
 * dalvik.system.VMRuntime and its external-allocation methods can be found by reflection, each new
 * bitmap's pixel bytes are reported as freed, and the same amount is reported as allocated again
 * on recycle, so the two calls balance for every tracked bitmap. The nested tracker looks those
 * methods up once for the whole class. When that lookup fails, every tracker call does nothing and
 * returns false.
 */
package app.bitmap;

import android.graphics.Bitmap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BitmapPool {

    /**
     * Shared by every pool, so the reflective lookup in its constructor runs a single time, when
     * the class loads.
     */
    private static final VmAllocTracker tracker = new VmAllocTracker();

    private Set<Bitmap> bitmaps = new HashSet<Bitmap>(); // Bitmap objects created here
    /**
     * Filled only while tracking is on. Membership here decides whether recycle must report the
     * bytes back.
     */
    private Set<Bitmap> externalBitmaps = new HashSet<Bitmap>(); // Bitmaps, which should be tracked manually to VM
    private final boolean tracking;

    public BitmapPool() {
        // The tracker constructor nulls all three of its members together on failure, so a
        // non-null allocation method stands for a complete lookup.
        tracking = (tracker != null) && (tracker.trackAllocMethod != null);
    }

    public Bitmap createBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // With 4 bytes per pixel, a 100 by 50 bitmap has 400 row bytes, so 20000 bytes are
        // reported here and again on recycle.
        if (tracking) {
            // Report the pixel memory as freed so it does not count against the VM external budget
            tracker.trackFree(bitmap.getRowBytes() * bitmap.getHeight());
            externalBitmaps.add(bitmap);
        }

        bitmaps.add(bitmap);
        return bitmap;
    }

    public void recycleAll() {
        // Copied first because recycle removes each bitmap from the set, and removing entries
        // while iterating the set itself would throw ConcurrentModificationException.
        List<Bitmap> tmp = new LinkedList<Bitmap>(bitmaps);
        for (Bitmap bmp : tmp) {
            this.recycle(bmp);
        }
    }

    /**
     * A bitmap not made by this pool is still recycled, but it has no entry in either set, so no
     * bytes are reported.
     */
    public void recycle(Bitmap bitmap) {
        bitmap.recycle();
        if (externalBitmaps.contains(bitmap)) {
            // Balance the trackFree call made on creation
            tracker.trackAllocation(bitmap.getRowBytes() * bitmap.getHeight());
            externalBitmaps.remove(bitmap);
        }

        bitmaps.remove(bitmap);
    }

    static class VmAllocTracker {

        private Object runtime = null;
        private Method trackAllocMethod = null;
        private Method trackFreeMethod = null;

        public VmAllocTracker() {
            boolean innitialized = true;
            try {
                Class<?> c = Class.forName("dalvik.system.VMRuntime");
                Method m = c.getMethod("getRuntime");
                this.runtime = m.invoke(null);
                this.trackAllocMethod = c.getMethod("trackExternalAllocation", long.class);
                this.trackFreeMethod = c.getMethod("trackExternalFree", long.class);
            } catch (ClassNotFoundException e) {
                innitialized = false;
            } catch (SecurityException e) {
                innitialized = false;
            } catch (NoSuchMethodException e) {
                innitialized = false;
            } catch (IllegalArgumentException e) {
                innitialized = false;
            } catch (IllegalAccessException e) {
                innitialized = false;
            } catch (InvocationTargetException e) {
                innitialized = false;
            }

            // Clearing everything after a partial lookup means runtime is non-null only when both
            // methods were found, and the track methods rely on that.
            if (!innitialized) {
                this.runtime = null;
                this.trackAllocMethod = null;
                this.trackFreeMethod = null;
            }
        }

        /**
         * Returns false when the lookup failed or the reflective call threw. A Boolean result is
         * passed through, and any other result, such as null from a void method, counts as
         * success.
         */
        public boolean trackAllocation(long size) {
            if (this.runtime == null) {
                return false;
            }

            boolean result = true;
            try {
                Object res = this.trackAllocMethod.invoke(this.runtime, size);
                if (res instanceof Boolean) {
                    result = (Boolean) res;
                }
            } catch (IllegalArgumentException e) {
                result = false;
            } catch (IllegalAccessException e) {
                result = false;
            } catch (InvocationTargetException e) {
                result = false;
            }

            return result;
        }

        /**
         * Same handling as trackAllocation, using the free method.
         */
        public boolean trackFree(long size) {
            if (this.runtime == null) {
                return false;
            }

            boolean result = true;
            try {
                Object res = this.trackFreeMethod.invoke(this.runtime, size);
                if (res instanceof Boolean) {
                    result = (Boolean) res;
                }
            } catch (IllegalArgumentException e) {
                result = false;
            } catch (IllegalAccessException e) {
                result = false;
            } catch (InvocationTargetException e) {
                result = false;
            }

            return result;
        }

    }

}
