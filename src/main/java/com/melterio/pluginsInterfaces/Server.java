/*
 * Defines the contract for a server: read its public info, log in to get a Session, attach a
 * device, and hand out a FolderFetcher and folder-change listener. attach returns AttachParams
 * carrying a sharedSecret and devId, and login takes a sharedSecret argument. Factory builds a
 * Server from an address string.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;

public interface Server {

	PublicInfoParams getPublicInfo() throws EpicException;

	// Login
	Session login(final String username, final String sharedSecret) throws EpicException;

    class PublicInfoParams {
		public String serverName;
		/**
		 * Boxed Boolean, so it can hold null as well as true or false.
		 */
		public Boolean hasWebSSO;
	}

	// Attach
	AttachParams attach(final String username, final String password, final String deviceID,
                        final String deviceVendor, final String deviceType, final String registrationCode) throws EpicException;

	class AttachParams {
		// public error messages
        public final static String NETWORK_ERROR = "Network error occur";
        public final static String INVALID_USER_OR_PASSWORD = "Invalid username or password";
        public final static String NEW_INVALID_USER_OR_PASSWORD = "Invalid credentials";
        public final static String INVALID_DEVICE_TYPE = "Device of type is not allowed to connect";
        public final static String TOO_MANY_TRIES = "Too many failed login attempts. Login temporarily disabled";
		
		public String sharedSecret;
		public String devId;
    }

	// Create
	public interface Factory {
		/**
		 * Builds a Server for the given address string.
		 */
		Server createServer(String serverAddress);
	}

	FolderFetcher getFolderFetcher();

	void setFolderChangeListener(Session.FolderChangeListener listener);
}
