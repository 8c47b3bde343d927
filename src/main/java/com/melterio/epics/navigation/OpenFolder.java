/*
 * Declares the folder-open request, with path, paging mode, home-folder flag, folder type,
 * passphrase, change listener and search query, and a response carrying folder info.
 * OpenFolderEpic uses Mode to pick paging and FolderType's label as the folder type text.
 */
package com.melterio.epics.navigation;

import com.melterio.basic.FolderInfo;
import com.melterio.epics.Epic;
import com.melterio.pluginsInterfaces.Session;

public interface OpenFolder extends Epic<OpenFolder.Request, OpenFolder.Response> {

	public static interface FolderChangeListener {
		public void onFolderChange();
	}
	
	public enum Mode {
		START, CONTINUE, REFRESH, ALL
	}
	
	public enum FolderType {

		PERSONAL("Personal"), BACKUP("Backup");

		private final String folderType;

		private FolderType(String type) {
			this.folderType = type;
		}

		/**
		 * Returns the label given at construction, e.g. PERSONAL yields "Personal".
		 */
		@Override
		public String toString() {
			return folderType;
		}
	}
	
    public static class Request {
    	public String pathToOpen;
		public Mode mode;
		public boolean getHomeFolder;
		public FolderType folderType;
		public String passphrase;
		public Session.FolderChangeListener folderChangeListener;
		public String searchQuery;
	}
	
	public static class Response {
		public FolderInfo folderInfo;
	}
}
