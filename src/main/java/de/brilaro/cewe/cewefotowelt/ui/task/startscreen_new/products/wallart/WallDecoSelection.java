/*
 * Holds a mutable wall decoration choice of five optional fields. equals and hashCode both cover
 * all five fields, so two selections with the same values are interchangeable.
 * SelectionStateWallArt copies selections with clone before changing them, and builds
 * material-only selections with the constructor.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.core.lang.Objects;

/**
 * What the user chose so far for a wall decoration: material, aspect, paper, size and at last the
 * article. Values left open are null.
 */
public class WallDecoSelection implements Cloneable {
    private ArticleCategory mMaterial;
    private ArticleCategory mAspect;
    private ArticlePaper    mPaper;
    private ArticleCategory mSize;
    /**
     * A null id marks the material level for SelectionStateWallArt; a non-null id marks a chosen
     * article.
     */
    private Integer         mArticleId;

    public WallDecoSelection(ArticleCategory material) {
        mMaterial = material;
    }

    public ArticleCategory getMaterial() {
        return mMaterial;
    }

    public void setMaterial(ArticleCategory material) {
        mMaterial = material;
    }

    public ArticleCategory getAspect() {
        return mAspect;
    }

    public void setAspect(ArticleCategory aspect) {
        mAspect = aspect;
    }

    public ArticlePaper getPaper() {
        return mPaper;
    }

    public void setPaper(ArticlePaper paper) {
        mPaper = paper;
    }

    public ArticleCategory getSize() {
        return mSize;
    }

    public void setSize(ArticleCategory size) {
        mSize = size;
    }

    public Integer getArticleId() {
        return mArticleId;
    }

    public void setArticleId(Integer articleId) {
        mArticleId = articleId;
    }

    @Override
    public WallDecoSelection clone() {
        try {
            // The copy takes over the five field references. Setting a field on it does not change
            // the original.
            return (WallDecoSelection) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Object.clone does not throw here.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WallDecoSelection that = (WallDecoSelection) o;
        // Article ids are boxed, and two Integers of equal value, such as 7026, need not be the
        // same object, so they are not compared with ==.
        return mMaterial == that.mMaterial && mAspect == that.mAspect && mPaper == that.mPaper && mSize == that.mSize
                && Objects.equals(mArticleId, that.mArticleId);
    }

    @Override
    public int hashCode() {
        // Because the fields are mutable, changing a selection after it is used as a hash key
        // changes its hash.
        return java.util.Objects.hash(mMaterial, mAspect, mPaper, mSize, mArticleId);
    }
}
