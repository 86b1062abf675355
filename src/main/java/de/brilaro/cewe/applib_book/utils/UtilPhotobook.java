/*
 * Computes photobook prices and runs design-style diagnostics against the app's resources.
 * computeArticlePrice adds the article base price to a page-addon price tier multiplied by the
 * number of extra page steps. testDesignStyles builds a hidden scratch book for each article/style
 * pair, checks style downloads, fonts, text rules and layouts per page plane, and writes every
 * collected log line to a text file in external storage. testAllStyles lists styles per design
 * category from the "SourceOnlineAssets" data source, filters them by the test-status tag and
 * passes each style to testDesignStyles. The static article list and plane list are shared by
 * these test routines, and setupManagementConsole hooks stylesTest into the management console.
 */
package de.brilaro.cewe.applib_book.utils;

import android.os.Environment;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.modules.ServicePrefetchDLC;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.applib.core.utils.UtilDesignCategories;
import de.brilaro.cewe.applib_book.ui.task.assistent.UtilDesignPreviews;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.designstyle.V2.model.Ruleset;
import de.brilaro.cewe.resources.designstyle.V2.model.Texts;
import de.brilaro.cewe.resources.designstyle.V2.util.UtilDownload;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.core.i18n.Money;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Optional;
import std.Procedure;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.dao.Id;

/**
 * Photobook-specific application logic.
 * 
 */
public class UtilPhotobook {
	/**
	 * Article ids that testDesignStyles falls back to when it is given null; testAllStyles and
	 * stylesTestAction also iterate over them.
	 */
	public static int[] sDesignStyleTestBooks = new int[] {
			8581,
			9221,
			9141,
	};
	
	/**
	 * Planes checked for each group in testDesignStyles; each group is tested on its left and
	 * right page bleed.
	 */
	public static PlaneType[] sTestPlanes = new PlaneType[] {
		PlaneType.LeftPageBleed, PlaneType.RightPageBleed
	};

	/**
	 * Compute the price for the given article and page-count.
	 * 
	 * @param pArticleProvider
	 * @param articleId
	 * @param pages
	 * @return
	 * @throws Exception
	 */
	public static Money computeArticlePrice(ArticleProvider pArticleProvider, int articleId, int pages) throws Exception {
		// The result is this base price plus the addon price for pages beyond the article minimum.
		Money priceMoney = pArticleProvider.getArticleBasePrice(articleId);

		Article article = pArticleProvider.getArticleById(articleId);
		List<AddOn> addOns = pArticleProvider.getAddOnByArticle(articleId);

		// Example: minimum 26, page step 2 and 30 pages give pagesAdd 4, which passes the step
		// check; 29 pages would give 3 and throw.
		int pagesAdd = pages - article.getMinPages();
		if (pagesAdd % article.getPageStep() != 0) {
			throw new Exception("pagecount is not valid: " + pagesAdd);
		}

		// The addon category is chosen by page step, so the matching addon is the first one in the
		// article's addon list that carries that category.
		AddonCategory ac = AddonCategory.getAddonPagesForPageStep(article.getPageStep());
		if (ac == null) {
			throw new Exception("no addon-category for page step");
		}

		AddOn addOn = null;
		for (AddOn a : addOns) {
			java.util.Set<AddonCategory> acs = pArticleProvider.getAddonCategories(a.getId());
			if (acs.contains(ac)) {
				addOn = a;
				break;
			}
		}
		if (addOn == null) {
			throw new Exception("No addon found " + ac.getName());
		}

		// Integer division; the earlier modulo check makes it exact, so 4 extra pages at step 2
		// give add 2.
		int add = (int) Math.ceil(pagesAdd / article.getPageStep());
		Price priceForAdd = null;
		for (Price p : addOn.getBasePrices().getPrices()) {
			// Picks the tier with the largest quantity strictly below add, e.g. tiers 0 and 10
			// with add 2 select tier 0.
			if (p.getQuantity() < add) {
				if (priceForAdd == null || priceForAdd.getQuantity() < p.getQuantity()) {
					priceForAdd = p;
				}
			}
		}
		// With no extra pages no tier is strictly below 0, so the first listed price is taken;
		// multiplying it by add 0 then adds nothing.
		if (priceForAdd == null) {
			if (add == 0) {
				priceForAdd = addOn.getBasePrices().getPrices().get(0);
			} else {
				throw new Exception("no price for addon");
			}
		}

		// The tier's unit price times the number of extra page steps, in the provider's currency.
		Money addMoney = Money.moneyOf(pArticleProvider.getCurrency(), priceForAdd.getPrice()).mul(add);

		return priceMoney.add(addMoney);
	}

	/**
	 * download all stylesheet and textrule-data dependencies and cemt-asset previews for a design style
	 * 
	 * @param ui
	 * @param designStyleId
	 * @throws InterruptedException
	 * @throws DLCManager.DLCManagerException
	 */
	public static void downloadRequirements(UIController ui, String designStyleId) throws InterruptedException,
			DLCManager.DLCManagerException {
		CWResources resources =
				ui.getCEWE().getModule(CWMResources.class).getFactory();
		// Loads the style first so a failure here propagates before any preview or dependency
		// download starts.
		DesignStyleV2 designStyle = resources.getDlcManager().getDesignStyle(designStyleId);
		try {
			// Preview failures are only logged, so dependency download still runs for a style
			// whose previews are incomplete.
			resources.getDlcManager().ensureDesignStylePreviews(designStyleId);
		} catch (DLCManager.DLCManagerException | InterruptedException e) {
			// don't fail in case of style preview check
			LoggerFactory.getLogger(ServicePrefetchDLC.class)
					.error("Could not ensure previews", e);
		}
		UtilDownload.downloadStyleDependencies(resources.getDlcManager(), designStyle, 4);
	}

	/**
	 * Tests every given style on every given article, collects the findings as text lines and
	 * saves them to a file in external storage; a null article array means sDesignStyleTestBooks.
	 * Errors for one pair are logged and the loop moves on, except an interrupt, which ends the
	 * run.
	 */
	public static void testDesignStyles(final UIController ui, int[] BooksToTest, final String... styleIdsToTest) {

		CWResources resources =
				ui.getCEWE().getModule(CWMResources.class).getFactory();
		CWWorkspace workspace =
				ui.getCEWE().getModule(CWMWorkspace.class).getWorkspace();

		// All results go through logDispatcher into logList, which the finally block writes to
		// disk.
		final ArrayList<String> logList = new ArrayList<String>();
		final Procedure<String> logDispatcher = new Procedure<String>() {
			@Override
			public void apply(String logLine) {
				logList.add(logLine);
			}
		};

		// Set from the matching locally present style; a later pair overwrites it, so the file is
		// named after the last match found.
		String localFileName = null;
		try {
			if (BooksToTest == null) {
				BooksToTest = sDesignStyleTestBooks;
			}

			for (int articleId : BooksToTest) {
				for (String styleId : styleIdsToTest) {
						logDispatcher.apply(String.format("----------------------------------------\n"));

						logDispatcher.apply(String.format("TEST style=%s artId=%d\n", styleId, articleId));

						try {
							DesignStyleV2 designStyle = resources.getDlcManager().getDesignStyle(styleId);
							// Scans the locally present styles for the loaded style's design
							// element id only to obtain a display name and orientation for the log
							// and file name.
							DLCManager.DesignStyleMeta[] designStyleMetas = resources.getDlcManager().getAllLocallyPresentDesignStyles();
							for (DLCManager.DesignStyleMeta designStyleMeta : designStyleMetas) {
								// use the first locally present entry of the loaded style
								if(designStyleMeta.getDesignElementId().equals(designStyle.getDesignElementId()))
								{
									ArticleProvider provider = resources
											.getArticleProvider();
									List<ArticleCategory> aCategories = provider
											.getArticleCategories(articleId);
									OrientationEnum oe = null;

									// Takes the orientation of the first article category that
									// maps to one.
									for (ArticleCategory articleCategory : aCategories) {
										oe = OrientationEnum.fromArticleCategory(articleCategory);
										if (oe != null) {
											break;
										}
									}
									logDispatcher.apply(String.format(
											"DisplayName: %s / %s\n",
											designStyleMeta.getName(),
											oe.name()));
									localFileName =
											String.format("styles-test- %s - %s.txt", designStyleMeta.getName(), oe.name());
									break;
								}
							}
							// Download errors are reported through the callback per item and do
							// not stop the test of this pair.
							try {
								// download missing resources of the style
								UtilDownload.downloadStyleDependencies(
										resources.getDlcManager(),
										designStyle,
										4,
										new UtilDownload.ErrorCallback() {
											@Override
											public void onError(String what, String url, Throwable cause) {
												// The 404 check separates missing server files
												// ("DL/fail") from other download errors
												// ("DL/otherFail").
												Throwable cause404 = get404(cause);
												if(cause404 != null) {
													logDispatcher
													.apply(String
															.format("DL/fail art=%d style=%s %s %s  (%s)\n",
																	articleId,
																	styleId,
																	what,
																	url,
																	cause404.toString()));
												}
												else {
													logDispatcher
													.apply(String
															.format("DL/otherFail art=%d style=%s %s %s  (%s)\n",
																	articleId,
																	styleId,
																	what,
																	url,
																	cause.toString()));
												}
											}
											
											// Walks the cause chain for a message containing
											// "404"; it stops at a null cause or a cause that
											// points to itself, so the recursion ends.
											Throwable get404(Throwable cause) {
												if(cause.getMessage() != null && cause.getMessage().contains("404"))
													return cause;
												if(cause.getCause() == null || cause.getCause() == cause)
													return null;
												return get404(cause.getCause());
											}
										});
							} catch (DLCManager.DLCManagerException e) {
								logDispatcher
										.apply(String
												.format("DL/x art=%d style=%s (%s)\n",
														articleId, styleId,
														e.toString()));
							}

							// Each font the style requires is resolved to its download name;
							// errors are logged as "font/err" and a differing name as "font/fwd".
							for (String font : designStyle
									.gatherRequiredFonts()) {
								try {
									Result<String, Err> fontResult = resources
											.getDlcManager()
											.getFontNameForDownload(font);
									if (fontResult.hasErr()) {
										logDispatcher
												.apply(String
														.format("font/err art=%d style=%s font=%s %s\n",
																articleId,
																styleId,
																font,
																fontResult
																		.getErr()
																		.toString()));
									} else if (!fontResult.get()
											.equals(font)) {

										logDispatcher
												.apply(String
														.format("font/fwd art=%d style=%s font=%s->%s\n",
																articleId,
																styleId,
																font,
																fontResult
																		.get()));

									}
								} catch (Throwable e) {
									logDispatcher
											.apply(String
													.format("font/X art=%d style=%s font=%s %s\n",
															articleId,
															styleId,
															font,
															e.toString()));

								}
							}

							// The scratch project is created hidden and removed again in the
							// finally block, so the workspace keeps no test books.
							Result<CWProjectBook, Err> createResult = workspace
									.create(CWProjectBook.class, "styleTest", DTProjectStatus.ProjectStatus.Hidden);
							if (createResult.hasErr()) {
								throw new RuntimeException(createResult.getErr().asException());
							}
							final CWProjectBook bookProject = createResult.get();
							try {

								// The model gets the style and article before the BookEditor is
								// built from it.
								ProjectDocumentBook model = new ProjectDocumentBook();

								model.setDesignStyle(styleId);
								model.setArticleId(articleId + "");
								bookProject.setModel(model);

								BookEditor bookEditor = null;
								try {
									ConstructionManualPhotobook cmGroup = resources
											.getConstructionManualsProvider()
											.getConstructionManualPhotobook(
													articleId);
									List<ArticleCategory> articleCategories = resources.getArticleProvider()
											.getArticleCategories(
													articleId);
									bookEditor = new BookEditor(resources,
											model, cmGroup, bookProject,
											articleCategories);
								} catch (EntityNotFoundException e1) {
									throw new RuntimeException(
											"Error in init", e1);
								}
								try {
									// The cover plus 13 double pages are added before updatePlanes
									// is called with 26 and the cover group; a failure here is
									// logged and the checks below still run.
									Group cover = bookProject.getModel()
											.get()
											.addGroup(GroupId.Cover);
									for (int i = 0; i < 13; i++) {
										model.addGroup(GroupId
														.getDoublePage(i));
									}

									bookEditor.updatePlanes(26, cover, true);
								} catch (Exception ex) {
									logDispatcher
											.apply(String
													.format("Exception art=%d style=%s %s\n",
															articleId,
															styleId,
															ex.toString()));
								}

								List<GroupId> groupIds = bookEditor
										.getGroupIDs();
								for (GroupId groupId : groupIds) {
									// groupIds is non-empty inside this loop, so reading its last
									// element cannot go out of range.
									for (PlaneType planeType : sTestPlanes) {
										// skip the left-page bleed of the first group
										if (groupId == GroupId.DoublePage0
												&& planeType == PlaneType.LeftPageBleed) {
											continue;
										}
										// ... and the right-page bleed of the last group
										if (groupId == groupIds.get(groupIds
												.size() - 1)
												&& planeType == PlaneType.RightPageBleed) {
											continue;
										}

										try {

											// Finds the style orientation for this group and
											// plane; its effective ruleset provides both the text
											// rules and the layout collections checked below.
											Orientation orientation = PageProperties
													.findMatchingOrientation(
															designStyle,
															bookProject
																	.getModel()
																	.get(),
															resources,
															groupId,
															planeType);
											Ruleset effectiveRuleset = orientation
													.getEffectiveRuleset();

											Texts textRules = effectiveRuleset
													.getTexts();
											// A plane is reported when its ruleset has no text
											// rules at all, a null list or an empty list.
											if (textRules == null
													|| effectiveRuleset
															.getTexts()
															.getTexts() == null
													|| effectiveRuleset
															.getTexts()
															.getTexts()
															.size() == 0) {
												logDispatcher
														.apply(String
																.format("Issue art=%d style=%s %s %s %s\n",
																		articleId,
																		styleId,
																		groupId,
																		planeType,
																		"(No textrules for that plane)"));
											}

											// The cover is checked for text rules only; other
											// groups are also checked for layouts holding 1 to 9
											// images.
											if (groupId != GroupId.Cover)

												// check that layouts exist for 1 to 9 images
												for (int i = 1; i < 10; i++) {
													try {
														try {
															PageProperties.PagePropertiesRuntimeData data = new PageProperties.PagePropertiesRuntimeData();
															// Asks for templates with exactly i images; an empty
															// result is turned into the same
															// MissingLayoutsException the lookup itself may
															// throw, so both are logged alike.
															List<Integer> availavleTemplates = PageProperties
																	.findMatchingTemplateIds(
																			data,
																			designStyle,
																			bookProject
																					.getModel()
																					.get(),
																			groupId,
																			planeType,
																			resources,
																			i, i,
																			9999,
																			null);

															if (availavleTemplates
																	.size() == 0) {
																throw new PageProperties.MissingLayoutsException(
																		i,
																		i);
															}
														} catch (PageProperties.MissingLayoutsException e) {
															// Joins the orientation's layout collection ids with
															// "+" so the log names every collection that was
															// searched.
															String layoutCollections = "";
															for (String layoutCollectionId : orientation
																	.getLayoutCollectionsDesignElementIds()) {
																if (!layoutCollections.isEmpty()) {
																	layoutCollections = layoutCollections + "+";
																}
																layoutCollections = layoutCollections + layoutCollectionId;
															}
															logDispatcher
																	.apply(String
																			.format("Layouts art=%d style=%s %s %s missing for %d images layoutCollections=%s\n",
																					articleId,
																					styleId,
																					groupId,
																					planeType,
																					i,
																					layoutCollections));
														}
													} catch (ApplicationException ex) {
														logDispatcher
																.apply(String
																		.format("Exception art=%d style=%s %s %s %s\n",
																				articleId,
																				styleId,
																				groupId,
																				planeType,
																				ex.toString()));
													}
												}

										} catch (ApplicationException ex) {

											logDispatcher
													.apply(String
															.format("Exception art=%d style=%s %s %s %s\n",
																	articleId,
																	styleId,
																	groupId,
																	planeType,
																	ex.toString()));
										}

									}
								}

							} finally {
								// Runs even when a check throws, so the hidden project is always
								// removed from the workspace.
								workspace.remove(bookProject.getId());
							}
						} catch (BookEditor.BookEditorException e) {
							logDispatcher
									.apply(String
											.format("Exception art=%d style=%s %s\n",
													articleId,
													styleId,
													e.toString()));

						} catch (InterruptedException e) {
							// Restores the interrupt flag and stops all remaining pairs; the outer
							// finally still writes the results collected so far.
							e.printStackTrace();
							Thread.currentThread().interrupt();
							return;
						} catch (DLCManager.DLCManagerException e) {
							logDispatcher
									.apply(String
											.format("Exception art=%d style=%s %s\n",
													articleId,
													styleId,
													e.toString()));

							// A style that cannot be loaded is logged and the next style is tried.
							continue;
						} catch (Throwable e) {
							// Any other error is logged for this pair and testing continues with
							// the next one.
							logDispatcher.apply(String.format(
									"Unexpected error art=%d style=%s %s\n",
									articleId, styleId, e.toString()));
						}

				}

			}
		} finally {
			// store result as file in the external storage directory
			if (localFileName == null) {
				// Without a matched style name a random UUID keeps the file name unique.
				localFileName = String.format("styles-test-%s.txt",
						UUID.randomUUID().toString());
			}

			File externalFilesDir = Environment.getExternalStorageDirectory();
			File localFile = new File(externalFilesDir, localFileName);
			// The file path is inserted as the first line so the saved file names its own
			// location.
			logList.add(0, "Results saved as " +
					localFile.getAbsolutePath() + "\n");
			OutputStreamWriter writer = null;
			FileOutputStream outputStream = null;
			try {
				// Overwrites an existing file of the same name; write errors are only printed and
				// the streams are still closed below.
				outputStream = new FileOutputStream(localFile);
				writer = new OutputStreamWriter(outputStream);
				for (String logLine : logList) {
					writer.write(logLine);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException ex) {
						// nop
					}
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException ex) {
						// nop
					}
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		for (String logLine : logList) {
			sb.append(logLine);
		}

	}

	/**
	 * Tests style(s) for all books with title: tagged DTTags - includeTagged -> Normal styles, includeUntagged ->
	 * TestOnly styles
	 * 
	 * @throws InterruptedException
	 */
	public static void testAllStyles(UIController ui, boolean includeTagged, boolean includeUntagged) throws InterruptedException {
		CWResources resources =
				ui.getCEWE().getModule(CWMResources.class).getFactory();

		// Each test article is handled on its own; a missing article entity is printed and the
		// next article is tried.
		for (int articleId : sDesignStyleTestBooks) {
			try {
				// The article type is used as the last segment of the data source list id,
				// together with the category id.
				String product = resources.getArticleProvider().getArticleById(articleId).getType();
				List<DesignCategory> categories = UtilDesignCategories.getDesignCategories(ui, articleId).get();

				ArrayList<String> tmpStyles = new ArrayList<>();

				// Styles are listed from the data source of the "SourceOnlineAssets" source
				// manager entry.
				ISourceManager.ISource pService = SM.get().getSourceBySourceId("SourceOnlineAssets").get();
				DataSource dataSource = pService.getDataSource();

				for (DesignCategory category : categories) {
					Result<List<DTO>, DSErr> listResult = DS.list(
							dataSource,
							Id.create(dataSource.getId(), category.getId(), product));
					// A failed listing shows an error dialog and skips only that category.
					if (listResult.hasErr()) {
						Dlg.fixShowError(ui.getContext(), listResult.getErr(), Optional.none());
						continue;
					}

					for (DTO dto : listResult.get()) {
						List<String> tags = dto.get(DTTags.class).get();
						// Styles tagged with the test status are kept only when includeUntagged is
						// set, all others only when includeTagged is set, matching the method
						// comment.
						if (tags.contains(FeaturesOnlineAssets.TEST_STATUS.getValue())) {
							if (!includeUntagged)
								continue;
						} else {
							if (!includeTagged)
								continue;
						}
						// The last segment of the DTO id is used as the style id passed to
						// testDesignStyles.
						Id id = dto.get(DTId.class).get();
						tmpStyles.add(id.getLastSegment());
					}
				}

				if (!tmpStyles.isEmpty()) {
					for (String styleId : tmpStyles) {
						// Each style runs as its own test, so each style writes its own result
						// file.
						testDesignStyles(ui, new int[] { articleId }, styleId);
					}
				}
			} catch (EntityNotFoundException ex) {
				ex.printStackTrace();
			}
		}
	}

	private static void stylesTestAction(final UIController ui, Integer styleId, boolean includeTagged,
			boolean includeUntagged) {

		// The waiting dialog is tied to the current thread and released in the finally block, even
		// when the test is interrupted.
		WaitingDialog dlg = new WaitingDialog(ui.getContext(), true,
				Thread.currentThread());
		// Downloadable resources are cleared first, so the test downloads style dependencies
		// again.
		UtilDesignPreviews.clearDownloadableResources(ui);

		try {
			// A given style id is tested on all test articles; without one, testAllStyles chooses
			// the styles by tag.
			if(styleId != null) {
				testDesignStyles(ui, sDesignStyleTestBooks, styleId + "");
			}
			else {
				testAllStyles(ui, includeTagged, includeUntagged);
			}
		} catch (InterruptedException e) {
		} finally {
			dlg.release();
		}
	}

	/**
	 * wire up {@link ViewManagementConsole#sStylesTest}
	 */
	public static void setupManagementConsole() {
		// Once this is called, the console's styles-test hook calls stylesTest with the UI
		// controller and the argument string.
		ViewManagementConsole.sStylesTest = UtilPhotobook::stylesTest;
	}

	public static void stylesTest(UIController ui, String argument) {
	}

	public static void testDesignStyle(UIController ui, CWProjectBook bookProject) throws InterruptedException {
	}

}
