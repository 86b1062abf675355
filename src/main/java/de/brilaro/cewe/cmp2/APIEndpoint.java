/*
 * Models one node of a chain of endpoints, each with its own path segments and an optional parent,
 * and flattens the chain into one root-first path that is cached after the first computation.
 */
package de.brilaro.cewe.cmp2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class APIEndpoint {
  /**
   * Null until getFullPath first runs; after that, later changes to path or parent are not
   * reflected in the returned path.
   */
  @Nullable
  String[] resolvedPath;
  @Nonnull
  protected API api;
  @Nullable
  protected APIEndpoint parent;
  @Nonnull
  protected String[] path;

  public APIEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
    this.api = api;
    this.parent = parent;
    this.path = path;
  }

  public Object[] getFullPath() {
    if(resolvedPath != null){
      return resolvedPath;
    }

    APIEndpoint currentParent = parent;
    List<String> calculatedPath = new ArrayList<>();
    // copies, so reversing does not modify the path arrays
    List<String> pathAsList = new ArrayList<>(Arrays.asList(path));
    Collections.reverse(pathAsList);
    for (String p : pathAsList) {
      calculatedPath.add(p);
    }
    while (currentParent != null) {
      pathAsList = new ArrayList<>(Arrays.asList(currentParent.path));
      Collections.reverse(pathAsList);
      for (String p : pathAsList) {
        calculatedPath.add(p);
      }
      currentParent = currentParent.parent;
    }
    // Segments were collected child-first, each array reversed, so one final reverse restores
    // order: parent ["projects"] and child ["a","b"] give [b,a,projects], then [projects,a,b].
    Collections.reverse(calculatedPath);

    resolvedPath = calculatedPath.toArray(new String[]{});
    return resolvedPath;
  }


}
