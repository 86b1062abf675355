/*
 * Checks compatibility profiles against what a data source declares, and how query kinds recognise
 * queries by their shape. A hand-built reader that declares only path reading fulfils just the
 * path-reading profile, while VFSUnix fulfils every profile.
 */
package std.datasource.cts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.profiles.CTSProfiles;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;
import std.datasource.implementations.VFSUnix;

public class CTSProfileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Declares only reading by path.
     */
    static DataSource pathReader() {
        // Every capability is declared guaranteed: the two path queries, isolation None, the
        // DSPathRead abstraction and three projections.
        Capabilities caps = Capabilities.CapabilitiesBuilder.declare()
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
                .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
                .addProjection(Capabilities.Cap.guaranteed(DTPath.class))
                .addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
                .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
                .create();
        // The query object reports the declared capabilities but rejects every query it is given
        // with invalidQuery.
        DSQuery query = new DSQuery() {
            @Override
            public Result<Capabilities, DSErr> getCapabilities() {
                return Result.ok(caps);
            }

            @Override
            public <T> Result<T, DSErr> withEntries(Query q, Function<Result<T, DSErr>, std.datasource.Iterator<std.datasource.DTO>> func) {
                return Result.err(DSErr.invalidQuery(q));
            }
        };
        // The data source hands the callback a transaction at once, whatever isolation level is
        // asked for. Only DSQuery can be obtained from that transaction; any other abstraction
        // type is an invalidAbstraction error.
        return new DataSource() {
            @Override
            public String getId() {
                return "reader";
            }

            @Override
            public <T> Result<T, DSErr> execute(IsolationLevel level, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
                return fn.apply(new DataSourceTransaction() {
                    @Override
                    public <A> Result<A, DSErr> getAbstraction(Class<A> type) {
                        return type == DSQuery.class ? Result.ok(type.cast(query)) : Result.err(DSErr.invalidAbstraction(type));
                    }
                });
            }
        };
    }

    @Test
    public void profilesAreFilteredByDeclaredCapabilities() {
        List<Profile> all = CTSProfiles.getProfiles();
        // Of all the profiles, only ProfileReadPath fits the reader's declarations.
        List<Profile> fulfilled = CompatibilityTestSuite.filterFulfilled(all, pathReader());
        assertEquals(1, fulfilled.size());
        assertEquals("ProfileReadPath", fulfilled.get(0).getClass().getSimpleName());

        // Validating the id-reading profile fails, and the report names DSIdRead as missing.
        CompatibilityTestSuite.CTSReport read = CTSProfiles.profileRead().validate(pathReader());
        assertFalse(read.isFulfilled());
        assertTrue(read.getMissing().toString().contains("DSIdRead"));

        // VFSUnix fulfils every profile, so filtering leaves the list unchanged.
        assertEquals(all, CompatibilityTestSuite.filterFulfilled(all, new VFSUnix("t", tmp.getRoot())));
    }

    @Test
    public void queryKindsRecognizeOnlyTheirShape() {
        Id id = Id.create("ds", "a");
        DSQuery.Query<?> children = Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.all(), id);
        // The children query built for id ds/a is recognised by its own kind, which returns that
        // parent id, and not by the plain by-id kind.
        assertEquals(id, Queries.getMaster(QueryByFilterIdChildren.class).apply(children).get().getParentId());
        assertFalse(Queries.getMaster(QueryByFilterId.class).apply(children).isPresent());

        // The same filter with a sort order added no longer matches the children kind. The
        // prototype taken from the children filter still matches the sorted query's filter, and
        // the empty prototype does not.
        DSQuery.Query<?> sorted = DSQuery.Query.create(DSQuery.ProjectionBuilder.all(), children.getFilter(),
                DSQuery.SortingBuilder.declare().sortBy(DTPath.class, DSQuery.SortingDirection.Ascending).finish());
        assertFalse(Queries.getMaster(QueryByFilterIdChildren.class).apply(sorted).isPresent());
        assertTrue(PrototypeFilteringTerm.fromExpression(children.getFilter()).isPrototypeOf(sorted.getFilter()));
        assertFalse(PrototypeFilteringTerm.none().isPrototypeOf(sorted.getFilter()));
    }
}
