/*
 * Holds a zip entry together with its output file as one value.
 */
package com.torrarix.legendr

import java.io.File
import java.util.zip.ZipEntry

data class ZipIO(val entry: ZipEntry, val output: File)
