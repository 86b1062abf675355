package std;

/**
 * An object that holds resources which destroy() frees; see Lang.destroy.
 */
public interface Destroyable {
    void destroy();
}
