// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs VirtualFile, LocalFileSystem, VirtualFileManager, VfsUtil and VfsUtilCore (see README: stubs/intellij).
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList

/** A local file or folder, named by its absolute path (with "/" separators); equal paths make equal files. */
class VirtualFile internal constructor(path: Path) {
    private val nio: Path = path.toAbsolutePath().normalize()

    val path: String get() = nio.toString().replace('\\', '/')
    val name: String get() = nio.fileName?.toString() ?: path
    val nameWithoutExtension: String get() = name.substringBeforeLast('.')
    val isDirectory: Boolean get() = Files.isDirectory(nio)
    val isValid: Boolean get() = Files.exists(nio)
    fun toNioPath(): Path = nio

    /** Writes [content] to the file; an open document of it that has no unsaved changes follows. */
    fun setBinaryContent(content: ByteArray) {
        Files.write(nio, content)
        VirtualFileManager.getInstance().syncRefresh()
    }

    fun createChildData(requestor: Any?, name: String): VirtualFile = VirtualFile(Files.createFile(nio.resolve(name)))

    /** Takes in changes made on disk (see [VirtualFileManager.syncRefresh]). */
    fun refresh(asynchronous: Boolean, recursive: Boolean) = VirtualFileManager.getInstance().syncRefresh()

    override fun equals(other: Any?): Boolean = other is VirtualFile && other.nio == nio
    override fun hashCode(): Int = nio.hashCode()
    override fun toString(): String = "file://$path"
}

class LocalFileSystem {
    fun findFileByPath(path: String): VirtualFile? = VirtualFileManager.getInstance().findFileByNioPath(Paths.get(path))

    fun findFileByIoFile(file: File): VirtualFile? = findFileByPath(file.path)

    fun refreshAndFindFileByPath(path: String): VirtualFile? = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(Paths.get(path))

    fun refreshAndFindFileByIoFile(file: File): VirtualFile? = refreshAndFindFileByPath(file.path)

    companion object {
        @JvmStatic
        fun getInstance(): LocalFileSystem = ApplicationManager.getApplication().getService(LocalFileSystem::class.java)
    }
}

class VirtualFileManager {
    /** Run after each refresh; the host's project tree reloads through one. */
    val refreshListeners = CopyOnWriteArrayList<Runnable>()

    /** The file at [path], or null when nothing exists there. */
    fun findFileByNioPath(path: Path): VirtualFile? = if (Files.exists(path)) VirtualFile(path) else null

    fun refreshAndFindFileByNioPath(path: Path): VirtualFile? {
        syncRefresh()
        return findFileByNioPath(path)
    }

    /**
     * Takes in changes made on disk: open documents without unsaved changes are reloaded, then the refresh
     * listeners run.
     */
    fun syncRefresh(): Long {
        FileDocumentManager.getInstance().reloadUnmodified()
        refreshListeners.forEach { it.run() }
        return 0
    }

    companion object {
        @JvmStatic
        fun getInstance(): VirtualFileManager = ApplicationManager.getApplication().getService(VirtualFileManager::class.java)
    }
}

object VfsUtilCore {
    @JvmStatic
    fun virtualToIoFile(file: VirtualFile): File = file.toNioPath().toFile()
}

object VfsUtil {
    @JvmStatic
    fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile?) {
        VirtualFileManager.getInstance().syncRefresh()
    }
}
