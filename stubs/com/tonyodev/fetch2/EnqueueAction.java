// Stand-in for the fetch2 library (not served by any registry): written from the app's calls.
package com.tonyodev.fetch2;

/** The only action the app asks for: a request for a file already queued replaces the old one. */
public enum EnqueueAction {
    REPLACE_EXISTING
}
