/*
 * Holds a project as read from a server JSON response, parsing each field once in the constructor
 * and keeping the source object for getJson. The static factories turn a response body into one
 * project, or into a list taken from its "projects" array, with each element going through the
 * same constructor. Required keys are read directly, while optional keys are first checked with
 * has and stored as null when missing. A few setters change title, description, lock and upload
 * values locally, and CMPNewProject and CMPUpdateProject copy from an instance to build request
 * payloads.
 */
package de.brilaro.cewe.cmp2.projects;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

/**
 * CMP Projekt Json-Objekt
 */
public class CMPProject {

// =============================================================================
// Properties
// =============================================================================

    private JSONObject json;

    @Nonnull
    private String id;

    @Nonnull
    private String title;
    @Nonnull
    private String productDescription;
    @Nullable
    private String lockHint;
    @Nonnull
    private String clientVersion;
    @Nonnull
    private String orderTxtToken;
    @Nullable
    private String clientMetaInfo;
    @Nullable
    private String lockId;
    @Nullable
    private String previewId;
    @Nullable
    private String originatorUserId;

    /**
     * The ids are int here, while CMPNewProject stores them as long, so copying into a request
     * widens them without loss.
     */
    private int tradingPartnerId;
    private int clientId;
    private int articleId;
    private int articleGroupId;
    private long tsCreated;

    private long tsContentChanged;
    private long storageUsedInBytes;


    /**
     * Boxed types can hold null for keys the response may leave out. The primitives above fall
     * back to 0 or false only when the id/lockId constructor is used.
     */
    @Nullable
    private Integer opsProjectId;
    @Nullable
    private Long lockTimestamp;
    @Nullable
    private Long realStorageUsedInBytes;
    @Nullable
    private Integer uploadPercent;
    @Nullable
    private Integer opsOrderId;
    @Nullable
    private Integer opsPositionId;
    private boolean detailPreviewAvailable;


// =============================================================================
// Init
// =============================================================================

    public CMPProject(JSONObject src)
    {
        this.json = src;
        this.id = src.getString("id");
        this.title = src.getString("title");
        this.productDescription = src.getString("productDescription");
        // Optional string keys go through has, so a missing key gives null. The keys read without
        // a guard are taken as present in the response.
        this.lockHint = src.has("lockHint") ? src.getString("lockHint") : null;
        this.clientVersion = src.getString("clientVersion");
        this.orderTxtToken = src.getString("orderTxtToken");
        this.clientMetaInfo = src.has("clientMetaInfo") ? src.getString("clientMetaInfo") : null;
        this.lockId = src.has("lockId") ? src.getString("lockId") : null;
        this.previewId = src.has("previewId") ? src.getString("previewId") : null;
        this.originatorUserId = src.has("originatorUserId") ? src.getString("originatorUserId") : null;
        this.tradingPartnerId = src.getInt("tradingPartnerId");
        this.clientId = src.getInt("clientId");
        this.articleId = src.getInt("articleId");
        this.articleGroupId = src.getInt("articleGroupId");
        this.tsCreated = src.getLong("tsCreated");
        this.tsContentChanged = src.getLong("tsContentChanged");
        this.storageUsedInBytes = src.getLong("storageUsedInBytes");

        // The ternary has type Integer or Long, so the value read is boxed when the key exists and
        // the field is null otherwise.
        this.opsProjectId = src.has("opsProjectId") ? src.getInt("opsProjectId") : null;
        this.lockTimestamp = src.has("lockTimestamp") ? src.getLong("lockTimestamp") : null;
        this.realStorageUsedInBytes = src.has("realStorageUsedInBytes") ? src.getLong("realStorageUsedInBytes") : null;
        this.uploadPercent = src.has("uploadPercent") ? src.getInt("uploadPercent") : null;
        this.opsOrderId = src.has("opsOrderId") ? src.getInt("opsOrderId") : null;
        this.opsPositionId = src.has("opsPositionId") ? src.getInt("opsPositionId") : null;
        // Read without a has check, unlike the boxed optional values above.
        this.detailPreviewAvailable = src.getBoolean("detailPreviewAvailable");
    }

    /**
     * Erzeugt ein Projekt, das nur Id und LockId enthält.
     */
    public CMPProject(@Nonnull String id, String lockId) {
        this.id = id;
        this.lockId = lockId;
    }

// =============================================================================
// Functions
// =============================================================================

    @Nonnull
    public static CMPResponseFactory<List<CMPProject>> listFactory() {
        // Parses the body as an object whose "projects" array is mapped in order, one CMPProject
        // per element. An empty array gives an empty list.
        return body -> {
            JSONObject json = new JSONObject(body);
            JSONArray list = json.getJSONArray("projects");
            List<CMPProject> result = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                result.add(new CMPProject(list.getJSONObject(i)));
            }

            return result;
        };
    }

    /**
     * Factory zum Erzeugen eines einzelnen Projekts aus der Response
     */
    @Nonnull
    public static CMPResponseFactory<CMPProject> factory() {
        // Unlike listFactory, the body itself is the project object, with no wrapping key.
        return body -> new CMPProject(new JSONObject(body));
    }

// =============================================================================
// Properties
// =============================================================================

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getTitle() {
        return title;
    }

    public void setTitle(@Nonnull String title) {
        this.title = title;
    }

    @Nonnull
    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(@Nonnull String productDescription) {
        this.productDescription = productDescription;
    }

    @Nullable
    public String getLockHint() {
        return lockHint;
    }

    @Nonnull
    public String getClientVersion() {
        return clientVersion;
    }

    @Nonnull
    public String getOrderTxtToken() {
        return orderTxtToken;
    }

    @Nullable
    public String getClientMetaInfo() {
        return clientMetaInfo;
    }

    @Nullable
    public String getLockId() {
        return lockId;
    }

    @NotNull
    public String getNonNullLockId() {
        // Objects.requireNonNull throws NullPointerException when no lock id is set, for example
        // for a project read from JSON without a lockId key. Use getLockId where absence is
        // expected.
        return Objects.requireNonNull(lockId);
    }

    @Nullable
    public String getPreviewId() {
        return previewId;
    }

    @Nullable
    public String getOriginatorUserId() {
        return originatorUserId;
    }

    public int getTradingPartnerId() {
        return tradingPartnerId;
    }

    public int getClientId() {
        return clientId;
    }

    public int getArticleId() {
        return articleId;
    }

    public int getArticleGroupId() {
        return articleGroupId;
    }

    public long getTsCreated() {
        return tsCreated;
    }

    public long getTsContentChanged() {
        return tsContentChanged;
    }

    public long getStorageUsedInBytes() {
        return storageUsedInBytes;
    }

    @Nullable
    public Integer getOpsProjectId() {
        return opsProjectId;
    }

    @Nullable
    public Long getLockTimestamp() {
        return lockTimestamp;
    }

    @Nullable
    public Long getRealStorageUsedInBytes() {
        return realStorageUsedInBytes;
    }

    @Nullable
    public Integer getUploadPercent() {
        return uploadPercent;
    }

    @Nullable
    public Integer getOpsOrderId() {
        return opsOrderId;
    }

    @Nullable
    public Integer getOpsPositionId() {
        return opsPositionId;
    }

    public boolean isDetailPreviewAvailable() {
        return detailPreviewAvailable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass instead of using instanceof means an instance of a subclass never
        // equals a CMPProject with the same data.
        if (o == null || getClass() != o.getClass()) return false;

        CMPProject that = (CMPProject) o;

        // clientId, previewId, originatorUserId, realStorageUsedInBytes, opsOrderId,
        // opsPositionId, detailPreviewAvailable and json are not compared. Two projects that
        // differ only in those fields are therefore equal.
        if (tradingPartnerId != that.tradingPartnerId) return false;
        if (articleId != that.articleId) return false;
        if (articleGroupId != that.articleGroupId) return false;
        if (storageUsedInBytes != that.storageUsedInBytes) return false;
        if (tsCreated != that.tsCreated) return false;
        if (tsContentChanged != that.tsContentChanged) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (productDescription != null ? !productDescription.equals(that.productDescription) : that.productDescription != null)
            return false;
        if (lockHint != null ? !lockHint.equals(that.lockHint) : that.lockHint != null) return false;
        if (clientVersion != null ? !clientVersion.equals(that.clientVersion) : that.clientVersion != null)
            return false;
        if (orderTxtToken != null ? !orderTxtToken.equals(that.orderTxtToken) : that.orderTxtToken != null)
            return false;
        if (clientMetaInfo != null ? !clientMetaInfo.equals(that.clientMetaInfo) : that.clientMetaInfo != null)
            return false;
        if (lockId != null ? !lockId.equals(that.lockId) : that.lockId != null) return false;
        if (opsProjectId != null ? !opsProjectId.equals(that.opsProjectId) : that.opsProjectId != null)
            return false;
        if (lockTimestamp != null ? !lockTimestamp.equals(that.lockTimestamp) : that.lockTimestamp != null)
            return false;
        return uploadPercent != null ? uploadPercent.equals(that.uploadPercent) : that.uploadPercent == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, multiplying by 31 and adding each field's
        // hash in turn, with 0 for null. For fields a then b the result is 31 * hash(a) + hash(b).
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (productDescription != null ? productDescription.hashCode() : 0);
        result = 31 * result + (lockHint != null ? lockHint.hashCode() : 0);
        result = 31 * result + (clientVersion != null ? clientVersion.hashCode() : 0);
        result = 31 * result + (orderTxtToken != null ? orderTxtToken.hashCode() : 0);
        result = 31 * result + (clientMetaInfo != null ? clientMetaInfo.hashCode() : 0);
        result = 31 * result + (lockId != null ? lockId.hashCode() : 0);
        result = 31 * result + (tradingPartnerId ^ (tradingPartnerId >>> 32));
        result = 31 * result + (articleId ^ (articleId >>> 32));
        result = 31 * result + (articleGroupId ^ (articleGroupId >>> 32));
        // Folds a long into an int by XORing its high and low halves. For example, 4294967297
        // (2^32 + 1) shifted right by 32 gives 1, and x ^ 1 is 2^32, which casts to 0.
        result = 31 * result + (int) (storageUsedInBytes ^ (storageUsedInBytes >>> 32));
        result = 31 * result + (int) (tsCreated ^ (tsCreated >>> 32));
        result = 31 * result + (int) (tsContentChanged ^ (tsContentChanged >>> 32));
        result = 31 * result + (opsProjectId != null ? opsProjectId.hashCode() : 0);
        result = 31 * result + (lockTimestamp != null ? lockTimestamp.hashCode() : 0);
        result = 31 * result + (uploadPercent != null ? uploadPercent.hashCode() : 0);
        return result;
    }

    private void set(CMPProject newInstance) {
        this.id = newInstance.id;
        this.title = newInstance.title;
        this.productDescription = newInstance.productDescription;
        this.lockHint = newInstance.lockHint;
        this.clientVersion = newInstance.clientVersion;
        this.orderTxtToken = newInstance.orderTxtToken;
        this.clientMetaInfo = newInstance.clientMetaInfo;
        this.lockId = newInstance.lockId;
        this.tradingPartnerId = newInstance.tradingPartnerId;
        this.articleId = newInstance.articleId;
        this.articleGroupId = newInstance.articleGroupId;
        this.storageUsedInBytes = newInstance.storageUsedInBytes;
        this.tsCreated = newInstance.tsCreated;
        this.tsContentChanged = newInstance.tsContentChanged;
    }

    /**
     * After setting null here, getNonNullLockId throws until a lock id is set again.
     */
    public void setLockId(@Nullable String lockId) {
        this.lockId = lockId;
    }

    public void setClientMetaInfo(@Nullable String clientMetaInfo) {
        this.clientMetaInfo = clientMetaInfo;
    }

    public void setUploadPercent(@Nullable Integer uploadPercent) {
        this.uploadPercent = uploadPercent;
    }

    public void setLockHint(@Nullable String lockHint) {
        this.lockHint = lockHint;
    }

    /**
     * Returns the object given to the JSON constructor, not one rebuilt from the current fields,
     * so changes made through the setters do not show in it.
     */
    public JSONObject getJson() {
        return json;
    }
}
