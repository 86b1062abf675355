/*
 * Declares the capabilities a data source must guarantee for the album profile. These are eight
 * master queries, the None isolation level, the DSIdRead abstraction, and five projected fields:
 * id, parent id, taken-at, entry type and revision. The queries cover lookup by id and by
 * children, taken-at time intervals sorted ascending and descending, grouping by year and by month
 * in year both ways, and album image and video listing. The capability set is built once per
 * instance, and validate is inherited from ProfileBase. The profile is reachable through
 * CTSProfiles.profileAlbum but is not in the CTSProfiles.getProfiles list.
 */
package std.datasource.cts.profiles;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryAlbumImageVideo;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterTimeIntervalSortTakenAtAsc;
import std.datasource.cts.queries.QueryByFilterTimeIntervalSortTakenAtDsc;
import std.datasource.cts.queries.QueryGroupingMonthInYearAsc;
import std.datasource.cts.queries.QueryGroupingMonthInYearDsc;
import std.datasource.cts.queries.QueryGroupingYear;

public class ProfileAlbum extends ProfileBase {

    /**
     * Every entry is declared with Cap.guaranteed. The field is built while the instance is
     * constructed, before any caller can call getCapabilities.
     */
    private final Capabilities mCapabilities = Capabilities.CapabilitiesBuilder.declare()
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterTimeIntervalSortTakenAtAsc.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterTimeIntervalSortTakenAtDsc.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryGroupingYear.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryGroupingMonthInYearAsc.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryGroupingMonthInYearDsc.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryAlbumImageVideo.class)))
            .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
            .addProjection(Capabilities.Cap.guaranteed(DTId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTTakenAt.class))
            .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
            .addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
            .create();

    /**
     * Package-private, so instances are created only from within this package, as CTSProfiles does
     * for its single shared album profile.
     */
    ProfileAlbum() {

        super();
    }

    @Override
    public Capabilities getCapabilities() {

        // Returns the same Capabilities object on every call; nothing here rebuilds or copies it.
        return mCapabilities;
    }


}
