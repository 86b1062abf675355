/*
 * Serves one transaction against the CEWE myPhotos data source, handing out query, id-read,
 * logout, authentication and validation abstractions and itself implementing the thumbnail,
 * blob-locator and remote roles. Every operation delegates to the shared DataSourceCeweMyPhotos
 * instance given at construction, so all abstractions from one transaction see the same session
 * and API. Thumbnail reads depend on mapSize having produced the mapping id, because read turns
 * that id back into a PhotoSize by ordinal.
 */
package de.brilaro.ds.cmp;

import de.brilaro.cewe.cmp2.photos.PhotosEndpoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSApiDataValidation;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSBlobLocator;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class DataSourceCeweMyPhotosTransaction implements DataSourceTransaction, DSImageThumbnails, DSBlobLocator, DSRemote {

    private DataSourceCeweMyPhotos dataSource;

    public DataSourceCeweMyPhotosTransaction(DataSourceCeweMyPhotos dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Requests are matched by exact class identity. The later DSLogout check overwrites the
     * earlier one, so DSLogout yields the createDSLogout wrapper rather than the authentication
     * object. The three roles this class implements return the transaction itself. Any other class
     * ends with an invalidAbstraction error.
     */
    @Override
    public <T> Result<T, DSErr> getAbstraction(Class<T> abstractionClass) {
        Object abstraction;

        if (abstractionClass == DSAuthenticationToken.class) {
            abstraction = new DataSourceCeweMyPhotosAuthentication(dataSource);
        } else {
            abstraction = null;
        }

        if (abstractionClass == DSLogout.class) {
            abstraction = new DataSourceCeweMyPhotosAuthentication(dataSource);
        }

        if (abstractionClass == DSApiDataValidation.class) {
            abstraction = new DatasourceCeweMyPhotosApiDataValidation();
        }

        if (abstractionClass == DSQuery.class) {
            abstraction = createDSQuery();
        }

        if (abstractionClass == DSIdRead.class) {
            abstraction = createDSIdRead();
        }

        if (abstractionClass == DSLogout.class) {
            abstraction = createDSLogout();
        }

        if (abstractionClass == DSImageThumbnails.class) {
            return Result.ok((T) this);
        }

        if (abstractionClass == DSRemote.class) {
            return Result.ok((T) this);
        }

        if (abstractionClass == DSBlobLocator.class) {
            return Result.ok((T) this);
        }

        if (abstraction != null) {
            return Result.ok((T) abstraction);
        } else {
            return Result.err(DSErr.invalidAbstraction(abstractionClass));
        }
    }

    private DSQuery createDSQuery() {
        return new DSQuery() {
            @Override
            public Result<Capabilities, DSErr> getCapabilities() {
                return Result.ok(dataSource.getCapabilities());
            }

            // A lookup by a single id is tried before a lookup of children by parent id, and the
            // query's projections are passed through in both cases. Failures are re-wrapped so the
            // error fits the caller's result type. A query matching neither form gets an
            // invalidQuery error.
            @Override
            public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> func) {
                Optional<QueryByFilterId.QueryByFilterIdAccess> optId = Queries.getMaster(QueryByFilterId.class).apply(query);
                if (optId.isPresent()) {
                    var who = query.getProjection().getProjections();
                    Result<Iterator<DTO>, DSErr> whoCmp = dataSource.getEntryForId(optId.get().getId(),who);
                    if (whoCmp.isOk()) {
                        return func.apply(whoCmp.get());
                    } else {
                        return Result.err(whoCmp.getErr());
                    }
                }
                Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> optIdCHildren = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
                if (optIdCHildren.isPresent()) {
                    var who = query.getProjection().getProjections();
                    Result<Iterator<DTO>, DSErr> whoCmp = dataSource.getEntriesForParentId(optIdCHildren.get().getParentId(),who);
                    if (whoCmp.isOk()) {
                        return func.apply(whoCmp.get());
                    } else {
                        return Result.err(whoCmp.getErr());
                    }
                }
                return Result.err(DSErr.invalidQuery(query));
            }
        };
    }

    private DSIdRead createDSIdRead() {
        return new DSIdRead() {
            @Override
            public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> exceptionalFunction) {
                Result<Res, DSErr> rRes = dataSource.download(id,input -> {
                    Result<Res, DSErr> pRes = exceptionalFunction.apply(input);
                    if (pRes.hasErr()) {
                        return Result.err(pRes.getErr());
                    } else {
                        return Result.ok(pRes.get());
                    }
                });
                if (rRes.hasErr()) {
                    return Result.err(rRes.getErr());
                }
                return Result.ok(rRes.get());
            }
        };
    }

    private DSLogout createDSLogout() {
        return new DSLogout() {
            @Override
            public Result<None, DSErr> logout() {
                return dataSource.logout();
            }
        };
    }

    /**
     * Sizes are scanned in enum declaration order, and the first one whose edge covers both the
     * width and the height wins. For example, a 300 by 200 request skips a 256 size and takes the
     * first size of at least 300. The loop stops at the first size without a fixed edge, so later
     * sizes are never considered. The enum ordinal becomes the mapping id.
     */
    @Override
    public Optional<ThumbnailMapping> mapSize(int width, int height) {
        for (PhotosEndpoint.PhotoSize photoSize : PhotosEndpoint.PhotoSize.values()) {
            if (!photoSize.hasFixedSize()) {
                break;
            }
            int size = photoSize.getSize();
            if (size >= height && size >= width) {
                return Optional.some(ThumbnailMapping.createWithId(photoSize.ordinal()));
            }
        }
        return Optional.none();
    }

    @Override
    public <Res> Result<Res, DSErr> read(Id id, ThumbnailMapping thumbnailMapping, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> function) {
        Result<?, DSErr> res = dataSource.ensureSession();
        if (res.hasErr()) {
            return Result.err(res.getErr());
        }
        PhotosEndpoint.PhotoSize mappedSize = PhotosEndpoint.PhotoSize.values()[thumbnailMapping.getId()];
        Result<Res, DSErr> dRes = dataSource.api.photos.get(id.getLastSegment(), "jpg", mappedSize, inputStream -> {
            Result<Res, DSErr> pRes = function.apply(inputStream);
            if (pRes.hasErr()) {
                return Result.err(pRes.getErr());
            } else {
                return Result.ok(pRes.get());
            }
        }).mapErr(e -> e instanceof DSErr ? (DSErr) e : DSErr.auto(e.asException()));
        if (dRes.hasErr()) {
            return Result.err(dRes.getErr());
        }
        return Result.ok(dRes.get());
    }

    @Override
    public Result<List<DTO>, DSErr> locate(DTO dto, int maxAllowedEntries) {
        return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied));
    }
}
