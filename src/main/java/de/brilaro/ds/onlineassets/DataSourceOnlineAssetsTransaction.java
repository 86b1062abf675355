/*
 * Serves a catalogue of design elements from a remote REST API as a data source transaction, with
 * queries, id reads and thumbnail reads. Ids carry their meaning in segments: category, product
 * type, element id, then an optional preview orientation and preview index. setAttributesById
 * copies those segments into instance fields. getNode, getPreviewURL and the DTO conversion then
 * read those fields, so they must be set first. Category listings come from the categories
 * endpoint and are sorted by design family totals and element scores. Image reads fetch the
 * element and then stream its PNG preview from the designElements endpoint.
 */
package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

import std.ExceptionalFunction;
import std.Function;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTCategory;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRating;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * Thumbnails and remote access are served by this instance itself; queries and id reads use
 * anonymous adapters that share its fields.
 */
public class DataSourceOnlineAssetsTransaction implements DataSourceTransaction, DSImageThumbnails, DSRemote {

	/**
	 * Value of the "type" query parameter for every product type that does not start with "ALB",
	 * including null.
	 */
	private static String standardtype = "template";

	private DataSourceOnlineAssets dataSource;
	private CWClient client;

	private String apiURL;
	private String categoryEndpoint;
	private String designElementEndpoint;

	/**
	 * Per-request state taken from the last Id seen; later calls read whatever the previous
	 * setAttributesById or withEntries left here.
	 */
	private String categoryId;
	private String productType;
	private PreviewOrientation previewOrientation;
	private Integer previewIndex;
	private String tagFilter = null;

	/**
	 * The API base is fixed here only when the static override or the client's alternate link
	 * exists, with the override winning; otherwise it stays null until updateEndpoints fills it.
	 */
	public DataSourceOnlineAssetsTransaction(DataSourceOnlineAssets dataSource, CWClient client) {
		this.previewOrientation = PreviewOrientation.NONE;
		this.dataSource = dataSource;
		this.client = client;

		if (client.getAlternateApiLink() != null || apiURLOverride != null) {
			if (apiURLOverride != null) {
				apiURL = apiURLOverride;
			} else {
				apiURL = client.getAlternateApiLink();
			}
			// Endpoint names are appended directly to the base URL string, so the base must
			// already end in the path separator it needs.
			this.categoryEndpoint = apiURL + "categories";
			this.designElementEndpoint = apiURL + "designElements";
		}
	}

	private void setCategoryId(final String categoryId) {
		this.categoryId = categoryId;
	}

	private void setProductType(final String productType) {
		this.productType = productType;
	}

	private void setPreviewOrientation(final PreviewOrientation previewOrientation) {
		this.previewOrientation = previewOrientation;
	}

	private void setPreviewIndex(final Integer previewIndex) {
		this.previewIndex = previewIndex;
	}

	/**
	 * Lazily resolves the API base on first use and derives both endpoints from it; once apiURL is
	 * set it is never looked up again, and a failed lookup leaves all three fields null.
	 */
	private Result<String, DSErr> updateEndpoints() {
		if (apiURL == null) {
			Result<String, DSErr> url = DataSourceOnlineAssets.getApiURL();
			if (!url.isOk()) {
				return Result.err(url.getErr());
			}
			this.apiURL = url.get();
			this.categoryEndpoint = apiURL + "categories";
			this.designElementEndpoint = apiURL + "designElements";
		}
		return Result.ok(apiURL);
	}

	/**
	 * DSQuery and DSIdRead get new adapter objects on each call; any other class yields an
	 * invalidAbstraction error.
	 */
	@Override
	public <T> Result<T, DSErr> getAbstraction(final Class<T> abstractionClass) {
		Object abstraction = null;
		if (abstractionClass == DSQuery.class) {
			abstraction = createDSQuery();
		}
		if (abstractionClass == DSIdRead.class) {
			abstraction = createDSIdRead();
		}
		if (abstractionClass == DSImageThumbnails.class) {
			return Result.ok((T) this);
		}
		if (abstractionClass == DSRemote.class) {
			return Result.ok((T) this);
		}

		if (abstraction != null) {
			return Result.ok((T) abstraction);
		}
		return Result.err(DSErr.invalidAbstraction(abstractionClass));
	}

	private DSQuery createDSQuery() {
		return new DSQuery() {
			@Override
			public Result<Capabilities, DSErr> getCapabilities() {
				return Result.ok(dataSource.getCapabilities());
			}

			@Override
			public <T> Result<T, DSErr> withEntries(final Query query, final Function<Result<T, DSErr>, Iterator<DTO>> fn) {
				// A query by id answers with exactly one entry: either a directory placeholder or
				// the single fetched design element.
				Optional<QueryByFilterId.QueryByFilterIdAccess> q = Queries.getMaster(QueryByFilterId.class).apply(query);
				if (q.isPresent()) {
					List<DesignElement> items = new ArrayList<>();
					// A null id, the empty "onlineassets" id, or a two-segment id (category,
					// product type) all denote a directory, not a remote element.
					if (q.get().getId() == null || q.get().getId().equals(Id.createEmpty("onlineassets"))
							|| q.get().getId().getSegmentCount() == 2) {
						// A two-segment id also resets the preview fields, so leaf ids built later
						// for this directory carry no stale orientation or index.
						if (q.get().getId() != null && q.get().getId().getSegmentCount() == 2) {
							setCategoryId(q.get().getId().getSegment(0));
							setProductType(q.get().getId().getSegment(1));
							setPreviewIndex(null);
							setPreviewOrientation(PreviewOrientation.NONE);
						}
						// The placeholder is built from an empty JSON object and needs no HTTP
						// call; createDTO turns it into a Directory entry.
						items.add(new RootElement(new JSONObject()));
					} else {
						// The fields must be set before getNode, which uses previewIndex and
						// previewOrientation to choose which segment holds the element id.
						setAttributesById(q.get().getId());
						Result<DesignElement, DSErr> x = getNode(q.get().getId());
						if (!x.isOk()) {
							return Result.err(x.getErr());
						}
						items.add(x.get());
					}

					return fn.apply(new DtoArrayIt(dataSource, query, items));
				}

				// A children query is served by listing the category named by the parent id.
				Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> qc = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
				if (qc.isPresent()) {
					Id parentId = qc.get().getParentId();
					if (parentId != null) {
						setAttributesById(parentId);
					}
					List<DesignElement> items = null;
					// The empty root has no children, so no request is sent.
					if (qc.get().getParentId() == null || qc.get().getParentId().equals(Id.createEmpty("onlineassets"))){
						items = new ArrayList<>();
					} else {
						Result<List<DesignElement>, DSErr> x = getRootNode(qc.get().getParentId());
						if (!x.isOk()) {
							return Result.err(x.getErr());
						}
						items = x.get();
					}
					return fn.apply(new DtoArrayIt(dataSource, query, items));
				}

				// Any other query kind is rejected.
				return Result.err(DSErr.invalidQuery(query));
			}
		};
	}

	/**
	 * Example: segments [cat, ALB1, 123, PORTRAIT, 2] give category "cat", product "ALB1",
	 * orientation PORTRAIT, index 2. Segment 2 is skipped here because getNode reads it directly.
	 * A bad orientation name throws from fromString, and a non-numeric fifth segment throws
	 * NumberFormatException.
	 */
	private void setAttributesById(Id id) {
		if (id.getSegmentCount() >= 2) {
			setCategoryId(id.getSegment(0));
			setProductType(id.getSegment(1));
			setPreviewIndex(null);
			setPreviewOrientation(PreviewOrientation.NONE);
		}
		if (id.getSegmentCount() >= 4) {
			setPreviewOrientation(PreviewOrientation.fromString(id.getSegment(3)));
		}
		if (id.getSegmentCount() >= 5) {
			setPreviewIndex(Integer.valueOf(id.getSegment(4)));
		}
	}

	/**
	 * Only filters containing the quoted key "COLOR" followed by a colon are forwarded to the
	 * server; null and all other filters are dropped.
	 */
	private boolean isSupportedTagFilter(String tagFilter) {
		if (tagFilter == null) {
			return false;
		}
		if (tagFilter.contains("\"COLOR\":")) {
			return true;
		}
		return false;
	}

	/**
	 * Matching here ignores case, unlike getTypeForProductType, which needs an upper-case "ALB".
	 */
	protected void addFeatureFilter(URLBuilder url, String productId) {
		String p = productId.toLowerCase();
		if (p.startsWith("alb")) {
			url.addQuery("supportedFeatures", StyleV2SupportedFeatures.getStyleV2FeatureFilter());
		}
	}

	/**
	 * Returns the design elements of a category, sorted by design family score and element scores.
	 */
	public Result<List<DesignElement>, DSErr> getRootNode(final Id id) {

		// Without an id the listing uses the fields; with an id, the last two segments are
		// category and product type.
		String categoryId;
		String productType;
		String tagFilter;
		if (id == null) {
			categoryId = this.categoryId;
			productType = this.productType;
			tagFilter = this.tagFilter;
		} else {
			// Example: [f, cat, ALB1] uses f as tag filter, while a two-segment id has no filter.
			if (id.getSegmentCount() >= 3) {
				tagFilter = id.getSegment(id.getSegmentCount() - 3);
			} else {
				tagFilter = null;
			}
			categoryId = id.getSegment(id.getSegmentCount() - 2);
			productType = id.getSegment(id.getSegmentCount() - 1);
		}

		Result<String, DSErr> u = updateEndpoints();
		if (u.hasErr()) {
			return Result.err(u.getErr());
		}
		URLBuilder siteUrl = new URLBuilder(categoryEndpoint).addPath(categoryId).addQuery("type", getTypeForProductType(productType))
				.addQuery("clientid", client.getClientId()).addQuery("version", client.getVersion()).addQuery("language", client.getLanguage())
				.addQuery("keyaccount", client.getKeyaccount()).addQuery("product", productType);
		addFeatureFilter(siteUrl, productType);
		if (isSupportedTagFilter(tagFilter)) {
			siteUrl.addQuery("tagFilter", tagFilter);
		}
		// A failed request or a non-success status returns its error unchanged, and an empty body
		// yields an empty list.
		Result<JSONArray, DSErr> resultArray = handleJSONArray(http().setURL(siteUrl).setMethod("GET").prepare());
		List<DesignElement> list = new ArrayList<>();
		if (resultArray.isOk()) {
			// Totals the score of each family, counting an element only under its first listed
			// family. Example: A(family f, score 5), B(f, 3), C(g, 7) give f = 8 and g = 7, so A
			// and B sort before C.
			final Map<String, Integer> familyScore = new TreeMap<String, Integer>();
			for (int i = 0; i < resultArray.get().length(); ++i) {
				DesignElement d = new DesignElement((JSONObject) resultArray.get().get(i));
				list.add(d);

				// Elements without families are still listed; they only add nothing to any family
				// total.
				if (d.getDesignFamilies() == null || d.getDesignFamilies().size() <= 0) {
					continue;
				}
				String df = d.getDesignFamilies().get(0);
				Integer cur = familyScore.get(df);
				familyScore.put(df, cur == null ? d.getScore() : cur + d.getScore());
			}

			Collections.sort(list, new Comparator<DesignElement>() {
				@Override
				public int compare(final DesignElement o1, final DesignElement o2) {
					// first compare families
					int fm1 = o1.getDesignFamilies() != null && o1.getDesignFamilies().size() > 0 ? familyScore.get(o1.getDesignFamilies().get(0)) : 0;
					int fm2 = o2.getDesignFamilies() != null && o2.getDesignFamilies().size() > 0 ? familyScore.get(o2.getDesignFamilies().get(0)) : 0;
					// Higher family total first; elements without a family count as 0 and sink
					// below families with positive totals.
					int cmp = fm2 - fm1;
					if (cmp != 0) {
						return cmp < 0 ? -1 : 1;
					}

					// Within equal family totals, higher custom score first, then higher plain
					// score.
					int cmp3 = o2.getCustomScore() - o1.getCustomScore();
					if (cmp3 != 0) {
						return cmp3;
					}

					int cmp4 = o2.getScore() - o1.getScore();
					if (cmp4 != 0) {
						return cmp4;
					}

					// equal scores are ordered deterministically by production id, element id and orientations
					int cmp5 = o1.getProductionId().compareTo(o2.getProductionId());
					if (cmp5 != 0) {
						return cmp5;
					}

					int cmp6 = o1.getDesignElementId() - o2.getDesignElementId();
					if (cmp6 != 0) {
						return cmp6 < 0 ? -1 : 1;
					}

					int cmp7 = o1.getOrientations() - o2.getOrientations();
					if (cmp7 != 0) {
						return cmp7 < 0 ? -1 : 1;
					}

					// identical
					return 0;
				}
			});
			return Result.ok(list);
		}
		return Result.err(resultArray.getErr());
	}

	/**
	 * The element id is normally the last segment. When both preview index and orientation are
	 * set, the id ends in orientation and index, so the id sits three from the end. Example: [cat,
	 * ALB1, 123, PORTRAIT, 2] requests "123".
	 */
	public Result<DesignElement, DSErr> getNode(final Id id) {
		if (id == null) {
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
		}
		Result<String, DSErr> u = updateEndpoints();
		if (u.hasErr()) {
			return Result.err(u.getErr());
		}

		String designElementId = id.getLastSegment();
		if (previewIndex != null && previewOrientation != PreviewOrientation.NONE) {
			designElementId = id.getSegment(id.getSegmentCount() - 3);
		}
		Result<JSONObject, DSErr> resultObject = handleJSONObject(http()
				.setURL(new URLBuilder(designElementEndpoint).addPath(designElementId).addQuery("clientid", client.getClientId())
						.addQuery("version", client.getVersion()).addQuery("language", client.getLanguage()).addQuery("keyaccount", client.getKeyaccount()))
				.setMethod("GET").prepare());
		if (resultObject.isOk()) {
			return Result.ok(new DesignElement(resultObject.get()));
		}

		return Result.err(resultObject.getErr());
	}

	/**
	 * Each request starts from a new builder, so no settings leak between calls.
	 */
	HTTPRequestBuilder http() {
		return new HTTPRequestBuilder();
	}

	private Result<JSONArray, DSErr> handleJSONArray(final HTTPRequest httpRequest) {
		return handleJSONArray(HTTPRequestBuilder.asText(httpRequest));
	}

	/**
	 * An HTTP success is checked against the status table first. An empty body becomes an empty
	 * array, and transport failures become ChannelError wrapping the HTTP error.
	 */
	private Result<JSONArray, DSErr> handleJSONArray(final Result<HTTPResponse<String>, HTTPErr> result) {
		if (result.isOk()) {
			HTTPResponse<String> httpResponse = result.get();
			DSErr ok = checkCode(httpResponse);
			if (ok != null) {
				return Result.err(ok);
			}

			JSONArray defaultValue = new JSONArray();

			JSONArray jsonArray;
			if (!httpResponse.getResponseContent().get().equals("")) {
				jsonArray = new JSONArray(httpResponse.getResponseContent().get());
			} else {
				jsonArray = defaultValue;
			}

			return Result.ok(jsonArray);
		} else {
			return Result.err(new DSErr(DSErr.DSErrType.ChannelError, result.getErr()));
		}
	}

	private Result<JSONObject, DSErr> handleJSONObject(final HTTPRequest httpRequest) {
		return handleJSONObject(HTTPRequestBuilder.asText(httpRequest));
	}

	/**
	 * Same handling as the array variant, with an empty body yielding an empty JSON object.
	 */
	private Result<JSONObject, DSErr> handleJSONObject(final Result<HTTPResponse<String>, HTTPErr> result) {
		if (result.isOk()) {
			HTTPResponse<String> httpResponse = result.get();
			DSErr ok = checkCode(httpResponse);
			if (ok != null) {
				return Result.err(ok);
			}

			JSONObject defaultValue = new JSONObject();

			JSONObject jsonObject;
			if (!httpResponse.getResponseContent().get().equals("")) {
				jsonObject = new JSONObject(httpResponse.getResponseContent().get());
			} else {
				jsonObject = defaultValue;
			}
			return Result.ok(jsonObject);
		} else {
			return Result.err(new DSErr(DSErr.DSErrType.ChannelError, result.getErr()));
		}
	}

	/**
	 * Returns null only for 200 and 201. Every error message includes the request URL and the
	 * response text; codes not listed, including other 2xx, map to ChannelError.
	 */
	private DSErr checkCode(HTTPResponse<?> r) {
		switch (r.getCode()) {
			case 200:
			case 201:
				return null;
			case 401:
				return new DSErr(DSErr.DSErrType.AuthenticationDenied, String.format("URL: %s -> %s", r.getRequest()
						.getUrl(), r.toString()));
			case 400:
			case 405:
			case 411:
			case 412:
				return new DSErr(DSErr.DSErrType.ProtocolError, String.format("URL: %s -> %s", r.getRequest().getUrl(),
						r.toString()));
			case 404:
				return new DSErr(DSErr.DSErrType.ResourceNotFound,
						String.format("URL: %s -> %s", r.getRequest().getUrl(), r.toString()));
			case 500:
			case 503:
				return new DSErr(DSErr.DSErrType.ServiceUnavailable, String.format("URL: %s -> %s", r.getRequest()
						.getUrl(), r.toString()));
			default:
				return new DSErr(DSErr.DSErrType.ChannelError, String.format("URL: %s -> %s", r.getRequest().getUrl(), r
						.toString()));
		}
	}

	private DSIdRead createDSIdRead() {
		return new DSIdRead() {
			@Override
			public <Res> Result<Res, DSErr> read(final Id id, final ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fn) {
				// Full reads use preview size 1; unlike the thumbnail read, no other size is
				// requested here.
				setAttributesById(id);
				Result<DesignElement, DSErr> result = getNode(id);
				if (result.hasErr()) {
					return Result.err(result.getErr());
				}
				Result<Result<Res, DSErr>, DSErr> dlres = download(getPreviewURL(1, result.get()), fn::apply);
				if (dlres.isOk()) {
					return dlres.get();
				}

				return Result.err(dlres.getErr());
			}
		};
	}

	/**
	 * Every requested size maps to the larger side, e.g. 300x200 becomes 300, which is then used
	 * as the size in the preview file name.
	 */
	@Override
	public Optional<ThumbnailMapping> mapSize(int width, int height) {
		return Optional.some(ThumbnailMapping.createWithId(Math.max(height, width)));
	}

	/**
	 * Same sequence as the id read: fields from the id, then element metadata, then the preview at
	 * the mapped size.
	 */
	@Override
	public <Res> Result<Res, DSErr> read(final Id id, final ThumbnailMapping thumbnailMapping, final ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fn) {
		setAttributesById(id);
		Result<DesignElement, DSErr> result = getNode(id);
		if (result.hasErr()) {
			return Result.err(result.getErr());
		}

		Result<Result<Res, DSErr>, DSErr> dlres = download(getPreviewURL(thumbnailMapping.getId(), result.get()), fn::apply);
		if (dlres.isOk()) {
			return dlres.get();
		}

		return Result.err(dlres.getErr());
	}

	/**
	 * The outer Result reports HTTP-level failure; the inner value is what the consumer returned
	 * from the stream.
	 */
	public <Res> Result<Res, DSErr> download(final URLBuilder url, final ExceptionalFunction<Res, InputStream, IOException> consumer) {

		Result<HTTPResponse<Res>, HTTPErr> responseRes = HTTPRequestBuilder
				.asInputStream(http()
								.setURL(url)
								.setMethod("GET")
								.prepare(),
						(response, inputStream) -> {
							// The consumer sees the stream only on 200; other codes yield null
							// content and are mapped after the call returns.
							if (response.getCode() != HttpURLConnection.HTTP_OK) {
								return null;
							}
							return consumer.apply(inputStream);
						});

		if (responseRes.isOk()) {
			HTTPResponse<Res> response = responseRes.get();
			if (response.getCode() == HttpURLConnection.HTTP_OK) {
				return Result.ok(response.getResponseContent().get());
			}
			return Result.err(checkCode(response));
		}
		// A transport failure loses the underlying HTTP error; only the ChannelError type is
		// reported.
		return Result.err(new DSErr(DSErr.DSErrType.ChannelError));
	}

	/**
	 * The file name is built from the current fields. Example: element 123, orientation PORTRAIT,
	 * index 2, size 300 gives "123-preview-portrait-2-300.png"; with neither preview field set it
	 * is "123-preview-300.png".
	 */
	private URLBuilder getPreviewURL(int size, DesignElement element) {
		String previewName = element.getDesignElementId() + "-preview-";
		if (previewOrientation != PreviewOrientation.NONE) {
			previewName += previewOrientation.name().toLowerCase() + "-";
		}
		if (previewIndex != null) {
			previewName += previewIndex + "-";
		}
		previewName += size + ".png";

		URLBuilder previewUrl = new URLBuilder(designElementEndpoint).addPath(previewName).addQuery("clientid", client.getClientId())
				.addQuery("version", client.getVersion()).addQuery("language", client.getLanguage()).addQuery("keyaccount", client.getKeyaccount());
		// Product is added only when known, for example after an id with at least two segments was
		// seen.
		if (productType != null) {
			previewUrl.addQuery("product", productType);
		}
		return previewUrl;
	}

	/**
	 * Converts the whole element list to DTOs eagerly in the constructor, dropping null elements.
	 */
	class DtoArrayIt extends DSStatic00PublicDeclarations.ListIterator<DTO> {

		DataSourceOnlineAssets source;
		DSQuery.Query query;

		int currentPosition = -1;

		DtoArrayIt(DataSourceOnlineAssets source, DSQuery.Query query, List<DesignElement> elements) {
			super(new ArrayList<DTO>());
			this.source = source;
			this.query = query;
			for (DesignElement element : elements) {
				DTO dto = createDTO(element);
				if (dto != null) {
					mList.add(dto);
				}
			}
		}

		private DTO createDTO(DesignElement element) {
			if (element == null) {
				return null;
			}
			String[] parentPath = null;
			// an element is a leaf (not a RootElement)
			boolean isLeaf = !(element instanceof RootElement);
			// Directories use the transaction's category, while leaves use the element's own
			// category. Without both fields the path is empty.
			if (categoryId != null && productType != null) {
				parentPath = new String[] { !isLeaf ? categoryId : element.getCategory(), productType };
			}

			Path path = Path.create(parentPath == null ? new String[0] : parentPath);
			Path entryPath;
			DTEntryType.EntryType entryType;
			// Directories identify themselves by the path and get no parent id, because path is
			// cleared here.
			if (!isLeaf) {
				entryType = DTEntryType.EntryType.Directory;
				entryPath = path;
				path = null;
			} else {
				// Leaf ids carry orientation and index only when both are set, matching the
				// five-segment layout that setAttributesById and getNode expect.
				if (previewIndex != null && previewOrientation != PreviewOrientation.NONE) {
					entryPath = Path.createChild(path, element.getDesignElementId() + "", previewOrientation + "", previewIndex + "");
				} else {
					entryPath = Path.createChild(path, element.getDesignElementId() + "");
				}
				entryType = DTEntryType.EntryType.Regular;
			}

			long lastMod = element.getLastChanged();

			DTOBuilder builder = DTOBuilder.define("onlineassets");
			// entryPath is assigned on both branches above, so the plain "onlineassets" id is a
			// fallback only.
			Id entryId = entryPath != null ? Id.create("onlineassets", entryPath) : Id.create("onlineassets");
			builder = builder.put(DTId.class, new DTId(entryId));
			builder = builder.put(DTLastMod.class, new DTLastMod(lastMod))
					.put(DTEntryType.class,
							new DTEntryType(entryType));
			builder = builder
					.put(DTPixelRotatedDimension.class, new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension(2048, 2048)));
			builder = builder.put(DTRevision.class, new DTRevision(lastMod + ""));
			if (isLeaf) {
				// Widened to long before adding, so the sum of two int scores cannot overflow.
				long overallScore = (long) element.getScore() + element.getCustomScore();
				builder.put(DTMimeType.class, new DTMimeType(DTMimeType.MimeType.Image));
				builder.put(DTRating.class, new DTRating(overallScore));
			}
			if (element.getName() != null) {
				builder.put(DTDisplayName.class, new DTDisplayName(element.getName()));
			}
			if (element.getCategory() != null) {
				builder.put(DTCategory.class, new DTCategory(element.getCategory()));
			}

			// Tags merge features, style preview counts and supported orientations. A present
			// status adds one fixed test-status tag, whatever its value.
			List<String> tags = new ArrayList<String>();
			if (element.getFeatures() != null) {
				tags.addAll(element.getFeatures());
			}
			if (element.getStylePreviewCounts() != null) {
				tags.addAll(element.getStylePreviewCounts());
			}
			if (element.getSupportedOrientations() != null) {
				tags.addAll(element.getSupportedOrientations());
			}
			if (element.getStatus() != null) {
				tags.add(FeaturesOnlineAssets.TEST_STATUS.getValue());
			}
			builder.put(DTTags.class, new DTTags(tags));

			// Only leaves reach this point with a non-null path, so only they carry a parent id.
			if (entryPath != null && path != null) {
				Id parent = path != null ? Id.create("onlineassets", path) : Id.createEmpty("onlineassets");
				builder.put(DTParentId.class, new DTParentId(parent));
			}

			return builder.create();
		}

		/**
		 * After the base check passes, the same query runs again in a new transaction with no
		 * isolation, returning that run's iterator rather than refreshing this one.
		 */
		@Override
		public Result<Iterator<DTO>, DSErr> revalidate() {
			Result<Iterator<DTO>, DSErr> result = super.revalidate();
			if (result.hasErr()) {
				return result;
			}
			return source.execute(DataSource.IsolationLevel.None, new Function<Result<Iterator<DTO>, DSErr>, DataSourceTransaction>() {
				@NotNull @Override
				public Result<Iterator<DTO>, DSErr> apply(@NotNull DataSourceTransaction transaction) {
					DSQuery dsQuery = transaction.getAbstraction(DSQuery.class).get();
					return dsQuery.withEntries(query, new Function<Result<Iterator<DTO>, DSErr>, Iterator<DTO>>() {
						@NotNull @Override
						public Result<Iterator<DTO>, DSErr> apply(Iterator<DTO> from) {
							return Result.ok(from);
						}
					});
				}
			});
		}

	}

	/**
	 * A case-sensitive "ALB" prefix selects "style_v2"; null and every other value use the
	 * standard type.
	 */
	public static String getTypeForProductType(String productType) {
		if (productType == null) {
			return standardtype;
		}

		if (productType.startsWith("ALB")) {
			return "style_v2";
		}
		return standardtype;
	}

	/**
	 * toString returns the upper-case name, so values written into entry paths parse back through
	 * fromString.
	 */
	public enum PreviewOrientation {
		NONE, PORTRAIT, LANDSCAPE, SQUARE;

		@Override
		public String toString() {
			return name();
		}

		/**
		 * Matching is exact and case-sensitive: "portrait" fails, while "PORTRAIT" and "NONE"
		 * succeed.
		 */
		public static PreviewOrientation fromString(String orientation) {
			for (PreviewOrientation o : PreviewOrientation.values()) {
				if (o.name().equals(orientation)) {
					return o;
				}
			}
			throw new NotYetImplementedException("Could not find orientation: " + orientation);
		}
	}

	/**
	 * When non-null, the constructor uses this base URL in place of the client's alternate link
	 * and the lookup in updateEndpoints.
	 */
	private static String apiURLOverride = null;
}
