/*
 * Declares the capabilities a data source needs to create, read, update and delete entries
 * addressed by path. validate, inherited from ProfileBase, hands this profile and the subject to
 * CompatibilityTestSuite.check, which reads the declarations through getCapabilities. The list is
 * ProfileReadPath's read-by-path set followed by Default isolation and the path write, delete,
 * move and mkdir abstractions.
 */
package std.datasource.cts.profiles;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * Profile for creating, reading, updating and deleting by path.
 */
public class ProfileCRUDPath extends ProfileBase {

    /**
     * Built once per instance at construction, and every declaration is guaranteed rather than
     * optional. The two queries come from Queries.getMaster, so they are the same shared instances
     * that other profiles declaring these kinds also hold.
     */
    private final Capabilities mCapabilities = Capabilities.CapabilitiesBuilder.declare()
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
            .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
            .addProjection(Capabilities.Cap.guaranteed(DTPath.class))
            .addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
            .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
            .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathWrite.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathDelete.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathMove.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathMkDir.class))
            .create();

    /**
     * Package-private, so only classes in this package can create the profile.
     */
    ProfileCRUDPath() {
        super();
    }

    @Override
    public Capabilities getCapabilities() {
        return mCapabilities;
    }
}
