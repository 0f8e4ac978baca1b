package coroutine.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import interception.InterceptorKey;

import org.junit.Test;

/** Merging, looking up and removing elements of a coroutine context. */
public class ContextMergeTest {

    static final class Key implements ContextKey {
        final String name;
        Key(String name) { this.name = name; }
    }

    static class Element extends AbstractContextElement {
        final String label;
        Element(ContextKey key, String label) { super(key); this.label = label; }
        @Override public String toString() { return label; }
    }

    static final class Interceptor extends Element implements ContextInterceptor {
        Interceptor() { super(InterceptorKey.INSTANCE, "interceptor"); }
    }

    static final Key NAME = new Key("name"), JOB = new Key("job");

    @Test
    public void plusReplacesByKeyAndKeepsTheInterceptorOutermost() {
        Element name = new Element(NAME, "name=a");
        Element job = new Element(JOB, "job");
        Interceptor icp = new Interceptor();

        CoroutineContext ctx = icp.plus(name.plus(job));
        assertEquals("[name=a, job, interceptor]", ctx.toString());
        assertSame(icp, ctx.get(InterceptorKey.INSTANCE));
        assertSame(job, ctx.get(JOB));

        // an element with the same key is replaced by the one added, the interceptor stays outermost
        Element renamed = new Element(NAME, "name=b");
        CoroutineContext merged = name.plus(icp.plus(renamed));
        assertEquals("[name=b, interceptor]", merged.toString());
        assertSame(renamed, merged.get(NAME));
        assertTrue(merged instanceof CombinedContext);

        assertEquals("[name=a, job]", ctx.minusKey(InterceptorKey.INSTANCE).toString());
        assertEquals("[name=a, interceptor]", ctx.minusKey(JOB).toString());
        assertSame(ctx, ctx.minusKey(new Key("other")));
        assertSame(job, name.plus(job).minusKey(NAME));
        assertNull(ctx.minusKey(JOB).get(JOB));
        assertSame(name, name.plus(EmptyContext.INSTANCE));
    }

    @Test
    public void nullParametersAreRejectedByName() {
        try {
            new Element(NAME, "n").get(null);
            fail();
        } catch (NullPointerException e) {
            assertTrue(e.getMessage().contains("key"));
        }
    }
}
