// Stand-in for the fetch2core library (not served by any registry): written from the app's calls.
package com.tonyodev.fetch2core;

/** A callback with one result. */
public interface Func<R> {
    void call(R result);
}
