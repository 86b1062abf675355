/*
 * Answers data-source queries for Google Photos by turning each query into calls that build DTOs
 * through GooglePhotosDTO, using the data source's cache. withEntries first checks whether the
 * data source has a photos client. It then reads the query as a lookup by id and, failing that, as
 * a request for the children of a parent id. The matching entries go to the caller's function as
 * an iterator, and that function's result is returned. Any other query shape is refused with
 * QueryNotSupported. getCapabilities reports these two query types and the fields each entry can
 * supply.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;

import java.util.ArrayList;
import java.util.Arrays;

import std.Function;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class DataSourceGooglePhotosQuery implements DSQuery {

	/**
	 * Built once and shared by every instance; it lists the only two query shapes that withEntries
	 * handles, plus the isolation levels, id read and projected fields.
	 */
	private static final Capabilities mCapabilities = Capabilities.CapabilitiesBuilder
	.declare()
	.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
	.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
	.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default))
	.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Best))
	.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
	.addProjection(Capabilities.Cap.guaranteed(DTId.class))
	.addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
	.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
	.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
	.addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
	.addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class))
	.create();

	private DataSourceGooglePhotos dataSource;

	public DataSourceGooglePhotosQuery(DataSourceGooglePhotos dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public Result<Capabilities, DSErr> getCapabilities() {
		return Result.ok(mCapabilities);
	}

	@Override
	public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> fn) {
		PhotosClient client = dataSource.getPhotosClient();
		// A missing client means no signed-in session, so the query fails with authentication
		// denied before any lookup is tried.
		if(client == null){
			return Result.err(ExceptionMapper.createAuthDenied(null));
		}

		// ask for a single entry by id
		QueryByFilterId.QueryByFilterIdAccess queryByFilterIdAccess = Queries.getMaster(QueryByFilterId.class).apply
		(query).asNullable();
		if (queryByFilterIdAccess != null) {
			Iterator<DTO> iter;
			try {
				iter = DS.iteratorFrom(Arrays.asList(GooglePhotosDTO.getSingleDto(client,queryByFilterIdAccess.getId(),dataSource.getCache())));
			} catch (InterruptedException e) {
				// Restores the thread's interrupt status, so code further up still sees the
				// interruption after it is turned into an error result.
				Thread.currentThread().interrupt();
				return Result.err(DSErr.auto(e));
			} catch (GoogleException e) {
				DSErr error = ExceptionMapper.mapException(e);
				// A not-found error becomes an empty result rather than a failure. ExceptionMapper
				// also maps INVALID_ARGUMENT and HTTP 400 to ResourceNotFound, so those cases give
				// zero entries as well.
				if(error.getType().equals(DSErr.DSErrType.ResourceNotFound)){
					iter = DS.iteratorFrom(new ArrayList<DTO>());
				}else {
					return Result.err(error);
				}
			}

		 return fn.apply(iter);
		}

		// ask for children of a particular parent id
		QueryByFilterIdChildren.QueryByFilterIdChildrenAccess queryByFilterIdChildrenAccess = Queries.getMaster(QueryByFilterIdChildren.class).apply
		(query).asNullable();
		if (queryByFilterIdChildrenAccess != null) {
			// GooglePhotosDTO.getDtoIterator may throw, and no exception is caught here, so
			// anything it throws reaches the caller.
			return fn.apply(GooglePhotosDTO.getDtoIterator(client, queryByFilterIdChildrenAccess.getParentId(),dataSource.getCache()));
		}

		return Result.err(new DSErr(DSErr.DSErrType.QueryNotSupported));
	}
}
