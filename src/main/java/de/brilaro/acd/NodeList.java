/*
 * Presents a paged node listing as a random-access list and loads pages on demand. create fetches
 * the first page by calling the pager with an empty token, and the constructor sizes the page
 * table from the reported count and the first page's length. get maps an index to a page and
 * offset, and getPage fills missing pages in order by following each page's next token, since a
 * page can only be reached from the one before it. If a page comes back empty although more nodes
 * are expected, the listing restarts from a fresh first page, up to MAX_LISTING_RETRIES times.
 */
package de.brilaro.acd;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.Log;
import de.brilaro.httpclient.HTTPRequest;

import java.util.ArrayList;
import java.util.List;

import std.Function;
import std.Result;

public class NodeList {
    /**
     * Limit on restarts from a fresh first page within one getPage call chain.
     */
    private static int MAX_LISTING_RETRIES = 3;

    private final Session mSession;
    private final int mCount;
    private final NodePage[] mPages;
    private final int mPageSize;
    /**
     * Builds the request for a page from a next token; an empty token requests the first page.
     */
    private final Function<HTTPRequest, String> mPageCreator;

    private NodeList(Session session, JSONObject jsonData, Function<HTTPRequest, String> pageCreator) {
        mSession = session;
        mCount = jsonData.getInt("count");
        NodePage first = NodePage.create(this, jsonData);
        // The slot count is the total count divided by the first page's size, rounded up; e.g. 250
        // nodes with 100 per page gives 3 slots.
        mPages = new NodePage[(int) Math.ceil((float) mCount / first.getNodes().size())];
        mPageSize = first.getNodes().size();
        mPageCreator = pageCreator;
        // A count of 0 gives an empty table, so the first page is stored only when a slot exists.
        if (mPages.length > 0) {
            mPages[0] = first;
        }
    }

    public static Result<NodeList, ACDErr> create(Session session, Function<HTTPRequest, String> pager) {
        return session.getService().handleJSON(pager.apply("")).match(object -> {
            return Result.<NodeList,ACDErr>ok(new NodeList(session, object, pager));
        });
    }

    public int getSize() {
        return mCount;
    }

    public Result<Node, ACDErr> get(int i) {
        // Assumes every page holds mPageSize nodes; e.g. index 230 with pages of 100 is page 2,
        // offset 30.
        int pageIdx = i / mPageSize;
        int idx = i % mPageSize;
        Result<NodePage, ACDErr> result = getPage(pageIdx);
        Log.d(getClass(), "Getting node: idx (" + i + "), pidx(" + pageIdx + "), poffset(" + idx + ")");
        return result.match(page -> Result.ok(page.getNodes().get(idx)));
    }

    private Result<NodePage, ACDErr> getPage(int pidx) {
        return getPage(pidx, 0);
    }
    /**
     * Synchronized so concurrent get calls fill the page table one at a time.
     */
    private synchronized Result<NodePage, ACDErr> getPage(int pidx, int retryCount) {
        NodePage requestedPage = mPages[pidx];
        if (requestedPage != null) {
            return Result.ok(requestedPage);
        }

        // Walks from page 1 up to the requested page, because each page's token comes from its
        // predecessor.
        for (int i = 1; i <= pidx; i++) {
            NodePage currentPage = mPages[i];
            NodePage lastPage = mPages[i-1];
            if (currentPage == null) {
                String nextToken = lastPage.getNextToken();
                if (nextToken != null) {
                    Result<JSONObject, ACDErr> res = mSession.getService().handleJSON(mPageCreator.apply(nextToken));
                    Log.d(getClass(), "Getting JSON: " + res.match(object -> object.toString(), error -> "error"));
                    Result<NodePage, ACDErr> resNP = res.match(object -> Result.ok(NodePage.create(this, object)));

                    Result<NodePage, ACDErr> checkedNP = resNP.match(page -> {
                        // mPageSize * pidx is the number of nodes before the requested page; if
                        // that is below the count, an empty page means the listing broke off
                        // early.
                        if (page.getNodes().size() == 0 && (mPageSize * pidx) < mCount) {
                            //we got a page with no nodes although we should have some more
                            if (retryCount < MAX_LISTING_RETRIES) {
                                return mSession.getService().handleJSON(mPageCreator.apply("")).match(object -> {
                                    return Result.ok(NodePage.create(this, object));
                                }).match( newFirstPage -> {
                                    // Replacing the first page makes the repeated walk follow the
                                    // new first page's tokens.
                                    mPages[0] = newFirstPage;
                                    for (int j = 1; j < mPages.length ; j++){ //reload all following pages from the new first page
                                        mPages[j] = null;
                                    }
                                    // The retry counter grows by one per restart, so the recursion
                                    // ends after MAX_LISTING_RETRIES restarts.
                                    return getPage(pidx,retryCount+1);
                                });
                            } else { //too much Retries --> error
                                return Result.err(new ACDErr(ACDErrorType.Other, "Max retry count reached"));
                            }
                        } else { //page seems to be fine
                            return resNP;
                        }
                    });


                    final int pageIdx = i;
                    boolean err = (boolean) checkedNP.match(page -> {
                        // A slot already filled, for instance by a nested retry, is kept and not
                        // overwritten.
                        if (mPages[pageIdx] == null) {
                            mPages[pageIdx] = page;
                        }
                        return false;
                    }, error -> true);

                    // The first failing page ends the walk and its error is returned, while pages
                    // loaded before it stay in the table.
                    if (err) {
                        Log.d(getClass(), "Getting page failed! (index = " + i + ")");
                        return Result.err(checkedNP.getErr());
                    }
                } else {
                    throw new InternalError("fix me: should have " + mCount + " which results in " + mPages.length + " pages but no page left at page " + i);
                }
            }
        }

        NodePage res = mPages[pidx];

        if (res == null) {
            throw new InternalError("out of bound " + pidx);
        }
        return Result.ok(res);
    }

    /**
     * One fetched page: its nodes in listing order plus the token of the page after it.
     */
    static class NodePage {
        private final List<Node> mNodes;
        private final NodeList mParent;
        private final String mNext;

        private NodePage(NodeList parent, List<Node> nodes, String next) {
            mNodes = nodes;
            mParent = parent;
            mNext = next;
        }

        String getNextToken() {
            return mNext;
        }

        static NodePage create(NodeList parent, JSONObject jsonData) {
            List<Node> nodes = new ArrayList<>();

            jsonData.getInt("count");
            JSONArray data = jsonData.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.getJSONObject(i);

                // Other kinds than FILE count as folders, so each entry of the data array, which
                // the count includes, keeps its place in the listing.
                Node.NodeKind kind = Node.NodeKind.fromId(object.getString("kind"));
                switch (kind) {
                    case FILE:
                        nodes.add(new File(parent.mSession, object));
                        break;
                    case FOLDER:
                    default:
                        nodes.add(new Folder(parent.mSession, object));
                        break;
                }
            }

            // A missing nextToken yields null, which getPage treats as having no page after this
            // one.
            return new NodePage(parent, nodes, jsonData.optString("nextToken",null) );
        }

        List<Node> getNodes() {
            return mNodes;
        }
    }
}
