/*
 * Provides file helpers for per-destination data kept in the app's private directory. They delete
 * folders, measure and format sizes, and move downloaded files out of a tmp subfolder. The helpers
 * live in a companion object and share no state apart from the logger.
 */
package com.torrarix.legendr

import android.content.Context
import android.os.Build
import android.widget.Toast

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

class MediaHelper {
    
    companion object {
        private val LOG by logger()

        fun deleteDestinationData(context: Context, id: Int?) {
            // The destination folder is the app directory followed by "/<id>/". It is deleted, and
            // the toast shown, only when that folder exists.
            if (id != 0 && checkIfDirExist(getAppDirectory(context).absolutePath + "/" + id + "/")) {
                deleteRecursive(File(getAppDirectory(context).absolutePath + "/" + id + "/"))
                Toast.makeText(context, "Les données de la balade ont été supprimées avec succès !", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Children are deleted before their parent because a directory must be empty to be
         * deleted. A null listing is treated as having no children.
         */
        fun deleteRecursive(fileOrDirectory: File) {
            if (fileOrDirectory.isDirectory)
                fileOrDirectory.listFiles()?.forEach { deleteRecursive(it) }
            fileOrDirectory.delete()
        }

        fun checkIfDirExist(path: String): Boolean {
            // java.nio.file is available from API 26. Older devices fall back to java.io.File.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Files.exists(Paths.get(path)) && Files.isDirectory(Paths.get(path))
            } else {
                val f = File(path)
                f.exists() && f.isDirectory
            }
        }

        fun getFolderSize(directory: File): Long {
            // walkTopDown also yields the directories themselves, so only regular files are
            // counted, at every depth.
            return directory.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
        }

        fun getReadableSizeString(size: Long) = run {
            if (size <= 0) "empty" else {
                val units = arrayOf("o", "Ko", "Mo", "Go", "To")
                // digitGroups is the power of 1024 to divide by. For 1536, log10(1536)/log10(1024)
                // is about 1.06, which truncates to 1, giving 1536/1024 = 1.5 and the unit "Ko".
                val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
                DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
            }
        }

        fun getAppDirectory(context: Context): File {
            return context.getDir("", Context.MODE_PRIVATE)
        }

        fun moveFileToDestinationFolder(filepath: String) {

            val source = File(filepath)
            // Every "/tmp/" segment is replaced with "/", so a/tmp/b.jpg moves to a/b.jpg.
            val destination = File(filepath.replace("/tmp/", "/"))

            // Zero-length files are left in place. A failed rename is only logged, and no error
            // reaches the caller.
            if (source.length() != 0L){
                if (!source.renameTo(destination)) {
                    LOG.info("Moving file failed from $source to $destination")
                }
            } else {
                LOG.info("Moving file failed because $source is empty")
            }
        }
    }

    
}
