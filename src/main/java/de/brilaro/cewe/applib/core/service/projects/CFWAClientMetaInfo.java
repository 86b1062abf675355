package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.meta.DTProjectType;

import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;

/**
 * What the app keeps about a project in the meta info of its cloud copy: the id of the project on
 * the device ("id", read back when the project is pulled), its title and its project type (so the
 * project list can group projects that are only in the cloud).
 */
public final class CFWAClientMetaInfo {

    private final String mLocalProjectId;
    private final String mTitle;
    private final String mType;

    private CFWAClientMetaInfo(String localProjectId, String title, String type) {
        mLocalProjectId = localProjectId;
        mTitle = title;
        mType = type;
    }

    /**
     * From the index entry of the project.
     */
    static CFWAClientMetaInfo fromDTO(DTO dto) {
        return new CFWAClientMetaInfo(dto.get(DTId.class).get().getLastSegment(), dto.get(DTDisplayName.class, ""),
                dto.get(DTProjectType.class, ""));
    }

    /**
     * Missing values are read as empty strings.
     */
    public static CFWAClientMetaInfo fromJson(JSONObject json) {
        return new CFWAClientMetaInfo(json.optString("id", ""), json.optString("title", ""), json.optString("type", ""));
    }

    static CFWAClientMetaInfo setLocalProjectId(CFWAClientMetaInfo info, String localProjectId) {
        return new CFWAClientMetaInfo(localProjectId, info.mTitle, info.mType);
    }

    public String getLocalProjectId() {
        return mLocalProjectId;
    }

    String getTitle() {
        return mTitle;
    }

    /**
     * The id of the project type (DTProjectType), "" when unknown.
     */
    public String getType() {
        return mType;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("id", mLocalProjectId);
        json.put("title", mTitle);
        json.put("type", mType);
        return json;
    }
}
