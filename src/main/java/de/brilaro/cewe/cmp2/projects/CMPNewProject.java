/*
 * Holds the values for creating a project and turns them into a JSONObject through toJSON. The
 * values can be given one by one or copied from a CMPProject read earlier. The required title,
 * ids, token and description are always written. Every other field is written only when it is
 * non-null, so a missing key means the value was not given. CMPUpdateProject reuses these fields
 * and this serialization, and toJSON checks the runtime class so that update payloads leave out
 * lockHint. The nested OpsOrderData carries order data and converts itself to and from JSON.
 */
package de.brilaro.cewe.cmp2.projects;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CMPNewProject {

// =============================================================================
// Properties
// =============================================================================

    @Nonnull
    private String title;
    private long tradingPartnerId;
    private long articleGroupId;
    private long articleId;
    @Nonnull
    private String orderTxtToken;
    @Nonnull
    private String productDescription;
    /**
     * Wird nur bei neuen Projekten (nicht bei CMPUpdateProject) ins JSON geschrieben
     */
    @Nonnull
    private String lockHint;
    @Nullable
    private Integer uploadPercent;
    @Nullable
    private OpsOrderData opsOrderData;
    @Nullable
    private String sharingSession;
    /**
     * Protected so that CMPUpdateProject can clear it after copying. The full-argument constructor
     * never sets it, so it stays null there and toJSON writes no lockId key.
     */
    @Nullable
    protected String lockId;

    private String clientMetaInfo;

// =============================================================================
// Init
// =============================================================================

    public CMPNewProject(@Nonnull String title,
                         long tradingPartnerId,
                         long articleGroupId,
                         long articleId,
                         @Nonnull String orderTxtToken,
                         @Nonnull String productDescription,
                         @Nonnull String lockHint,
                         Integer uploadPercent,
                         OpsOrderData opsOrderData,
                         String sharingSession, String clientMetaInfo) {
        this.title = title;
        this.tradingPartnerId = tradingPartnerId;
        this.articleGroupId = articleGroupId;
        this.articleId = articleId;
        this.orderTxtToken = orderTxtToken;
        this.productDescription = productDescription;
        this.lockHint = lockHint;
        this.uploadPercent = uploadPercent;
        this.opsOrderData = opsOrderData;
        this.sharingSession = sharingSession;
        this.clientMetaInfo = clientMetaInfo;
    }

    /**
     * Copies a project built from a server response, and its int ids widen to long here.
     * sharingSession is not carried over, so toJSON leaves it out. lockId is copied, so it is sent
     * whenever the existing project holds one.
     */
    public CMPNewProject(CMPProject existing, OpsOrderData opsOrderData) {
        this.title = existing.getTitle();
        this.tradingPartnerId = existing.getTradingPartnerId();
        this.articleGroupId = existing.getArticleGroupId();
        this.articleId = existing.getArticleId();
        this.orderTxtToken = existing.getOrderTxtToken();
        this.productDescription = existing.getProductDescription();
        this.lockHint = existing.getLockHint();
        this.uploadPercent = existing.getUploadPercent();
        this.opsOrderData = opsOrderData;
        this.sharingSession = null;
        this.lockId = existing.getLockId();
        this.clientMetaInfo = existing.getClientMetaInfo();
    }

// =============================================================================
// Functions
// =============================================================================

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("tradingPartnerId", tradingPartnerId);
        json.put("articleGroupId", articleGroupId);
        json.put("articleId", articleId);
        json.put("orderTxtToken", orderTxtToken);
        json.put("productDescription", productDescription);
        // A field that is null is left out entirely rather than written with a null value. For
        // example, uploadPercent null gives JSON with no uploadPercent key.
        if (clientMetaInfo != null) {
            json.put("clientMetaInfo", clientMetaInfo);
        }
        // Tests the runtime class, not the declared type. For a CMPUpdateProject or any subclass
        // of it, isAssignableFrom is true and lockHint is skipped. For a plain CMPNewProject it is
        // always written, even when empty.
        if (!CMPUpdateProject.class.isAssignableFrom(getClass())) {
            json.put("lockHint", lockHint);
        }
        if (lockId != null) {
            json.put("lockId", lockId);
        }
        if (uploadPercent != null) {
            json.put("uploadPercent", uploadPercent);
        }
        if (sharingSession != null) {
            json.put("sharingSession", sharingSession);
        }
        if (opsOrderData != null) {
            // The order data is nested as its own object built by OpsOrderData.toJson, not merged
            // into this level.
            json.put("opsOrderData", opsOrderData.toJson());
        }
        return json;
    }

// =============================================================================
// Properties
// =============================================================================

    @Nonnull
    public String getTitle() {
        return title;
    }

    public long getTradingPartnerId() {
        return tradingPartnerId;
    }

    public long getArticleGroupId() {
        return articleGroupId;
    }

    public long getArticleId() {
        return articleId;
    }

    @Nonnull
    public String getOrderTxtToken() {
        return orderTxtToken;
    }

    @Nonnull
    public String getProductDescription() {
        return productDescription;
    }

    @Nullable
    public Integer getUploadPercent() {
        return uploadPercent;
    }

    @Nullable
    public OpsOrderData getOpsOrderData() {
        return opsOrderData;
    }

    @Nullable
    public String getSharingSession() {
        return sharingSession;
    }

    public String getClientMetaInfo() {
        return clientMetaInfo;
    }

    /**
     * Groups an order id, a token and a position. The fields are public and mutable, so the copy
     * constructor is the way to get a separate instance that later changes to the source do not
     * touch.
     */
    public static class OpsOrderData {
        public String orderId;
        public String xtciToken;
        public int positionId;

        public OpsOrderData(String orderId, String xtciToken, int positionId) {
            this.orderId = orderId;
            this.xtciToken = xtciToken;
            this.positionId = positionId;
        }

        public OpsOrderData(OpsOrderData existing) {
            this.orderId = existing.orderId;
            this.xtciToken = existing.xtciToken;
            this.positionId = existing.positionId;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("positionId", positionId);
            json.put("xtciToken", xtciToken);
            return json;
        }

        /**
         * Returns null for a null input, so an optional nested object can be passed straight
         * through. Otherwise it reads all three keys with no has check.
         */
        public static OpsOrderData fromJson(JSONObject json) {
            if (json == null) return null;
            return new OpsOrderData(
                    json.getString("orderId"),
                    json.getString("xtciToken"),
                    json.getInt("positionId")
            );
        }
    }
}
