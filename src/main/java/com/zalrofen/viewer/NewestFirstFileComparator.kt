/*
 * Orders files newest first by comparing b's last-modified time against a's.
 */
package com.zalrofen.viewer

import java.io.File

class NewestFirstFileComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(b.lastModified(), a.lastModified())
    }
}
