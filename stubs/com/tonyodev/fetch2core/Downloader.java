// Stand-in for the fetch2core library (not served by any registry): written from the app's calls.
package com.tonyodev.fetch2core;

/** Holds the server's answer to a download request. */
public interface Downloader {

    class Response {
        private final int code;

        public Response(int code) {
            this.code = code;
        }

        /** The HTTP status code. */
        public int getCode() {
            return code;
        }
    }
}
