/*
 * Lists writable, mounted storage volumes by calling StorageManager's getVolumeList and
 * getVolumeState, and each volume's getPath and isRemovable, through reflection. A volume becomes
 * a VolumeInfo in the result only after it passes the directory, writability and mount checks.
 */
package com.welrovex.jdxk.utils;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class StorageVolumes {

	public static ArrayList<VolumeInfo> listVolumes(Context context) {
		ArrayList<VolumeInfo> volumes = new ArrayList<VolumeInfo>();
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

		// Any reflection failure outside the state lookup ends the loop, and the volumes gathered
		// so far are still returned.
		try {
			Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
			getVolumeList.setAccessible(true);
			Object[] result = (Object[]) getVolumeList.invoke(sm);

			if (result != null) {
				for (int i = 0; i < result.length; ++i) {
					Object storageVolumeElement = result[i];
					Method getPath = storageVolumeElement.getClass().getMethod("getPath");
					VolumeInfo info = new VolumeInfo((String) getPath.invoke(storageVolumeElement));

					File storage = new File(info.path);
					// Volumes whose path is missing, is not a directory or is not writable are
					// skipped before any state lookup.
					if (!(storage.exists() && storage.isDirectory() && storage.canWrite())) {
						continue;
					}

					Method isRemovable = storageVolumeElement.getClass().getMethod("isRemovable");

					// A failed state lookup leaves state null, which isMounted treats as
					// unmounted, so that volume is skipped.
					try {
						Method getVolumeState = StorageManager.class.getMethod("getVolumeState", String.class);
						info.state = (String) getVolumeState.invoke(sm, info.path);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (!info.isMounted()) {
						continue;
					}

					info.removable = (Boolean) isRemovable.invoke(storageVolumeElement);
					volumes.add(info);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		volumes.trimToSize();
		return volumes;
	}

	public static class VolumeInfo {
		public String path;

		public boolean removable;

		public String state;

		public VolumeInfo(String path) {
			this.path = path;
		}

		/**
		 * Only the exact state Environment.MEDIA_MOUNTED counts; read-only media do not.
		 */
		public boolean isMounted() {
			return Environment.MEDIA_MOUNTED.equals(state);
		}

		@Override
		public String toString() {
			return "path=" + path + " state=" + state + " isRemoveable=" + removable;
		}
	};
}
