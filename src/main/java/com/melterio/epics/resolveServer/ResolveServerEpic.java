package com.melterio.epics.resolveServer;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.ServerCertificateAndHostVerifier;
import com.melterio.pluginsInterfaces.UILoginActionsHandler;
import com.melterio.pluginsInterfaces.UserParamsStorage;

/**
 * Resolves the server at the requested address, asking the user about an SSL error if one occurs.
 * The server is registered only after its public info is read.
 */
public class ResolveServerEpic implements ResolveServer {

	@Override
	public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {

		// This stays null when the factory returns no server or the user declines the certificate,
		// so callers must handle a null response.
		Response theResponse = null;

		// check if we have connection
		Connectivity theConnectivity = theMapper.getValueForKey(Connectivity.class);
		// Fails with NO_CONNECTIVITY before any server is created.
		if (!theConnectivity.haveInternetConnectivity()) {

			throw new EpicException(EpicException.EpicErrorCode.NO_CONNECTIVITY);
		}

		Server.Factory theServerFactory = theMapper.getValueForKey(Server.Factory.class);
		Server theServer = theServerFactory.createServer(theRequest.serverAddress);

		if (null != theServer) {
			Server.PublicInfoParams publicInfo = null;
			try {
				publicInfo = theServer.getPublicInfo();

			} catch (EpicException e) {

				publicInfo = handleInvalidCertificateOrRethrowException(e, theMapper, theServer);
				if (publicInfo == null) {
					// there was an error and the user canceled
					return theResponse;
				}
			}

			// The server and its address are saved only after public info was read. A failed or
			// declined attempt leaves the mapper's Server entry and the stored address untouched.
			theResponse = new Response();
			theResponse.serverName = publicInfo.serverName;
			theResponse.hasWebSSO = publicInfo.hasWebSSO;

			// now that we have a server, add it to the mapper
			theMapper.addValueForKey(Server.class, theServer);
			UserParamsStorage storage = theMapper.getValueForKey(UserParamsStorage.class); // we have a server, save its address to user params storage
			storage.storeServerAddress(theRequest.serverAddress);
		}
		return theResponse;
	}

	/**
	 * Rethrows any error other than SSL_ERROR, and any SSL_ERROR without data. Otherwise the error
	 * data is the thumbprint that is allowed and stored if the user chooses to continue.
	 */
	private Server.PublicInfoParams handleInvalidCertificateOrRethrowException(
			EpicException e, Mapper theMapper, Server server) throws EpicException {

		if (!EpicException.EpicErrorCode.SSL_ERROR.equals(e.getErrorCode()) ||
				(null == e.getErrorData())) {
			// there was some error other than invalid certificate
			throw e;
		}

		UILoginActionsHandler loginActionsHandler = theMapper.getValueForKey(UILoginActionsHandler.class);
		boolean shouldContinue = loginActionsHandler
				.handleSslError();

		Server.PublicInfoParams publicInfo = null;
		if (shouldContinue) {

			ServerCertificateAndHostVerifier verifier = theMapper
					.getValueForKey(ServerCertificateAndHostVerifier.class);
			verifier.setAllowedCertificateThumbprint(e.getErrorData());

			// save the allowed thumbprint to user params storage
			UserParamsStorage storage = theMapper.getValueForKey(UserParamsStorage.class);
			storage.storeAllowedThumbprint(e.getErrorData());

			// Retries once with the thumbprint allowed. A second failure propagates to the caller.
			publicInfo = server.getPublicInfo();
		}
		// null if the user decided not to continue with the invalid certificate
		return publicInfo;
	}
}
