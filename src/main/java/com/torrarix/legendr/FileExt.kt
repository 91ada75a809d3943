/*
 * Extracts a zip archive into a folder, defaulting to a sibling folder named after the archive. It
 * creates missing directories and copies each file entry's bytes, overwriting files already there.
 * The entry sequence is lazy, so each entry is mapped, checked, given its parent folders and
 * written before the next one starts.
 */
package com.torrarix.legendr

import java.io.File
import java.util.zip.ZipFile

internal fun File.unzip(destination: File?) {
    // Create a destination folder if it doesn't exist
    val rootFolder = destination ?: File(this.parentFile?.absolutePath + File.separator + this.nameWithoutExtension)

    // For example, /sdcard/maps.zip with a null destination extracts into /sdcard/maps.
    if (!rootFolder.exists()) {
        rootFolder.mkdirs()
    }

    // Open the archive and extract every file entry
    ZipFile(this).use {
        it
                .entries()
                .asSequence()
                .map { entry -> ZipIO(entry, File(rootFolder.absolutePath + File.separator + entry.name)) }
                // skip entries that would land outside the destination folder
                .filter { entryIO -> entryIO.output.canonicalPath.startsWith(rootFolder.canonicalPath + File.separator) }
                .map { entryIO ->
                    entryIO.output.parentFile?.run {
                        if (!exists()) {
                            mkdirs()
                        }
                    }
                    entryIO
                }
                .filter { !it.entry.isDirectory }
                .forEach { entryIO ->
                    it.getInputStream(entryIO.entry).use { inputStream ->
                        entryIO.output.outputStream().use { output ->
                            inputStream.copyTo(output)
                        }
                    }
                }
    }
}
