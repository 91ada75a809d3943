// Stand-in for the fetch2 library (not served by any registry): written from the app's calls.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

import java.util.List;

/** A download queue: each request is fetched over HTTP on a worker thread. */
public interface Fetch {

    /** Queues the request; a request for the same file replaces the one queued before. */
    void enqueue(Request request, Func<Request> func, Func<Error> func2);

    void addListener(FetchListener listener);

    void removeListener(FetchListener listener);

    /** Stops the group's unfinished downloads. */
    void cancelGroup(int id);

    /** Drops the group's downloads from this instance; their files stay. */
    void removeGroup(int id);

    void getDownloadsInGroup(int groupId, Func<List<Download>> func);

    /** Stops every download and drops the listeners. */
    void close();

    class Impl {
        public static Fetch getInstance(FetchConfiguration configuration) {
            return new FetchImpl(configuration);
        }
    }
}
