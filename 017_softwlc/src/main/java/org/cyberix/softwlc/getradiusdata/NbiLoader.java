/*
 * Base for loaders that fetch data through a RADIUS NBI client, which subclasses reach via the
 * protected nbiClient field and implement as Loader and Filter. Its action method runs one NBI
 * call with up to three attempts and returns null when all of them fail or the thread is
 * interrupted.
 */
package org.cyberix.softwlc.getradiusdata;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.cyberix.softwlc.getradiusdata.bts.Filter;
import org.cyberix.softwlc.getradiusdata.bts.Loader;

public abstract class NbiLoader<T, P> implements Loader<T, P>, Filter<P> {
    protected final RadiusNbiClient nbiClient;

    public NbiLoader(RadiusNbiClient nbiClient) {
        this.nbiClient = nbiClient;
    }

    @SuppressWarnings("Duplicates")
    protected <S extends NbiResponse> S action(Supplier<S> supplier) {
        // i counts down 2, 1, 0, giving three attempts; a RuntimeException on the first two is
        // followed by a 10 s sleep, and a failure on the last falls through to return null.
        for (int i = 2; i >= 0; i--) {
            try {
                S result = supplier.get();
                if (i < 2) {
                    Log.l.info("SUCCESS reCall");
                }

                return result;
            } catch (RuntimeException e) {
                try {
                    Log.l.info("Call of NBI method is failed. Try=" + i + ". Sleep 10s.");
                    if (i > 0) {
                        TimeUnit.SECONDS.sleep(10);
                        Log.l.info("We are making reCall of NBI method ...");
                    }
                } catch (InterruptedException ignored) {
                    Log.l.info("Interrupted ...");
                    Thread.currentThread().interrupt();
                    // Restores the interrupt flag and gives up at once, so callers get null here
                    // just as when every attempt fails.
                    return null;
                }
            }
        }

        return null;
    }
}
