/*
 * Builds the payload for updating a project, reusing CMPNewProject's fields and serialization and
 * adding an optional removeOrderData flag. Because CMPNewProject.toJSON checks the runtime class,
 * this payload never holds lockHint, even though both constructors still take one.
 */
package de.brilaro.cewe.cmp2.projects;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CMPUpdateProject extends CMPNewProject {

// =============================================================================
// Properties
// =============================================================================

    /**
     * Ob die Ops-Daten vom Projekt gelöscht werden sollen. Bei Wert 'null' wird nichts mitgesendet.
     */
    @Nullable
    private Boolean removeOrderData;

// =============================================================================
// Init
// =============================================================================
    public CMPUpdateProject(@Nonnull String title,
                            int tradingPartnerId,
                            int articleGroupId,
                            int articleId,
                            @Nonnull String orderTxtToken,
                            @Nonnull String productDescription,
                            @Nonnull String lockHint,
                            Integer uploadPercent,
                            CMPNewProject.OpsOrderData opsOrderData,
                            String sharingSession,
                            Boolean removeOrderData, String clientMetaInfo) {
        // The int ids are widened to long when passed to the parent constructor.
        super(title, tradingPartnerId, articleGroupId, articleId,
                orderTxtToken, productDescription, lockHint,
                uploadPercent, opsOrderData, sharingSession, clientMetaInfo);
        this.removeOrderData = removeOrderData;
    }

    public CMPUpdateProject(CMPProject existing, CMPNewProject.OpsOrderData opsOrderData) {
        super(existing, opsOrderData);
        // Clears the lock id the parent copied, so toJSON writes no lockId key. removeOrderData
        // also stays null on this path, so it is not sent.
        this.lockId = null;
    }

// =============================================================================
// Functions
// =============================================================================

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        // Added after the parent's keys. A null flag leaves the key out, while false is sent
        // explicitly.
        if (removeOrderData != null) {
            json.put("removeOrderData", this.removeOrderData);
        }
        return json;
    }
}
