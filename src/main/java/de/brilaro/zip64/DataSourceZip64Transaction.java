/*
 * Adapts a Zip64 archive to the std datasource interfaces: queries, reads, writes, deletes, moves
 * and directory creation are answered by turning a Path or Id into an entry name and handing the
 * call to the zip that the owning DataSourceZip64 yields. withEntries picks the entry or child
 * listing a query asks for, and entries builds DTOs from the zip's full entry map with id, path,
 * parent, type, time and a revision string. Besides its data source the transaction keeps no
 * state, so every call fetches the zip afresh through getZip64.
 */
package de.brilaro.zip64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.exception.ZipException;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSPathWriteDeflate;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * The transaction of a {@link DataSourceZip64}: it offers the abstractions the data source's
 * capabilities declare, on the zip's entries. Paths map to entry names by joining their segments
 * with "/"; the root is the zip itself.
 */
public class DataSourceZip64Transaction implements DataSourceTransaction, DSQuery, DSIdRead, DSPathRead, DSIdWrite,
		DSPathWrite, DSPathWriteDeflate, DSPathDelete, DSPathMove, DSPathMkDir {

	private final DataSourceZip64 mDataSource;

	DataSourceZip64Transaction(DataSourceZip64 dataSource) {
		mDataSource = dataSource;
	}

	@Override
	public <T> Result<T, DSErr> getAbstraction(Class<T> abstractionType) {
		// Querying is always offered; any other abstraction only when the data source's
		// capabilities list exactly that class, and as this object implements them all, the cast
		// succeeds.
		if (abstractionType == DSQuery.class) {
			return Result.ok(abstractionType.cast(this));
		}
		for (Capabilities.Cap<Class<?>> c : mDataSource.getCapabilities().getAbstractions()) {
			if (c.getValue() == abstractionType) {
				return Result.ok(abstractionType.cast(this));
			}
		}
		return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, abstractionType.getName()));
	}

	@Override
	public Result<Capabilities, DSErr> getCapabilities() {
		return Result.ok(mDataSource.getCapabilities());
	}

	/**
	 * Segments a and b give the entry name a/b.
	 */
	private static String name(Path p) {
		return String.join("/", p.getSegments());
	}

	private Result<Zip64, DSErr> zip() {
		return mDataSource.getZip64();
	}

	@Override
	public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> func) {
		Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
		Optional<QueryByFilterPath.QueryByFilterPathAccess> byPath = Queries.getMaster(QueryByFilterPath.class).apply(query);
		Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> childrenOfId = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
		Optional<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> childrenOfPath = Queries.getMaster(QueryByFilterPathChildren.class).apply(query);
		final Path path;
		final boolean children;
		// The query kinds are tried in this order and the first present one decides; ids are
		// turned into paths so both kinds share one listing.
		if (byId.isPresent()) {
			path = byId.get().getId().toPath();
			children = false;
		} else if (byPath.isPresent()) {
			path = byPath.get().getPath();
			children = false;
		} else if (childrenOfId.isPresent()) {
			path = childrenOfId.get().getParentId().toPath();
			children = true;
		} else if (childrenOfPath.isPresent()) {
			path = childrenOfPath.get().getParentPath();
			children = true;
		} else {
			return Result.err(new DSErr(DSErr.DSErrType.QueryNotSupported, String.valueOf(query)));
		}
		// The iterator gets a function that builds the listing rather than the listing itself;
		// path and children are final so the lambda can capture them.
		return func.apply(new DTOListIterator(() -> entries(path, children)));
	}

	/**
	 * The entry of the path, or its children.
	 */
	private Result<List<DTO>, DSErr> entries(Path path, boolean children) {
		Result<Zip64, DSErr> zip = zip();
		if (zip.hasErr()) {
			return Result.castErr(zip);
		}
		Map<String, Zip64.Entry> all;
		try {
			all = zip.get().list();
		} catch (ZipException e) {
			return Result.err(DSErr.auto(e));
		}
		String name = name(path);
		List<DTO> list = new ArrayList<>();
		if (!children) {
			// The root has no entry of its own, so it is reported as a directory with the archive
			// file's modification time and an empty revision.
			if (path.isRoot()) {
				list.add(dto(path, true, zip.get().getFile().lastModified(), ""));
			} else if (all.containsKey(name)) {
				Zip64.Entry e = all.get(name);
				list.add(dto(path, e.directory, e.lastModified, revision(e)));
			}
			return Result.ok(list);
		}
		if (!path.isRoot()) {
			Zip64.Entry parent = all.get(name);
			if (parent == null) {
				return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no folder " + path));
			}
			// Listing the children of a file gives an empty list rather than an error.
			if (!parent.directory) {
				return Result.ok(list);
			}
		}
		String prefix = path.isRoot() ? "" : name + "/";
		for (Zip64.Entry e : all.values()) {
			// Keeps direct children only: for path a/b the prefix is a/b/, so a/b/c matches,
			// a/b/c/d is skipped for its further slash, and a name equal to the prefix is skipped
			// for having nothing after it. At the root the prefix is empty, so only names without
			// any slash match.
			if (e.name.startsWith(prefix) && e.name.length() > prefix.length() && e.name.indexOf('/', prefix.length()) < 0) {
				list.add(dto(Path.createChild(path, e.name.substring(prefix.length())), e.directory, e.lastModified, revision(e)));
			}
		}
		return Result.ok(list);
	}

	private static String revision(Zip64.Entry e) {
		// Directories change revision only with their time; a file with crc 0x1f, size 10 and time
		// 500 gets 1f-10-500, so a change to content, size or time gives a new revision.
		return e.directory ? Long.toString(e.lastModified) : Long.toHexString(e.crc) + "-" + e.size + "-" + e.lastModified;
	}

	private DTO dto(Path path, boolean directory, long lastModified, String revision) {
		String ds = mDataSource.getId();
		// The root has no parent, so it is reported as its own parent.
		Path parent = path.getParent().isPresent() ? path.getParent().get() : Path.getRoot();
		return DTO.define(ds)
				.put(DTId.class, new DTId(Id.create(ds, path)))
				.put(DTPath.class, new DTPath(path))
				.put(DTParentId.class, new DTParentId(Id.create(ds, parent)))
				.put(DTParentPath.class, new DTParentPath(parent))
				.put(DTEntryType.class, new DTEntryType(directory ? DTEntryType.EntryType.Directory : DTEntryType.EntryType.Regular))
				.put(DTLastMod.class, new DTLastMod(lastModified))
				.put(DTRevision.class, new DTRevision(revision))
				.create();
	}

	@Override
	public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func) {
		// Ids are resolved to paths, so id and path access reach the same entry.
		return read(id.toPath(), func);
	}

	@Override
	public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func) {
		return zip().ifOk(z -> z.read(name(path), func));
	}

	@Override
	public <Res> Result<Res, DSErr> write(Id id, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> func) {
		return write(id.toPath(), func);
	}

	@Override
	public <Res> Result<Res, DSErr> write(Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> func) {
		// Plain writes use the default compression of the deflate variant.
		return write(path, Compression.DEFAULT_COMPRESSION, func);
	}

	@Override
	public <Res> Result<Res, DSErr> write(Path p, Compression compression, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> func) {
		if (p.isRoot()) {
			// The root is the archive itself and cannot be written as an entry.
			return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "the root is no file"));
		}
		return zip().ifOk(z -> z.write(name(p), compression, func));
	}

	@Override
	public Result<None, DSErr> delete(Path path) {
		// The entry names go straight to the zip; no existence check happens here.
		return zip().ifOk(z -> z.delete(name(path)));
	}

	@Override
	public Result<None, DSErr> move(Path from, Path to) {
		return zip().ifOk(z -> z.move(name(from), name(to)));
	}

	@Override
	public Result<None, DSErr> mkdir(Path path) {
		return zip().ifOk(z -> z.mkdir(name(path)));
	}
}
