/*
 * Holds one collage image: a bitmap from a file path, a content Uri or an app resource, plus a
 * BrushPath clip that can mask it. decodeSampled decodes with power-of-two subsampling, an
 * optional exact resize to maxSize on the longer side, and rotation from readExifRotation. The
 * loaders keep the source fields consistent, since resource loading clears path and path loading
 * resets resId to 0, which lets reload pick the right source. Replacing the bitmap recycles the
 * previous one first. saveTo and loadFrom persist the path, rotation flag, resource name and clip
 * in an XmlNode tree.
 */
package app.collage.assets;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.InputStream;

import app.brush.BrushPath;
import app.xml.XmlNode;
import ru.dalvalia.android.blendcollage.BlendCollageMaker;
import ru.dalvalia.android.blendcollage.gallery.GalleryImage;

public class ImageItem {
	/**
	 * Owned by this item and recycled whenever it is replaced, so an old reference must not be
	 * drawn after a reload.
	 */
	public Bitmap bitmap;
	/**
	 * Non-zero marks a resource-backed image, and reload prefers it over path.
	 */
	public int resId;
	public BrushPath clip;
	public boolean autoRotate;
	public int maxImageSize;
	public String path;

	public static Bitmap decodeSampled(ContentResolver resolver, String bitmapPath, Bitmap.Config config, int maxSize, boolean isUseSize, boolean isUseAutorotation) {
		Bitmap result = null;
		if ((null != bitmapPath)) try {
			if (bitmapPath.length() <= 0) return result;

			Uri uri = Uri.parse(bitmapPath);
			InputStream uriStream = null;
			String filePath = null;

			// With no resolver, everything is treated as a file path, and Uri.decode turns percent
			// escapes such as %20 back into characters.
			if (("file".equals(uri.getScheme())) || (null == resolver)) {
				filePath = Uri.decode(bitmapPath);
			} else
				// содержимое читается через ContentResolver
				uriStream = resolver.openInputStream(uri);

			if ((null != filePath) && (filePath.length() > 7) && (filePath.startsWith("file://")))
				filePath = filePath.substring(7);

			final Rect outPadding = new Rect();
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = config;

			// The bounds-only pass consumes the stream, which cannot be rewound. The stream is
			// closed here in either branch and reopened below for the real decode.
			if (maxSize > 0) {
				// сначала читаем только размеры изображения
				options.inJustDecodeBounds = true;
				if (uriStream != null) try {
					// поток не нулевой, значит используем загрузку файла через поток
					BitmapFactory.decodeStream(uriStream, outPadding, options);
				} finally {
					if (uriStream != null) uriStream.close();
				} else BitmapFactory.decodeFile(filePath, options);
				options.inJustDecodeBounds = false;

				// Вычислим коэффициент уменьшения
				float imageWidth = options.outWidth, imageHeight = options.outHeight;
				int scale = 1;
				// Picks a power-of-two inSampleSize, with scale one halving behind the test, so
				// the halved size fits in 90% of maxSize. Example, maxSize 640 (limit 576),
				// 4000x3000 image: 2000 fails, 1000 fails, then 500 and 375 pass with scale 4,
				// decoding about 1000x750.
				while (true) {
					imageWidth /= 2f;
					if (((imageWidth <= (maxSize / 10.0 * 9.0)) && (imageHeight / 2f <= (maxSize / 10.0 * 9.0)))) {
						// теперь известен коэффициент масштабирования (inSampleSize)
						options.inSampleSize = scale;
						break;
					}
					imageHeight /= 2f;
					scale *= 2;
				}
			} else if (uriStream != null) uriStream.close();

			Bitmap sampleImage = null;
			if (uriStream != null) {
				// поток открывается заново для полной загрузки
				final InputStream imgStream = resolver.openInputStream(uri);
				try {
					sampleImage = BitmapFactory.decodeStream(imgStream, outPadding, options);
				} finally {
					imgStream.close();
				}
			} else sampleImage = BitmapFactory.decodeFile(filePath, options);

			try {
				// Continuing the example, 1000x750 is wider than tall, so it becomes 640 by
				// round(640 * 0.75) = 480.
				if ((sampleImage != null) && (isUseSize)) {
					// уменьшим изображение до maxSize по большей стороне
					float tempWidth = sampleImage.getWidth();
					float tempHeight = sampleImage.getHeight();
					if (((tempWidth > maxSize) || (tempHeight > maxSize))) {
						if (tempWidth > tempHeight)
							result = Bitmap.createScaledBitmap(sampleImage, maxSize, Math.round(maxSize * (tempHeight / tempWidth)), true);
						else result = Bitmap.createScaledBitmap(sampleImage, Math.round(maxSize * (tempWidth / tempHeight)), maxSize, true);
					} else result = sampleImage;
				} else result = sampleImage;
			} catch (Throwable error) {
				// при ошибке масштабирования освободим исходное изображение
				if (sampleImage != null) sampleImage.recycle();
				// Rethrown so the outer catch logs it and returns null.
				throw error;
			}

			// The intermediate bitmap is freed only when a scaled copy replaced it. Without
			// scaling, result is the same object and must survive.
			if ((result != sampleImage) && (sampleImage != null)) sampleImage.recycle();

			// Rotation is read only when a file path is known, so content-stream images come back
			// unrotated. Only non-zero multiples of 90 are applied, and the unrotated bitmap is
			// recycled once the rotated copy exists.
			if (((result != null) && isUseAutorotation) && (filePath != null)) {
				final short rotate = readExifRotation(filePath);
				if ((0 != rotate) && (rotate % 90 == 0)) {
					final Matrix matrix = new Matrix();
					matrix.postRotate(rotate);
					final Bitmap rotated = Bitmap
							.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
					if (null != rotated) {
						result.recycle();
						result = rotated;
					}
				}
			}
		} catch (Throwable error) {
			Logger.logException(error);
			result = null;
		}

		return result;
	}

	public static short readExifRotation(String filePath) {
		short result = 0;
		try {
			if ((null != filePath) && (filePath.length() > 7) && (filePath.startsWith("file://")))
				filePath = filePath.substring(7);
			if ((null != filePath) && (filePath.length() > 10) && (filePath.startsWith("content://"))) {
				filePath = filePath.substring(10);
				int ind = filePath.indexOf("/");
				if (ind != -1) filePath = filePath.substring(ind);
			}
			if ((null != filePath) && (filePath.length() > 0)) {
				ExifInterface exif = new ExifInterface(filePath);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				int rotationAngle = 0;
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
				result = (short) rotationAngle;
			}
		} catch (Throwable error) {
			Logger.logException(error);
		}

		return result;
	}

	{
		// Runs for every new instance. bitmap is still null here, so recycleBitmap does nothing,
		// and new items auto-rotate and decode to at most 640 pixels.
		recycleBitmap();
		resId = 0;
		clip = new BrushPath();
		autoRotate = true;
		maxImageSize = 640;
	}

	public void recycleBitmap() {
		if (this.bitmap != null) {
			this.bitmap.recycle();
			this.bitmap = null;
		}
	}

	/**
	 * Res stores what findResourceName gives for resId, and loadFrom maps it back with
	 * findResourceId. A null root writes nothing.
	 */
	public void saveTo(XmlNode root) {
		if ((null != root)) {
			root.addChild("Path").text = path;
			root.addChild("AutoRotate").text = Boolean.toString(autoRotate);
			root.addChild("Res").text = ClipartResources.findResourceName(resId, ClipartResources.PRIMARY_CLIPART);
			clip.save(root.addChild("MaskExt"));
		}
	}

	/**
	 * With doImmediate true, the method returns unchanged unless both the current and the stored
	 * path are non-null and differ ignoring case. Otherwise AutoRotate is read first (missing
	 * means false) so it affects the decode below. Then the resource, the path and the clip points
	 * are loaded, and applyMask keeps the bitmap even if masking fails.
	 */
	public void loadFrom(XmlNode root, boolean doImmediate) {
		if ((null != root)) {
			XmlNode node;
			String curPath = path, newPath = curPath;
			node = root.getChild("Path");
			if ((null != node)) newPath = node.text;
			// при doImmediate загружаем только если путь изменился
			if (doImmediate && ((null == curPath) || (null == newPath) || curPath.equalsIgnoreCase(newPath)))
				return;
			node = root.getChild("AutoRotate");
			if ((null != node)) autoRotate = Boolean.parseBoolean(node.text);
			else autoRotate = false;

			// Clearing path forces loadFromPath below to decode even when the stored path equals
			// the current one.
			path = null;

			int resourceId = ClipartResources.findResourceId(root.getChild("Res").text, ClipartResources.PRIMARY_CLIPART);
			// The resource is loaded first. A Path node then has loadFromPath replace that bitmap
			// and reset resId to 0.
			loadResource(resourceId);

			node = root.getChild("Path");
			if ((null != node)) loadFromPath(node.text, true);
			node = root.getChild("Mask");
			if ((null != node)) clip.parsePoints(node.text, false, true);
			node = root.getChild("MaskExt");
			if ((null != node)) clip.load(node);

			applyMask(true);
		}
	}

	/**
	 * Decodes only when resourceId differs from resId, or when the bitmap is missing and the id is
	 * positive. Otherwise it returns false and keeps the current bitmap. true means a decode was
	 * attempted, and resId is updated even if the decode produced null.
	 */
	public boolean loadResource(int resourceId) {
		boolean result = false;
		try {
			if ((resourceId != resId) || ((bitmap == null) && (resourceId > 0))) {
				recycleBitmap();
				path = null;
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap = BitmapFactory.decodeResource(BlendCollageMaker.appContext.getResources(), resourceId, options);
				resId = resourceId;
				if (bitmap != null) {
					bitmap.getWidth();
					bitmap.getHeight();
				}
				result = true;
			}
		} catch (Throwable error) {
			Logger.logException(error);
		}

		return result;
	}

	/**
	 * A Uri whose last segment parses as an id is looked up in the media store by that id. Any
	 * other Uri is looked up by its string, and a parse failure leaves the id 0. Returns the path
	 * load result, or false when no path is found.
	 */
	public boolean loadFromUri(Activity activity, Uri uri, boolean isUseSize) {
		boolean result = false;
		if (activity != null && uri != null) {
			try {
				long idIntent = 0;
				try {
					idIntent = ContentUris.parseId(uri);
				} catch (Throwable ignored) {
					Logger.logException(ignored);
				}

				// при наличии id ищем изображение в медиатеке, иначе по строке Uri
				final GalleryImage image = (0 != idIntent) ? GalleryImage.fromMediaId(activity, idIntent) : GalleryImage.fromPath(activity, uri.toString());
				if (image != null && image.path != null) {
					String filePath = image.path;
					boolean isOK = loadFromPath(filePath, isUseSize);
					applyMask(isUseSize);
					result = isOK;
				}
			} catch (Throwable error) {
				Logger.logException(error);
				result = false;
			}
		}
		return result;
	}

	public boolean loadFromPath(String path, boolean immediately) {
		boolean result = false;
		if (path != null)
			try {
				if ((path.length() > 0) && (!path.equals(this.path) || this.bitmap == null)) {
					recycleBitmap();
					resId = 0;
					// загрузим изображение
					this.bitmap = decodeSampled(null, path, Bitmap.Config.ARGB_8888, maxImageSize, immediately, autoRotate);
					if ((this.bitmap == null) && immediately)
						this.bitmap = decodeSampled(null, path, Bitmap.Config.ARGB_4444, maxImageSize, immediately, autoRotate);
					if ((this.bitmap == null) && immediately)
						this.bitmap = decodeSampled(null, path, Bitmap.Config.ARGB_4444, maxImageSize / 2, immediately, autoRotate);

					if (bitmap != null) {
						this.path = path;
						if (this.path.startsWith("file://"))
							this.path = this.path.substring(7);
						result = true;
					}
				}
			} catch (Throwable error) {
				Logger.logException(error);
			}

		return result;
	}

	/**
	 * The bitmap is dropped first, so both loaders see it as missing and decode again. Returns
	 * true only if a bitmap exists after the clip is reapplied. A failed mask with isUseSize false
	 * also yields false.
	 */
	public boolean reload(boolean isUseSize) {
		recycleBitmap();
		int currentResId = resId;
		boolean loaded;
		if (currentResId != 0) {
			loaded = loadResource(currentResId);
		} else {
			String currentPath = path;
			loaded = currentPath != null ? loadFromPath(currentPath, isUseSize) : false;
		}
		applyMask(isUseSize);
		return loaded && bitmap != null;
	}

	/**
	 * An empty clip or missing bitmap does nothing. A null render keeps the original when
	 * keepOnFailure is true and recycles and clears it otherwise. An exception leaves the bitmap
	 * unchanged.
	 */
	public void applyMask(boolean keepOnFailure) {
		if (bitmap != null && !clip.isEmpty()) {
			try {
				Bitmap masked = clip.renderMask(bitmap);
				if (masked != null) {
					bitmap.recycle();
					bitmap = masked;
				} else if ((masked == null) && !keepOnFailure) {
					// маску применить не удалось - изображение не сохраняем
					bitmap.recycle();
					bitmap = null;
				}
			} catch (Throwable error) {
				Logger.logException(error);
			}
		}
	}
}
