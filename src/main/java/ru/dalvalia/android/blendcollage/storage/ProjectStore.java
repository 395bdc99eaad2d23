/*
 * Keeps saved collage projects, each a ".blpr" file with a ".preview" image beside it, in two
 * sibling folders, Recent and Favorites, under a "Blend Collage" storage directory. getProjectsDir
 * resolves and creates the folder, first copying both folders once from a second storage location
 * when their contents differ. reloadProjects rebuilds recentPaths and favoritePaths from the
 * folder listings and merges at most four of them by modified time into projects. Save, copy, move
 * and remove work on the files and then edit those shared vectors in place or reload them.
 */
package ru.dalvalia.android.blendcollage.storage;

import android.content.Context;

import app.collage.assets.DataUtils;
import app.collage.assets.Logger;
import app.io.files.FileUtils;
import ru.dalvalia.android.blendcollage.layers.CollagePage;

import java.io.File;
import java.io.OutputStream;
import java.util.Vector;

import ru.dalvalia.android.blendcollage.free.R;

public class ProjectStore {
	
	/**
	 * An entry of the merged list: the project file path and which folder it came from.
	 */
	public class ProjectItem {
		public String path;
		public boolean favorite;
	}
	
	private Context context;
	
	public Vector<String> recentPaths;
	public Vector<String> favoritePaths;
	public Vector<ProjectItem> projects;

	public ProjectStore(Context context) {
		this.context = context;
		
		recentPaths = new Vector<String>();
		favoritePaths = new Vector<String>();
		projects = new Vector<ProjectStore.ProjectItem>();
	}
	
	/**
	 * Paths equal ignoring case match at once; otherwise both must be existing directories whose
	 * listings have the same length and equal names position by position, ignoring case. A null
	 * path makes new File throw, which is logged and gives false.
	 */
	private boolean sameContents(String path1, String path2) {
		try {
			if (path1 != null && path2 != null && path1.equalsIgnoreCase(path2)) {
				return true;
			}

			File dir1 = new File(path1);
			File dir2 = new File(path2);
			if (dir1.exists() && dir2.exists()
					&& dir1.isDirectory() && dir2.isDirectory()) {
				String[] children1 = dir1.list();
				String[] children2 = dir2.list();
				if (children1 != null && children2 != null 
						&& children1.length == children2.length) {
					for (int i = 0; i < children1.length; i++) {
						if (children1[i].equalsIgnoreCase(children2[i])) {
							continue;
						} else {
							return false;
						}
					}
					return true;
				}
			}
		} catch (Throwable e) {
			Logger.logException(e);
		}
		return false;
	}

	public String getProjectsDir(boolean isFavs) {
		String dirName = "Blend Collage"; 
				
		// path is the location projects are read from and written to; path2 is the other location,
		// used only as a migration source.
		String path = app.collage.assets.FileUtils.findStorageDir(dirName, true);

		String path2 = app.collage.assets.FileUtils.findStorageDir(dirName, false);
		
		// When both subfolders match, including when the two locations are the same path, no
		// migration is attempted.
		if (sameContents(path2 + File.separator + "Favorites", path + File.separator + "Favorites") &&
			sameContents(path2 + File.separator + "Recent", path + File.separator + "Recent")) {
			
			path2 = null;
		}
		
		// copy projects from the other storage location once; config.dat marks it as done
		if (path2 != null) {
			try {
				String[] contents = new String[] {"Recent", "Favorites"};
				
				File dir = new File(path);
				File dir2 = new File(path2);
				File configFile = new File(path, "config.dat");
				
				// config.dat in the target location marks the copy as done, so it runs at most
				// once per target.
				if (dir2.isDirectory() && dir2.exists() && !configFile.exists()) {
					
					for (String src : contents) {
						FileUtils.copyFile(new File(dir2, src), new File(dir, src));
					}

					OutputStream os = FileUtils.openOutputStream(configFile, context.getContentResolver());
					
					if (os != null) {
						try {
							os.write("2.4".getBytes());
							
						} finally {
							os.close();
						}
					}
				}
			} catch (Throwable e) {
				Logger.logException(e);
			}
		}
		
		try {
			String projDir = 
					(isFavs ? 
					path + File.separator + "Favorites" : 
					path + File.separator + "Recent");
			
			File file = new File(projDir);
			// mkdir creates only the last level; if the parent is missing the folder still does
			// not exist and null is returned.
			if (!file.exists()) {
				file.mkdir();
			}
			
			if (file.exists()) {
				return file.getAbsolutePath();
			}
		} catch (Throwable e) {
			Logger.logException(e);
		}
		return null;
	}

	public void reloadProjects() {
		String recentDir = getProjectsDir(false);
		FileUtils.FileListing recentListing = FileUtils.listFilesByDate(recentDir);

		String favoritesDir = getProjectsDir(true);
		FileUtils.FileListing favoriteListing = FileUtils.listFilesByDate(favoritesDir);
		
		Vector<Long> recentTimes = new Vector<Long>();
		Vector<Long> favoriteTimes = new Vector<Long>();

		recentPaths.clear();
		favoritePaths.clear();
		
		if (recentListing != null) {
			for (int i = 0; i < recentListing.paths.length; i++) {
				if (recentListing.paths[i] != null && recentListing.paths[i].endsWith(".blpr")) {
					recentPaths.add(recentListing.paths[i]);
					recentTimes.add(recentListing.modifiedTimes[i]);
					
					// The Recent list stops after its 24th project file; Favorites has no limit.
					if (recentPaths.size() > 23) {
						break;
					}
				}
			}
		}
		if (favoriteListing != null) {
			for (int i = 0; i < favoriteListing.paths.length; i++) {
				if (favoriteListing.paths[i] != null && favoriteListing.paths[i].endsWith(".blpr")) {
					favoritePaths.add(favoriteListing.paths[i]);
					favoriteTimes.add(favoriteListing.modifiedTimes[i]);
				}
			}
		}
		
		projects.clear();

		// Times start at 1 so the loop runs at least once; a time of 0 means that list is used up.
		long recentTime = 1, favoriteTime = 1;
		int r = 0, f = 0;
		
		// merge the newest recent and favorite projects into a short list
		try {
			while (projects.size() < 4 && 
					(recentTime != 0 || favoriteTime != 0)) {
				recentTime = r < recentTimes.size() ? recentTimes.elementAt(r) : 0;
				favoriteTime = f < favoriteTimes.size() ? favoriteTimes.elementAt(f) : 0;

				// The later head wins and ties go to Favorites. Recent times 50, 30 and favorite
				// time 40 give recent 50, favorite 40, recent 30, then both are 0 and the loop
				// ends.
				if (recentTime > favoriteTime && recentTime != 0) {
					ProjectItem item = new ProjectItem();
					item.favorite = false;
					item.path = recentPaths.elementAt(r);
					
					projects.add(item);
					
					r++;
					
				} else if (favoriteTime != 0) {
					ProjectItem item = new ProjectItem();
					item.favorite = true;
					item.path = favoritePaths.elementAt(f);
					
					projects.add(item);
					
					f++;
				}
			}
		} catch (Throwable e) {
			Logger.logException(e);
		}
	}
	
	public boolean copyProject(String path, boolean isFavorite) {
		boolean rc = false;
		if (path != null) {
			String parentPath = FileUtils.getParentPath(path);
			// The copy gets a fresh timestamp name in the same folder as the source.
			String newPath = parentPath + File.separator + DataUtils.timestamp(true, true) + ".blpr";
			String newPreviewPath = newPath + ".preview";
			
			if (parentPath != null) {
				// The preview is copied only if the project file copied, and both must succeed for
				// true; the lists are reloaded either way.
				rc = app.collage.assets.FileUtils.copyFile(path, newPath, false) &&
						app.collage.assets.FileUtils.copyFile(path + ".preview", newPreviewPath, false);

				reloadProjects();
			}
		}
		return rc;
	}
	
	public boolean removeProject(CollagePage page, String path, boolean isFavorite) {
		if (path != null) {
			int idx = -1;
			// Only a path found in the chosen list is deleted; the preview is removed only after
			// the project file is.
			Vector<String> list = isFavorite ? favoritePaths : recentPaths;
			int size = list.size();
			for (int i = 0; i < size; i++) {
				if (path.equals(list.elementAt(i))) {
					idx = i;
					break;
				}
			}
			if (idx != -1) {
				if (FileUtils.deleteFile(null, path)) {
					FileUtils.deleteFile(null, path + ".preview");
					
					// With a page, that page is detached from its file and marked modified and the
					// list is left as is; without one, the entry is removed from the list.
					if (page != null) {
						page.favorite = false;
						page.fileName = null;
						page.modified = true;
						
					} else {
						list.remove(idx);
					}
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean moveProject(String path, boolean isFavorite) {
		if (path != null) {
			try {
				String parentPath = FileUtils.getParentPath(path);
				if (parentPath != null) {
					
					String newPath;
					// isFavorite names the folder the project is in now, so it moves to the
					// sibling folder: Favorites to Recent and Recent to Favorites.
					if (isFavorite) {
						newPath = 
								FileUtils.getParentPath(parentPath) + File.separator + "Recent" + File.separator +
								FileUtils.getFileName(path);
						
					} else {
						newPath = 
								FileUtils.getParentPath(parentPath) + File.separator + "Favorites" + File.separator +
								FileUtils.getFileName(path);
					}

					if (newPath != null) {
						File file1 = new File(path);
						File file2 = new File(newPath);
						boolean rc = file1.renameTo(file2);
						
						if (rc) {
							File filePtv1 = new File(path + ".preview");
							File filePtv2 = new File(newPath + ".preview");

							// The result is true only when both the project file and its preview
							// were renamed; the lists are reloaded whatever the outcome.
							rc = filePtv1.renameTo(filePtv2);
						}
						
						reloadProjects();
						return rc;
					}
				}
			} catch (Throwable e) {
				Logger.logException(e);
			}
		}
		return false;
	}
	
	public boolean saveProject(CollagePage page, String path, boolean isFavorite) {
		boolean rc = false;
		if (page != null) {
			String name;
			
			// Square thumbnail edge, used for both width and height of the preview image.
			int thumb = context.getResources().getDimensionPixelSize(R.dimen.project_preview_size);
			
			// Both folders are resolved, and created if needed, before any branch is chosen.
			String recentDir = getProjectsDir(false);
			String favoritesDir = getProjectsDir(true);

			if (path == null && !isFavorite && recentDir != null) {
				name = recentDir + File.separator + DataUtils.timestamp(true, true) + ".blpr";
				String thumbName = name + ".preview";
				
				rc = page.saveProject(null, name, context.getContentResolver());
				if (rc) {
					page.fileName = name;
					page.favorite = false;
					
					recentPaths.insertElementAt(name, 0);
					
					// Keeps Recent at 23 entries and deletes the dropped entry's project file and
					// its preview from disk.
					if (recentPaths.size() > 23) {
						FileUtils.deleteFile(null, recentPaths.elementAt(recentPaths.size() - 1));
						FileUtils.deleteFile(null, recentPaths.elementAt(recentPaths.size() - 1) + ".preview");
						recentPaths.remove(recentPaths.size() - 1);
					}
					
					// The preview is written only after the project saved; its own result does not
					// affect rc.
					page.saveImage(null, thumbName, thumb, thumb, true, context.getContentResolver());
				}
				
			} else if (path == null && isFavorite && favoritesDir != null) {
				name = favoritesDir + File.separator + DataUtils.timestamp(true, true) + ".blpr";
				String thumbName = name + ".preview";
				
				rc = page.saveProject(null, name, context.getContentResolver());
				if (rc) {
					page.fileName = name;
					page.favorite = true;
					
					favoritePaths.insertElementAt(name, 0);
					
					page.saveImage(null, thumbName, thumb, thumb, true, context.getContentResolver());
				}
				
			} else if (path != null && !isFavorite) {
				// An existing project is written under the same file name into the sibling Recent
				// folder, found through the grandparent of path.
				name = FileUtils.getParentPath(FileUtils.getParentPath(path)) + 
						File.separator + "Recent" + File.separator + FileUtils.getFileName(path);
				String thumbName = name + ".preview";
				
				rc = page.saveProject(null, name, context.getContentResolver());
				if (rc) {
					page.fileName = name;
					page.favorite = false;

					recentPaths.insertElementAt(name, 0);

					page.saveImage(null, thumbName, thumb, thumb, true, context.getContentResolver());
				}
				
			} else if (path != null && isFavorite) {
				name = FileUtils.getParentPath(FileUtils.getParentPath(path)) + 
						File.separator + "Favorites" + File.separator + FileUtils.getFileName(path);
				String thumbName = name + ".preview";
				
				rc = page.saveProject(null, name, context.getContentResolver());
				if (rc) {
					page.fileName = name;
					page.favorite = true;
					
					favoritePaths.insertElementAt(name, 0);
					
					page.saveImage(null, thumbName, thumb, thumb, true, context.getContentResolver());
				}
			}
		}

		// The page is marked unmodified only when the project file was written.
		if (rc && page != null) {
			page.modified = false;
		}
		return rc;
	}
}
