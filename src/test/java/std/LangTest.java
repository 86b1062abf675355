/*
 * Checks that Lang's trace matching walks through wrapping errors and exception causes to find a
 * typed DSErr.
 */
package std;

import static org.junit.Assert.assertEquals;

import java.io.FileNotFoundException;

import org.junit.Test;

import std.concurrent.AsyncErr;
import std.datasource.DSErr;

public class LangTest {

    @Test
    public void matchTraceFollowsErrAndExceptionCauses() {
        DSErr notFound = DSErr.auto(new FileNotFoundException("x"));
        assertEquals(DSErr.DSErrType.ResourceNotFound, notFound.getType());
        AsyncErr outer = new AsyncErr(AsyncErr.AsyncErrType.Failed, new RuntimeException(notFound.asException()));

        // Handlers are tried against the errors in the chain: PermissionDenied does not fit and
        // ResourceNotFound does, so "missing" wins. When the chain holds no DSErr, the unmatched
        // fallback answers.
        String r = Lang.matchTrace(outer, Lang.unmatched(e -> "none"),
                Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied, e -> "denied"),
                Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, e -> "missing"));
        assertEquals("missing", r);
        assertEquals("none", Lang.matchTrace(new RuntimeException(), Lang.unmatched(e -> "none"), Lang.is(DSErr.class, e -> "ds")));
        assertEquals(true, Lang.traceContains(outer.asException(), FileNotFoundException.class));
    }
}
