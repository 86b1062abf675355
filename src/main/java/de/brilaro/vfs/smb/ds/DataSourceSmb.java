/*
 * Serves SMB shares as a data source that only reads: queries by id or path, and by parent id or
 * parent path, resolve to a Path, which entries turns into DTOs for the entry itself or for its
 * children, and read opens a file stream. The host sign-ins stored by updateAuthentication are
 * shared state: file picks one by the first path segment for every later listing or read, and the
 * root lists exactly the stored hosts. One Transaction object serves every execute call.
 * IOExceptions from jcifs come back as DSErr results through err, not as thrown exceptions.
 */
package de.brilaro.vfs.smb.ds;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.DS;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * Reads the shares of SMB (Windows) servers. A path is host, share, folders and file; the root
 * lists the hosts signed in to with {@link DSAuthenticationServer#updateAuthentication}, whose
 * arguments are read as host, user, password (null for a guest) and whether to try the sign in.
 */
public class DataSourceSmb implements DataSource {

	/**
	 * Passed to Id.create for every entry's id and parent id, and shown as the display name of the
	 * root.
	 */
	public static final String ID = "smb";

	/**
	 * Declares the four query shapes withEntries accepts, the read and sign-in abstractions
	 * Transaction implements, and the projections dto fills; DTBlobSize is filled only for files.
	 */
	private static final Capabilities CAPABILITIES = Capabilities.CapabilitiesBuilder.declare()
			.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
			.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
			.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
			.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
			.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
			.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
			.addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
			.addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationServer.class))
			.addProjection(Capabilities.Cap.guaranteed(DTId.class))
			.addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
			.addProjection(Capabilities.Cap.guaranteed(DTPath.class))
			.addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
			.addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class))
			.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
			.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
			.addProjection(Capabilities.Cap.guaranteed(DTBlobSize.class))
			.create();

	/**
	 * The sign in of each host.
	 */
	private final Map<String, NtlmPasswordAuthentication> mAuth = new ConcurrentHashMap<>();
	/**
	 * Handed to every execute call; it has no fields of its own and works on mAuth.
	 */
	private final Transaction mTransaction = new Transaction();

	@Override
	public String getId() {
		return ID;
	}

	public Capabilities getCapabilities() {
		return CAPABILITIES;
	}

	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
		return function.apply(mTransaction);
	}

	private SmbFile file(Path path, boolean directory) throws MalformedURLException {
		StringBuilder url = new StringBuilder("smb://");
		url.append(String.join("/", path.getSegments()));
		if (directory && path.getSegmentCount() > 0) {
			url.append('/');
		}
		NtlmPasswordAuthentication auth = path.getSegmentCount() == 0 ? null : mAuth.get(path.getSegment(0));
		return new SmbFile(url.toString(), auth != null ? auth : NtlmPasswordAuthentication.ANONYMOUS);
	}

	/**
	 * A refused sign-in becomes AuthenticationDenied, an unknown host or bad URL becomes
	 * ResourceNotFound, anything else goes to DS.mapDSErr; what is the path or host put in the
	 * message.
	 */
	private static DSErr err(IOException e, Object what) {
		if (e instanceof SmbAuthException) {
			return new DSErr(DSErr.DSErrType.AuthenticationDenied, String.valueOf(what), e);
		}
		if (e instanceof UnknownHostException || e instanceof MalformedURLException) {
			return new DSErr(DSErr.DSErrType.ResourceNotFound, String.valueOf(what), e);
		}
		return DS.mapDSErr(e, String.valueOf(what));
	}

	private DTO dto(Path path, boolean directory, long lastModified, long size) {
		// When the path has no parent the root is used, so the root's parent id and path point
		// back to it; e.g. srv/docs has parent srv, srv has the root.
		Path parent = path.getParent().isPresent() ? path.getParent().get() : Path.getRoot();
		std.datasource.DTOBuilder b = DTO.define(ID)
				.put(DTId.class, new DTId(Id.create(ID, path)))
				.put(DTPath.class, new DTPath(path))
				.put(DTParentId.class, new DTParentId(Id.create(ID, parent)))
				.put(DTParentPath.class, new DTParentPath(parent))
				.put(DTDisplayName.class, new DTDisplayName(path.isRoot() ? ID : path.getLastSegment()))
				.put(DTEntryType.class, new DTEntryType(directory ? DTEntryType.EntryType.Directory : DTEntryType.EntryType.Regular))
				.put(DTLastMod.class, new DTLastMod(lastModified));
		// Directories carry no size projection, so the 0 callers pass for them is dropped.
		if (!directory) {
			b.put(DTBlobSize.class, new DTBlobSize(size));
		}
		return b.create();
	}

	/**
	 * The entry of the path, or its children.
	 */
	private Result<List<DTO>, DSErr> entries(Path path, boolean children) {
		List<DTO> list = new ArrayList<>();
		// The root needs no server: it is a directory, and its children are the hosts in mAuth in
		// the map's iteration order, with zero times; an empty map gives an empty listing.
		if (path.isRoot()) {
			if (!children) {
				list.add(dto(path, true, 0, 0));
			} else {
				for (String host : mAuth.keySet()) {
					list.add(dto(Path.create(host), true, 0, 0));
				}
			}
			return Result.ok(list);
		}
		try {
			// hosts and shares are folders; below them the server tells
			boolean dir = path.getSegmentCount() <= 2 || file(path, true).isDirectory();
			// The URL gets the trailing slash only when the entry is a directory, so a file never
			// has one.
			SmbFile f = file(path, dir);
			if (!children) {
				// Only paths below the share level are checked for existence; a host or share
				// entry is returned without asking the server, so a wrong host name shows up only
				// when listing or reading.
				if (path.getSegmentCount() > 2 && !f.exists()) {
					return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, path.toString()));
				}
				// Directories report 0 for time and size; for files both are asked from the
				// server.
				list.add(dto(path, dir, dir ? 0 : f.lastModified(), dir ? 0 : f.length()));
				return Result.ok(list);
			}
			// Listing a host gives its shares, listing a share or folder gives its entries, each
			// as one DTO under the path.
			for (SmbFile c : f.listFiles()) {
				// A name with a trailing slash, e.g. docs/, is cut to docs so the child path gets
				// a plain segment.
				String name = c.getName().endsWith("/") ? c.getName().substring(0, c.getName().length() - 1) : c.getName();
				boolean cdir = c.isDirectory();
				list.add(dto(Path.createChild(path, name), cdir, c.lastModified(), cdir ? 0 : c.length()));
			}
			return Result.ok(list);
		} catch (IOException e) {
			// An IOException, even one partway through the listing, drops the partial list and
			// returns only the error.
			return Result.err(err(e, path));
		}
	}

	private final class Transaction implements DataSourceTransaction, DSQuery, DSIdRead, DSPathRead, DSAuthenticationServer {

		@Override
		public <T> Result<T, DSErr> getAbstraction(Class<T> abstractionType) {
			// Hands out this object for any abstraction it implements except DataSourceTransaction
			// itself; e.g. DSPathRead.class succeeds, an unrelated interface gives
			// AbstractionNotAvailable.
			if (abstractionType.isInstance(this) && abstractionType != DataSourceTransaction.class) {
				return Result.ok(abstractionType.cast(this));
			}
			return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, abstractionType.getName()));
		}

		@Override
		public Result<Capabilities, DSErr> getCapabilities() {
			return Result.ok(CAPABILITIES);
		}

		@Override
		public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> func) {
			Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
			Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> byParentId = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
			Optional<QueryByFilterPath.QueryByFilterPathAccess> byPath = Queries.getMaster(QueryByFilterPath.class).apply(query);
			Optional<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> byParentPath = Queries.getMaster(QueryByFilterPathChildren.class).apply(query);
			Result<List<DTO>, DSErr> r;
			// The first match wins in the order id, parent id, path, parent path; ids are turned
			// into paths so all four end in entries.
			if (byId.isPresent()) {
				r = entries(byId.get().getId().toPath(), false);
			} else if (byParentId.isPresent()) {
				r = entries(byParentId.get().getParentId().toPath(), true);
			} else if (byPath.isPresent()) {
				r = entries(byPath.get().getPath(), false);
			} else if (byParentPath.isPresent()) {
				r = entries(byParentPath.get().getParentPath(), true);
			} else {
				return Result.err(new DSErr(DSErr.DSErrType.QueryNotSupported, String.valueOf(query)));
			}
			// An error from entries is passed on without calling func.
			if (r.hasErr()) {
				return Result.castErr(r);
			}
			// func sees the whole list, already read from the server, through an iterator.
			return func.apply(DS.iteratorFrom(r.get()));
		}

		@Override
		public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func) {
			return read(id.toPath(), func);
		}

		@Override
		public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func) {
			// Reads always use the file URL form; the stream is closed once func returns or
			// throws, and an IOException from func is mapped like one from the server.
			try (InputStream in = new SmbFileInputStream(file(path, false))) {
				return func.apply(in);
			} catch (IOException e) {
				return Result.err(err(e, path));
			}
		}

		@Override
		public Result<None, DSErr> updateAuthentication(String host, String user, String password, boolean validate) {
			// A null user means a guest with anonymous sign-in, and the password is ignored;
			// otherwise the domain is left null.
			NtlmPasswordAuthentication auth = user == null ? NtlmPasswordAuthentication.ANONYMOUS
					: new NtlmPasswordAuthentication(null, user, password);
			// Validation lists the host's shares with the new sign-in; on failure nothing is
			// stored and any earlier sign-in for the host stays.
			if (validate) {
				try {
					new SmbFile("smb://" + host + "/", auth).list();
				} catch (IOException e) {
					return Result.err(err(e, host));
				}
			}
			// Replaces any earlier sign-in for the host; every later file() call for it uses this
			// one, and the host then appears in the root listing.
			mAuth.put(host, auth);
			return Result.none();
		}
	}
}
