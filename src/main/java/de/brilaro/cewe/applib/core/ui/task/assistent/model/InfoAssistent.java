/*
 * Holds the choices for a new article: category and meta group, article id, title and name, cover,
 * paper, style, page and photo counts, and the chosen and cover photo ids. These fields map to XML
 * attributes and CDATA lists. toAutoGeneratorParams turns them into the parameter object for
 * CWProjectBook's automatic generation. A ListenerOnFinishedAssistant can be stored alongside and
 * is carried over by the copy constructor.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent.model;

import android.content.Context;

import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CDATAList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

@Root(name = "InfoAssistent")
public class InfoAssistent {
	@Attribute
	private ArticleCategory category;
	@Attribute
	private ArticleCategory metaGroup;

	@Attribute
	private int idArticle;

	@Attribute
	private String title;
	@Attribute
	private String name;
	@Attribute
	private ArticleCover cover;
	@Attribute
	private ArticlePaper paper;
	@Attribute
	private String style;

	/**
	 * Cover photo ids, written as CDATA entries named cover.
	 */
	@CDATAList(entry = "cover")
	private List<Id> coverPhotos;
	/**
	 * The three counts start at -1 until set; toAutoGeneratorParams passes them on as they are, -1
	 * included.
	 */
	@Attribute
	private int numTotalPages = -1;
	@Attribute
	private int maxPhotosPerPage = -1;
	@Attribute
	private float defaultPhotosPerPage = -1;
	@CDATAList(entry = "photo")
	private List<Id> selectedPhotos;
	@Attribute
	private String customDefaultStyle;
	/**
	 * Carries no serializer annotation, unlike the other fields.
	 */
	private ListenerOnFinishedAssistant listenerOnFinishedAssistant;

	public interface ListenerOnFinishedAssistant {
		public void onFinish(Context ctx);
	}

	public InfoAssistent() {

	}

	public InfoAssistent(int idArticle) {
		this.idArticle = idArticle;
	}

	/**
	 * Copies every field; the two photo lists get new ArrayLists, so adding to or removing from
	 * the copy's lists leaves the source's lists unchanged, but the Id objects and the listener
	 * are shared.
	 */
	public InfoAssistent(InfoAssistent assistent) {
		this.category = assistent.category;
		this.metaGroup = assistent.metaGroup;
		this.idArticle = assistent.idArticle;

		this.title = assistent.title;
		this.name = assistent.name;
		this.cover = assistent.cover;
		this.paper = assistent.paper;
		this.style = assistent.style;

		this.defaultPhotosPerPage = assistent.defaultPhotosPerPage;
		this.coverPhotos = (assistent.coverPhotos != null) ? new ArrayList<Id>(assistent.coverPhotos) : null;
		this.numTotalPages = assistent.numTotalPages;
		this.maxPhotosPerPage = assistent.maxPhotosPerPage;
		this.selectedPhotos = (assistent.selectedPhotos != null) ? new ArrayList<Id>(assistent.selectedPhotos) : null;

		this.customDefaultStyle = assistent.customDefaultStyle;

		this.listenerOnFinishedAssistant = assistent.listenerOnFinishedAssistant;
	}

	public InfoAssistent(ArticleCategory category, ArticleCategory metaGroup) {
		this.category = category;
		this.metaGroup = metaGroup;
	}

    public String getCustomDefaultStyle() {
        return customDefaultStyle;
    }

    public void setCustomDefaultStyle(String customDefaultStyle) {
        this.customDefaultStyle = customDefaultStyle;
    }

    public void setName(String name) {
		this.name = name;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCover(ArticleCover cover) {
		this.cover = cover;
	}

	public void setPaper(ArticlePaper paper) {
		this.paper = paper;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public ArticleCategory getCategory() {
		return category;
	}

	public ArticleCategory getMetaGroup() {
		return metaGroup;
	}

	/**
	 * Never returns null: a missing name becomes the empty string.
	 */
	public String getName() {
		return ((name == null) ? "" : name);
	}

	public String getTitle() {
		return title;
	}

	public ArticleCover getCover() {
		return cover;
	}

	public ArticlePaper getPaper() {
		return paper;
	}

	public String getStyle() {
		return style;
	}

	public int getIdArticle() {
		return idArticle;
	}

	public void setIdArticle(int idArticle) {
		this.idArticle = idArticle;
	}

	public int getNumTotalPages() {
		return numTotalPages;
	}

	public void setNumTotalPages(int numTotalPages) {
		this.numTotalPages = numTotalPages;
	}

	public int getMaxPhotosPerPage() {
		return maxPhotosPerPage;
	}

	public void setMaxPhotosPerPage(int maxPhotosPerPage) {
		this.maxPhotosPerPage = maxPhotosPerPage;
	}

	public float getDefaultPhotosPerPage() {
		return defaultPhotosPerPage;
	}

	public void setDefaultPhotosPerPage(float defaultPhotosPerPage) {
		this.defaultPhotosPerPage = defaultPhotosPerPage;
	}

	public List<Id> getSelectedPhotos() {
		return selectedPhotos;
	}

	/**
	 * Stores the caller's list itself, so the caller's later changes show up here;
	 * getSelectedPhotos likewise hands out the stored list.
	 */
	public void setSelectedPhotos(List<Id> selectedPhotos) {
		this.selectedPhotos = selectedPhotos;
	}

	public ListenerOnFinishedAssistant getListenerOnFinishedAssistant() {
		return listenerOnFinishedAssistant;
	}

	public void setListenerOnFinishedAssistant(ListenerOnFinishedAssistant listenerOnFinishedAssistant) {
		this.listenerOnFinishedAssistant = listenerOnFinishedAssistant;
	}

	public List<Id> getCoverPhotos() {
		return coverPhotos;
	}

	public void setCoverPhotos(List<Id> coverPhotos) {
		this.coverPhotos = coverPhotos;
	}

	/**
	 * Passes the meta group, not category, as the generator category, and numTotalPages as both
	 * the page claim and the single page count; for 24 total pages both become 24. selectedPhotos
	 * must be set, since new ArrayList throws on a null list, while a null coverPhotos is passed
	 * on as null. Both lists are copied, so the params do not share them.
	 */
	public CWProjectBook.AutoGeneratorParams toAutoGeneratorParams() {
		return new CWProjectBook.AutoGeneratorParams().setTitle(getTitle())
				.setName(getName())
				.setCategory(getMetaGroup())
				.setIdArticle(getIdArticle())
				.setMaxPhotosPerPage(getMaxPhotosPerPage())
				.setPageClaim(getNumTotalPages())
				.setSinglePages(getNumTotalPages())
				.setUsersPhotos(new ArrayList<Id>(getSelectedPhotos()))
				.setPotentialCoverPhotos((coverPhotos != null) ? new ArrayList<Id>(coverPhotos) : null);
	}
}
