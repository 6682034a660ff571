package by.peltelin.crypto.conscrypt.ref;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native library's finalizer of native contexts (which cannot be had here): once
 * the referent is unreachable, OpenSSLNativeResourceReaper.reap() frees its context through
 * resourceFree, unless clearFinalizer() was called first.
 */
public abstract class OpenSSLNativeResourceFinalizer extends PhantomReference<Object> {

    private static final ReferenceQueue<Object> QUEUE = new ReferenceQueue<Object>();
    private static final Set<OpenSSLNativeResourceFinalizer> PENDING = ConcurrentHashMap.newKeySet();

    private final long context;

    /**
     * @param referent an OpenSSLContext whose context is already set
     */
    protected OpenSSLNativeResourceFinalizer(Object referent) {
        super(referent, QUEUE);
        context = ((OpenSSLContext) referent).getContext();
        PENDING.add(this);
    }

    public abstract void resourceFree(long context) throws Throwable;

    public void clearFinalizer() {
        PENDING.remove(this);
        clear();
    }

    static void freeUnreachable() {
        Reference<?> ref;
        while ((ref = QUEUE.poll()) != null) {
            OpenSSLNativeResourceFinalizer fin = (OpenSSLNativeResourceFinalizer) ref;
            if (PENDING.remove(fin)) {
                try {
                    fin.resourceFree(fin.context);
                } catch (Throwable t) {
                    // a context that cannot be freed stays allocated
                }
            }
        }
    }
}
