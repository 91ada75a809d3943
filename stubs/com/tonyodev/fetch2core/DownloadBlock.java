// Stand-in for the fetch2core library (not served by any registry): written from the app's calls.
package com.tonyodev.fetch2core;

/** One part of a download; this stand-in fetches each file in one part and reports no blocks. */
public interface DownloadBlock {
}
