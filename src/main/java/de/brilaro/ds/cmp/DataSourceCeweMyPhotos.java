/*
 * Exposes a remote photo account as a small directory tree: a fixed root, two fixed directories
 * for photos and photo events, and the photos inside each event. A password login or a stored
 * session creates the `api` client and returns an auth token that holds the client settings.
 * `ensureSession` later uses that token to log in again whenever no session is held. The `api` and
 * `token` fields are the shared state: each read and logout calls `ensureSession` first, and
 * `download` does so only for photo ids. `execute` hands every accepted call the same transaction
 * object.
 */
package de.brilaro.ds.cmp;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.CWVersion;
import de.brilaro.cewe.cmp2.Client;
import de.brilaro.cewe.cmp2.account.session.CMPLoginWithPassword;
import de.brilaro.cewe.cmp2.account.session.CMPLoginWithToken;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.compat.CompatSession;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.exceptions.SessionRestrictedException;
import de.brilaro.cewe.cmp2.photoAlbums.CMPAlbum;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.PhotosEndpoint;
import de.brilaro.cewe.cmp2.system.redirect.CMPUrl;
import de.brilaro.cewe.cmp2.system.redirect.RedirectEndpoint;
import de.brilaro.core.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import std.Err;
import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSApiDataValidation;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSBlobLocator;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class DataSourceCeweMyPhotos implements DataSource {

	/**
	 * Key names used both in the caller's extraData map and in the returned auth token, so client
	 * settings given at login can be read back from the token by `ensureSession`.
	 */
	public static final String  AUTH_API_KEY = "AUTH_API_KEY";
	public static final String  AUTH_LOCALIZED_CLIENT_NAME = "AUTH_LOCALIZED_CLIENT_NAME";
	public static final String  AUTH_VERSION = "AUTH_VERSION";
	public static final String  AUTH_DEVICE_NAME = "AUTH_DEVICE_NAME";
	public static final String  AUTH_TRADING_PARTNER_ID = "AUTH_TRADING_PARTNER_ID";
	public static final String  AUTH_TOKEN = "AUTH_TOKEN";
	/**
	 * Namespace of every Id this data source creates; `ROOT_ID` is the empty id within it.
	 */
	public static final String  ID = "cwcloud";
	public static final Id      ROOT_ID = Id.createEmpty(ID);
	// a few fake defaults which provide a consistent dataset
	public static final Id      PHOTO_ID = Id.create(ID, "Photo");
	/**
	 * Ids that start with `EVENT_ID` but differ from it name one event, whose server id is taken
	 * from the last segment.
	 */
	public static final Id      EVENT_ID = Id.create(ID, "PhotoEvent");

	/**
	 * Set by `updateAuthentication`, cleared by `logout`, and read by `ensureSession` to rebuild
	 * the client and log in when no session is held.
	 */
	private DSAuthenticationToken.AuthDataToken token = null;
	/**
	 * Null until a login or `setAPIIfNull`; each password or token login replaces it with a new
	 * instance.
	 */
	API api = null;

	@Override
	public String getId() {
		return ID;
	}

	public Capabilities getCapabilities() {
		return capabilities;
	}

	/**
	 * Declares only the None and Default isolation levels, which are the two that `execute`
	 * accepts.
	 */
	private final Capabilities                          capabilities = Capabilities.CapabilitiesBuilder.declare()
			.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
			.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
			.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None))
			.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default))
			.addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationToken.class))
			.addAbstraction(Capabilities.Cap.guaranteed(DSApiDataValidation.class))
			.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
			.addAbstraction(Capabilities.Cap.guaranteed(DSImageThumbnails.class))
			.addAbstraction(Capabilities.Cap.guaranteed(DSLogout.class))
			.addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class))
			.addAbstraction(Capabilities.Cap.guaranteed(DSBlobLocator.class))
			.addProjection(Capabilities.Cap.guaranteed(DTId.class))
			.addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
			.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
			.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
			.addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
			.create();
	/**
	 * One instance built with this data source and handed to every `execute` callback, so all
	 * callbacks go through the same `api` and `token`.
	 */
	private final DataSourceCeweMyPhotosTransaction     transaction = new DataSourceCeweMyPhotosTransaction(this);

	/**
	 * creates a fake DTO for the given id only for the consistent presentation of the directory structure
	 * @param id the id of the fake dto
	 * @return the DTO containing a DTId, DTRevision, DTLastMod, DTEntryType & DTParentId
	 */
	static DTO createFakeDTOForFixedId(Id id) {
		// The fixed revision "0" and last-modified value 1 give the fake directories the same
		// revision and date in every listing.
		DTOBuilder builder = DTOBuilder.define(ID);
		builder.put(DTId.class, new DTId(id))
				.put(DTRevision.class, new DTRevision("0"))
				.put(DTLastMod.class, new DTLastMod(1L))
				.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));

		// The root has no parent, so only `PHOTO_ID` and `EVENT_ID` get `ROOT_ID` as their parent
		// id.
		if (!id.equals(ROOT_ID)) {
			builder.put(DTParentId.class, new DTParentId(ROOT_ID));
		}
		return builder.create();
	}

	/**
	 * a list of DTO's which provide a consistent directory and file structure on top level
	 * @return the fake DTOs for the photo and the photo event directory
	 */
	private static List<DTO> createFakeRootListing() {
		List<DTO> list = new ArrayList<>(2);
		list.add(createFakeDTOForFixedId(PHOTO_ID));
		list.add(createFakeDTOForFixedId(EVENT_ID));
		return list;
	}

	public API getApi() {
		return api;
	}

	/**
	 * Keeps an existing client, so a later call cannot replace one made by a login; passing null
	 * while the field is null changes nothing.
	 */
	public void setAPIIfNull(API api) {
		if (this.api == null) {
			this.api = api;
		}
	}

	@Override
	public <T> Result<T, DSErr> execute(DataSource.IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
		// Any other level is rejected before `fn` runs, matching the isolation levels declared in
		// `capabilities`.
		if (isolationLevel != DataSource.IsolationLevel.None && isolationLevel != DataSource.IsolationLevel.Default) {
			return Result.err(DSErr.invalidIsolationLevel(isolationLevel));
		}
		return fn.apply(transaction);
	}

	/**
	 * Checks run in order (user, password, extraData, client settings), and each check returns its
	 * own error before any network call is made.
	 */
	protected Result<DSAuthenticationToken.AuthDataToken, DSErr> updateRootAuthentication(String user, String pwd, Map<String, String> extraData) {
		if (user == null || user.length() == 0) {
			return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "Username empty."));
		}

		if (pwd == null || pwd.length() == 0) {
			return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "Password empty."));
		}

		if (extraData == null) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "Extra data needed."));
		}

		Result<Client, DSErr> result = createClient(extraData);
		if (result.hasErr()) {
			return Result.err(result.getErr());
		}

		Client client = result.get();

		// The field is replaced before the login, so if the login fails the new client stays in
		// place without a session.
		this.api = new API(client.getApiAccessKey(), client.getVersion().toString());
		api.setClient(client);

		//noinspection ConstantConditions
		Result<CMPSession, DSErr> sessionResult = api.account.session.post(new CMPLoginWithPassword(user, client.getDeviceName(), pwd, true)).let(this::updateSession);
		if (sessionResult.hasErr()) {
			return Result.castErr(sessionResult);
		}

		DSAuthenticationToken.AuthDataTokenBuilder tb = new DSAuthenticationToken.AuthDataTokenBuilder();
		// The refresh token is what `ensureSession` later logs in with, so a session without one
		// yields NoData instead of a token that could not be used.
		if (this.api.getSession() == null || this.api.getSession().getRefreshToken() == null) {
			return Result.err(new DSErr(DSErr.DSErrType.NoData));
		}
		// Stored as user, a pipe, then the refresh token id, for example "u1|r42"; `ensureSession`
		// splits it back into its two parts.
		tb.put(AUTH_TOKEN, user + '|' + this.api.getSession().getRefreshToken().getId());
		// The client settings are copied into the token, so a later token login can rebuild the
		// `Client` without the extraData map.
		tb.put(AUTH_API_KEY, extraData.get(AUTH_API_KEY));
		tb.put(AUTH_LOCALIZED_CLIENT_NAME, extraData.get(AUTH_LOCALIZED_CLIENT_NAME));
		tb.put(AUTH_DEVICE_NAME, extraData.get(AUTH_DEVICE_NAME));
		tb.put(AUTH_VERSION, extraData.get(AUTH_VERSION));
		tb.put(AUTH_TRADING_PARTNER_ID, extraData.get(AUTH_TRADING_PARTNER_ID));
		return Result.ok(tb.create());

	}

	/**
	 * An absent key becomes null, and `checkClientData` rejects it. The version and trading
	 * partner id are parsed again here because the check discards its parsed values. For example,
	 * "12" becomes 12, while "12a" ends in a ProtocolError.
	 */
	static Result<Client, DSErr> createClient(Map<String, String> extraData) {
		String apiAccessKey = extraData.containsKey(AUTH_API_KEY) ? extraData.get(AUTH_API_KEY) : null;
		String localizedClientName = extraData.containsKey(AUTH_LOCALIZED_CLIENT_NAME) ? extraData.get(AUTH_LOCALIZED_CLIENT_NAME) : null;
		String version = extraData.containsKey(AUTH_VERSION) ? extraData.get(AUTH_VERSION) : null;
		String deviceName = extraData.containsKey(AUTH_DEVICE_NAME) ? extraData.get(AUTH_DEVICE_NAME) : null;
		String tradingPartnerId = extraData.containsKey(AUTH_TRADING_PARTNER_ID) ? extraData.get(AUTH_TRADING_PARTNER_ID) : null;
		Result<None, DSErr> result = checkClientData(apiAccessKey, localizedClientName, version, deviceName, tradingPartnerId);
		if (result.isOk()) {
			CWVersion cwversion;
			try {
				cwversion = CWVersion.parse(version);
			} catch (IllegalArgumentException e) {
				return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
			}
			int tradingId;
			try {
				tradingId = Integer.valueOf(tradingPartnerId);
			} catch (NumberFormatException e) {
				return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
			}
			return Result.ok(new Client(apiAccessKey, localizedClientName, cwversion, deviceName, tradingId));
		}
		return Result.err(result.getErr());
	}

	/**
	 * The token is stored even when re-authentication fails. If `api` already holds a session,
	 * `ensureSession` returns that session, so the new token is only used once no session is held.
	 */
	protected Result<DSAuthenticationToken.AuthDataToken, DSErr> updateAuthentication(DSAuthenticationToken.AuthDataToken tokenData, boolean reauthenticate) {
		this.token = tokenData;
		if (reauthenticate) {
			Result<CMPSession, DSErr> sessionResult = ensureSession();
			if (!sessionResult.isOk()) {
				return Result.err(sessionResult.getErr());
			}
		}
		return Result.ok(this.token);
	}

	/**
	 * The first empty or missing value returns an error naming its key. Then the version must
	 * parse as a `CWVersion` and the trading partner id as an int; `Result.none()` means every
	 * check passed.
	 */
	private static Result<None, DSErr> checkClientData(String apiAccessKey, String localizedClientName, String version, String deviceName, String tradingPartnerId) {
		if (apiAccessKey == null || apiAccessKey.length() == 0) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "AUTH_API_KEY needed."));
		}
		if (localizedClientName == null || localizedClientName.length() == 0) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "AUTH_LOCALIZED_CLIENT_NAME needed."));
		}
		if (version == null || version.length() == 0) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "AUTH_VERSION needed."));
		}
		if (deviceName == null || deviceName.length() == 0) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "AUTH_DEVICE_NAME needed."));
		}
		if (tradingPartnerId == null || tradingPartnerId.length() == 0) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "AUTH_TRADING_PARTNER_ID needed."));
		}
		try {
			CWVersion.parse(version);
		} catch (IllegalArgumentException e) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
		}
		try {
			Integer.valueOf(tradingPartnerId);
		} catch (NumberFormatException e) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
		}
		return Result.none();
	}

	/**
	 * Ensures that a session exists and wraps the current API into a compat session.
	 *
	 * @return the compat session or the error of establishing the session
	 */
	public Result<ISession, DSErr> getSession() {
		Result<CMPSession, DSErr> result = ensureSession();
		if (result.hasErr()) {
			return Result.err(result.getErr());
		}
		// The wrapper is built on the current `api` field, which `ensureSession` has just made
		// sure holds a session.
		return Result.ok(new CompatSession(api));
	}

	/**
	 * prevents code duplications for the 'updateSession' callback
	 * maps additionally the restricted session to a specific Err provocable by the datamodel
	 */
	private Result<CMPSession, DSErr> updateSession(Result<CMPSession, Err> r) {
		// `CompatSession::mapErr` turns a library `Err` into a `DSErr`. For a restricted session,
		// a further request asks for the storage redirect URL; if that request fails, the
		// exception is built with a null URL.
		Result<CMPSession, DSErr> result = r
				.let(CompatSession::mapErr)
				.failIf(s -> s.getSession().isRestricted(), () -> {
					Result<CMPUrl, Err> restrictedUrl = this.api.system.redirect.get(RedirectEndpoint.RedirectType.Storage);
					if (restrictedUrl.isOk()) {
						return new DSErr(DSErr.DSErrType.AccountExpired, new SessionRestrictedException(restrictedUrl.get().getUrl()));
					} else {
						return new DSErr(DSErr.DSErrType.AccountExpired, new SessionRestrictedException((String) null));
					}
				});

		// Only a successful session is stored on the client; on error the client keeps whatever
		// session it had before.
		return result.onOk(api::setSession);
	}

	public Result<CMPSession, DSErr> ensureSession() {
		// A session already held is returned without a server call, so the token is read only when
		// no session exists.
		if (api != null && api.getSession() != null) {
			return Result.ok(api.getSession());
		}
		if (token == null) {
			return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "AuthTokenData is null."));
		}
		// Each missing entry reads as null and is rejected by `checkClientData` below.
		String accessKey = token.getValue(AUTH_API_KEY, null);
		String localizedClientName = token.getValue(AUTH_LOCALIZED_CLIENT_NAME, null);
		String version = token.getValue(AUTH_VERSION, null);
		String deviceName = token.getValue(AUTH_DEVICE_NAME, null);
		String tradingPartnerId = token.getValue(AUTH_TRADING_PARTNER_ID, null);
		Result<None, DSErr> result = checkClientData(accessKey, localizedClientName, version, deviceName, tradingPartnerId);
		if (result.hasErr()) {
			return Result.castErr(result);
		}
		CWVersion cwversion;
		try {
			cwversion = CWVersion.parse(version);
		} catch (IllegalArgumentException e) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
		}
		int tradingId;
		try {
			tradingId = Integer.valueOf(tradingPartnerId);
		} catch (NumberFormatException e) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
		}
		Client client = new Client(accessKey, localizedClientName, cwversion, deviceName, tradingId);

		// the stored token has the form "username|refreshTokenId"
		String authToken = token.getValue(AUTH_TOKEN, null);
		if (authToken == null) {
			return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "AuthToken is null."));
		}
		// `split` takes a regex in which a bare "|" is an empty alternation that would split
		// between every character. Quoting makes it split only at the literal pipe, so "u1|r42"
		// gives "u1" and "r42".
		String[] split = authToken.split(Pattern.quote("|"));
		String username = split[0];
		String refreshToken = split[1];
		// Each token login builds a new client and replaces the field before the request is sent.
		this.api = new API(client.getApiAccessKey(), client.getVersion().toString());
		api.setClient(client);
		return api.account.session.post(
				new CMPLoginWithToken(username, client.getDeviceName(), refreshToken)
		).let(this::updateSession);

	}

	public Result<None, DSErr> logout() {
		// With no session and no token this fails with AuthenticationDenied and leaves the state
		// unchanged.
		Result<CMPSession, DSErr> result = ensureSession();
		if (result.isOk()) {
			//noinspection ConstantConditions
			api.account.session.delete();
			// After the session delete call, both fields are cleared, so later reads fail until
			// new token data or a new login is supplied.
			api = null;
			token = null;
			return Result.none();
		}
		return Result.err(result.getErr());
	}

	/**
	 * Routes on the parent id: an event id lists that event's photos, while the root and
	 * `EVENT_ID` both list all events. Any other id, `PHOTO_ID` included, gives an empty iterator.
	 */
	public Result<Iterator<DTO>, DSErr> getEntriesForParentId(final Id id, List<Class<? extends Field>> projection) {
		Result<CMPSession, DSErr> result = ensureSession();
		if (result.isOk()) {
			// the photos of a single photo event
			if (id.startsWith(EVENT_ID) && !id.equals(EVENT_ID)) {
				return new CMPBaseIterator<CMPPhoto>(() -> api.photoEvents.allPhotos(id.getLastSegment()).get().let(CompatSession::mapErr)) {
					@Override
					protected Result<DTO, DSErr> asDTO(CMPPhoto photo) {
						// Each photo's DTO gets the event id it was listed under as its parent.
						return photo.asDTO(id);
					}
				}.revalidate();
			} else if (id.equals(ROOT_ID) || id.equals(EVENT_ID)) {
				return new CMPBaseIterator<CMPAlbum>(() -> api.photoEvents.get().let(CompatSession::mapErr)) {
					@Override
					protected Result<DTO, DSErr> asDTO(CMPAlbum album) {
						return album.asDTO();
					}
				}.revalidate();
			} else {
				// The empty iterator is wrapped directly instead of going through `revalidate`,
				// since there is nothing to fetch.
				return Result.ok(new CMPBaseIterator<CMPAlbum>(() -> Result.ok(new ArrayList<>())) {
					@Override
					protected Result<DTO, DSErr> asDTO(CMPAlbum album) {
						return album.asDTO();
					}
				});
			}
		}
		return Result.err(result.getErr());
	}

	public Result<Iterator<DTO>, DSErr> getEntryForId(Id id, List<Class<? extends Field>> projection) {
		// A session is required even for the fixed entries, which need no server call.
		Result<CMPSession, DSErr> result = ensureSession();
		if (result.hasErr()) {
			return Result.err(result.getErr());
		}

		// The exact fixed ids are checked before the prefix checks, so the two fake directories
		// are answered locally.
		if (id.equals(PHOTO_ID) || id.equals(EVENT_ID)) {
			List<DTO> fake = new ArrayList<>(1);
			fake.add(createFakeDTOForFixedId(id));
			return Result.ok(new DSStatic00PublicDeclarations.ListIterator<>(fake));
		} else {
			if (id.startsWith(PHOTO_ID)) {
				// The single fetched photo is wrapped in a one-element list, so the same
				// list-based iterator can serve a lookup by id.
				return new CMPBaseIterator<CMPPhoto>(() -> api.photos.get(id.getLastSegment()).map(Collections::singletonList).let(CompatSession::mapErr)) {
					@Override
					protected Result<DTO, DSErr> asDTO(CMPPhoto photo) {
						// A photo read by its own id has no listing parent, so null is passed.
						return photo.asDTO(null);
					}
				}.revalidate();
			} else {
				if (id.startsWith(EVENT_ID)) {
					return new CMPBaseIterator<CMPAlbum>(() -> api.photoEvents.get(id.getLastSegment()).map(Collections::singletonList).let(CompatSession::mapErr)) {
						@Override
						protected Result<DTO, DSErr> asDTO(CMPAlbum album) {
							return album.asDTO();
						}
					}.revalidate();
				} else if (id.equals(ROOT_ID)) {
					// The root is also answered with a fake DTO, which carries no parent id.
					List<DTO> fake = new ArrayList<>(1);
					fake.add(createFakeDTOForFixedId(id));
					return Result.ok(new DSStatic00PublicDeclarations.ListIterator<>(fake));
				} else {
					return Result.ok(new CMPBaseIterator<CMPAlbum>(() -> Result.ok(new ArrayList<>())) {
						@Override
						protected Result<DTO, DSErr> asDTO(CMPAlbum album) {
							return album.asDTO();
						}
					});
				}
			}
		}
	}

	public <Res> Result<Res, DSErr> download(final Id id, ExceptionalFunction<Result<Res, Err>, InputStream, IOException> result) {
		// Only photo ids can be downloaded; any other id returns ResourceNotFound without touching
		// the session.
		if (id.startsWith(PHOTO_ID)) {
			Result<CMPSession, DSErr> sessionResult = ensureSession();
			if (sessionResult.hasErr()) {
				return Result.err(sessionResult.getErr());
			}
			// Asks for the JPEG at download size and passes the stream to the caller's function; a
			// library error is converted with `DSErr.auto`.
			return api.photos.get(id.getLastSegment(), "jpg", PhotosEndpoint.PhotoSize.SizeDownload, result).mapErr(t -> DSErr.auto(t.asException()));
		}
		return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
	}

	public Result<DSAuthenticationToken.AuthDataToken, DSErr> updateRootAuthentication(JSONObject session, Map<String, String> extraData) {
		// A null or empty session object fails with PermissionDenied before the client settings
		// are checked.
		if (session == null || session.length() == 0) {
			return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "session empty."));
		}
		if (extraData == null) {
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "Extra data needed."));
		}
		Result<None, DSErr> validated = checkClientData(
				extraData.containsKey(AUTH_API_KEY) ? extraData.get(AUTH_API_KEY) : null,
				extraData.containsKey(AUTH_LOCALIZED_CLIENT_NAME) ? extraData.get(AUTH_LOCALIZED_CLIENT_NAME) : null,
				extraData.containsKey(AUTH_VERSION) ? extraData.get(AUTH_VERSION) : null,
				extraData.containsKey(AUTH_DEVICE_NAME) ? extraData.get(AUTH_DEVICE_NAME) : null,
				extraData.containsKey(AUTH_TRADING_PARTNER_ID) ? extraData.get(AUTH_TRADING_PARTNER_ID) : null);
		if (!validated.isOk()) {
			return Result.err(validated.getErr());
		}

		// The session is set on the existing `api` field, so a client must already be in place,
		// for example through `setAPIIfNull`.
		api.setSession(CMPSession.factory().instance(session.toString()));

		DSAuthenticationToken.AuthDataTokenBuilder tb = new DSAuthenticationToken.AuthDataTokenBuilder();
		// No refresh token is stored, so once this session is gone `ensureSession` fails with
		// "AuthToken is null." instead of logging in again.
		tb.put(AUTH_TOKEN, null);
		tb.put(AUTH_API_KEY, extraData.get(AUTH_API_KEY));
		tb.put(AUTH_LOCALIZED_CLIENT_NAME, extraData.get(AUTH_LOCALIZED_CLIENT_NAME));
		tb.put(AUTH_DEVICE_NAME, extraData.get(AUTH_DEVICE_NAME));
		tb.put(AUTH_VERSION, extraData.get(AUTH_VERSION));
		tb.put(AUTH_TRADING_PARTNER_ID, extraData.get(AUTH_TRADING_PARTNER_ID));
		return Result.ok(tb.create());
	}
}
